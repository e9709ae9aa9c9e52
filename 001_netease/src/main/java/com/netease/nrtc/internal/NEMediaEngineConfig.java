/*
 * Collects the settings for one media engine session in a mutable bean: callers fill it through
 * setters, and each value is read back through a getter marked @Keep and @CalledByNative. The
 * constructor gives nearly every field a start value, so a caller only needs to set what differs.
 * Most setters store their argument unchanged, but five translate it first: setLogLevel,
 * setVoipMode, setNetType (through NetCodeMapper), setOsType and setAudioSampleRate. Their getters
 * therefore return translated codes rather than what was passed in. toString renders the state as
 * one name=value line.
 */
package com.netease.nrtc.internal;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.util.List;

@Keep
public class NEMediaEngineConfig {

    /**
     * String fields start non-null: logFileName as "nrtc_engine" and the others as empty strings.
     * No setter checks its argument, so any of them can still be set to null.
     */
    private String logFileName;
    private String logPath;
    private String encryptToken;
    private long clientId;
    private long channelId;
    private int encryptType;
    private int clientType;
    private boolean checkProxy;
    /**
     * Holds the engine-side code chosen by setLogLevel, not the caller's level.
     */
    private int logLevel;
    private boolean punching;
    private int audioParameter;
    private int videoResolution;
    private int videoParameter;
    /**
     * An int code, not a flag: setVoipMode can only store 1 or 2.
     */
    private int voipMode;
    private boolean audience;
    /**
     * Holds the output of NetCodeMapper.mapNetTypeToCode, so it is always one of 0, 1, 2, 11 or
     * 12.
     */
    private int netType;
    private int ispType;
    private int osType;
    private int screenResolution;
    private boolean supportAudioRecord;
    private boolean supportVideoRecord;
    private boolean singleRecordInMeeting;
    private int recordType;
    private boolean hostSpeaker;
    private boolean meetingMode;
    private boolean doubleTunnelKey;
    private String proxyIp;
    private String turnIp;
    private boolean useSocks5Proxy;
    /**
     * Starts as a fresh ClientSocks5Info, so getSocks5Info returns an object unless null is passed
     * to the setter.
     */
    private ClientSocks5Info socks5Info;
    private boolean supportBypassRtmp;
    private boolean supportBypassRtmpRecord;
    private String bypassRtmpUrl;
    private boolean bypassIsHost;
    private int participantMode;
    private String layoutString;
    private int appType;
    private int audioJitterBufferType;
    private boolean logCallback;
    private int audioSampleRate;
    private boolean newQos;
    private boolean lowMemory;
    private boolean lowEnergy;
    /**
     * The three stuck thresholds start at 80, 120 and 400, and their setters store any int,
     * including zero or negative values.
     */
    private int audioStuck20msThreshold;
    private int audioStuck60msThreshold;
    private int videoStuckThreshold;
    private int avSyncMode;
    private boolean videoLoopback;
    private boolean audioLoopback;
    private List<String> reproxyAddrs;

    private int publishFallbackOption;

    /**
     * 日志文件名称
     * @return fileName
     */
    @Keep
    @CalledByNative
    public String getLogFileName() {
        return logFileName;
    }
    public void setLogFileName(String logFileName) {
        this.logFileName = logFileName;
    }

    /**
     * 日志文件存放路径
     * @return logPath
     */
    @Keep
    @CalledByNative
    public String getLogPath() {
        return logPath;
    }
    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    /**
     * 加密信息
     * @return encryptToken
     */
    @Keep
    @CalledByNative
    public String getEncryptToken() {
        return encryptToken;
    }
    public void setEncryptToken(String encryptToken) {
        this.encryptToken = encryptToken;
    }

    /**
     * 是否检测代理IP
     * @return true 检测 | false 不检测
     */
    @Keep
    @CalledByNative
    public boolean isCheckProxy() {
        return checkProxy;
    }
    public void setCheckProxy(boolean checkProxy) {
        this.checkProxy = checkProxy;
    }

    /**
     * 获取ClientId
     * @return clientId
     */
    @Keep
    @CalledByNative
    public long getClientId() {
        return clientId;
    }
    public void setClientId(long clientId) {
        this.clientId = clientId;
    }

    /**
     * 获取信道ChannelId
     * @return channelId
     */
    @Keep
    @CalledByNative
    public long getChannelId() {
        return channelId;
    }
    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    /**
     * 加密类型
     * @return encryptType
     */
    @Keep
    @CalledByNative
    public int getEncryptType() {
        return encryptType;
    }
    public void setEncryptType(int encryptType) {
        this.encryptType = encryptType;
    }

    /**
     * 客户端类型
     */
    @Keep
    @CalledByNative
    public int getClientType() {
        return clientType;
    }
    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    /**
     * 获取日志级别
     */
    @Keep
    @CalledByNative
    public int getLogLevel() {
        // Returns the translated code, e.g. 8 after setLogLevel(1), not the level that was passed
        // in.
        return logLevel;
    }

    // 将客户端日志级别映射为引擎日志级别
    public void setLogLevel(int clientLogLevel) {
        // Trace: 1 stores 8, 2 or 4 store 7, 6 stores 5 and 7 stores 4. Every other input, such as
        // 0, 3, 5 or 8, stores 6, which is also the constructor's start value. Several inputs
        // share an output, so the caller's level cannot be recovered from getLogLevel.
        switch (clientLogLevel) {
            case 1:
                this.logLevel = 8;
                break;
            // Case 2 has no break and falls into case 4, so both map to 7.
            case 2:
            case 4:
                this.logLevel = 7;
                break;
            case 6:
                this.logLevel = 5;
                break;
            case 7:
                this.logLevel = 4;
                break;
            default:
                this.logLevel = 6;
                break;
        }
    }

    /**
     * 是否P2P打洞
     */
    @Keep
    @CalledByNative
    public boolean isPunching() {
        return punching;
    }
    public void setPunching(boolean punching) {
        this.punching = punching;
    }

    /**
     * 音频质量/音频场景设置
     */
    @Keep
    @CalledByNative
    public int getAudioParameter() {
        return audioParameter;
    }
    public void setAudioParameter(int audioParameter) {
        this.audioParameter = audioParameter;
    }

    /**
     * 获取视频分辨率VideoResolution
     * @return videoResolution
     */
    @Keep
    @CalledByNative
    public int getVideoResolution() {
        return videoResolution;
    }
    public void setVideoResolution(int videoResolution) {
        this.videoResolution = videoResolution;
    }

    /**
     * 视频质量/视频场景设置
     * @return videoParameter
     */
    @Keep
    @CalledByNative
    public int getVideoParameter() {
        return videoParameter;
    }
    public void setVideoParameter(int videoParameter) {
        this.videoParameter = videoParameter;
    }

    /**
     * VoipMode
     * @return voipMode
     */
    @Keep
    @CalledByNative
    public int getVoipMode() {
        // Returns 2 or 1, never the boolean that was given to setVoipMode.
        return voipMode;
    }
    public void setVoipMode(boolean voipMode) {
        // true stores 2 and false stores 1, the same as the constructor's start value. No other
        // code can be set through this method.
        this.voipMode = voipMode ? 2 : 1;
    }

    /**
     * 是否IsAudience
     * @return true 是 | false 不是
     */
    @Keep
    @CalledByNative
    public boolean isAudience() {
        return audience;
    }
    public void setAudience(boolean audience) {
        this.audience = audience;
    }

    /**
     * NetType网络类型
     * @return netType
     */
    @Keep
    @CalledByNative
    public int getNetType() {
        return netType;
    }
    public void setNetType(int netType) {
        // Maps before storing: 20 becomes 2, 30 becomes 12, 40 becomes 1, 50 becomes 11, and
        // anything else becomes 0. Passing an already mapped code such as 2 would store 0, so
        // callers must pass the unmapped value. NetCodeMapper.mapCodeToNetType gives the reverse
        // mapping.
        this.netType = NetCodeMapper.mapNetTypeToCode(netType);
    }

    /**
     * 获取ISP类型
     * @return ispType
     */
    @Keep
    @CalledByNative
    public int getIspType() {
        return ispType;
    }
    public void setIspType(int ispType) {
        this.ispType = ispType;
    }

    /**
     * 获取操作系统类型OsType
     * @return osType
     */
    @Keep
    @CalledByNative
    public int getOsType() {
        return osType;
    }
    public void setOsType(int osType) {
        // Every input other than 6 collapses to 1; for example 3 stores 1. Only 1 and 6 can reach
        // getOsType.
        switch (osType) {
            case 6:
                this.osType = 6;
                break;
            default:
                this.osType = 1;
                break;
        }
    }

    /**
     * 屏幕分辨率
     * @return screenResolution
     */
    @Keep
    @CalledByNative
    public int getScreenResolution() {
        return screenResolution;
    }
    public void setScreenResolution(int screenResolution) {
        this.screenResolution = screenResolution;
    }

    /**
     * 是否支持音频录制
     * @return true 支持 | false 不支持
     */
    @Keep
    @CalledByNative
    public boolean isSupportAudioRecord() {
        return supportAudioRecord;
    }
    public void setSupportAudioRecord(boolean supportAudioRecord) {
        this.supportAudioRecord = supportAudioRecord;
    }

    /**
     * 是否支持视频录制
     * @return true 支持 | false 不支持
     */
    @Keep
    @CalledByNative
    public boolean isSupportVideoRecord() {
        return supportVideoRecord;
    }
    public void setSupportVideoRecord(boolean supportVideoRecord) {
        this.supportVideoRecord = supportVideoRecord;
    }

    /**
     * 是否支持集中录制
     * @return true 支持 | false 不支持
     */
    @Keep
    @CalledByNative
    public boolean isSingleRecordInMeeting() {
        return singleRecordInMeeting;
    }

    /**
     * 获取通道录制类型
     */
    @Keep
    @CalledByNative
    public int getRecordType() {
        return recordType;
    }
    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    /**
     * 是否是主播
     * @return true 是 | false 不是
     */
    @Keep
    @CalledByNative
    public boolean isHostSpeaker() {
        return hostSpeaker;
    }
    public void setHostSpeaker(boolean hostSpeaker) {
        this.hostSpeaker = hostSpeaker;
    }

    /**
     * 是否多人模式
     * @return true 是 | false 不是
     */
    @Keep
    @CalledByNative
    public boolean isMeetingMode() {
        return meetingMode;
    }
    public void setMeetingMode(boolean meetingMode) {
        this.meetingMode = meetingMode;
    }

    /**
     * 是否双通道密钥
     * @return true 双通道校验 | false 单通道校验
     */
    @Keep
    @CalledByNative
    public boolean isDoubleTunnelKey() {
        return doubleTunnelKey;
    }
    public void setDoubleTunnelKey(boolean doubleTunnelKey) {
        this.doubleTunnelKey = doubleTunnelKey;
    }

    /**
     * 代理IP
     * @return proxyIp
     */
    @Keep
    @CalledByNative
    public String getProxyIp() {
        return proxyIp;
    }
    public void setProxyIp(String proxyIp) {
        this.proxyIp = proxyIp;
    }

    /**
     * GetTurnIp
     * @return turnIp
     */
    @Keep
    @CalledByNative
    public String getTurnIp() {
        return turnIp;
    }
    public void setTurnIp(String turnIp) {
        this.turnIp = turnIp;
    }

    /**
     * 是否使用socks代理
     * @return true 使用 | false 不使用
     */
    @Keep
    @CalledByNative
    public boolean isUseSocks5Proxy() {
        return useSocks5Proxy;
    }
    public void setUseSocks5Proxy(boolean useSocks5Proxy) {
        this.useSocks5Proxy = useSocks5Proxy;
    }

    /**
     * 获取socks信息
     */
    @Keep
    @CalledByNative
    public ClientSocks5Info getSocks5Info() {
        // Returns the held object itself, so any change made through it changes this config too.
        return socks5Info;
    }
    public void setSocks5Info(ClientSocks5Info socks5Info) {
        this.socks5Info = socks5Info;
    }

    /**
     * 是否支持旁路推流
     */
    @Keep
    @CalledByNative
    public boolean isSupportBypassRtmp() {
        return supportBypassRtmp;
    }
    public void setSupportBypassRtmp(boolean supportBypassRtmp) {
        this.supportBypassRtmp = supportBypassRtmp;
    }

    /**
     * 是否支持旁路录制
     */
    @Keep
    @CalledByNative
    public boolean isSupportBypassRtmpRecord() {
        return supportBypassRtmpRecord;
    }
    public void setSupportBypassRtmpRecord(boolean supportBypassRtmpRecord) {
        this.supportBypassRtmpRecord = supportBypassRtmpRecord;
    }

    /**
     * 获取旁路推流地址
     */
    @Keep
    @CalledByNative
    public String getBypassRtmpUrl() {
        return bypassRtmpUrl;
    }
    public void setBypassRtmpUrl(String bypassRtmpUrl) {
        this.bypassRtmpUrl = bypassRtmpUrl;
    }

    /**
     * 是否是主播
     */
    @Keep
    @CalledByNative
    public boolean isBypassIsHost() {
        return bypassIsHost;
    }
    public void setBypassIsHost(boolean bypassIsHost) {
        this.bypassIsHost = bypassIsHost;
    }

    /**
     * 获取混音参数
     */
    @Keep
    @CalledByNative
    public int getParticipantMode() {
        return participantMode;
    }
    public void setParticipantMode(int participantMode) {
        this.participantMode = participantMode;
    }

    /**
     * 获取混音布局字符串
     */
    @Keep
    @CalledByNative
    public String getLayoutString() {
        return layoutString;
    }
    public void setLayoutString(String layoutString) {
        this.layoutString = layoutString;
    }

    /**
     * 获取应用类型AppType
     * @return appType
     */
    @Keep
    @CalledByNative
    public int getAppType() {
        return appType;
    }
    public void setAppType(int appType) {
        this.appType = appType;
    }

    /**
     * AudioJitterBufferType音频缓存区法类型
     */
    @Keep
    @CalledByNative
    public int getAudioJitterBufferType() {
        return audioJitterBufferType;
    }
    public void setAudioJitterBufferType(int audioJitterBufferType) {
        this.audioJitterBufferType = audioJitterBufferType;
    }

    /**
     * 是否支持日志回调
     * @return true 支持回调 | false 不支持回调
     */
    @Keep
    @CalledByNative
    public boolean isLogCallback() {
        return logCallback;
    }
    public void setLogCallback(boolean logCallback) {
        this.logCallback = logCallback;
    }

    /**
     * 音频采样率
     */
    @Keep
    @CalledByNative
    public int getAudioSampleRate() {
        // Returns 3 or 8, never a rate in hertz.
        return audioSampleRate;
    }
    public void setAudioSampleRate(boolean audioSampleRate16K) {
        // The parameter is a flag, not a rate: true stores 3 and false stores 8. These codes
        // differ from NetCodeMapper.mapSampleRateToCode, where 16000 maps to 1 and 8000 to 2, so
        // values from the two must not be mixed.
        this.audioSampleRate = audioSampleRate16K ? 3 : 8;
    }

    /**
     * @return 是否开启新版QoS
     */
    @Keep
    @CalledByNative
    public boolean isNewQos() {
        return newQos;
    }
    public void setNewQos(boolean newQos) {
        this.newQos = newQos;
    }

    /**
     * @return 是否开启低内存模式
     */
    @Keep
    @CalledByNative
    public boolean isLowMemory() {
        return lowMemory;
    }
    public void setLowMemory(boolean lowMemory) {
        this.lowMemory = lowMemory;
    }

    /**
     * @return 是否开启低功耗模式
     */
    @Keep
    @CalledByNative
    public boolean isLowEnergy() {
        return lowEnergy;
    }
    public void setLowEnergy(boolean lowEnergy) {
        this.lowEnergy = lowEnergy;
    }

    /**
     * @return 是20ms音频卡顿时长（毫秒）判断阈值
     */
    @Keep
    @CalledByNative
    public int getAudioStuck20msThreshold() {
        return audioStuck20msThreshold;
    }
    public void setAudioStuck20msThreshold(int audioStuck20msThreshold) {
        this.audioStuck20msThreshold = audioStuck20msThreshold;
    }

    /**
     * @return 是60ms音频卡顿时长（毫秒）判断阈值
     */
    @Keep
    @CalledByNative
    public int getAudioStuck60msThreshold() {
        return audioStuck60msThreshold;
    }
    public void setAudioStuck60msThreshold(int audioStuck60msThreshold) {
        this.audioStuck60msThreshold = audioStuck60msThreshold;
    }

    /**
     * @return 视频卡顿时长（毫秒）判断阈值
     */
    @Keep
    @CalledByNative
    public int getVideoStuckThreshold() {
        return videoStuckThreshold;
    }
    public void setVideoStuckThreshold(int videoStuckThreshold) {
        this.videoStuckThreshold = videoStuckThreshold;
    }

    /**
     * @return 音视频同步模式
     */
    @Keep
    @CalledByNative
    public int getAvSyncMode() {
        return avSyncMode;
    }
    public void setAvSyncMode(int avSyncMode) {
        this.avSyncMode = avSyncMode;
    }

    /**
     * @return 是否开启视频loopback
     */
    @Keep
    @CalledByNative
    public boolean isVideoLoopback() {
        return videoLoopback;
    }
    public void setVideoLoopback(boolean videoLoopback) {
        this.videoLoopback = videoLoopback;
    }

    /**
     * @return 是否开启音频loopback
     */
    @Keep
    @CalledByNative
    public boolean isAudioLoopback() {
        return audioLoopback;
    }
    public void setAudioLoopback(boolean audioLoopback) {
        this.audioLoopback = audioLoopback;
    }

    /**
    * @return 获取推流回退选项
    */
    @Keep
    @CalledByNative
    public int getPublishFallbackOption() {
        return publishFallbackOption;
    }

    /**
     * @param publishFallbackOption 设置推流回退选项
     */
    public void setPublishFallbackOption(int publishFallbackOption) {
        this.publishFallbackOption = publishFallbackOption;
    }

    /**
     * @return 反代地址列表
     */
    @Keep
    @CalledByNative
    public List<String> getReproxyAddrs() {
        // Returns null until setReproxyAddrs has been called, because the constructor leaves this
        // field unset.
        return reproxyAddrs;
    }

    public void setReproxyAddrs(List<String> reproxyAddrs) {
        // Keeps the caller's list reference rather than a copy, so later changes to that list show
        // through getReproxyAddrs.
        this.reproxyAddrs = reproxyAddrs;
    }

    /**
     * Seeds every field except checkProxy, videoLoopback, audioLoopback, reproxyAddrs and
     * publishFallbackOption, which keep the Java defaults false, false, false, null and 0. Several
     * seeds equal what a setter would produce: logLevel 6 is setLogLevel's default branch,
     * voipMode 1 is setVoipMode(false), netType 0 is the mapper's result for unknown input, osType
     * 1 is setOsType of anything but 6, and audioSampleRate 3 is setAudioSampleRate(true).
     */
    public NEMediaEngineConfig() {
        this.logFileName = "nrtc_engine";
        this.logPath = "";
        this.encryptToken = "";
        this.clientId = 0;
        this.channelId = 0;
        this.encryptType = 0;
        this.clientType = 2;
        this.logLevel = 6;
        // Only three boolean flags start true: punching, doubleTunnelKey and newQos. All the
        // others start false.
        this.punching = true;

        this.audioParameter = 4;
        this.videoResolution = 0;
        this.videoParameter = 5;
        this.voipMode = 1;
        this.audience = false;

        this.netType = 0;
        this.ispType = 0;
        this.osType = 1;
        this.screenResolution = 0;

        this.supportAudioRecord = false;
        this.supportVideoRecord = false;
        this.singleRecordInMeeting = false;
        this.recordType = 0;
        this.hostSpeaker = false;
        this.meetingMode = false;
        this.doubleTunnelKey = true;

        this.proxyIp = "";
        this.turnIp = "";
        this.useSocks5Proxy = false;
        // A fresh instance rather than null, so both toString and getSocks5Info see an object by
        // default.
        this.socks5Info = new ClientSocks5Info();

        this.supportBypassRtmp = false;
        this.supportBypassRtmpRecord = false;
        this.bypassRtmpUrl = "";
        this.bypassIsHost = false;

        this.participantMode = 0;
        this.layoutString = "";
        this.appType = 0;
        this.audioJitterBufferType = 2;
        this.logCallback = false;
        this.audioSampleRate = 3;
        this.newQos = true;
        this.lowMemory = false;
        this.lowEnergy = false;
        // Stuck thresholds start at 80 and 120 for the two audio cases and 400 for video.
        this.audioStuck20msThreshold = 80;
        this.audioStuck60msThreshold = 120;
        this.videoStuckThreshold = 400;
        this.avSyncMode = 1;
    }

    /**
     * Joins the fields as name=value pairs and single-quotes the string fields; a null string
     * prints as null. socks5Info prints through its own toString. avSyncMode, reproxyAddrs and
     * publishFallbackOption are not part of the output, and some labels differ from the field
     * names, e.g. audience prints as isAudience and newQos as isNewQos.
     */
    @Override
    public String toString() {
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
