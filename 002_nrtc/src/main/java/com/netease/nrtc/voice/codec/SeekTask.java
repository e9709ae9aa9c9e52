/*
 * Runnable queued by AudioFileDecoder.seekTo that applies the seek when the decoder drains its
 * tasks.
 */
package com.netease.nrtc.voice.codec;

final class SeekTask implements Runnable {
    private final AudioFileDecoder decoder;
    private final long posUs;

    SeekTask(AudioFileDecoder decoder, long posUs) {
        this.decoder = decoder;
        this.posUs = posUs;
    }

    @Override
    public void run() {
        decoder.seekInternal(posUs);
    }
}
