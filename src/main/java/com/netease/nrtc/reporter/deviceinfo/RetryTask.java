/*
 * A `Runnable` that starts the reporter's retry countdown on the thread `HandlerUtils` runs it on.
 */
package com.netease.nrtc.reporter.deviceinfo;

final class RetryTask implements Runnable {
    private final DeviceInfoReporter reporter;

    RetryTask(DeviceInfoReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void run() {
        reporter.startTimer();
    }
}
