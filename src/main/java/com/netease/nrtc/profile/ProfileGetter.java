package com.netease.nrtc.profile;

/**
 * Read side that native code polls through ProfilesPlatformNative; getNetStatus may clear what it
 * returns.
 */
public interface ProfileGetter {
    /** Cpu 占用*/
    float getCpu();
    /** Cpu Freq*/
    int getCpuFreq();
    /** Cpu 核数 */
    int getCpuCoreCnt();
    /** Battery 占用*/
    float getBattery();
    /** Temperature */
    int getTemperature();
    /** Memory 占用*/
    int ProfilesGetMemoryUsage();
    /** 音视频sessionId */
    String getSessionId();
    /** 获取当前会话信息*/
    String getSessionInfo();
    /** 网络 */
    String getNetStatus();
    /** 当前线程 */
    String getCpuThread();
    /** Dump调试用数据 */
    String dump();
}
