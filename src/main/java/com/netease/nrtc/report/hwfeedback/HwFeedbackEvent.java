/*
 * Captures hardware codec feedback counts for one channel as a report event that is sent through
 * CycleEventReporter. The constructor copies decoder counts, keyed by a long uid, and encoder
 * counts, keyed by an int type, into the event's own arrays and stamps the creation time.
 * extraJson then writes the channel id, a global uid and the time, plus one JSON array for each
 * map that is not empty.
 */
package com.netease.nrtc.report.hwfeedback;

import android.util.LongSparseArray;
import android.util.SparseArray;

import com.netease.nrtc.engine.impl.EngineGlobals;
import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.report.CycleEventReporter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HwFeedbackEvent extends AbsEvent {

    private LongSparseArray<Integer> decFeedback;

    private SparseArray<Integer> encFeedback;

    private String channelId;

    private long time;

    public HwFeedbackEvent(long cid, LongSparseArray<Integer> decFeedback, SparseArray<Integer> encFeedback) {
        channelId = String.valueOf(cid);

        // Entries are copied into a new array, so later changes to the caller's array do not alter
        // this event. A null or empty input leaves the copy empty.
        this.decFeedback = new LongSparseArray<>();
        if (decFeedback != null && decFeedback.size() > 0) {
            int size = decFeedback.size();
            for (int i = 0; i < size; i++) {
                long key = decFeedback.keyAt(i);
                int value = decFeedback.valueAt(i);

                this.decFeedback.put(key, value);
            }
        }

        this.encFeedback = new SparseArray<>();
        if (encFeedback != null && encFeedback.size() > 0) {
            int size = encFeedback.size();
            for (int i = 0; i < size; i++) {
                int key = encFeedback.keyAt(i);
                int value = encFeedback.valueAt(i);

                this.encFeedback.put(key, value);
            }
        }
        // Time is fixed at construction, not at serialization, so it marks when the counts were
        // captured.
        time = System.currentTimeMillis();
    }

    @Override
    public Class reportClass() {
        return CycleEventReporter.class;
    }

    @Override
    public void extraJson(JSONObject json) throws JSONException {
        // The uid is read from EngineGlobals when the event is serialized, unlike cid and time,
        // which were fixed at construction.
        json.put("uid", EngineGlobals.uid);
        json.put("cid", channelId);
        json.put("time", time);
        // Each decoder entry becomes an object with uid and fb_count. For example, key 1001 with
        // count 3 gives {"uid":1001,"fb_count":3}. When there are no entries, hw_dec_fb is left
        // out.
        if (decFeedback != null && decFeedback.size() > 0) {
            JSONArray decJsonArray = new JSONArray();

            for (int i = 0; i < decFeedback.size(); i++) {
                JSONObject obj = new JSONObject();
                long uid = decFeedback.keyAt(i);
                int fbCount = decFeedback.valueAt(i);

                obj.put("uid", uid);
                obj.put("fb_count", fbCount);
                decJsonArray.put(obj);
            }

            json.put("hw_dec_fb", decJsonArray);
        }
        // Encoder entries write their int key as type, and an empty array leaves out hw_enc_fb.
        if (encFeedback != null && encFeedback.size() > 0) {
            JSONArray encJsonArray = new JSONArray();

            for (int i = 0; i < encFeedback.size(); i++) {
                JSONObject obj = new JSONObject();
                int type = encFeedback.keyAt(i);
                int fbCount = encFeedback.valueAt(i);

                obj.put("type", type);
                obj.put("fb_count", fbCount);
                encJsonArray.put(obj);
            }

            json.put("hw_enc_fb", encJsonArray);
        }
    }
}
