/*
 * Queued by AudioFileDecoder.release on the worker handler; it calls releaseFromWorker on that
 * thread.
 */
package com.netease.nrtc.voice.codec;

final class DecoderReleaseTask implements Runnable {
    private final AudioFileDecoder decoder;

    DecoderReleaseTask(AudioFileDecoder decoder) {
        this.decoder = decoder;
    }

    @Override
    public void run() {
        decoder.releaseFromWorker();
    }
}
