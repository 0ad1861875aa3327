package com.rentanix.adlib.c;

/**
 * Started once by the first ad view's setup; no file hands it a report, so starting only marks it.
 */
public final class ReportManager {
    private static ReportManager instance;
    boolean started = false;

    public static ReportManager getInstance() {
        if (instance == null) instance = new ReportManager();
        return instance;
    }

    public void start() {
        started = true;
    }
}
