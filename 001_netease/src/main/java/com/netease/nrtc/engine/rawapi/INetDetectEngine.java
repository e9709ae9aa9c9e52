package com.netease.nrtc.engine.rawapi;

import android.content.Context;

import com.netease.nrtc.NetDetector;

import java.util.Set;

/**
 * 网络探测引擎类
 */
public class INetDetectEngine {
    /**
     * UDP探测
     */
    public static final int UDP_DETECT_TYPE = 0;
    /**
     * PING探测
     */
    public static final int PING_DETECT_TYPE = 1;

    /**
     * 自定义探测服务器地址
     *
     * @param url 服务器地址
     */
    public static void setCustomNetDetectServer(String url) {
        // Set on the shared singleton, so it affects every later detection.
        NetDetector.getInstance().setDetectUrl(url);
    }


    /**
     * 网络探测，根据给定地址或域名进行网络探测。
     *
     * @param context   上下文
     * @param host      域名或IP
     * @param appKey    应用标识
     * @param appType   产品类型
     * @param mediaType 音视频模式
     * @param callback  网络探测回调
     * @return taskId
     */
    public static String startNetDetect(Context context, String host, String appKey, int appType, int mediaType,
                                        IRtcNetDetectHandler callback) {
        // Each start method initializes the shared detector itself, so callers need no separate
        // setup step.
        NetDetector.getInstance().initialize(context, "nrtc_detect", appKey);
        // Only this variant returns a task id, which is what stopNetDetect takes.
        return NetDetector.getInstance().startDetect(host, appType, mediaType, callback);
    }

    /**
     * 开始网络探测服务，通过传入不同参数会返回不同的网络探测数据。
     *
     * @param context    上下文
     * @param appKey     应用标识
     * @param callback   服务器回调
     * @param pingAddr   ping地址列表
     * @param udpAddrs   udp地址列表
     * @param detectList 探测类型
     * @param roomId     房间ID
     * @param uid        用户ID
     */
    public static void startNetDetect(Context context, String appKey, IRtcNetDetectHandler callback,
                                      Set<String> pingAddr, Set<String> udpAddrs,
                                      Set<Integer> detectList, int roomId, int uid) {
        NetDetector.getInstance().initialize(context, "nrtc_detect", appKey);
        NetDetector.getInstance().startDetectTasks(pingAddr, udpAddrs, detectList, roomId, uid, callback);
    }

    /**
     * 开始网络探测服务，通过传入不同参数会返回不同的网络探测数据。
     * 该服务提供 {@link #UDP_DETECT_TYPE} 和 {@link #PING_DETECT_TYPE} 两种探测
     *
     * @param context         上下文
     * @param appKey          应用标识
     * @param callback        服务器回调
     * @param protocolAddress 地址列表
     * @param roomId          房间ID
     * @param uid             用户ID
     * @param detectType      探测类型
     */
    public static void startNetDetect(Context context, String appKey, IRtcNetDetectHandler callback,
                                      Set<String> protocolAddress, int roomId, int uid, int detectType) {
        NetDetector.getInstance().initialize(context, "nrtc_detect", appKey);
        // detectType is meant to be UDP_DETECT_TYPE or PING_DETECT_TYPE. It is not checked here.
        NetDetector.getInstance().startTypedDetect(protocolAddress, roomId, uid, detectType, callback);
    }

    /**
     * 停止探测
     *
     * @param taskId taskId
     */
    public static void stopNetDetect(String taskId) {
        NetDetector.getInstance().cancelTask(taskId);
    }
}
