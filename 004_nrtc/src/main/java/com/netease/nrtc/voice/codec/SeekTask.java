/*
 * Runnable that seeks the decoder's extractor to the next sync sample from the target time and
 * flushes its codec, dropping pre-seek data; seekTo runs or queues it.
 */
package com.netease.nrtc.voice.codec;

import android.media.MediaExtractor;

final class SeekTask implements Runnable {

    private final AudioFileDecoder decoder;
    private final long timeUs;

    SeekTask(AudioFileDecoder decoder, long timeUs) {
        this.decoder = decoder;
        this.timeUs = timeUs;
    }

    @Override
    public final void run() {
        decoder.extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_NEXT_SYNC);
        decoder.codec.flush();
    }
}
