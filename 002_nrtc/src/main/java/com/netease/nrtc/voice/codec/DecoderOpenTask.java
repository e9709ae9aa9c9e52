/*
 * Runnable that runs the decoder's open step on the thread started by
 * AudioFileDecoder.initUnblock.
 */
package com.netease.nrtc.voice.codec;

final class DecoderOpenTask implements Runnable {
    private final AudioFileDecoder decoder;
    private final String path;

    DecoderOpenTask(AudioFileDecoder decoder, String path) {
        this.decoder = decoder;
        this.path = path;
    }

    @Override
    public void run() {
        decoder.openDecoderAsync(path);
    }
}
