package com.rentanix.adlib;

/**
 * What AdView2 asks of its controller: the test-mode flag and a stop when the view is detached.
 */
final class AdController {
    boolean testMode;

    void stop() {
    }
}
