/*
 * Write side of the profiling data: callers push device, session, network and codec figures one
 * value at a time, and ProfileData keeps them for the getter side.
 */
package com.netease.nrtc.profile;

public interface ProfileSetter {
    void setCpu(float cpu);
    void setCpuFreq(int  cpuFreq);
    void setCpuCoreCnt(int  cpuCoreCnt);
    void setBattery(float battery);
    void setTemperature(int temperature);
    void setMemoryUsage(int memoryUsage);
    void setSessionId(String sessionId);
    void setAppVersion(String appVersion);
    /**
     * In ProfileData, events are keyed by time, so two events at the same time keep only the last.
     */
    void addTimeline(long currentTimeMillis, String event);
    void setResolution(int videoWidth, int videoHeight);
    void setNetworkType(int netType);
    void setChannelName(String channelName);
    void setNetLoop(boolean isLoop);
    void setSdkLoop(boolean isLoop);
    void setUserId(String userId);
    void setCpuThread(String threadId);
    void addNetStatus(long currentTime, int rtt, int upBandwidth);
    void setAvailableMemory(int availableMemoryKb);
    void setVideoRxCodec(String codecStats);
    /**
     * Keeps one latest rtt and loss pair per uid rather than a history.
     */
    void updateNetStats(long uid, int rtt, int videoLostRate);
    void setCodecName(String codecName);
    void setEncodeFps(int fps);
    void setDecoderName(long uid, String decoderName);
}
