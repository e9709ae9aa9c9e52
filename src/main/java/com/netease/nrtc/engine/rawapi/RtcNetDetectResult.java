/*
 * Result of one network probe, serialized to JSON either in full for reporting or as a three-field
 * summary. toJsonObj maps each field to a lowercase key and passes the string fields, except
 * osType, through trimToEmpty. toJson turns that object into text. uuid is not written by either
 * method.
 */
package com.netease.nrtc.engine.rawapi;

import com.netease.nrtc.base.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RtcNetDetectResult {


    public String uuid;
    public long timestamp;
    public int taskType;
    public String ip;
    public String proxyIp;

    public String osType;
    public String netType;
    public String mccmnc;

    public int loss;
    public int rttMax;
    public int rttMin;
    public int rttAvg;
    public int rttMdev;

    public String detailInfo;

    public String toJson() {
        JSONObject json = toJsonObj();
        // Returns null only when toJsonObj caught a JSONException.
        return json != null ? json.toString() : null;
    }


    public JSONObject toJsonObj() {
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("timestamp", timestamp);
            jsonObject.put("tasktype", taskType);
            jsonObject.put("ip", StringUtils.trimToEmpty(ip));
            jsonObject.put("proxyip", StringUtils.trimToEmpty(proxyIp));
            // osType is written as it is, unlike the neighbouring strings, which are trimmed.
            jsonObject.put("ostype",osType);
            jsonObject.put("nettype", StringUtils.trimToEmpty(netType));
            jsonObject.put("mccmnc", StringUtils.trimToEmpty(mccmnc));

            jsonObject.put("loss", loss);
            jsonObject.put("rttmax", rttMax);
            jsonObject.put("rttmin", rttMin);
            jsonObject.put("rttavg", rttAvg);
            jsonObject.put("rttmdev", rttMdev);

            jsonObject.put("detailinfo", StringUtils.trimToEmpty(detailInfo));

            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Summary with only ip, loss and rttAvg. On a JSONException it returns an empty string instead
     * of null, unlike toJson.
     */
    public String toSimpleJson() {
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("ip", StringUtils.trimToEmpty(ip));
            jsonObject.put("loss", loss);
            jsonObject.put("rttavg", rttAvg);

            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }
}
