/*
 * Process-wide static state shared across the SDK. Every field except appContext is volatile, so a
 * write on one thread is visible to reads on others, though read-then-write sequences are not
 * atomic. LocalVideoDeviceFactory reads debugDeviceEnabled on each create call.
 */
package com.netease.nrtc.engine.impl;

import android.annotation.SuppressLint;
import android.content.Context;

import com.netease.nrtc.debug.NRtcDebugBridge;

/**
 * SDK全局变量
 */
public class EngineGlobals {

    /**
     * applicationContext
     */
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;

    public static volatile long startTime;

    public static volatile String appKey;

    public static volatile long uid;

    public static volatile boolean audioEnabled;

    public static volatile boolean lowEnergy;

    public static volatile int plugInFlag = 0;

    public static volatile int audioRole = 0;

    public static volatile int clientType = 1;

    public static volatile boolean joined = false;

    public static volatile boolean connected = false;

    public static volatile boolean inMeeting = false;

    public static volatile boolean released = false;

    public static volatile boolean loggedIn = false;

    public static volatile boolean initialized = false;

    /**
     * No initial value is given, so this stays null until some caller assigns a bridge.
     */
    public static volatile NRtcDebugBridge debugBridge;

    /**
     * 是否使用本地模拟的视频设备
     */
    public static volatile boolean debugDeviceEnabled = false;
}
