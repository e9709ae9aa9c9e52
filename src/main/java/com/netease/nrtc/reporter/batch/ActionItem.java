package com.netease.nrtc.reporter.batch;

/**
 * A ReportItem under the name its callers use.
 */
public class ActionItem extends ReportItem {

    public ActionItem(int action, boolean on) {
        super(action, on);
    }
}
