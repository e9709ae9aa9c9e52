/*
 * Holds the parameters reported when a connection succeeds. Native code builds an instance through
 * the static create, which passes its ten arguments straight to the full constructor. Java code
 * reads six of the values through getters and can overwrite most of them through the one-line
 * setters. clientId, voipMode, otherScreenResolution and otherOsType have no getter, so they
 * appear only in toString.
 */
package com.netease.nrtc.internal;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

/**
 * 服务器连接成功时通知的信息，服务器返回给客户端的信息
 * 注：该类没有设set函数的属性，在新建该类时赋初值
 * */
@Keep
public class ConnectInfo {
    private long clientId;
    private long voipMode;
    private long videoResolution;
    private long videoParameter;//视频参数
    private long audioParameter;//音频参数
    private long myProtocolVersion;//信令版本号
    private long otherProtocolVersion;
    private int otherNetType;
    private int otherScreenResolution;
    private int otherOsType;

    /**
     * Arguments are assigned by position, with seven longs and three ints side by side. Reordering
     * parameters here or in create would still compile but would silently swap values.
     */
    public ConnectInfo(long clientId, long voipMode, long videoResolution, long videoParameter, long audioParameter, long myProtocolVersion, long otherProtocolVersion, int otherNetType, int otherScreenResolution, int otherOsType) {
        this.clientId = clientId;
        this.voipMode = voipMode;
        this.videoResolution = videoResolution;
        this.videoParameter = videoParameter;
        this.audioParameter = audioParameter;
        this.myProtocolVersion = myProtocolVersion;
        this.otherProtocolVersion = otherProtocolVersion;
        this.otherNetType = otherNetType;
        this.otherScreenResolution = otherScreenResolution;
        this.otherOsType = otherOsType;
    }

    /**
     * Leaves every numeric field at zero until the setters fill it. clientId, voipMode and
     * otherOsType have no setter, so they stay zero on this path.
     */
    public ConnectInfo(){}

    public void setVideoResolution(long resolution){videoResolution=resolution;}
    public void setVideoParameter(long p){videoParameter=p;}
    public void setAudioParameter(long p){audioParameter=p;}
    public void setMyProtocolVersion(long v){myProtocolVersion=v;}
    public void setOtherProtocolVersion(long v){otherProtocolVersion=v;}
    public void setOtherNetType(int t){otherNetType=t;}
    public void setOtherScreenResolution(int r){otherScreenResolution=r;}

    public long getVideoResolution() {
        return videoResolution;
    }
    public long getVideoParameter() {
        return videoParameter;
    }
    public long getAudioParameter() {
        return audioParameter;
    }
    public long getMyProtocolVersion() {
        return myProtocolVersion;
    }
    public long getOtherProtocolVersion() {
        return otherProtocolVersion;
    }
    public int getOtherNetType() {
        return otherNetType;
    }

    /**
     * Native code looks this method up by name and signature, so renaming it or changing its
     * parameter list breaks the native caller at run time rather than at compile time.
     */
    @Keep
    @CalledByNative
    public static ConnectInfo create(long clientId, long voipMode, long videoResolution, long videoParameter, long audioParameter, long myProtocolVersion, long otherProtocolVersion, int otherNetType, int otherScreenResolution, int otherOsType){
        return new ConnectInfo(clientId, voipMode, videoResolution, videoParameter, audioParameter, myProtocolVersion, otherProtocolVersion, otherNetType, otherScreenResolution, otherOsType);
    }

    /**
     * Prints every field, including the four that have no getter.
     */
    @Override
    public String toString() {
        return "ConnectInfo{" +
                "clientId=" + clientId +
                ", voipMode=" + voipMode +
                ", videoResolution=" + videoResolution +
                ", videoParameter=" + videoParameter +
                ", audioParameter=" + audioParameter +
                ", myProtocolVersion=" + myProtocolVersion +
                ", otherProtocolVersion=" + otherProtocolVersion +
                ", otherNetType=" + otherNetType +
                ", otherScreenResolution=" + otherScreenResolution +
                ", otherOsType=" + otherOsType +
                '}';
    }
}
