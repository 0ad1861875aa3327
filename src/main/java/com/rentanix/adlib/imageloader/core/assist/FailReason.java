package com.rentanix.adlib.imageloader.core.assist;

/**
 * Why an image was not displayed: IO_ERROR (not readable) or DECODING_ERROR (no image).
 */
public final class FailReason {
    public final String type;

    public FailReason(String type) {
        this.type = type;
    }
}
