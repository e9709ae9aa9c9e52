/*
 * Parses a room-server JSON reply into a status code, an error description and an RtcConfig. A
 * non-200 code reads only desc. A 200 reply must carry cid, token, ips and ips.turnaddrs, while
 * source, config, proxyaddrs, grey and the ips token are optional. A missing required field throws
 * JSONException out of the constructor, whereas errors in the proxy list or the config block are
 * printed and skipped.
 */
package com.netease.nrtc.engine.core;

import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.engine.rawapi.RtcConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RoomConfig {

    public int code;
    public String desc = "";
    public RtcConfig config = new RtcConfig();
    public boolean record = false;

    public RoomConfig(String json) throws JSONException {
        // Empty input is rejected with IllegalArgumentException before any JSON parsing.
        if (StringUtils.isEmpty(json)) {
            throw new IllegalArgumentException("config json is empty!");
        }
        JSONObject response = new JSONObject(json);
        code = response.getInt("code");
        if (code != 200) {
            if (!response.isNull("desc")) {
                desc = response.getString("desc");
            }
        } else {
            // source defaults to 0 when it is absent.
            config.appKeyChannel = response.optInt("source", 0);
            config.channel = response.getLong("cid");
            // The token string is turned into bytes with the platform default charset.
            config.encryptToken = response.getString("token").getBytes();
            parseIps(response.getJSONObject("ips"));
            if (!response.isNull("config")) {
                parseConfig(response.getJSONObject("config"));
            }
        }
    }

    private void parseIps(JSONObject ips) throws JSONException {
        // turnaddrs holds arrays of address strings, and empty inner arrays are dropped; for
        // example [["a","b"],[]] yields one group of two.
        JSONArray turn = ips.getJSONArray("turnaddrs");
        List<List<String>> turnAddress = new ArrayList<>();
        for (int i = 0; i < turn.length(); i++) {
            List<String> subTurn = new ArrayList<>();
            JSONArray subObj = turn.getJSONArray(i);
            for (int j = 0; j < subObj.length(); j++) {
                subTurn.add(subObj.getString(j));
            }
            if (subTurn.size() > 0) {
                turnAddress.add(subTurn);
            }
        }
        // config.turn keeps its earlier value when no non-empty group was found.
        if (turnAddress.size() > 0) {
            config.turn = turnAddress;
        }
        // Failures while reading the proxy list are printed and ignored, so grey and the ips token
        // are still read.
        try {
            if (!ips.isNull("proxyaddrs")) {
                List<String> proxyAddress = new ArrayList<>();
                JSONArray proxy = ips.getJSONArray("proxyaddrs");
                for (int i = 0; i < proxy.length(); i++) {
                    proxyAddress.add(proxy.getString(i));
                }
                if (proxyAddress.size() > 0) {
                    config.proxy = proxyAddress;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!ips.isNull("grey")) {
            config.grayReleased = ips.getBoolean("grey");
        }
        if (!ips.isNull("token")) {
            config.roomServerToken = ips.getString("token");
        }
    }

    private void parseConfig(JSONObject obj) {
        if (obj == null) {
            return;
        }
        try {
            if (!obj.isNull("net")) {
                JSONObject net = obj.getJSONObject("net");
                if (!net.isNull("p2p")) {
                    config.p2p = net.getBoolean("p2p");
                }
                if (!net.isNull("dtunnel")) {
                    config.dTunnel = net.getBoolean("dtunnel");
                }
                // record is stored on RoomConfig itself, not on the RtcConfig.
                if (!net.isNull("record")) {
                    record = net.getBoolean("record");
                }
            }
            if (!obj.isNull("sdk")) {
                JSONObject sdk = obj.getJSONObject("sdk");
                if (!sdk.isNull("gpl")) {
                    config.gpl = sdk.getBoolean("gpl");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
