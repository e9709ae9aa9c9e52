package com.netease.nrtc.reporter.batch;

/**
 * A ReportItem under the name its callers use.
 */
public class ReportEvent extends ReportItem {

    public ReportEvent(int action, boolean on) {
        super(action, on);
    }
}
