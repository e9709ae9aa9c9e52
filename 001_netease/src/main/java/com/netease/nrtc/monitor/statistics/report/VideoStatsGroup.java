/*
 * Records video statistics through a VideoStatsFields proxy. It also converts a sparse array of
 * such groups to Parcel bytes and back into JSON. The bytes hold a count, then per group a length
 * int, followed by the Parcel byte array when the length is nonzero. Reading decodes every entry
 * with the single group the holder returns and merges all entries into one JSON object.
 */
package com.netease.nrtc.monitor.statistics.report;

import android.os.Parcel;
import android.util.SparseArray;

import com.netease.nrtc.monitor.statistics.metrics.VideoStatsFields;

import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoStatsGroup extends StatsProxyGroup<VideoStatsFields> {

    @Override
    protected Class<VideoStatsFields> getInterfaceClass() {
        return VideoStatsFields.class;
    }

    /**
     * The layout is the group count, then for each group a presence int and the byte array; a null
     * value or an empty array writes only 0.
     */
    public static byte[] serializeGroups(SparseArray<VideoStatsGroup> groups) {
        // The sparse array's keys are not written; only the count and index order survive.
        int n = groups.size();
        Parcel dest = Parcel.obtain();
        dest.writeInt(n);
        for (int i = 0; i < n; i++) {
            writeGroup(dest, groups.valueAt(i));
        }
        byte[] data = dest.marshall();
        dest.recycle();
        return data;
    }

    private static void writeGroup(Parcel dest, VideoStatsGroup group) {
        if (group == null) {
            dest.writeInt(0);
        } else {
            byte[] data = StatsProxyGroup.toBytes(group.handlers.values());
            dest.writeInt(data.length);
            if (data.length > 0) dest.writeByteArray(data);
        }
    }

    public static void parseInto(JSONArray array, VideoStatsHolder statsHolder, ByteBuffer data) throws JSONException {
        Parcel dest = Parcel.obtain();
        dest.unmarshall(data.array(), data.arrayOffset(), data.remaining());
        dest.setDataPosition(0);
        int count = dest.readInt();
        JSONObject statsObject = new JSONObject();
        for (int i = 0; i < count; i++) {
            readGroup(statsHolder, dest, statsObject);
        }
        dest.recycle();

        // Nothing is appended when no entry carried data.
        if (statsObject.length() > 0) array.put(statsObject);
    }

    /**
     * A zero length means no array follows, matching writeGroup, so nothing beyond the int is
     * consumed.
     */
    private static void readGroup(VideoStatsHolder statsHolder, Parcel dest, JSONObject object) throws JSONException {
        VideoStatsGroup group = statsHolder.getGroup();
        int length = dest.readInt();
        if (length > 0) {
            byte[] data = dest.createByteArray();
            StatsProxyGroup.parseInto(object, group.handlers.values(), data, 0, data.length);
        }
    }
}
