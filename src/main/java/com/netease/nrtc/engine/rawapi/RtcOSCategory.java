package com.netease.nrtc.engine.rawapi;

/**
 * 系统类别常量
 */
public interface RtcOSCategory {
    /**
     * 默认
     */
    int OS_DEFAULT = 1;

    /**
     * TV
     */
    int OS_TV = 6;
}
