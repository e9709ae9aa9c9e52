/*
 * Holds one channel's jitter-buffer readings as thirteen public long fields, which the native fill
 * writes in place.
 */
package com.netease.nrtc.voice;

import com.netease.yunxin.base.annotation.Keep;

/**
 * Filled in place per channel by VoiceEngineNative.fillReceiverStats. reset zeroes every counter.
 */
@Keep
public class AudioReceiverStats {
    @Keep
    public long jbFrameListSize;
    @Keep
    public long jbFrameListEffSize;
    @Keep
    public long jbPrefetch;
    @Keep
    public long jbEffLevel;
    @Keep
    public long jbNormal;
    @Keep
    public long jbPlc;
    @Keep
    public long jbCng;
    @Keep
    public long jbBlank;
    @Keep
    public long jbFec;
    @Keep
    public long jbMiss;
    @Keep
    public long jbBuffering;
    @Keep
    public long jbBufferEmpty;
    @Keep
    public long jbBufferDelay;

    /**
     * Zeroing instead of using the -1 of AudioHandlerStats means a field the fill leaves untouched
     * reads the same as a reported zero; a field added above also needs a line here, or a reused
     * object keeps its old value.
     */
    public void reset() {
        this.jbFrameListSize = 0;
        this.jbFrameListEffSize = 0;
        this.jbPrefetch = 0;
        this.jbEffLevel = 0;
        this.jbNormal = 0;
        this.jbPlc = 0;
        this.jbCng = 0;
        this.jbBlank = 0;
        this.jbFec = 0;
        this.jbMiss = 0;
        this.jbBuffering = 0;
        this.jbBufferEmpty = 0;
        this.jbBufferDelay = 0;
    }
}
