/*
 * Carries one network-probe result (addresses, network type, packet loss and round-trip
 * statistics) as public fields and turns it into JSON text. toJson writes every field except uuid
 * under lowercase keys, while toSimpleJson keeps only ip, loss and rttavg.
 */
package com.netease.nrtc.engine.rawapi;

import com.netease.nrtc.base.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络探测结果封装类
 */
public class RtcNetDetectResult {
    public String ip;
    public String proxyIp;
    public String osType;
    public String netType;
    public String mccmnc;
    public int loss;
    public int taskType;

    public int rttAvg;
    public int rttMin;
    public int rttMax;
    public int rttMdev;

    public String uuid;
    public long timestamp;
    public String detailInfo;

    public String toJson() {
      try {
          JSONObject object = new JSONObject();
          object.put("timestamp", timestamp);
          object.put("tasktype", taskType);
          object.put("ip", StringUtils.trimToEmpty(ip));
          object.put("proxyip", StringUtils.trimToEmpty(proxyIp));
          // osType is the only string put without trimToEmpty, so a null osType leaves the
          // "ostype" key out of the output.
          object.put("ostype", osType);
          object.put("nettype", StringUtils.trimToEmpty(netType));
          object.put("mccmnc", StringUtils.trimToEmpty(mccmnc));
          object.put("loss", loss);
          object.put("rttmax", rttMax);
          object.put("rttmin", rttMin);
          object.put("rttavg", rttAvg);
          object.put("rttmdev", rttMdev);
          object.put("detailinfo", StringUtils.trimToEmpty(detailInfo));
          return object.toString();
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return "";
    }

    public String toSimpleJson() {
        try {
            JSONObject object = new JSONObject();
            object.put("ip", StringUtils.trimToEmpty(ip));
            object.put("loss", loss);
            object.put("rttavg", rttAvg);
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
}
