/*
 * Runnable that passes its captured long value to engine.forwardAudioEvent when run, deferring
 * that call to whichever thread executes it.
 */
package com.netease.nrtc.engine.impl;

/**
 * 异步调用长整型回调
 */
final class LongArgTask implements Runnable {
    private final RtcEngineImpl engine;
    private final long value;

    LongArgTask(RtcEngineImpl engine, long value) {
        this.engine = engine;
        this.value = value;
    }

    @Override
    public void run() {
        engine.forwardAudioEvent(value);
    }
}
