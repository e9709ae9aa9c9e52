package com.netease.nrtc.engine.rawapi;

import android.content.Context;
import android.text.TextUtils;

import com.netease.nrtc.NetDetector;

import java.util.Set;

/**
 * 网络探测相关接口抽象
 */
public class INetDetectEngine {

    /**
     * NRTC网络探测入口
     * 探测结果会通过IRtcNetDetectHandler回调返回
     * @param context 上下文环境
     * @param appKey 应用Key
     * @param handler 回调接口IRtcNetDetectHandler
     * @param hosts 服务器域名集合
     * @param ips 服务器IP地址集合
     * @param protocols 服务器支持的协议
     * @param netDetectTimes 探测次数
     */
    public static void startNetDetect(Context context, final String appKey, IRtcNetDetectHandler handler, final Set<String> hosts, final Set<String> ips, final Set<Integer> protocols, final int offset, final int netDetectTimes) {
        NetDetector netDetect = NetDetector.getInstance();
        // Every entry point initializes the shared NetDetector instance with the same tag and the
        // given appKey before it issues a detection.
        netDetect.initialize(context, "nrtc_detect", appKey);
        netDetect.detectBatch(hosts, ips, protocols, offset, netDetectTimes, handler);
    }

    /**
     * NRTC网络探测入口
     * 探测结果会通过IRtcNetDetectHandler回调返回
     * @param context 上下文环境
     * @param appKey 应用Key
     * @param handler 回调接口IRtcNetDetectHandler
     * @param hosts 服务器域名集合
     * @param netDetectTimes 探测次数
     * @param interval 两次探测之间的时间隔
     */
    public static void startNetDetect(Context context, final String appKey, IRtcNetDetectHandler handler, final Set<String> hosts, final int protocol, final int netDetectTimes, final int interval) {
        NetDetector netDetect = NetDetector.getInstance();
        netDetect.initialize(context, "nrtc_detect", appKey);
        netDetect.detectForType(hosts, protocol, netDetectTimes, interval, handler);
    }

    /**
     * NRTC 开启网络探测入口
     */
    public static String startNetDetect(Context context, final String host, final String appKey, final int protocol, int netDetectTimes, IRtcNetDetectHandler handler) {
        NetDetector detector = NetDetector.getInstance();
        detector.initialize(context, "nrtc_detect", appKey);
        // The uuid from startDetect is returned unchanged. stopNetDetect takes a callback key and
        // passes it to clearCallback.
        return detector.startDetect(host, protocol, netDetectTimes, handler);
    }

    /**
     * NRTC 停止网络探测入口
     */
    public static void stopNetDetect(String callbackKey) {
        NetDetector detector = NetDetector.getInstance();
        // This only clears the callback registered under the key.
        detector.clearCallback(callbackKey);
    }

    /**
     * 设置网络探测地址
     */
    public static void setCustomNetDetectServer(String url) {
        NetDetector detector = NetDetector.getInstance();
        // Null or empty input is ignored and the earlier customUrl stays. Any string starting with
        // "http" is accepted, which already covers "https".
        if (!TextUtils.isEmpty(url) && (url.startsWith("http") || url.startsWith("https"))) {
            detector.detectUrl = url;
        }
    }
}
