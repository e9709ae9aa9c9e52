package com.netease.nrtc.sdk;

/**
 * 网络检测结果回调，见 {@link NRtcEx#startNetDetect}
 */
public interface NRtcNetDetectCallback {
    /**
     * @param id      检测任务ID
     * @param code    结果码，200 为成功
     * @param loss    丢包率
     * @param rttMax  rtt 最大值
     * @param rttMin  rtt 最小值
     * @param rttAvg  rtt 平均值
     * @param rttMdev rtt 平均偏差
     * @param detail  详细信息
     */
    void onNetDetectResult(String id, int code, int loss, int rttMax, int rttMin, int rttAvg, int rttMdev, String detail);
}
