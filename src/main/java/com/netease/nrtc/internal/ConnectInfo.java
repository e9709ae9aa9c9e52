/*
 * Holds the parameters of an established connection, such as clientId, mode, audio and video
 * parameters, and the protocol version, network type, screen resolution and OS type of each side.
 * The @Keep static create factory builds an instance from ten values passed in constructor order.
 * Setters and getters then allow later reading and adjustment. clientId and otherOsType have
 * neither setter nor getter, and otherScreenResolution has only a setter, so those three can only
 * be seen through toString.
 */
package com.netease.nrtc.internal;

import com.netease.yunxin.base.annotation.Keep;

@Keep
public class ConnectInfo {
    private long clientId;       // 客户端 id
    private long voipMode;       // 加入channel的类型
    private long videoResolution;    // 视频分辨率
    private long videoParameter;     // 视频参数
    private long audioParameter;     // 音频参数
    private long myProtocolVersion;  // 本端的协议版本
    private long otherProtocolVersion;       // 其他端的协议版本
    private int otherNetType;        // 其他端的网络类型
    private int otherScreenResolution;   // 其他端的屏幕分辨率
    private int otherOsType;         // 其他端的操作系统

    public void setVoipMode(long voipMode) {
        this.voipMode = voipMode;
    }

    public long getVoipMode() {
        return voipMode;
    }

    public void setVideoResolution(long videoResolution) {
        this.videoResolution = videoResolution;
    }

    public void setVideoParameter(long videoParameter) {
        this.videoParameter = videoParameter;
    }

    public void setAudioParameter(long audioParameter) {
        this.audioParameter = audioParameter;
    }

    public void setMyProtocolVersion(long myProtocolVersion) {
        this.myProtocolVersion = myProtocolVersion;
    }

    public void setOtherProtocolVersion(long otherProtocolVersion) {
        this.otherProtocolVersion = otherProtocolVersion;
    }

    public void setOtherNetType(int otherNetType) {
        this.otherNetType = otherNetType;
    }

    public void setOtherScreenResolution(int otherScreenResolution) {
        this.otherScreenResolution = otherScreenResolution;
    }

    /**
     * Leaves every field at zero; the setters then fill in all fields except clientId and
     * otherOsType, which stay zero.
     */
    public ConnectInfo() {
    }

    /**
     * Copies the ten arguments one to one into the fields. Passing the values in the wrong order
     * gives no compile error for adjacent longs or adjacent ints, so the order must match the
     * field list.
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

    @Keep
    public static ConnectInfo create(long clientId, long voipMode, long videoResolution, long videoParameter, long audioParameter,
                                     long myProtocolVersion, long otherProtocolVersion, int otherNetType, int otherScreenResolution, int otherOsType) {
        return new ConnectInfo(clientId, voipMode, videoResolution, videoParameter, audioParameter, myProtocolVersion, otherProtocolVersion, otherNetType, otherScreenResolution, otherOsType);
    }

    /**
     * Prints all ten fields, including the three that have no getter, so it is the only way to see
     * clientId, otherScreenResolution and otherOsType from outside.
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
