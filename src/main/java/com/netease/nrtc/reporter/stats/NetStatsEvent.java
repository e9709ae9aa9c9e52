/*
 * Holds a channel id, a user id and two RTCStats samples that are set after construction. When the
 * JSON is built, it hands them to an RtcStatsEvent whose output goes under "quality"; the other
 * hooks do nothing.
 */
package com.netease.nrtc.reporter.stats;

import android.content.Context;

import com.netease.nrtc.report.rtcstats.RtcStatsEvent;
import com.netease.nrtc.reporter.BaseReporter;
import com.netease.nrtc.stats.RTCStats;

import java.io.OutputStream;
import java.io.PrintWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports one sending and one receiving network stats sample of a channel's user; the fields are
 * written as RtcStatsEvent writes them.
 */
public class NetStatsEvent extends BaseReporter {
    private final long cid;
    private final long uid;
    private RTCStats txStats;
    private RTCStats rxStats;

    public NetStatsEvent(Context context, long cid, long uid) {
        super(context);
        this.cid = cid;
        this.uid = uid;
    }

    public void setTxStats(RTCStats txStats) {
        this.txStats = txStats;
    }

    public void setRxStats(RTCStats rxStats) {
        this.rxStats = rxStats;
    }

    @Override
    public void prepare() {
    }

    @Override
    public void addPrivateFiled(JSONObject json) throws JSONException {
        // A new RtcStatsEvent is built on every call, so the JSON uses whichever txStats and
        // rxStats were set last; a sample that was never set stays null and is passed on as null.
        RtcStatsEvent event = new RtcStatsEvent(cid, uid, txStats);
        event.addRxStats(rxStats);
        json.put(eventName(), event.toJson());
    }

    @Override
    public void addFilePart(PrintWriter writer, OutputStream outputStream) {
    }

    @Override
    public void dispose() {
    }

    @Override
    public String eventName() {
        return "quality";
    }
}
