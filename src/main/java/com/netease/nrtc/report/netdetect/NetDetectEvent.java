/*
 * Runs network detection against the configured addresses and reports the outcome as one event
 * through ImmediatelyEventReporter. When there are no detect addresses, startNetDetect adds an
 * event without results at once. Otherwise it starts the detection engine with a NetDetectHandler,
 * which collects one entry per callback and adds the event when the count reaches the number of
 * addresses times the number of IP versions. extraJson writes the ids, the detect, turn and proxy
 * address sets and any non-null results.
 */
package com.netease.nrtc.report.netdetect;

import android.content.Context;

import com.netease.nrtc.TelemetryManager;
import com.netease.nrtc.engine.rawapi.INetDetectEngine;
import com.netease.nrtc.engine.rawapi.IRtcNetDetectHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcNetDetectResult;
import com.netease.nrtc.internal.NEMediaEngineConfig;
import com.netease.nrtc.utility.CollectionEmptyChecks;
import com.netease.nrtc.base.SetUtils.CollectionUtils;
import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.report.ImmediatelyEventReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetDetectEvent extends AbsEvent {

    private final RtcConfig config;
    private NEMediaEngineConfig engineConfig;
    private List<RtcNetDetectResult> results;

    public static void startNetDetect(Context ctx, RtcConfig config, String osName, NEMediaEngineConfig engineConfig) {
        // A null config returns at once and reports nothing.
        if (config == null) return;

        // With no detect addresses nothing is probed, but an event without results is still added,
        // so the turn and proxy addresses are still reported.
        if (CollectionEmptyChecks.isEmpty(config.detect)) {
            TelemetryManager.addEvent(new NetDetectEvent(config, engineConfig, null));
            return;
        }

        // The same version set goes to both the engine and the handler, so the handler's expected
        // count matches the probes requested. For example, three addresses and two versions give 3
        // × 2 = 6 callbacks.
        Set<Integer> detectIPVersions = CollectionUtils.newHashSet(new Integer[]{0, 1});
        INetDetectEngine.startNetDetect(ctx, osName,
                new NetDetectHandler(config, engineConfig, detectIPVersions),
                new HashSet<>(config.detect),
                Collections.emptySet(),
                detectIPVersions, 0, 1);
    }

    /**
     * Private, so events come only from startNetDetect and the handler. results is null when no
     * probing ran.
     */
    private NetDetectEvent(RtcConfig config, NEMediaEngineConfig engineConfig, List<RtcNetDetectResult> results) {
        this.config = config;
        this.engineConfig = engineConfig;
        this.results = results;
    }

    @Override
    public Class reportClass() {
        return ImmediatelyEventReporter.class;
    }

    @Override
    public void extraJson(JSONObject json) throws JSONException {
        json.put("uid", config.userId);
        json.put("cid", config.channel);
        json.put("detectaddrs", config.detect);
        // The turn and proxy IP strings are split on commas into sets, so "a,b" gives two entries.
        json.put("turnaddrs", CollectionUtils.splitToSet(engineConfig.getTurnIp(), ","));
        json.put("proxyaddrs", CollectionUtils.splitToSet(engineConfig.getProxyIp(), ","));
        // detectres is written only when results has entries. Null entries from failed probes are
        // skipped, so the array can be shorter than the number of callbacks.
        if (!CollectionEmptyChecks.isEmpty(results)) {
            JSONArray resultArr = new JSONArray();
            for (RtcNetDetectResult result : results) {
                if (result != null) {
                    resultArr.put(result.toJsonObj());
                }
            }
            json.put("detectres", resultArr);
        }
    }

    /**
     * Collects one entry per engine callback in order. The same list object is handed to the event
     * it creates.
     */
    private static class NetDetectHandler implements IRtcNetDetectHandler {
        private List<RtcNetDetectResult> results = new ArrayList<>();
        private int expectedCount;
        private RtcConfig config;
        private NEMediaEngineConfig engineConfig;

        NetDetectHandler(RtcConfig config, NEMediaEngineConfig engineConfig, Set<Integer> detectIPVersions) {
            this.config = config;
            this.engineConfig = engineConfig;
            // The report triggers when this count is reached. For example, 2 addresses and 2 IP
            // versions give 4, so the event is added when the fourth callback arrives.
            expectedCount = config.detect.size() * detectIPVersions.size();
        }

        @Override
        public void onDetectResult(int errCode, RtcNetDetectResult result) {
            // Only code 200 adds a result. A failed probe adds a null entry, which extraJson skips,
            // so it still counts toward expectedCount.
            if (errCode == 200) {
                results.add(result);
            } else {
                results.add(null);
            }
            // report once the expected number of results has arrived
            if (expectedCount == results.size()) {
                TelemetryManager.addEvent(new NetDetectEvent(config, engineConfig, results));
            }
        }
    }
}
