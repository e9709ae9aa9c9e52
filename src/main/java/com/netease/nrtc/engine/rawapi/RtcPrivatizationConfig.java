/*
 * Reads optional server addresses from an asset file named server.conf and turns them into an
 * RtcServerAddresses object. getConfig checks that the file is in the asset root and joins all its
 * lines into one string. getServerAddress parses that string as JSON and copies each known key
 * into a matching field. A missing context, a missing file or an empty file make getServerAddress
 * return null, but a file that fails to parse still yields an object.
 */
package com.netease.nrtc.engine.rawapi;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class RtcPrivatizationConfig {

    private static final String KEY_NRTC_SERVER = "nrtc_server";
    private static final String KEY_NRTC_ROOMSERVER = "nrtc_roomserver";
    private static final String KEY_KIBANA_SERVER = "kibana_server";
    private static final String KEY_STATISTIC_SERVER = "statistic_server";
    private static final String KEY_NETDETECT_SERVER = "netdetect_server";
    private static final String KEY_COMPAT_SERVER = "compat_server";
    private static final String KEY_NRTC_NOS_LBS = "nrtc_nos_lbs_server";
    private static final String KEY_NRTC_NOS_DEFAULT_UPLOAD_SERVER = "nrtc_nos_default_upload_server";
    private static final String KEY_NRTC_GET_NOS_TOKEN_SERVER = "nrtc_get_nos_token_server";
    private static final String KEY_NRTC_GET_RELOGIN_CONFIG_SERVER = "nrtc_get_relogin_config_server";
    private static final String KEY_NRTC_REPORT_GLOBAL_SERVER = "report_global_server";

    /**
     * A non-null result does not mean every address is set. Each missing key leaves its field
     * null, and if parsing throws midway, the fields assigned before the failure are kept.
     */
    public static RtcServerAddresses getServerAddress(Context context) {
        String config = getConfig(context);
        if (config == null) {
            return null;
        }

        //解析json
        RtcServerAddresses rtcServerAddresses = new RtcServerAddresses();
        try {
            JSONObject jsonObject = new JSONObject(config);
            rtcServerAddresses.channelServer = jsonObject.optString(KEY_NRTC_SERVER, null);
            rtcServerAddresses.roomServer = jsonObject.optString(KEY_NRTC_ROOMSERVER, null);
            // The key names do not mirror the field names: kibana_server fills statisticsServer
            // and statistic_server fills functionServer.
            rtcServerAddresses.statisticsServer = jsonObject.optString(KEY_KIBANA_SERVER, null);
            rtcServerAddresses.functionServer = jsonObject.optString(KEY_STATISTIC_SERVER, null);
            rtcServerAddresses.netDetectServer = jsonObject.optString(KEY_NETDETECT_SERVER, null);
            rtcServerAddresses.compatServer = jsonObject.optString(KEY_COMPAT_SERVER, null);
            rtcServerAddresses.nosLbsServer = jsonObject.optString(KEY_NRTC_NOS_LBS, null);
            rtcServerAddresses.nosDefaultUploadSever = jsonObject.optString(KEY_NRTC_NOS_DEFAULT_UPLOAD_SERVER, null);
            rtcServerAddresses.nosTokenServer = jsonObject.optString(KEY_NRTC_GET_NOS_TOKEN_SERVER, null);
            rtcServerAddresses.reLoginConfigServer = jsonObject.optString(KEY_NRTC_GET_RELOGIN_CONFIG_SERVER, null);
            rtcServerAddresses.eventReportServer = jsonObject.optString(KEY_NRTC_REPORT_GLOBAL_SERVER, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rtcServerAddresses;
    }

    private static String getConfig(Context context) {
        if (context == null) {
            return null;
        }
        AssetManager assets = context.getAssets();
        BufferedReader bf = null;
        StringBuffer buffer = null;
        try {
            // list("") returns only the names at the asset root, so a server.conf placed in a
            // subfolder is treated as absent.
            String[] list = assets.list("");
            List<String> filesList = Arrays.asList(list);
            //如果这个配置文件不存在，就直接返回null
            if (!filesList.contains("server.conf")) {
                return null;
            }
            bf = new BufferedReader(new InputStreamReader(assets.open("server.conf")));
            buffer = new StringBuffer();
            String str;
            // readLine drops line breaks, so lines are joined with nothing between them; for
            // example, the lines {"a": and "b"} become {"a":"b"}.
            while ((str = bf.readLine()) != null) {
                buffer.append(str);
            }
            if (TextUtils.isEmpty(buffer)) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit, including the early return for an empty file, so the reader is
            // always closed; errors from close are ignored.
            if (bf != null) {
                try {
                    bf.close();
                } catch (IOException ignored) {
                }
            }
        }
        return buffer == null ? null : buffer.toString();
    }
}
