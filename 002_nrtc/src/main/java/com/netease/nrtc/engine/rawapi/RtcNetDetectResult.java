/*
 * Holds one network probe outcome in public fields and turns it into JSON text. It can write the
 * full result or a short form with only ip, loss and average rtt. Each call builds a fresh
 * JSONObject, so the output reflects the fields at call time.
 */
package com.netease.nrtc.engine.rawapi;

import com.netease.nrtc.base.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络检测结果，使用 json 格式传递
 */
public class RtcNetDetectResult {
    /** 探测任务标识 */
    public String uuid;
    /** 探测时间 */
    public long timestamp;
    /** 探测类型 */
    public int taskType;
    /** 探测目标地址/ip */
    public String ip;
    /** 代理 ip */
    public String proxyIp;
    /** 系统类型 */
    public String osType;
    /** 网络类型 */
    public String netType;
    /** 运营商标识（国家代码+运营商代码） */
    public String mccmnc;
    /** 丢包率 */
    public int loss;
    /** rtt 均值 */
    public int rttAvg;
    /** rtt 最大值 */
    public int rttMax;
    /** rtt 最小值 */
    public int rttMin;
    /** rtt 平均偏差 */
    public int rttMdev;
    /** 详细信息 */
    public String detailInfo;

    /**
     * 探测结果格式转化为 JSON 格式
     * @return 探测结果（JSON 格式）
     */
    public String toJson() {
        try {
            JSONObject result = new JSONObject();
            // Keys are lowercase field names, e.g. taskType becomes "tasktype" and rttMdev becomes
            // "rttmdev". The uuid field is never written.
            result.put("timestamp",timestamp);
            result.put("tasktype",taskType);
            result.put("ip", StringUtils.nullToEmpty(ip));
            result.put("proxyip",StringUtils.nullToEmpty(proxyIp));
            result.put("ostype",osType);
            result.put("nettype",StringUtils.nullToEmpty(netType));
            result.put("mccmnc",StringUtils.nullToEmpty(mccmnc));
            result.put("loss",loss);
            result.put("rttmax",rttMax);
            result.put("rttmin",rttMin);
            result.put("rttavg",rttAvg);
            result.put("rttmdev",rttMdev);
            result.put("detailinfo",StringUtils.nullToEmpty(detailInfo));
            return result.toString();
        } catch (JSONException e) {
            // On a JSONException the caller gets an empty string, not null and not partial JSON.
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 精简探测结果格式转化为 JSON 格式
     * @return 探测结果（JSON 格式）
     */
    public String toSimpleJson() {
        try {
            JSONObject result = new JSONObject();
            // The short form keeps only target, loss and average rtt, e.g. loss 2 and rttAvg 35
            // give "loss":2 and "rttavg":35 beside "ip".
            result.put("ip", StringUtils.nullToEmpty(ip));
            result.put("loss",loss);
            result.put("rttavg",rttAvg);
            return result.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }
}
