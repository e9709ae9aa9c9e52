package com.netease.nrtc.engine.rawapi;

import android.content.Context;

import com.netease.nrtc.NetDetector;

import java.util.Set;

/**
 * 网络探测外部调用接口
 */
public class INetDetectEngine {

    /**
     * 设置网络检测服务器地址，需在开始探测前设置。
     * @param serverString 服务器地址，例如"detect1.example:80,127.0.0.1:7788;detect2.example:8080;"
     */
    public static void setCustomNetDetectServer(String serverString) {
        // Goes to the shared detector singleton, not to one task, so it applies to whatever starts
        // on that instance later.
        NetDetector.getInstance().setCustomServer(serverString);
    }

    /**
     * 开始网络探测。
     * <ul>
     *     <li> 任务结果通过回调句柄回调 </li>
     *     <li> 可以调用 {@link #setCustomNetDetectServer(String)} 方法设置自定义服务器地址 </li>
     * </ul>
     * @param context app 上下文
     * @param mediaIp 探测目标 ip
     * @param uuid 主键，需要保证唯一性
     * @param probeTimeoutSec 探测超时时长
     * @param retryCount 重试次数
     * @param rtcNetDetectHandler 回调句柄
     *
     * @return 探测任务标识
     */
    public static String startNetDetect(Context context, String mediaIp, String uuid, int probeTimeoutSec,
                                        int retryCount, IRtcNetDetectHandler rtcNetDetectHandler) {
        // The singleton is initialised on every call, always before start, with the fixed tag and
        // the caller's uuid.
        NetDetector.getInstance().init(context, "nrtc_detect", uuid);
        return NetDetector.getInstance().start(mediaIp, probeTimeoutSec, retryCount, rtcNetDetectHandler);
    }

    /**
     * 开始网络探测，支持多个探测地址
     * @param context app 上下文
     * @param mediaip 用于初始化探测器的标识
     * @param handler 回调句柄
     * @param urls 探测地址
     * @param fromType 调用方标签
     * @param detectType 探测类型
     * @param maxTryCount 最大重试次数
     */
    public static void startNetDetect(Context context, String mediaip, IRtcNetDetectHandler handler,
                                      Set<String> urls, int fromType, int detectType, int maxTryCount) {
        // Here mediaip is passed where the first overload passes the uuid, so it serves as the
        // init key.
        NetDetector.getInstance().init(context, "nrtc_detect", mediaip);
        // Unlike the first overload, no task identifier is returned to the caller.
        NetDetector.getInstance().start(urls, fromType, detectType, maxTryCount, handler);
    }

    /**
     * 开始网络探测，探测时经过代理
     * @param context app 上下文
     * @param mediaip 用于初始化探测器的标识
     * @param handler 回调句柄
     * @param urls 探测地址
     * @param proxyUrls 代理地址
     * @param ports 代理端口
     * @param fromType 调用方标签
     * @param detectType 探测类型
     */
    public static void startNetDetect(Context context, String mediaip, IRtcNetDetectHandler handler,
                                      Set<String> urls, Set<String> proxyUrls, Set<Integer> ports, int fromType, int detectType) {
        NetDetector.getInstance().init(context, "nrtc_detect", mediaip);
        NetDetector.getInstance().start(urls, proxyUrls, ports, fromType, detectType, handler);
    }

    /**
     * 停止探测
     * @param ip 探测任务标识
     */
    public static void stopNetDetect(String ip) {
        // The value is handed to the singleton unchanged; for the first overload it is the
        // identifier that start returned.
        NetDetector.getInstance().stop(ip);
    }

}
