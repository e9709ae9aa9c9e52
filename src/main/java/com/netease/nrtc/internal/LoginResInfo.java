/*
 * Carries the result of a login: a code, recording address and file names, a flag for whether the
 * audio sample is legal, and a public IP. Values are set once through the constructor or the
 * package-private @Keep create factory, and there are no setters. recordAddress has no getter and
 * appears only in toString.
 */
package com.netease.nrtc.internal;

import com.netease.yunxin.base.annotation.Keep;

@Keep
public class LoginResInfo {
    private long code;
    private String recordAddress;   // 文件录制地址
    private String recordAudioFileName;
    private String recordVideoFileName;
    private boolean audioSampleIsLegal; // true 是合法，false 是非法
    private String publicIp;

    public LoginResInfo(long code, String recordAddress, String recordAudioFileName, String recordVideoFileName, boolean audioSampleIsLegal, String publicIp) {
        this.code = code;
        this.recordAddress = recordAddress;
        this.recordAudioFileName = recordAudioFileName;
        this.recordVideoFileName = recordVideoFileName;
        this.audioSampleIsLegal = audioSampleIsLegal;
        this.publicIp = publicIp;
    }

    /**
     * Package-private factory that passes its six arguments unchanged and in order to the
     * constructor.
     */
    @Keep
    static LoginResInfo create(long code, String recordAddress, String recordAudioFileName, String recordVideoFileName, boolean audioSampleIsLegal, String publicIp) {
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
     * Returns the audioSampleIsLegal flag exactly as given at construction: true for legal and
     * false for illegal.
     */
    public boolean isAudioSampleIsLegal() {
        return audioSampleIsLegal;
    }

    public String getPublicIp() {
        return publicIp;
    }

    /**
     * Prints all six fields, including recordAddress, which no getter exposes; string fields are
     * quoted and appear as null when null was passed in.
     */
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
