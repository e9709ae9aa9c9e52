/*
 * Holds the latest device, session and network figures for profiling: setters store values one by
 * one, and the getters, getSessionInfo and dump turn them into strings. Scalar fields are plain
 * writes and reads with no lock. The three maps fed by addNetStatus, updateNetStats and
 * setDecoderName are guarded by mLock, while addTimeline locks on the object itself. getNetStatus
 * empties the net-status map, so each call, including the one inside dump, returns only the
 * samples added since the previous call.
 */
package com.netease.nrtc.profile;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class ProfileData implements ProfileSetter,ProfileGetter {
    private float cpu;
    private int cpuFreq;
    private int cpuCoreCnt;
    private float battery;
    private int temperature;
    private int memoryUsage;
    private String sessionId;
    private String appVersion;
    /**
     * Cached string form of timelineMap, rebuilt on every addTimeline so getSessionInfo can read
     * it without walking the map.
     */
    private String timeline;
    private String resolution;
    private String cpuThread;
    private int networkType;
    private String channelName;
    private String sdkLoop;
    private String netLoop;
    private String userId;
    /**
     * Keyed by sample time, so a second sample with the same time replaces the first; getNetStatus
     * empties it.
     */
    private Map<Long, String> netStatusMap;
    private Map<Long, String> timelineMap;
    private int availableMemory;
    private String videoRxCodec;
    private String encoder;
    private int encodeFps;
    /**
     * Keyed by peer uid and holding only the latest rtt and loss pair for each peer; nothing here
     * ever clears it.
     */
    private Map<Long, String> peerNetStats = new HashMap<>();
    private Map<Long, String> decoderNames = new HashMap<>();
    /**
     * Guards netStatusMap, peerNetStats and decoderNames; addTimeline does not use it and
     * synchronizes on this instead.
     */
    private final Object mLock = new Object();

    public ProfileData(){
        this.netStatusMap = new HashMap<>();
        this.timelineMap = new HashMap<>();
    }

    @Override
    public void setCpu(float cpu) {
        this.cpu = cpu;
    }

    @Override
    public void setCpuFreq(int cpuFreq) {
        this.cpuFreq = cpuFreq;
    }

    @Override
    public void setCpuCoreCnt(int cpuCoreCnt) {
        this.cpuCoreCnt = cpuCoreCnt;
    }

    @Override
    public void setBattery(float battery) {
        this.battery = battery;
    }

    @Override
    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    @Override
    public void setMemoryUsage(int memoryUsage) {
        this.memoryUsage = memoryUsage;
    }

    @Override
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    @Override
    public synchronized void addTimeline(long timeline, String event) {
        // An event at a time already present replaces the earlier one. The whole string is rebuilt
        // from the map, so entries follow HashMap iteration order, not time order: events "join"
        // at 100 and "video" at 200 give "[100_join][200_video]" or the reverse.
        timelineMap.put(timeline, event);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Long, String> entry : timelineMap.entrySet()) {
            sb.append("[").append(entry.getKey())
                    .append("_").append(entry.getValue())
                    .append("]");
        }
        this.timeline = sb.toString();
    }

    @Override
    public void setResolution(int width, int height) {
        // For 640 and 480 this yields "640x480".
        this.resolution = String.format("%dx%d",width,height);
    }

    @Override
    public void setNetworkType(int type) {
        this.networkType = type;
    }

    @Override
    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    @Override
    public void setNetLoop(boolean isLoop){
        this.netLoop = isLoop ? "netlibloop_Y" : "netlibloop_N";
    }

    @Override
    public void setSdkLoop(boolean isLoop){
        this.sdkLoop = isLoop ? "sdkloop_Y" : "sdkloop_N";
    }

    @Override
    public void setUserId(String userId){
        this.userId = userId;
    }

    @Override
    public void setCpuThread(String cpuThread) {
        this.cpuThread = cpuThread;
    }

    @Override
    public void addNetStatus(long curTime, int rtt, int bandwidth) {
        synchronized (mLock){
            // The StringBuilder only carries the format pattern; for time 1000, rtt 50 and
            // bandwidth 800 the stored value is "1000,50,800".
            StringBuilder sb = new StringBuilder("%d,%d,%d");
            this.netStatusMap.put(curTime,
                    String.format(sb.toString(), curTime, rtt, bandwidth));
        }
    }

    @Override
    public void setAvailableMemory(int availableMemoryKb) {
        this.availableMemory = availableMemoryKb;
    }

    @Override
    public void setVideoRxCodec(String codecStats) {
        this.videoRxCodec = codecStats;
    }

    @Override
    public void updateNetStats(long uid, int rtt, int videoLostRate) {
        // Latest sample per user, e.g. "50,3" for an rtt of 50 and a video loss rate of 3.
        synchronized (mLock) {
            this.peerNetStats.put(uid, rtt + "," + videoLostRate);
        }
    }

    @Override
    public void setCodecName(String codecName) {
        this.encoder = codecName;
    }

    @Override
    public void setEncodeFps(int fps) {
        this.encodeFps = fps;
    }

    @Override
    public void setDecoderName(long uid, String decoderName) {
        synchronized (mLock) {
            this.decoderNames.put(uid, decoderName);
        }
    }

    @Override
    public float getCpu() {
        return this.cpu;
    }

    @Override
    public int getCpuFreq(){
        return this.cpuFreq;
    }

    @Override
    public int getCpuCoreCnt(){
        return this.cpuCoreCnt;
    }

    @Override
    public float getBattery() {
        return this.battery;
    }

    @Override
    public int getTemperature() {
        return this.temperature;
    }

    @Override
    public int ProfilesGetMemoryUsage() {
        return this.memoryUsage;
    }

    @Override
    public String getSessionId() {
        return this.sessionId;
    }

    @Override
    public String getSessionInfo() {
        // Null fields print as "null". With user "7", channel "c", resolution "640x480", network
        // type 2, app version "a", timeline "[100_join]" and both loop flags true, the result is
        // "7_c_640x480_2_a_[100_join]_sdkloop_Y_netlibloop_Y". The values may themselves contain
        // underscores, so the result cannot be reliably split back into fields.
        return String.format(
                "%s_%s_%s_%s_%s_%s_%s_%s",
                this.userId, this.channelName, this.resolution, this.networkType, this.appVersion,
                this.timeline, this.sdkLoop, this.netLoop);
    }

    @Override
    public String getNetStatus() {
        StringBuilder sb = new StringBuilder();
        synchronized (mLock){
            // Samples are joined with commas in HashMap order and empty values are skipped: two
            // samples give for example "1000,50,800,2000,60,900", and no samples give an empty
            // string.
            for (String val : this.netStatusMap.values()) {
                if (TextUtils.isEmpty(val)) {
                    continue;
                }
                if (sb.length() != 0) {
                    sb.append(",");
                }
                sb.append(val);
            }
            // Clearing inside the same lock means a sample added concurrently is either returned
            // now or kept for the next call, never dropped between the read and the clear.
            this.netStatusMap.clear();
        }
        return sb.toString();
    }

    @Override
    public String getCpuThread() {
        return this.cpuThread;
    }

    @Override
    public String dump() {
        StringBuilder sb = new StringBuilder();
        sb.append("Cpu:").append(getCpu()).append("\n");
        sb.append("Battery:").append(getBattery()).append("\n");
        sb.append("Memory:").append(ProfilesGetMemoryUsage()).append("\n");
        sb.append("SessionInfo:").append(getSessionInfo()).append("\n");
        // getNetStatus drains the pending net samples here, so a later getNetStatus call will not
        // see them.
        sb.append("Net:").append(getNetStatus()).append("\n");
        sb.append("AvailableMemory:").append(availableMemory).append("\n");
        sb.append("Encoder:").append(encoder).append('@').append(encodeFps).append(" VideoRx:").append(videoRxCodec).append("\n");
        synchronized (mLock) {
            // The maps print through HashMap.toString, for example "{7=50,3}" for one peer, and
            // this is done under mLock so they are not changed while printing.
            sb.append("Peers:").append(peerNetStats).append(" Decoders:").append(decoderNames).append("\n");
        }
        return  sb.toString();
    }
}
