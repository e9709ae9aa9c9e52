/*
 * Resolves the server-side room configuration for a join request and hands it to the engine. It
 * signs a query with the app key, a checksum and the current time in seconds, adds the caller's
 * params, and calls NRtcImpl.serverUrl with at most three HTTP attempts. A RoomConfig with code
 * 200 is filled in with local user, recording, P2P and proxy settings, and a JoinChannelTask is
 * posted to the owner's main handler. Each failure is logged and reported through a
 * JoinErrorNotifier: -1 for query encoding, -2 for no response, the HTTP status, -3 for an
 * unparsable body, or the config's own code.
 */
package com.netease.nrtc;

import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.concurrent.DelayedRunner;
import com.netease.nrtc.base.crypto.Base64Sum;
import com.netease.nrtc.base.http.HttpUtil;
import com.netease.nrtc.base.http.QueryEncoder;
import com.netease.nrtc.engine.core.RoomConfig;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.utility.DeviceUtils2;

import java.util.Iterator;
import java.util.Map;

final class ChannelJoinTask implements Runnable {
    private final NRtcImpl owner;
    private final long     userId;
    private final String   checksum;
    private final Map      params;

    ChannelJoinTask(NRtcImpl owner, long userId, String checksum, Map params) {
        this.owner = owner;
        this.userId = userId;
        this.checksum = checksum;
        this.params = params;
    }

    @Override
    public final void run() {
        NRtcImpl nRtc = this.owner;
        long userId = this.userId;
        String checksum = this.checksum;
        Map params = this.params;
        String appkey = nRtc.appKey;
        // Seconds, not milliseconds; the same value goes into the generated checksum and the
        // curtime query field, so the two stay consistent.
        long curtime = System.currentTimeMillis() / 1000L;
        // Only when the caller supplies no checksum is one built from "appkey.userId.curtime"; for
        // example, appkey "k", user 42 and curtime 1000 give the string "k.42.1000", which
        // Base64Sum.encode turns into the checksum.
        if (StringUtils.isEmpty(checksum)) {
            StringBuilder sb = new StringBuilder();
            sb.append(appkey).append(".").append(userId).append(".").append(curtime);
            String needEnCode = sb.toString();
            checksum = Base64Sum.encode(needEnCode);
        }

        StringBuilder builder = new StringBuilder();
        builder.append("appkey=").append(appkey).append("&").append("checksum=").append(checksum).append("&")
                .append("curtime=").append(curtime);
        // Caller params are appended raw as key=value pairs after the three fixed fields; the
        // whole string is encoded in one pass below.
        Iterator<Map.Entry<String, String>> list = params.entrySet().iterator();
        while (list.hasNext()) {
            Map.Entry<String, String> entry = list.next();
            builder.append('&').append(entry.getKey()).append('=').append(entry.getValue());
        }

        Trace.info("NRtcImpl", "curtime->" + curtime + ", sum->" + checksum.substring(0, 2) + "***" + checksum.substring
                (checksum.length() - 2, checksum.length()));
        boolean err = false;
        int code = 0;
        String etype = "";
        String params1 = builder.toString();
        String args = null;

        // An encoding exception leaves args null, so the isEmpty check below reports code -1 and
        // replaces the exception message in etype.
        try {
            args = QueryEncoder.encode(params1, "UTF-8");
        } catch (Exception ex) {
            etype = ex.getMessage();
            Trace.error("NRtcImpl", etype);
        }

        if (!StringUtils.isEmpty(args)) {
            HttpUtil.Response response = null;
            // With i starting at 3, the test passes for 3, 2 and 1 and fails at 0, so at most
            // three GETs run; a 200 stops the loop early because the status test is evaluated
            // before i is decremented.
            int i = 3;

            String url = NRtcImpl.serverUrl + "?" + args;
            // Retry up to three times until the server answers with 200.
            while ((response == null || response.statusCode != 200) && i-- > 0) {
                Trace.info("NRtcImpl", "request rtc info.");
                response = HttpUtil.get(url, null, null, 5000);
            }
            // A non-null response here is the last attempt's, so its status is what gets reported.
            if (response == null) {
                err = true;
                code = -2;
                etype = "http response is null";
            } else if (response.statusCode != 200) {
                err = true;
                code = response.statusCode;
                etype = "http failed ->" + response.statusCode;
            } else {
                RoomConfig config = null;
                String error = "";

                try {
                    // A constructor exception leaves config null; its message is kept for the -3
                    // error text.
                    config = new RoomConfig(response.body);
                } catch (Exception e) {
                    error = e.getMessage();
                }
                if (config == null) {
                    err = true;
                    code = -3;
                    etype = "parse config failed " + error;
                } else if (config.code != 200) {
                    err = true;
                    code = config.code;
                    etype = "get config ->" + config.code + " # " + config.desc;
                } else {
                    RtcConfig rtcConfig = config.config;
                    nRtc.channelId = rtcConfig.channel;
                    // These fixed values overwrite whatever the server sent for the local user
                    // before the join.
                    rtcConfig.userId = userId;
                    rtcConfig.userType = 3;
                    rtcConfig.peerUserType = 3;
                    rtcConfig.encrypt_type = 0;
                    // Before initialization each recording flag stays true only if it was
                    // requested and the server allows recording; for example, audioRecord true
                    // with recordAllowed false becomes false. Once initialized, the flags are left
                    // as they are.
                    if (!nRtc.initialized) {
                        nRtc.audioRecord = nRtc.audioRecord && config.recordAllowed;
                        nRtc.videoRecord = nRtc.videoRecord && config.recordAllowed;
                        nRtc.singleRecord = nRtc.singleRecord && config.recordAllowed;
                    }

                    RtcParameters recordParam = new RtcParameters();
                    recordParam.setObject("key_server_audio_record", nRtc.audioRecord);
                    recordParam.setObject("key_server_video_record", nRtc.videoRecord);
                    recordParam.setObject("key_server_single_record", nRtc.singleRecord);
                    // The server's P2P setting is replaced only when P2P is locally disabled and
                    // Wi-Fi is connected, and then it is always set to false.
                    if (!nRtc.p2pEnabled && DeviceUtils2.isWifiConnected(nRtc.context)) {
                        rtcConfig.p2p = nRtc.p2pEnabled;
                    }

                    // The proxy settings are copied field by field into the engine's own
                    // NetworkProxy type.
                    if (nRtc.networkProxy != null) {
                        RtcConfig.NetworkProxy networkProxy = new RtcConfig.NetworkProxy();
                        networkProxy.scheme = nRtc.networkProxy.scheme;
                        networkProxy.userName = nRtc.networkProxy.userName;
                        networkProxy.userPassword = nRtc.networkProxy.userPassword;
                        networkProxy.host = nRtc.networkProxy.host;
                        networkProxy.port = nRtc.networkProxy.port;
                        rtcConfig.networkProxy = networkProxy;
                    }

                    // The recording parameters are applied only when an engine exists, but the
                    // join is still posted either way.
                    if (nRtc.rtcEngine != null) {
                        nRtc.rtcEngine.setParameters(recordParam);
                    }

                    DelayedRunner.runOn(nRtc.mainHandler, new JoinChannelTask(nRtc, rtcConfig));
                }
            }
        } else {
            err = true;
            code = -1;
            etype = "encode query failed";
        }

        // Errors are reported only if the owner has a main handler; otherwise they are only
        // logged.
        if (err) {
            Trace.error("NRtcImpl", "joint channel error {" + etype + "}");
            if (nRtc.mainHandler != null) {
                nRtc.mainHandler.post(new JoinErrorNotifier(nRtc, 1, code));
            }
        }

    }
}
