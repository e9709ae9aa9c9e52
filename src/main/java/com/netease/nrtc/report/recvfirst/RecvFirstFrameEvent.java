/*
 * Records the arrival of the first frame from a remote user as an event sent through
 * CycleEventReporter. The constructor fixes the local uid, the channel id, the remote uid, the
 * type and the time, and derives a duration from a start timestamp held in FirstFrameTimeCache.
 * extraJson writes these fields unchanged.
 */
package com.netease.nrtc.report.recvfirst;

import com.netease.nrtc.engine.impl.EngineGlobals;
import com.netease.nrtc.metrics.FirstFrameTimeCache;
import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.report.CycleEventReporter;

import org.json.JSONException;
import org.json.JSONObject;

public class RecvFirstFrameEvent extends AbsEvent {
    private String uid;
    private String cid;
    private String pullUid;
    private int type;
    private long time;
    /**
     * Stays -1 when no positive start timestamp was cached for the remote user.
     */
    private long duration=-1;

    public RecvFirstFrameEvent(long cid,long pullUid,int type){
        this.uid = String.valueOf(EngineGlobals.uid);
        this.cid = String.valueOf(cid);
        this.pullUid = String.valueOf(pullUid);
        this.type = type;
        this.time = System.currentTimeMillis();
        long beginTime=FirstFrameTimeCache.getInstance().getTimestamp(pullUid);
        if(beginTime>0){
            // A second clock read is used here, so duration can differ slightly from time minus
            // the start. For example, a start of 1000 ms and a read of 1350 ms give 350.
            long endTime=System.currentTimeMillis();
            duration=endTime-beginTime;
        }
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
        json.put("duration",duration);
    }
}
