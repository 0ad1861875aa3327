package com.rentanix.adlib.config;

/**
 * The type of AdViewBase.state: every ad view holds one and no file reads from it.
 */
public final class AdState {
}
