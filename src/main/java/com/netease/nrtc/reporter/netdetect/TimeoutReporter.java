/*
 * Reports a call timeout as a BaseReporter event named timeout, carrying the user, the channel,
 * and the turn, proxy and detect addresses. When the config lists detect addresses, report first
 * starts network detection on them and defers sending. Each result reaches onResult through
 * NetDetectHandler, and the base report runs once as many results as addresses have arrived,
 * adding them under detectres. With no detect addresses it sends at once.
 */
package com.netease.nrtc.reporter.netdetect;

import android.content.Context;

import com.netease.nrtc.base.SetUtils;
import com.netease.nrtc.engine.rawapi.INetDetectEngine;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcNetDetectResult;
import com.netease.nrtc.internal.NEMediaEngineConfig;
import com.netease.nrtc.reporter.BaseReporter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通话超时上报，上报前先对探测地址做网络探测
 */
public class TimeoutReporter extends BaseReporter {

    final RtcConfig config;
    final NEMediaEngineConfig engineConfig;
    final String channelName;

    private List<RtcNetDetectResult> results = new LinkedList<>();

    public TimeoutReporter(Context context,
                           RtcConfig config,
                           NEMediaEngineConfig engineConfig,
                           String channelName) {
        super(context);
        this.config = config;
        this.engineConfig = engineConfig;
        this.channelName = channelName;
    }

    @Override
    public void prepare() {

    }

    @Override
    public void addPrivateFiled(JSONObject root) throws JSONException {
        JSONObject timeout = new JSONObject();
        timeout.put("uid", config.userId);
        timeout.put("cid", config.channel);
        timeout.put("turnaddrs", SetUtils.splitToSet(engineConfig.getTurnIp(), ","));
        timeout.put("proxyaddrs", SetUtils.splitToSet(engineConfig.getProxyIp(), ","));
        timeout.put("detectaddrs", config.detect);
        // The detectres key is present only when results were collected; null entries from failed
        // probes are dropped, so it can hold fewer entries than there are detect addresses.
        if (!results.isEmpty()) {
            JSONArray detectres = new JSONArray();
            for (RtcNetDetectResult result : results) {
                if (result != null) {
                    detectres.put(result.toJsonObj());
                }
            }
            timeout.put("detectres", detectres);
        }
        root.put(eventName(), timeout);
    }

    @Override
    public String eventName() {
        return "timeout";
    }

    @Override
    public void addFilePart(PrintWriter writer, OutputStream outputStream) throws IOException {

    }

    @Override
    public void dispose() {

    }

    @Override
    public void report() {
        // A null or empty detect list skips detection and reports at once.
        if (config.detect != null && config.detect.size() > 0) {
            INetDetectEngine.startNetDetect(context, channelName, new NetDetectHandler(this),
                    new HashSet<>(config.detect),
                    Collections.emptySet(),
                    SetUtils.newHashSet(new Integer[]{0, 1}),
                    0, 1);
        } else {
            super.report();
        }
    }

    public void addResult(RtcNetDetectResult result) {
        results.add(result);
    }

    public boolean allDetected() {
        return results.size() > 0 && results.size() == config.detect.size();
    }

    final void onResult(int code, RtcNetDetectResult result) {
        // A non-200 code stores null so the count still advances. For example, with three detect
        // addresses and codes 200, 500 and 200, the list becomes result, null, result; allDetected
        // turns true on the third call, and detectres gets two entries.
        addResult(code == 200 ? result : null);
        if (allDetected()) {
            super.report();
        }
    }
}
