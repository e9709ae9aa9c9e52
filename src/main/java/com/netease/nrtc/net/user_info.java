/*
 * Holds a joining user's version and join type, rebuilt from a flat comma-separated key=value
 * string using the same splitting rules as rtc_parameter; toString prints both fields.
 */
package com.netease.nrtc.net;

import com.netease.nrtc.base.StringUtils;
import java.util.HashMap;
import java.util.Map;

public class user_info {

    public int net_version;
    public int join_type;

    // Parses a comma-separated "key=value" list; yields null unless exactly two entries were read.
    public static user_info unflatten(String info) {
        if (StringUtils.isEmpty((CharSequence) info)) {
            return null;
        }

        String[] records = info.split(",");
        Map<String, String> dict = new HashMap<>();
        for (String oneRecord :  records) {
            if (StringUtils.isNotEmpty(oneRecord)) {
                String[] subRecord = oneRecord.split("=");
                if (subRecord.length == 2) {
                    dict.put(subRecord[0], subRecord[1]);
                } else if (subRecord.length == 1) {
                    dict.put(subRecord[0], " ");
                }
            }
        }

        // Exactly two distinct keys are required. "net_version=3,join_type=1" gives an object,
        // "net_version=3" alone gives null, and two keys with other names give an object with both
        // fields 0.
        if (dict.size() == 2) {
            user_info userInfo = new user_info();

            if (dict.containsKey("net_version")) {
                // A non-numeric value, or a missing one stored as a space, makes parseInt throw
                // NumberFormatException.
                userInfo.net_version = Integer.parseInt(dict.get("net_version"));
            }
            if (dict.containsKey("join_type")) {
                userInfo.join_type = Integer.parseInt(dict.get("join_type"));
            }

            return userInfo;
        }

        return null;
    }

    @Override
    public String toString() {
        return "user info[net ver:" + net_version
                + ", joint type:" + join_type
                + "]";
    }
}
