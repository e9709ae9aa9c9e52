/*
 * Runnable that calls engine.forwardIntEvent with the int captured at construction when it runs.
 */
package com.netease.nrtc.engine.impl;

final class ReportStateTask implements Runnable {
    private final RtcEngineImpl engine;
    private final int value;

    ReportStateTask(RtcEngineImpl engine, int value) {
        this.engine = engine;
        this.value = value;
    }

    @Override
    public void run() {
        engine.forwardIntEvent(value);
    }
}
