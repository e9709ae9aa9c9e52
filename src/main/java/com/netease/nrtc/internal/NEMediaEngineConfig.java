/*
 * Collects the engine's settings into one mutable bean that is filled through setters and read
 * through getters marked @Keep. The setters carry no such mark. A value either passes straight
 * into its field or is first turned into an engine code, and either way it comes back out through
 * the getter and the toString dump. No setter checks ranges or nulls, so any int, negative number
 * or null reaches the field unchanged. No method synchronizes, so filling and reading one instance
 * from different threads is not coordinated.
 */
package com.netease.nrtc.internal;

import com.netease.yunxin.base.annotation.Keep;

import java.util.List;

/**
 * Holds the settings passed to the engine. Most setters store their argument as given.
 * setLogLevel, setVoipMode, setNetType, setOsType and setAudioSampleRate translate it into an
 * engine code instead, so those getters can return a different number from the one passed in.
 */
@Keep
public class NEMediaEngineConfig {
    /**
     * String fields start as "" rather than null. Their setters store null as given, and toString
     * then prints 'null' inside the quotes.
     */
    private String logFileName = "nrtc_engine";
    /**
     * logPath and the other string fields start empty, but logFileName above starts as
     * "nrtc_engine", so a config whose log file name is never set still carries that name.
     */
    private String logPath = "";
    private String encryptToken = "";
    /**
     * Both ids are longs stored exactly as passed; 0 is the start value and no setter rejects it
     * or a negative id.
     */
    private long clientId = 0;
    private long channelId = 0;
    private int encryptType = 0;
    /**
     * clientType starts at 2 and setClientType stores any int as given, unlike the translated
     * codes handled further down.
     */
    private int clientType = 2;
    private boolean checkProxy = false;
    /**
     * This already holds an engine code: 6 is what setLogLevel(3) or any out-of-range level
     * produces, so a fresh config reports the same code as one given level 3.
     */
    private int logLevel = 6;
    /**
     * punching, doubleTunnelKey and newQos are the only booleans that start true; every other
     * boolean field starts false.
     */
    private boolean punching = true;
    private int audioParameter = 4;
    private int videoResolution = 0;
    private int videoParameter = 5;
    private int voipMode = 1;
    private boolean audience = false;
    private int netType = 0;
    private int ispType = 0;
    private int osType = 1;
    private int screenResolution = 0;
    private boolean supportAudioRecord = false;
    private boolean supportVideoRecord = false;
    private boolean singleRecordInMeeting = false;
    private int recordType = 0;
    private boolean hostSpeaker = false;
    private boolean meetingMode = false;
    private boolean doubleTunnelKey = true;
    /**
     * proxyIp and turnIp are set apart from useSocks5Proxy and socks5Info, and nothing in this
     * class chooses between these routes.
     */
    private String proxyIp = "";
    private String turnIp = "";

    private boolean useSocks5Proxy = false;
    /**
     * Each config gets its own fresh ClientSocks5Info, so getSocks5Info returns a non-null object
     * until setSocks5Info(null) is called.
     */
    private ClientSocks5Info socks5Info = new ClientSocks5Info();

    private boolean supportBypassRtmp = false;
    private boolean supportBypassRtmpRecord = false;
    private String bypassRtmpUrl = "";
    private boolean bypassIsHost = false;
    private int participantMode = 0;
    private String layoutString = "";
    private int appType = 0;
    private int audioJitterBufferType = 2;
    private boolean logCallback = false;
    private int audioSampleRate = 3;
    private boolean newQos = true;
    private boolean lowMemory = false;
    private boolean lowEnergy = false;
    /**
     * The three stuck thresholds are plain ints with no range check, so zero or negative values
     * are stored and reported as given.
     */
    private int audioStuck20msThreshold = 80;
    private int audioStuck60msThreshold = 120;
    private int videoStuckThreshold = 400;
    /**
     * avSyncMode starts at 1 and setAvSyncMode stores any int unchanged.
     */
    private int avSyncMode = 1;
    /**
     * These four fields have no initializer, so they start at false, false, null and 0.
     */
    private boolean videoLoopback;
    private boolean audioLoopback;
    /**
     * toString prints neither reproxyAddrs nor publishFallbackOption, so these two settings never
     * appear in the logged summary.
     */
    private List<String> reproxyAddrs;
    private int publishFallbackOption;

    @Keep
    public String getLogFileName() {
        return logFileName;
    }

    public void setLogFileName(String logFileName) {
        this.logFileName = logFileName;
    }

    @Keep
    public String getLogPath() {
        return logPath;
    }

    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    @Keep
    public String getEncryptToken() {
        return encryptToken;
    }

    /**
     * The token is stored apart from encryptType; setting one never changes the other.
     */
    public void setEncryptToken(String encryptToken) {
        this.encryptToken = encryptToken;
    }

    @Keep
    public boolean isCheckProxy() {
        return checkProxy;
    }

    public void setCheckProxy(boolean checkProxy) {
        this.checkProxy = checkProxy;
    }

    @Keep
    public long getClientId() {
        return clientId;
    }

    public void setClientId(long clientId) {
        this.clientId = clientId;
    }

    @Keep
    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    @Keep
    public int getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(int encryptType) {
        this.encryptType = encryptType;
    }

    @Keep
    public int getClientType() {
        return clientType;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    /**
     * Returns the engine code, not the SDK level, so feeding it back changes the value:
     * setLogLevel(4) stores 5, and a later setLogLevel(getLogLevel()) passes 5 and stores 4.
     */
    @Keep
    public int getLogLevel() {
        return logLevel;
    }

    // Maps the SDK log level to the engine's log level code.
    public void setLogLevel(int logLevel) {
        // The scale runs the other way: a higher SDK level gives a lower engine code. For example,
        // setLogLevel(4) stores 5 and setLogLevel(1) stores 8. Anything outside 1..5, including 0
        // and negatives, falls to 6, which is also the field's initial value.
        switch (logLevel) {
            // Levels 1 and 2 share code 8, so the stored value cannot tell which was passed; in
            // the same way, 3 and every out-of-range value share 6.
            case 1:
            case 2:
                this.logLevel = 8;
                break;
            case 3:
                this.logLevel = 6;
                break;
            case 4:
                this.logLevel = 5;
                break;
            case 5:
                // Once the setter has run, the field holds one of 4, 5, 6 or 8, and 4 is reached
                // only by passing 5.
                this.logLevel = 4;
                break;
            default:
                this.logLevel = 6;
                break;
        }
    }

    @Keep
    public boolean isPunching() {
        return punching;
    }

    public void setPunching(boolean punching) {
        this.punching = punching;
    }

    @Keep
    public int getAudioParameter() {
        return audioParameter;
    }

    public void setAudioParameter(int audioParameter) {
        this.audioParameter = audioParameter;
    }

    @Keep
    public int getVideoResolution() {
        return videoResolution;
    }

    public void setVideoResolution(int videoResolution) {
        this.videoResolution = videoResolution;
    }

    @Keep
    public int getVideoParameter() {
        return videoParameter;
    }

    public void setVideoParameter(int videoParameter) {
        this.videoParameter = videoParameter;
    }

    /**
     * Returns 1 or 2 rather than a boolean, so a caller recovers the flag by comparing with 2; the
     * code cannot be passed back to setVoipMode, which takes a boolean.
     */
    @Keep
    public int getVoipMode() {
        return voipMode;
    }

    public void setVoipMode(boolean voipMode) {
        // true stores 2 and false stores 1. The initial value 1 matches false, and getVoipMode
        // returns this code, not a boolean.
        this.voipMode = voipMode ? 2 : 1;
    }

    @Keep
    public boolean isAudience() {
        return audience;
    }

    public void setAudience(boolean audience) {
        this.audience = audience;
    }

    /**
     * Returns the translated code, so it need not equal the number passed to setNetType, and an
     * unknown input reads back as 0.
     */
    @Keep
    public int getNetType() {
        return netType;
    }

    public void setNetType(int netType) {
        // Stores the engine code, so 30 becomes 12. Unknown SDK values become 0, the initial
        // value, so an unrecognised type looks the same as one never set.
        this.netType = EngineCodeMapper.toEngineNetType(netType);
    }

    @Keep
    public int getIspType() {
        return ispType;
    }

    public void setIspType(int ispType) {
        this.ispType = ispType;
    }

    /**
     * Only 1 or 6 can come back: for example, setOsType(3) followed by getOsType() gives 1.
     */
    @Keep
    public int getOsType() {
        return osType;
    }

    public void setOsType(int osType) {
        // Only 6 is kept. Every other value, including 0, collapses to 1, the initial value.
        switch (osType) {
            case 6:
                this.osType = 6;
                break;
            default:
                this.osType = 1;
                break;
        }
    }

    @Keep
    public int getScreenResolution() {
        return screenResolution;
    }

    public void setScreenResolution(int screenResolution) {
        this.screenResolution = screenResolution;
    }

    @Keep
    public boolean isSupportAudioRecord() {
        return supportAudioRecord;
    }

    public void setSupportAudioRecord(boolean supportAudioRecord) {
        this.supportAudioRecord = supportAudioRecord;
    }

    @Keep
    public boolean isSupportVideoRecord() {
        return supportVideoRecord;
    }

    public void setSupportVideoRecord(boolean supportVideoRecord) {
        this.supportVideoRecord = supportVideoRecord;
    }

    /**
     * This class has no setter for singleRecordInMeeting, so the field keeps its initial false.
     */
    @Keep
    public boolean isSingleRecordInMeeting() {
        return singleRecordInMeeting;
    }

    @Keep
    public int getRecordType() {
        return recordType;
    }

    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    @Keep
    public boolean isHostSpeaker() {
        return hostSpeaker;
    }

    public void setHostSpeaker(boolean hostSpeaker) {
        this.hostSpeaker = hostSpeaker;
    }

    @Keep
    public boolean isMeetingMode() {
        return meetingMode;
    }

    public void setMeetingMode(boolean meetingMode) {
        this.meetingMode = meetingMode;
    }

    @Keep
    public boolean isDoubleTunnelKey() {
        return doubleTunnelKey;
    }

    public void setDoubleTunnelKey(boolean doubleTunnelKey) {
        this.doubleTunnelKey = doubleTunnelKey;
    }

    @Keep
    public String getProxyIp() {
        return proxyIp;
    }

    /**
     * Stored as given with no format check, so an empty, null or malformed address reaches
     * getProxyIp unchanged.
     */
    public void setProxyIp(String proxyIp) {
        this.proxyIp = proxyIp;
    }

    @Keep
    public String getTurnIp() {
        return turnIp;
    }

    public void setTurnIp(String turnIp) {
        this.turnIp = turnIp;
    }

    @Keep
    public boolean isUseSocks5Proxy() {
        return useSocks5Proxy;
    }

    /**
     * Only flips the flag and leaves socks5Info as it was, so the flag can be turned on while
     * socks5Info still holds the default object.
     */
    public void setUseSocks5Proxy(boolean useSocks5Proxy) {
        this.useSocks5Proxy = useSocks5Proxy;
    }

    /**
     * Returns the stored object itself, so changes made through it show up in this config and in
     * toString.
     */
    @Keep
    public ClientSocks5Info getSocks5Info() {
        return socks5Info;
    }

    /**
     * null is accepted as given, and toString then prints socks5Info=null.
     */
    public void setSocks5Info(ClientSocks5Info socks5Info) {
        this.socks5Info = socks5Info;
    }

    @Keep
    public boolean isSupportBypassRtmp() {
        return supportBypassRtmp;
    }

    /**
     * The bypass flag, its record flag, the URL and bypassIsHost are all set independently;
     * nothing here requires a URL when support is turned on.
     */
    public void setSupportBypassRtmp(boolean supportBypassRtmp) {
        this.supportBypassRtmp = supportBypassRtmp;
    }

    @Keep
    public boolean isSupportBypassRtmpRecord() {
        return supportBypassRtmpRecord;
    }

    public void setSupportBypassRtmpRecord(boolean supportBypassRtmpRecord) {
        this.supportBypassRtmpRecord = supportBypassRtmpRecord;
    }

    @Keep
    public String getBypassRtmpUrl() {
        return bypassRtmpUrl;
    }

    public void setBypassRtmpUrl(String bypassRtmpUrl) {
        this.bypassRtmpUrl = bypassRtmpUrl;
    }

    @Keep
    public boolean isBypassIsHost() {
        return bypassIsHost;
    }

    public void setBypassIsHost(boolean bypassIsHost) {
        this.bypassIsHost = bypassIsHost;
    }

    @Keep
    public int getParticipantMode() {
        return participantMode;
    }

    /**
     * participantMode is stored as given; its start value is 0.
     */
    public void setParticipantMode(int participantMode) {
        this.participantMode = participantMode;
    }

    @Keep
    public String getLayoutString() {
        return layoutString;
    }

    public void setLayoutString(String layoutString) {
        this.layoutString = layoutString;
    }

    @Keep
    public int getAppType() {
        return appType;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    @Keep
    public int getAudioJitterBufferType() {
        return audioJitterBufferType;
    }

    public void setAudioJitterBufferType(int audioJitterBufferType) {
        this.audioJitterBufferType = audioJitterBufferType;
    }

    @Keep
    public boolean isLogCallback() {
        return logCallback;
    }

    public void setLogCallback(boolean logCallback) {
        this.logCallback = logCallback;
    }

    /**
     * Only 3 or 8 can come back, since the field starts at 3 and the setter takes a boolean.
     */
    @Keep
    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public void setAudioSampleRate(boolean highSampleRate) {
        // true gives 3, the initial value, and false gives 8. getAudioSampleRate returns this
        // code, not a rate in hertz.
        this.audioSampleRate = highSampleRate ? 3 : 8;
    }

    @Keep
    public boolean isNewQos() {
        return newQos;
    }

    public void setNewQos(boolean newQos) {
        this.newQos = newQos;
    }

    @Keep
    public boolean isLowMemory() {
        return lowMemory;
    }

    public void setLowMemory(boolean lowMemory) {
        this.lowMemory = lowMemory;
    }

    @Keep
    public boolean isLowEnergy() {
        return lowEnergy;
    }

    public void setLowEnergy(boolean lowEnergy) {
        this.lowEnergy = lowEnergy;
    }

    @Keep
    public int getAudioStuck20msThreshold() {
        return audioStuck20msThreshold;
    }

    public void setAudioStuck20msThreshold(int audioStuck20msThreshold) {
        this.audioStuck20msThreshold = audioStuck20msThreshold;
    }

    @Keep
    public int getAudioStuck60msThreshold() {
        return audioStuck60msThreshold;
    }

    public void setAudioStuck60msThreshold(int audioStuck60msThreshold) {
        this.audioStuck60msThreshold = audioStuck60msThreshold;
    }

    @Keep
    public int getVideoStuckThreshold() {
        return videoStuckThreshold;
    }

    public void setVideoStuckThreshold(int videoStuckThreshold) {
        this.videoStuckThreshold = videoStuckThreshold;
    }

    @Keep
    public int getAvSyncMode() {
        return avSyncMode;
    }

    public void setAvSyncMode(int avSyncMode) {
        this.avSyncMode = avSyncMode;
    }

    @Keep
    public boolean isVideoLoopback() {
        return videoLoopback;
    }

    public void setVideoLoopback(boolean videoLoopback) {
        this.videoLoopback = videoLoopback;
    }

    @Keep
    public boolean isAudioLoopback() {
        return audioLoopback;
    }

    public void setAudioLoopback(boolean audioLoopback) {
        this.audioLoopback = audioLoopback;
    }

    @Keep
    public int getPublishFallbackOption() {
        return publishFallbackOption;
    }

    public void setPublishFallbackOption(int publishFallbackOption) {
        this.publishFallbackOption = publishFallbackOption;
    }

    @Keep
    public List<String> getReproxyAddrs() {
        // Returns the stored list reference, which stays null until setReproxyAddrs is called.
        return reproxyAddrs;
    }

    /**
     * Keeps the caller's list object, so later additions or removals made by the caller show up
     * through getReproxyAddrs; null is stored as is.
     */
    public void setReproxyAddrs(List<String> reproxyAddrs) {
        this.reproxyAddrs = reproxyAddrs;
    }

    /**
     * Some labels differ from the field names: for example, audience prints as isAudience and
     * newQos as isNewQos, so a search of the output by field name can miss them.
     */
    @Override
    public String toString() {
        // Prints the stored engine codes rather than the values passed to the setters, so after
        // setLogLevel(4) the output shows logLevel=5.
        return "NEMediaEngineConfig{" +
                "logFileName='" + logFileName + '\'' +
                ", logPath='" + logPath + '\'' +
                ", encryptToken='" + encryptToken + '\'' +
                ", clientId=" + clientId +
                ", channelId=" + channelId +
                ", encryptType=" + encryptType +
                ", clientType=" + clientType +
                ", checkProxy=" + checkProxy +
                ", logLevel=" + logLevel +
                ", punching=" + punching +
                ", audioParameter=" + audioParameter +
                ", videoResolution=" + videoResolution +
                ", videoParameter=" + videoParameter +
                ", voipMode=" + voipMode +
                ", isAudience=" + audience +
                ", netType=" + netType +
                ", ispType=" + ispType +
                ", osType=" + osType +
                ", screenResolution=" + screenResolution +
                ", supportAudioRecord=" + supportAudioRecord +
                ", supportVideoRecord=" + supportVideoRecord +
                ", singleRecordInMeeting=" + singleRecordInMeeting +
                ", recordType=" + recordType +
                ", isHostSpeaker=" + hostSpeaker +
                ", meetingMode=" + meetingMode +
                ", doubleTunnelKey=" + doubleTunnelKey +
                ", proxyIp='" + proxyIp + '\'' +
                ", turnIp='" + turnIp + '\'' +
                ", useSocks5Proxy=" + useSocks5Proxy +
                ", socks5Info=" + socks5Info +
                ", supportBypassRtmp=" + supportBypassRtmp +
                ", supportBypassRtmpRecord=" + supportBypassRtmpRecord +
                ", bypassRtmpUrl='" + bypassRtmpUrl + '\'' +
                ", bypassIsHost=" + bypassIsHost +
                ", participantMode=" + participantMode +
                ", layoutString='" + layoutString + '\'' +
                ", appType=" + appType +
                ", audioJitterBufferType=" + audioJitterBufferType +
                ", logCallback=" + logCallback +
                ", audioSampleRate=" + audioSampleRate +
                ", isNewQos=" + newQos +
                ", isLowMemory=" + lowMemory +
                ", isLowEnergy=" + lowEnergy +
                ", audioStuck20msThreshold=" + audioStuck20msThreshold +
                ", audioStuck60msThreshold=" + audioStuck60msThreshold +
                ", videoStuckThreshold=" + videoStuckThreshold +
                ", isVideoLoopback=" + videoLoopback +
                ", isAudioLoopback=" + audioLoopback +
                '}';
    }
}
