package com.rentanix.adlib.c;

/**
 * The type of AdViewBase.config, which stays null: no file sets or reads any setting on it.
 */
public final class AdlibSettings {
}
