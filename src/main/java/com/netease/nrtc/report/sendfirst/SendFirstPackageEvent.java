/*
 * Builds a report of the first sent package of a given type, stamped with its creation time and
 * the current globals, and names CycleEventReporter as its reporter, which receives uid, cid, type
 * and time through extraJson.
 */
package com.netease.nrtc.report.sendfirst;

import com.netease.nrtc.engine.impl.EngineGlobals;
import com.netease.nrtc.engine.impl.GlobalState;
import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.report.CycleEventReporter;

import org.json.JSONException;
import org.json.JSONObject;

public class SendFirstPackageEvent extends AbsEvent {
    /**
     * Both initializers read the globals when the event is constructed. Later changes to
     * them do not reach this event.
     */
    private String uid=String.valueOf(EngineGlobals.uid);
    private String cid=String.valueOf(GlobalState.sessionEndTime);
    private int type;
    private long time;
    public SendFirstPackageEvent(int type){
        this.type = type;
        // The time is fixed here, so a delayed serialization still reports when the event was
        // built.
        this.time=System.currentTimeMillis();
    }

    @Override
    public Class reportClass() {
        return CycleEventReporter.class;
    }

    @Override
    public void extraJson(JSONObject json) throws JSONException {
        json.put("uid",uid);
        // cid holds GlobalState.sessionEndTime as a string, read at construction rather than
        // passed in.
        json.put("cid",cid);
        json.put("type",type);
        json.put("time",time);
    }
}
