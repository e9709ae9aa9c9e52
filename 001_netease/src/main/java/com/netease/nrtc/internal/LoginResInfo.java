/*
 * Holds the values returned by a login: a result code, a recording address and file names, an
 * audio sample check flag and the public IP. Native code builds it through the static create.
 * Nothing can change it afterwards because there are no setters.
 */
package com.netease.nrtc.internal;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

/**
 * 登录返回信息
 * */
@Keep
public class LoginResInfo {
    private long code;
    private String recordAddress;
    private String recordAudioFileName;
    private String recordVideoFileName;
    private boolean audioSampleIsLegal;
    private String publicIp;


    /**
     * Stores the references as given, so null strings are kept and print as null in toString.
     */
    public LoginResInfo(long code, String recordAddress, String recordAudioFileName, String recordVideoFileName, boolean audioSampleIsLegal, String publicIp) {
        this.code = code;
        this.recordAddress = recordAddress;
        this.recordAudioFileName = recordAudioFileName;
        this.recordVideoFileName = recordVideoFileName;
        this.audioSampleIsLegal = audioSampleIsLegal;
        this.publicIp = publicIp;
    }
    /**
     * This method is package-private, but native code can still call it regardless of Java access.
     * Changing its name or parameter list breaks that lookup.
     */
    @Keep
    @CalledByNative
    static LoginResInfo create(long code, String recordAddress, String recordAudioFileName, String recordVideoFileName, boolean audioSampleIsLegal, String publicIp){
        return new LoginResInfo(code, recordAddress, recordAudioFileName, recordVideoFileName, audioSampleIsLegal, publicIp);
    }

    public long getCode() {
        return code;
    }

    public String getRecordAudioFileName() {
        return recordAudioFileName;
    }

    public String getRecordVideoFileName() {
        return recordVideoFileName;
    }

    /**
     * recordAddress has no getter, so Java callers can see it only through toString.
     */
    public boolean getAudioSampleIsLegal() {
        return audioSampleIsLegal;
    }

    public String getPublicIp() {
        return publicIp;
    }

    @Override
    public String toString() {
        return "LoginResInfo{" +
                "code=" + code +
                ", recordAddress='" + recordAddress + '\'' +
                ", recordAudioFileName='" + recordAudioFileName + '\'' +
                ", recordVideoFileName='" + recordVideoFileName + '\'' +
                ", audioSampleIsLegal=" + audioSampleIsLegal +
                ", publicIp='" + publicIp + '\'' +
                '}';
    }
}
