/*
 * Stands in for ProfileData when ProfileManager picks its no-op tracker, which hands this one
 * object out as both setter and getter. Because the setters keep nothing, a value written through
 * ProfileManager.getSetter on a non-dev build never shows up through getGetter. The class holds no
 * fields, so unlike ProfileData it has no maps or locks shared between threads.
 */
package com.netease.nrtc.profile;

/**
 * Used when profiling is off. Every setter discards its input and every getter returns 0 or null.
 */
public class EmptyProfileData implements ProfileSetter,ProfileGetter {
    public EmptyProfileData(){}

    @Override
    public void setCpu(float cpu) {

    }

    @Override
    public void setCpuFreq(int cpuFreq) {

    }

    @Override
    public void setCpuCoreCnt(int cpuCoreCnt) {

    }

    @Override
    public void setBattery(float battery) {

    }

    @Override
    public void setTemperature(int temperature) {

    }

    @Override
    public void setMemoryUsage(int memoryUsage) {

    }

    @Override
    public void setSessionId(String sessionId) {

    }

    @Override
    public void setAppVersion(String appVersion) {

    }

    /**
     * No timeline string is built, so a repeated timestamp has nothing to replace and
     * getSessionInfo stays null.
     */
    @Override
    public void addTimeline(long currentTimeMillis, String joinChannel) {

    }

    @Override
    public void setResolution(int videoWidth, int videoHeight) {

    }

    @Override
    public void setNetworkType(int netType) {

    }

    @Override
    public void setChannelName(String channelName) {

    }

    @Override
    public void setNetLoop(boolean isLoop) {

    }

    @Override
    public void setSdkLoop(boolean isLoop) {

    }


    @Override
    public void setUserId(String userId) {

    }

    @Override
    public void setCpuThread(String threadId) {

    }

    /**
     * Samples are not stored, so a later getNetStatus has nothing to return or clear.
     */
    @Override
    public void addNetStatus(long currentTime, int rtt, int upBandwidth) {

    }

    @Override
    public void setAvailableMemory(int availableMemoryKb) {

    }

    @Override
    public void setVideoRxCodec(String codecStats) {

    }

    @Override
    public void updateNetStats(long uid, int rtt, int videoLostRate) {

    }

    @Override
    public void setCodecName(String codecName) {

    }

    @Override
    public void setEncodeFps(int fps) {

    }

    @Override
    public void setDecoderName(long uid, String decoderName) {

    }

    @Override
    public float getCpu() {
        // ProfileData also returns 0 before setCpu is called, so a 0 here cannot tell "profiling
        // off" from "not yet measured". The tracker's isNoop tells the two apart.
        return 0;
    }

    @Override
    public int getCpuFreq() {
        return 0;
    }

    @Override
    public int getCpuCoreCnt() {
        return 0;
    }

    @Override
    public float getBattery() {
        return 0;
    }

    @Override
    public int getTemperature() {
        return 0;
    }

    @Override
    public int ProfilesGetMemoryUsage() {
        return 0;
    }

    /**
     * These return null, while ProfileData's getSessionInfo, getNetStatus and dump always return a
     * string, so ProfileGetter callers must handle both.
     */
    @Override
    public String getSessionId() {
        return null;
    }

    @Override
    public String getSessionInfo() {
        return null;
    }

    @Override
    public String getNetStatus() {
        return null;
    }

    @Override
    public String getCpuThread() {
        return null;
    }

    @Override
    public String dump() {
        // String concatenation turns this null into the text "null", not ProfileData's multi-line
        // report.
        return null;
    }
}
