/*
 * Runnable that calls engine.forwardStop when run, so that call can be handed to another thread or
 * queue.
 */
package com.netease.nrtc.engine.impl;

final class CallbackTask implements Runnable {
    private final RtcEngineImpl engine;

    CallbackTask(RtcEngineImpl engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        engine.forwardStop();
    }
}
