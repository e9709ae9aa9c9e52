/*
 * Holds process-wide call state in public static fields that any thread may read or write without
 * locks. volatile makes each single write visible to other threads, but related fields updated one
 * after another, such as session start and end times, do not change together atomically.
 * sdkVersion is fixed at class load from IRtcEngine.versionName().
 */
package com.netease.nrtc.engine.impl;

import android.annotation.SuppressLint;
import android.content.Context;

import com.netease.nrtc.debug.NRtcDebugBridge;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.yunxin.base.annotation.TestOnly;

/**
 * 通话过程中的全局变量
 */
public class GlobalState {
    // app context
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;
    // sdk version
    public static final String sdkVersion = IRtcEngine.versionName();

    // connection status
    public static volatile int connectionStatus = 0;
    // audio device type
    public static volatile int audioDeviceType = 0;
    // log level
    public static volatile int logLevel = 1;

    // session id
    public static volatile String sessionId;
    // calling start time
    public static volatile long callStartTime;
    // session start time
    public static volatile long sessionStartTime;
    // session end time
    public static volatile long sessionEndTime;
    // flag of in calling
    public static volatile boolean inCall;
    // flag of initialization
    public static volatile boolean initialized;

    @TestOnly
    public static volatile boolean debugMuteLocalAudio;
    @TestOnly
    public static volatile boolean debugMuteLocalVideo;

    @TestOnly
    public static volatile boolean debugMuteRemoteAudio;
    @TestOnly
    public static volatile boolean debugMuteRemoteVideo;

    @TestOnly
    public static volatile boolean debugDisableAec;
    @TestOnly
    public static volatile boolean debugDisableNs;

    /**
     * Null until something assigns a bridge, so readers must handle null.
     */
    @TestOnly
    public static volatile NRtcDebugBridge debugBridge;
    @TestOnly
    public static volatile boolean debugEnabled;
}
