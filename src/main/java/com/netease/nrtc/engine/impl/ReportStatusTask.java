/*
 * Runnable that calls engine.forwardLevelEvent with the int captured at construction when it runs,
 * deferring it.
 */
package com.netease.nrtc.engine.impl;

final class ReportStatusTask implements Runnable {
    private final RtcEngineImpl engine;
    private final int value;

    ReportStatusTask(RtcEngineImpl engine, int value) {
        this.engine = engine;
        this.value = value;
    }

    @Override
    public void run() {
        engine.forwardLevelEvent(value);
    }
}
