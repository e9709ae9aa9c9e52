/*
 * Records the first package received from a remote user as an event sent through
 * CycleEventReporter. It keeps the uid, the channel id, the remote uid, the type and the creation
 * time, and extraJson writes them unchanged.
 */
package com.netease.nrtc.report.recvfirst;

import com.netease.nrtc.engine.impl.EngineGlobals;
import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.report.CycleEventReporter;

import org.json.JSONException;
import org.json.JSONObject;

public class RecvFirstPackageEvent extends AbsEvent {
    /**
     * The field initializer runs at construction, so the EngineGlobals value is fixed when the event
     * is created.
     */
    private String uid=String.valueOf(EngineGlobals.uid);
    private String cid;
    private String pullUid;
    private int type;
    private long time;

    /**
     * Unlike RecvFirstFrameEvent, the ids arrive as strings and are stored without conversion.
     * Time is taken here, at construction.
     */
    public RecvFirstPackageEvent(String cid, String pullUid, int type){
        this.cid = cid;
        this.pullUid = pullUid;
        this.type = type;
        this.time=System.currentTimeMillis();
    }

    @Override
    public Class reportClass() {
        return CycleEventReporter.class;
    }

    @Override
    public void extraJson(JSONObject json) throws JSONException {
        json.put("uid",uid);
        json.put("cid",cid);
        json.put("pull_uid",pullUid);
        json.put("type",type);
        json.put("time",time);
    }
}
