package com.netease.nrtc;

/**
 * Reports a join error to the app's callback, on the main thread.
 */
final class ReportErrorTask implements Runnable {
    private final NRtcImpl owner;
    private final int errorType;
    private final int errorCode;

    ReportErrorTask(NRtcImpl owner, int errorType, int errorCode) {
        this.owner = owner;
        this.errorType = errorType;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        owner.reportError(errorType, errorCode);
    }
}
