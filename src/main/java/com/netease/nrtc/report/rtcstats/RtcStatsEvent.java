/*
 * Bundles one transmit stats object and any number of receive stats objects for a channel and user
 * into an event sent through CycleEventReporter. Callers add receive stats with addRxStats before
 * serialization. extraJson writes tx when it is present, rx as an array of the non-null entries,
 * then uid and cid.
 */
package com.netease.nrtc.report.rtcstats;

import com.netease.nrtc.stats.RTCStats;
import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.report.CycleEventReporter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RtcStatsEvent extends AbsEvent {

    private long cid;

    private long uid;

    private RTCStats txStats;

    /**
     * Starts empty, so rx is written as an empty array when no receive stats were added.
     */
    private List<RTCStats> rxStats = new ArrayList<>();

    public RtcStatsEvent(long cid, long uid, RTCStats stats) {
        this.cid = cid;
        this.uid = uid;
        this.txStats = stats;
    }

    public void addRxStats(RTCStats stats) {
        rxStats.add(stats);
    }

    @Override
    public Class reportClass() {
        return CycleEventReporter.class;
    }

    @Override
    public void extraJson(JSONObject json) throws JSONException {
        if (txStats != null) {
            json.put("tx", txStats.toJson());
        }
        JSONArray rxJson = new JSONArray();
        // Null entries added through addRxStats are skipped, not written as JSON nulls.
        for (RTCStats stats : rxStats) {
            if (stats != null) {
                rxJson.put(stats.toJson());
            }
        }
        json.put("rx", rxJson);
        json.put("uid", uid);
        json.put("cid", cid);
    }
}
