/*
 * Parses the server's JSON configuration reply into an RtcConfig plus a status code, a description
 * and a recording flag. The string constructor rejects empty input and runs the full parse: on
 * code 200 it reads source, channel and token, then the "ips" block and the optional "config"
 * block; on any other code it keeps only "desc". parseResponse repeats the code check but
 * refreshes only the address-related fields of the existing config. Missing required keys make the
 * parse throw, while optional lists and flags are skipped or keep their current values.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.base.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigResponse {

    private int code;
    private String desc = "";
    /**
     * Starts as a fresh RtcConfig, so fields absent from the reply keep RtcConfig's own defaults.
     */
    private RtcConfig config = new RtcConfig();

    private boolean recordEnabled = false;

    public ConfigResponse(String resp) throws Exception {
        if (StringUtils.isEmpty(resp)) {
            throw new IllegalArgumentException("config json is empty!");
        }
        parseConfigJson(resp);
    }

    /**
     * Leaves code at 0 and the config at its defaults; parseResponse can fill the object
     * afterwards.
     */
    public ConfigResponse() {
        // do nothing
    }

    public boolean isRecordEnabled() {
        return recordEnabled;
    }

    public RtcConfig getConfig() {
        return config;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    private void parseConfigJson(String body) throws Exception {
        JSONObject json = new JSONObject(body);
        // "code" is mandatory: getInt throws when it is absent, and the exception propagates out
        // of the constructor.
        code = json.getInt("code");
        if (code != 200) {
            if (!json.isNull("desc")) {
                desc = json.getString("desc");
            }
        } else {
            config.appKeyChannel = json.optInt("source", 0);
            // cid, token and ips are required here, while optInt makes source optional with 0 as
            // fallback.
            config.channel = json.getLong("cid");
            // The token is stored as the bytes getBytes() produces with the platform default
            // charset.
            config.encryptToken = json.getString("token").getBytes();
            parseIps(json.getJSONObject("ips"));

            if (!json.isNull("config")) {
                parseExtraConfig(json.getJSONObject("config"));
            }
        }
    }

    /**
     * Unlike parseConfigJson, a success reply here updates only the fields set by parseIps;
     * channel, token and the extra config stay untouched.
     */
    public void parseResponse(String body) throws Exception {
        JSONObject json = new JSONObject(body);
        code = json.getInt("code");
        if (code != 200) {
            if (!json.isNull("desc")) {
                desc = json.getString("desc");
            }
        } else {
            parseIps(json.getJSONObject("ips"));
        }
    }

    private void parseIps(JSONObject ips) throws Exception {
        // turnaddrs is a required array of arrays; each inner array becomes one group of strings
        // and empty groups are dropped. If every group is empty, config.turn keeps its previous
        // value instead of becoming an empty list.
        JSONArray turns = ips.getJSONArray("turnaddrs");
        List<List<String>> turnsList = new ArrayList<>();
        for (int i = 0; i < turns.length(); i++) {
            List<String> para = new ArrayList<>();
            JSONArray array = turns.getJSONArray(i);
            for (int j = 0; j < array.length(); j++) {
                para.add(array.getString(j));
            }
            if (para.size() > 0) {
                turnsList.add(para);
            }
        }
        if (turnsList.size() > 0) {
            config.turn = turnsList;
        }

        // Each optional address list is parsed in its own try block, so a malformed entry in one
        // list does not stop the others; an empty list leaves the config field unchanged.
        try {
            if (!ips.isNull("proxyaddrs")) {
                List<String> proxyaddrs = new ArrayList<>();
                JSONArray pxas = ips.getJSONArray("proxyaddrs");
                for (int i = 0; i < pxas.length(); i++) {
                    proxyaddrs.add(pxas.getString(i));
                }
                if (proxyaddrs.size() > 0) {
                    config.proxy = proxyaddrs;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (!ips.isNull("detectTurnAddrs")) {
                List<String> detect = new ArrayList<>();
                JSONArray det = ips.getJSONArray("detectTurnAddrs");
                for (int i = 0; i < det.length(); i++) {
                    detect.add(det.getString(i));
                }
                if (detect.size() > 0) {
                    config.detect = detect;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (!ips.isNull("reproxyaddrs")) {
                List<String> ret = new ArrayList<>();
                JSONArray pxas = ips.getJSONArray("reproxyaddrs");
                for (int i = 0; i < pxas.length(); i++) {
                    ret.add(pxas.getString(i));
                }
                if (ret.size() > 0) {
                    config.reproxy = ret;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // logtrace is parsed only when its value is a JSON object; any other type is skipped.
        JSONObject lt = ips.optJSONObject("logtrace");
        if (lt != null) {
            config.logTrace = LogTraceConfigParser.parse(lt);
        }

        // grey and token are read outside any try block, so a grey value that is not a boolean
        // throws out of the whole parse.
        if (!ips.isNull("grey")) {
            config.grayReleased = ips.getBoolean("grey");
        }

        if (!ips.isNull("token")) {
            config.roomServerToken = ips.getString("token");
        }
    }

    /**
     * Each optBoolean falls back to the current value, so a non-boolean entry keeps the existing
     * setting. A JSONException, such as "net" not being an object, is logged and stops reading the
     * keys after it.
     */
    private void parseExtraConfig(JSONObject json) {
        if (json == null) {
            return;
        }
        try {
            if (!json.isNull("net")) {
                JSONObject netObject = json.getJSONObject("net");
                if (!netObject.isNull("p2p")) {
                    config.p2p = netObject.optBoolean("p2p", config.p2p);
                }
                if (!netObject.isNull("dtunnel")) {
                    config.dTunnel = netObject.optBoolean("dtunnel", config.dTunnel);
                }
                if (!netObject.isNull("record")) {
                    recordEnabled = netObject.optBoolean("record", recordEnabled);
                }
            }
            if (!json.isNull("sdk")) {
                JSONObject sdkObject = json.getJSONObject("sdk");
                if (!sdkObject.isNull("gpl")) {
                    config.gpl = sdkObject.optBoolean("gpl", config.gpl);
                }
            }
            if (!json.isNull("quality_level_limit")) {
                // optInt returns 0 for a non-numeric value, and mapQualityLevel turns 0 or any
                // unknown level into the current limit.
                config.limitVideoQuality = mapQualityLevel(json.optInt("quality_level_limit"), config.limitVideoQuality);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 服务端的 5 和 6 在本地互换
    private int mapQualityLevel(int qualityLevel, int defaultQualityLevel) {
        // Example: server level 5 becomes local 6 and 6 becomes 5; levels 1 to 4 and 7 pass
        // through unchanged, and 0 or 8 returns defaultQualityLevel.
        switch (qualityLevel) {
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
        }
        return defaultQualityLevel;
    }

}
