/*
 * Runnable through which initUnblock runs the decoder's blocking openFile on a separate thread.
 */
package com.netease.nrtc.voice.codec;

final class OpenFileTask implements Runnable {

    private final AudioFileDecoder decoder;
    private final String path;

    OpenFileTask(AudioFileDecoder decoder, String path) {
        this.decoder = decoder;
        this.path = path;
    }

    @Override
    public final void run() {
        decoder.openFile(path);
    }
}
