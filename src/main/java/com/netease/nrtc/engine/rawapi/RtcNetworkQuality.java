/*
 * Network quality levels where a lower value is better; VIDEO_OFF marks that no video is present.
 */
package com.netease.nrtc.engine.rawapi;

public interface RtcNetworkQuality {

    int VIDEO_OFF = -1;
    /**
     * 极好
     */
    int EXCELLENT = 0;
    /**
     * 良好
     */
    int ORDINARY = 1;
    /**
     * 较差
     */
    int BAD = 2;
}
