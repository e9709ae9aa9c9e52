/*
 * Reports a change to a stream level, with an enabled flag, as an event sent through
 * CycleEventReporter. The constructor fixes the ids and the time, and extraJson writes them along
 * with a stream_level object that maps the level to 1 or 0.
 */
package com.netease.nrtc.report.streamlevel;

import com.netease.nrtc.engine.impl.EngineGlobals;
import com.netease.nrtc.engine.impl.GlobalState;
import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.report.CycleEventReporter;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamLevelEvent extends AbsEvent {

    /**
     * The object belongs to this instance. Each serialization adds or overwrites
     * this event's level, so a report carries only this event's level.
     */
    private JSONObject streamLevelJson = new JSONObject();

    private String uid;
    private String cid;
    private boolean enabled;
    private int level;
    private long time;

    public StreamLevelEvent(boolean enabled, int level) {
        // The cid value is the string form of GlobalState.sessionEndTime, read at construction.
        this.cid = String.valueOf(GlobalState.sessionEndTime);
        this.enabled = enabled;
        this.level = level;
        uid = String.valueOf(EngineGlobals.uid);
        time = System.currentTimeMillis();
    }

    @Override
    public Class reportClass() {
        return CycleEventReporter.class;
    }

    @Override
    public void extraJson(JSONObject json) throws JSONException {
        json.put("uid", uid);
        json.put("cid", cid);
        // The level becomes a string key. For example, level 2 gives {"2":1} when enabled and
        // {"2":0} when disabled.
        streamLevelJson.put(level + "", enabled ? 1 : 0);
        json.put("stream_level", streamLevelJson);
        json.put("time", time);
    }

}
