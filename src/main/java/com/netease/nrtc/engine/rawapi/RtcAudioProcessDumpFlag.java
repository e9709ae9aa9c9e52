/*
 * Numeric flags selecting audio-processing dumps; 0 disables them, and module-specific values are
 * grouped by hundreds.
 */
package com.netease.nrtc.engine.rawapi;

/**
 * 音频处理dump flag
 */
public interface RtcAudioProcessDumpFlag {
    int kApmDisable = 0;
    int kApmAllDump = 1;
    int kApmKeyDump = 2;
    int kApmAecKeyDump = 100;
    int kApmAecDetailDump = 101;
    int kApmAecmKeyDump = 200;
    int kApmNsKeyDump = 300;
    int kApmAgcKeyDump = 400;
}
