/*
 * Runnable that calls engine.forwardModeEvent with the int captured at construction when it runs.
 */
package com.netease.nrtc.engine.impl;

final class ReportErrorTask implements Runnable {
    private final RtcEngineImpl engine;
    private final int value;

    ReportErrorTask(RtcEngineImpl engine, int value) {
        this.engine = engine;
        this.value = value;
    }

    @Override
    public void run() {
        engine.forwardModeEvent(value);
    }
}
