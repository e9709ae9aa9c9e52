/*
 * Builds mono Opus codec settings for 20, 40 or 60 ms frames, where fullband selects 48000 Hz
 * instead of 16000 Hz and music_scene selects application 2 instead of 1. frameSize is samples per
 * frame, sampleRate × ms / 1000, e.g. 48000 × 20 / 1000 = 960 and 16000 × 60 / 1000 = 960.
 */
package com.netease.nrtc.voice.codecs;

import com.netease.nrtc.base.Trace;

public final class OpusCodec extends CodecInstance {

    private OpusCodec(int sampleRate, int application, int frameSizeMs) {
        this.codecType = 4;
        this.sampleRate = sampleRate;
        this.channels = 1;
        // Default bitrate is 64000 above 16000 Hz and 20000 otherwise; createCodec later replaces
        // it with max_bitrate.
        this.bitrate = (sampleRate > 16000 ? 64000 : 20000);
        this.frameSize = (short) (this.sampleRate * frameSizeMs / 1000);
        this.complexity = 5;
        this.application = application;
        this.dtxEnabled = false;
        this.enabled = true;
        this.codecSampleRate = sampleRate;
        this.fecEnabled = true;
    }

    public static OpusCodec createOpus20Ms(boolean fullband, boolean music_scene) {
        Trace.i("CodecOpusInst", "create codec 20ms, music:" + music_scene);
        return new OpusCodec(fullband ? 48000 : 16000, music_scene ? 2 : 1, 20);
    }

    public static OpusCodec createOpus40Ms(boolean fullband, boolean music_scene) {
        Trace.i("CodecOpusInst", "create codec 40ms, music:" + music_scene);
        return new OpusCodec(fullband ? 48000 : 16000, music_scene ? 2 : 1, 40);
    }

    public static OpusCodec createOpus60Ms(boolean fullband, boolean music_scene) {
        Trace.i("CodecOpusInst", "create codec 60ms, music:" + music_scene);
        return new OpusCodec(fullband ? 48000 : 16000, music_scene ? 2 : 1, 60);
    }

}
