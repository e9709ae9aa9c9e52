package com.netease.nrtc.voice;

/**
 * Calls disposeHandle with one engine handle on whichever thread runs it.
 */
final class NativeCallTask implements Runnable {

    private final VoiceEngineNative engine;
    private final long handle;

    NativeCallTask(VoiceEngineNative engine, long handle) {
        this.engine = engine;
        this.handle = handle;
    }

    @Override
    public void run() {
        engine.disposeHandle(handle);
    }
}
