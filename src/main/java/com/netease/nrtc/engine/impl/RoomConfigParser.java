/*
 * Parses a room-config JSON reply into an RtcConfig plus a result code, description and record
 * flag, all during construction. parse reads the code first. On any code other than 200 it only
 * keeps the description. On 200 it reads channel id, token and source, then the address block
 * through parseAddresses and the optional config block through parseConfig. Required keys throw
 * out of the constructor, while most optional parts are skipped when absent or malformed, leaving
 * RtcConfig defaults.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.engine.rawapi.RtcConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomConfigParser {

    /**
     * 服务端返回码，200表示成功
     */
    private int resultCode;
    /**
     * 结果描述信息
     */
    private String resultDesc = "";
    /**
     * Starts with RtcConfig defaults; parsing overwrites only the fields the JSON supplies.
     */
    private RtcConfig config = new RtcConfig();
    /**
     * Stays false unless config.net.record is present and readable as a boolean.
     */
    private boolean recordEnabled = false;

    /**
     * Null or empty input throws IllegalArgumentException, and JSON errors from parse propagate,
     * so no parser exists for unreadable input.
     */
    public RoomConfigParser(String requestResult) throws Exception {
        if (StringUtils.isEmpty(requestResult)) {
            throw new IllegalArgumentException("config json is empty!");
        }
        parse(requestResult);
    }

    public boolean isRecordEnabled() {
        return recordEnabled;
    }

    public RtcConfig getConfig() {
        return config;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultDesc() {
        return resultDesc;
    }

    private void parse(String requestResult) throws Exception {
        JSONObject result = new JSONObject(requestResult);
        // getInt throws when code is missing or not numeric, aborting construction.
        resultCode = result.getInt("code");
        if (resultCode != 200) {
            // isNull is true for both an absent key and JSON null; in either case the description
            // stays the empty string.
            if (!result.isNull("desc")) {
                this.resultDesc = result.getString("desc");
            }
        } else {
            // source is optional with a default of 0, but cid, token and ips are required. Any of
            // them missing throws.
            config.appKeyChannel = result.optInt("source", 0);
            config.channel = result.getLong("cid");
            // The token string becomes bytes in the platform default charset.
            config.encryptToken = result.getString("token").getBytes();
            parseAddresses(result.getJSONObject("ips"));
            if (!result.isNull("config")) {
                parseConfig(result.getJSONObject("config"));
            }
        }
    }

    private void parseAddresses(JSONObject addrsConfig) throws Exception {
        // turnaddrs is a required array of arrays. Empty inner arrays are dropped, so
        // [["a","b"],[]] yields [["a","b"]]. If every group is empty, turn keeps its default.
        JSONArray turnAddrsJson = addrsConfig.getJSONArray("turnaddrs");
        List<List<String>> addrs = new ArrayList<>();
        for (int i = 0; i < turnAddrsJson.length(); i++) {
            List<String> innerAddr = new ArrayList<>();
            JSONArray innerArray = turnAddrsJson.getJSONArray(i);
            for (int j = 0; j < innerArray.length(); j++) {
                String addr = innerArray.getString(j);
                innerAddr.add(addr);
            }
            if (innerAddr.size() > 0) {
                addrs.add(innerAddr);
            }
        }
        if (addrs.size() > 0) {
            this.config.turn = addrs;
        }
        // Each optional address list is parsed in its own try. A malformed one is logged and
        // skipped without touching the others, and a present but empty list also leaves the field
        // unchanged.
        try {
            if (!addrsConfig.isNull("proxyaddrs")) {
                List<String> proxy = new ArrayList<>();
                JSONArray proxyArray = addrsConfig.getJSONArray("proxyaddrs");
                for (int i = 0; i < proxyArray.length(); i++) {
                    String addr = proxyArray.getString(i);
                    proxy.add(addr);
                }
                if (proxy.size() > 0) {
                    this.config.proxy = proxy;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (!addrsConfig.isNull("detectTurnAddrs")) {
                List<String> detect = new ArrayList<>();
                JSONArray proxyArray = addrsConfig.getJSONArray("detectTurnAddrs");
                for (int i = 0; i < proxyArray.length(); i++) {
                    String addr = proxyArray.getString(i);
                    detect.add(addr);
                }
                if (detect.size() > 0) {
                    this.config.detect = detect;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (!addrsConfig.isNull("reproxyaddrs")) {
                List<String> reproxy = new ArrayList<>();
                JSONArray proxyArray = addrsConfig.getJSONArray("reproxyaddrs");
                for (int i = 0; i < proxyArray.length(); i++) {
                    String addr = proxyArray.getString(i);
                    reproxy.add(addr);
                }
                if (reproxy.size() > 0) {
                    this.config.reproxy = reproxy;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // logtrace is parsed only when it is a JSON object; any other value is ignored.
        if (null != addrsConfig.optJSONObject("logtrace")) {
            JSONObject logTrace = addrsConfig.optJSONObject("logtrace");
            config.logTrace = LogTraceConfigParser.parse(logTrace);
        }
        // grey and token sit outside any try, so a value of the wrong type throws out of the
        // constructor.
        if (!addrsConfig.isNull("grey")) {
            this.config.grayReleased = addrsConfig.getBoolean("grey");
        }

        if (!addrsConfig.isNull("token")) {
            this.config.roomServerToken = addrsConfig.getString("token");
        }
    }

    private void parseConfig(JSONObject net) {
        if (net != null) {
            // One try covers all reads. A JSONException, such as net not being an object, stops
            // the remaining reads but keeps values already assigned.
            try {
                if (!net.isNull("net")) {
                    JSONObject netJson = net.getJSONObject("net");
                    if (!netJson.isNull("p2p")) {
                        // optBoolean falls back to the current value, so an unreadable entry
                        // leaves the existing setting unchanged.
                        config.p2p = netJson.optBoolean("p2p", config.p2p);
                    }
                    if (!netJson.isNull("dtunnel")) {
                        config.dTunnel = netJson.optBoolean("dtunnel", config.dTunnel);
                    }
                    if (!netJson.isNull("record")) {
                        recordEnabled = netJson.optBoolean("record", recordEnabled);
                    }
                }
                if (!net.isNull("sdk")) {
                    JSONObject sdkJson = net.getJSONObject("sdk");
                    if (!sdkJson.isNull("gpl")) {
                        config.gpl = sdkJson.optBoolean("gpl", config.gpl);
                    }
                }
                if (!net.isNull("quality_level_limit")) {
                    // optInt gives 0 for a non-integer value, which maps to the default and keeps
                    // the current limit.
                    config.limitVideoQuality = mapQualityLevel(net.optInt("quality_level_limit"), config.limitVideoQuality);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 将服务端下发的分辨率等级映射为本地的视频质量配置
     * @param dimLevel 服务端下发的分辨率等级
     * @param defaultLevel 无法映射时使用的配置
     * @return 映射后的分辨率配置
     */
    private int mapQualityLevel(int dimLevel, int defaultLevel) {
        // Levels 1 to 4 and 7 map to themselves, while 5 and 6 swap, so 5 gives 6. Any other
        // value, such as 0 or 9, returns defaultLevel.
        switch (dimLevel) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 6;
            case 6:
                return 5;
            case 7:
                return 7;
            default:
                return defaultLevel;
        }
    }
}
