/*
 * Runnable that calls engine.setStreamMode with the int captured at construction when it runs.
 */
package com.netease.nrtc.engine.impl;

final class ReportCodeTask implements Runnable {
    private final RtcEngineImpl engine;
    private final int value;

    ReportCodeTask(RtcEngineImpl engine, int value) {
        this.engine = engine;
        this.value = value;
    }

    @Override
    public void run() {
        engine.setStreamMode(value);
    }
}
