/*
 * Mutable holder of public settings for a network session: server and proxy addresses, probe
 * flags, logging, codec and threshold values, recording and live-relay options, and proxy
 * credentials. Callers set the fields directly, and the class itself checks none of them. toLog
 * turns a subset of the fields into nine bracketed strings for logging.
 */
package com.netease.nrtc.net;

import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.utility.AppUtils;
import java.util.ArrayList;
import java.util.List;

public class net_config {

    /**
     * Fallback net_type when the connection kind is not known; the codes that follow are not
     * contiguous, so a range check on net_type does not line up with these kinds.
     */
    public static final int NET_TYPE_UNKNOWN    = 0;

    public static final int NET_TYPE_3G         = 1;
    public static final int NET_TYPE_WIFI       = 2;
    public static final int NET_TYPE_2G         = 11;
    public static final int NET_TYPE_4G         = 12;

    public static final int ISP_TYPE_OTHERS     = 255;

    public String proxyip;

    public String turnip;
    public String id;
    public String channel;
    public String client_name;

    public int checkproxy;
    public int checkp2p;
    public int checkstun;
    public int checkpull;

    public int log_level;
    public String log_path;

    public int video_parameter;
    public int audio_parameter;
    public int video_resolution;
    public int voip_mode;
    public boolean is_audience;

    public int bandwidth_threshold;
    public int packetloss_threshold;

    /**
     * The token bytes are kept by reference, and toLog never includes them.
     */
    public byte[] encrypt_token;
    public int encrypt_type;

    public int client_type;
    public int peer_client_type;
    public int net_type;
    public int isp_type;
    public int os_type;
    public int screen_resolution;

    public int codec_rate_max_threshold;
    public int codec_rate_min_threshold;
    public int rtt_max_threshold;
    public int rtt_min_threshold;

    public int rate_up_weight;
    public int rate_down_weight;

    public boolean support_audio_record;
    public boolean support_video_record;

    public boolean support_record_speaker;
    public int support_record_mode;

    public boolean double_tunnel;

    public boolean multi_user;

    public boolean bypass_is_host;
    public boolean support_bypass_rtmp;
    public boolean support_live_record;
    public int participant_mode;
    public String bypass_rtmp_url;
    public String layout_string;

    public int app_key_source;

    public boolean use_net_proxy;

    public String net_proxy_scheme;
    public String net_proxy_username;
    public String net_proxy_password;
    public String net_proxy_address;

    public boolean audio_high_quality;

    /**
     * Builds one string per group of settings, always nine and always in the same order. Fields
     * that are not named in any part are left out of the output; proxyip, turnip, encrypt_token
     * and the proxy scheme, address and credentials are among them.
     */
    List<String> toLog() {
        // A null String field prints as "null" through concatenation, so an unset channel or
        // log_path still yields a complete line.
        String part1 = "net[source=" + app_key_source + ", channel=" + channel + "]";
        String part2 = "net[cproxy=" + checkproxy + ", cp2p=" + checkp2p + ", cstun=" + checkstun
                + ", cpull=" + checkpull + ", dtunnel=" + double_tunnel + "]";
        String part3 = "net[log_level=" + log_level + ", log_path=" + log_path + "]";
        String part4 = "net[vparam=" + video_parameter + ", aparam=" + audio_parameter
                + ", vres=" + video_resolution + ", mode=" + voip_mode + ", audience=" + is_audience + "]";
        String part5 = "net[bandwidth=" + bandwidth_threshold + ", packetloss=" + packetloss_threshold
                + ", rate_max=" + codec_rate_max_threshold + ", rate_min=" + codec_rate_min_threshold
                + ", rtt_max=" + rtt_max_threshold + ", rtt_min=" + rtt_min_threshold
                + ", rate_up=" + rate_up_weight + ", rate_down=" + rate_down_weight + "]";
        String part6 = "net[client_type=" + client_type + ", net_type=" + net_type
                + ", multi_user=" + multi_user + ", isp=" + isp_type + ",id=" + id + "]";
        String part7 = "net[arecord=" + support_audio_record
                + ", vrecord=" + support_video_record + "]";
        String part8 = "net[live_host=" + bypass_is_host + ", record=" + support_live_record
                + ", support_live=" + support_bypass_rtmp
                + ", live_pip=" + participant_mode
                + ", live_url=" + (AppUtils.isReleaseBuild() ? bypass_rtmp_url : StringUtils.isNotEmpty(bypass_rtmp_url)) + "]";
        String part9 = "net[use_net_proxy=" + use_net_proxy + "]";

        List<String> log = new ArrayList<>();
        log.add(part1);
        log.add(part2);
        log.add(part3);
        log.add(part4);
        log.add(part5);
        log.add(part6);
        log.add(part7);
        log.add(part8);
        log.add(part9);
        return log;
    }
}
