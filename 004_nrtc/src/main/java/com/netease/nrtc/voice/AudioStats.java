/*
 * Mutable holder passed to the native stats query, carrying capture and playback packet intervals.
 */
package com.netease.nrtc.voice;

import com.netease.nrtc.base.annotation.KeepAnnotation;

@KeepAnnotation
public class AudioStats {

    /**
     * 采集数据包间隔
     */
    @KeepAnnotation
    public int collectInterval;

    /**
     * 播放数据包间隔
     */
    @KeepAnnotation
    public int playbackInterval;
}
