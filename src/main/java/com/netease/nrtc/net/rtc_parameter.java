/*
 * Holds the session parameters that are handed to notifyConnected, and rebuilds them from a flat
 * comma-separated key=value string. unflatten splits the string into a map, requires exactly ten
 * distinct keys, and then copies each recognised key into its numeric field. toString prints the
 * fields under short labels.
 */
package com.netease.nrtc.net;

import com.netease.nrtc.base.StringUtils;
import java.util.HashMap;
import java.util.Map;

public class rtc_parameter {

    public int video_parameter;
    public int audio_parameter;
    public int video_resolution;
    public int voip_mode;
    public long clientid;
    public int my_protocal_version;
    public int other_protocal_version;
    public int other_net_type;
    public int other_screen_resolution;
    public int other_os_type;

    // Parses a comma-separated "key=value" list; yields null unless exactly ten entries were read.
    public static rtc_parameter unflatten(String info) {
        // Empty input returns null before any splitting takes place.
        if (StringUtils.isEmpty((CharSequence) info)) {
            return null;
        }

        String[] records = info.split(",");
        Map<String, String> dict = new HashMap<>();
        for (String oneRecord :  records) {
            // Empty pieces, such as the middle one in "a=1,,b=2", are skipped and do not count
            // toward the ten.
            if (StringUtils.isNotEmpty(oneRecord)) {
                // Splitting on = gives two parts for "k=v" and one part for "k" or "k=", because
                // trailing empty strings are dropped. "k=v=w" gives three parts, and that record
                // is ignored.
                String[] subRecord = oneRecord.split("=");
                if (subRecord.length == 2) {
                    dict.put(subRecord[0], subRecord[1]);
                } else if (subRecord.length == 1) {
                    // A key with no value is stored as a single space, which Integer.parseInt
                    // rejects with a NumberFormatException if that key is one of the numeric
                    // fields below.
                    dict.put(subRecord[0], " ");
                }
            }
        }
        // The count is of distinct keys: a repeated key overwrites the earlier value and counts
        // once. Unknown keys count too, so ten entries with unfamiliar names still produce an
        // object whose fields all stay 0, while nine or eleven keys produce null.
        if (dict.size() == 10) {
            rtc_parameter rtc_info =  new rtc_parameter();
            if (dict.containsKey("video_parameter")) {
                // A non-numeric value throws NumberFormatException out of unflatten instead of
                // making it return null.
                rtc_info.video_parameter = Integer.parseInt(dict.get("video_parameter"));
            }
            if (dict.containsKey("audio_parameter")) {
                rtc_info.audio_parameter = Integer.parseInt(dict.get("audio_parameter"));
            }
            if (dict.containsKey("video_resolution")) {
                rtc_info.video_resolution = Integer.parseInt(dict.get("video_resolution"));
            }
            if (dict.containsKey("voip_mode")) {
                rtc_info.voip_mode = Integer.parseInt(dict.get("voip_mode"));
            }
            if (dict.containsKey("clientid")) {
                // clientid is the only field parsed as a long.
                rtc_info.clientid = Long.parseLong(dict.get("clientid"));
            }
            if (dict.containsKey("my_protocal_version")) {
                rtc_info.my_protocal_version = Integer.parseInt(dict.get("my_protocal_version"));
            }
            if (dict.containsKey("other_protocal_version")) {
                rtc_info.other_protocal_version = Integer.parseInt(dict.get("other_protocal_version"));
            }
            if (dict.containsKey("other_net_type")) {
                rtc_info.other_net_type = Integer.parseInt(dict.get("other_net_type"));
            }
            if (dict.containsKey("other_os_type")) {
                rtc_info.other_os_type = Integer.parseInt(dict.get("other_os_type"));
            }
            if (dict.containsKey("other_screen_resolution")) {
                rtc_info.other_screen_resolution = Integer.parseInt(dict.get("other_screen_resolution"));
            }
            return rtc_info;
        }
        return null;
    }

    @Override
    public String toString() {
        return "rtc_info->{" +
                "vc=" + video_parameter +
                ", ac=" + audio_parameter +
                ", vr=" + video_resolution +
                ", vm=" + voip_mode +
                ", id=" + clientid +
                ", ver=" + my_protocal_version +
                ", o_ver=" + other_protocal_version +
                ", o_net=" + other_net_type +
                ", o_screen=" + other_screen_resolution +
                ", o_os=" + other_os_type +
                '}';
    }
}
