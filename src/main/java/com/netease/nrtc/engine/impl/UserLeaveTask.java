/*
 * Holds the uid and reason in final fields, fixed at construction, so running the task later
 * passes exactly those values to the engine.
 */
package com.netease.nrtc.engine.impl;

/**
 * Runs forwardLongIntEvent with the leaving uid and its reason.
 */
final class UserLeaveTask implements Runnable {
    private final RtcEngineImpl engine;
    private final long uid;
    private final int reason;
    UserLeaveTask(RtcEngineImpl engine, long uid, int reason) {
        this.engine = engine;
        this.uid = uid;
        this.reason = reason;
    }

    @Override
    public void run() {
        engine.forwardLongIntEvent(uid, reason);
    }
}
