package com.netease.nrtc.voice;

/**
 * Calls disposeHandle with one channel id on whichever thread runs it.
 */
final class NativeCallTask implements Runnable {

    private final VoiceEngineNative engine;
    private final long argument;

    NativeCallTask(VoiceEngineNative engine, long channelId) {
        this.engine = engine;
        this.argument = channelId;
    }

    @Override
    public void run() {
        engine.disposeHandle(argument);
    }
}
