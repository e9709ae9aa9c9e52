/*
 * Holds the fields of a login authentication result and parses them from a comma-separated
 * key=value string; NetEngine.cb_login parses this way and then tests code against 200.
 */
package com.netease.nrtc.net;

import com.netease.nrtc.base.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class auth_result {
    public int code;
    public String audioFileName;
    public String videoFileName;
    public String filePath;
    public boolean audioQualityLegal;
    public String publicIp;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("code:").append(code).append(",");
        builder.append("audio:").append(audioFileName).append(",");
        builder.append("video:").append(videoFileName).append(",");
        builder.append("audioQualityLegal:").append(audioQualityLegal).append(",");
        builder.append("publicIp:").append(publicIp).append(".");
        return builder.toString();
    }

    /**
     * Returns null for input that StringUtils reports as empty, or when no non-empty field is
     * found. Otherwise unknown keys are ignored, missing keys keep their defaults (code 0, false,
     * null), and for duplicate keys the last value wins. Example: 'code=200,audioFileName=a.aac'
     * yields code 200 and audioFileName a.aac.
     */
    public static auth_result unflatten(String flat) {
        if (StringUtils.isEmpty((CharSequence) flat)) {
            return null;
        }
        String[] fields = flat.split(",");
        Map<String, String> map = new HashMap<>();
        for (String field : fields) {
            if (StringUtils.isNotEmpty(field)) {
                String[] kv = field.split("=");
                // A field containing more than one '=' splits into three or more parts and is
                // dropped.
                if (kv.length == 2) {
                    map.put(kv[0], kv[1]);
                } else if (kv.length == 1) {
                    // A bare key, or 'key=' (split drops trailing empty strings), maps to a single
                    // space.
                    map.put(kv[0], " ");
                }
            }
        }
        if (map.size() > 0) {
            auth_result res = new auth_result();
            if (map.containsKey("code")) {
                // A non-numeric code, including the single-space placeholder, makes parseInt throw
                // NumberFormatException.
                res.code = Integer.parseInt(map.get("code"));
            }
            if (map.containsKey("audioFileName")) {
                res.audioFileName = map.get("audioFileName");
            }
            if (map.containsKey("videoFileName")) {
                res.videoFileName = map.get("videoFileName");
            }
            if (map.containsKey("filePath")) {
                res.filePath = map.get("filePath");
            }
            if (map.containsKey("audioQualityLegal")) {
                // Yields true only for 'true', ignoring case; any other value gives false.
                res.audioQualityLegal = Boolean.parseBoolean(map.get("audioQualityLegal"));
            }
            if (map.containsKey("publicIp")) {
                res.publicIp = map.get("publicIp");
            }
            return res;
        } else {
            return null;
        }
    }
}
