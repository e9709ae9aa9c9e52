/*
 * Bundles three statistic groups per report: audio order, audio and network. Values are recorded
 * through each group's proxy, and a group is written only when its enable flag is set.
 * serializeReports writes a report count and then, per report, the three groups in that fixed
 * order as length-prefixed byte arrays. parseInto reads the same layout back, reusing the holder's
 * report for every entry, and merges all values into three shared JSON sections before attaching
 * them to the stats object. writeReport and readReport must keep the same group order.
 */
package com.netease.nrtc.monitor.statistics.report;

import android.os.Parcel;
import android.util.LongSparseArray;

import com.netease.nrtc.monitor.statistics.metrics.AudioOrderStatsFields;
import com.netease.nrtc.monitor.statistics.metrics.AudioStatsFields;
import com.netease.nrtc.monitor.statistics.metrics.VideoStats;

import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsReport {
    /**
     * Not part of the Parcel layout written by serializeReports.
     */
    public long startTime;
    public long endTime;
    public long sampleCount;

    /**
     * Only these flags decide whether a group is written; the proxies record values either way.
     */
    private boolean audioStatsEnabled;
    private boolean networkStatsEnabled;
    private boolean audioOrderStatsEnabled;

    private AudioOrderStatsGroup audioOrderStats = new AudioOrderStatsGroup();
    private AudioStatsGroup audioStats = new AudioStatsGroup();
    private NetworkStatsGroup networkStats = new NetworkStatsGroup();

    public void enableAudioStats() {
        audioStatsEnabled = true;
    }

    public void setNetworkStatsEnabled(boolean enabled) {
        networkStatsEnabled = enabled;
    }

    public void enableAudioOrderStats() {
        audioOrderStatsEnabled = true;
    }

    public AudioStatsFields getAudioStats() {
        return audioStats.getProxy();
    }

    public VideoStats getNetworkStats() {

        return networkStats.getProxy();
    }

    public AudioOrderStatsFields getAudioOrderStats() {

        return audioOrderStats.getProxy();
    }

    /**
     * A null result makes writeGroup emit length 0 for this slot, and the two getters below work
     * the same way.
     */
    private AudioStatsGroup getAudioStatsIfEnabled() {

        return audioStatsEnabled ? audioStats : null;
    }

    private NetworkStatsGroup getNetworkStatsIfEnabled() {

        return networkStatsEnabled ? networkStats : null;
    }

    private AudioOrderStatsGroup getAudioOrderStatsIfEnabled() {

        return audioOrderStatsEnabled ? audioOrderStats : null;
    }

    public void reset() {
        // Clearing the flags and flushing every handler lets one report object be refilled for the
        // next entry during parsing.
        audioStatsEnabled = networkStatsEnabled = audioOrderStatsEnabled = false;
        if (audioOrderStats != null) audioOrderStats.flushAll();
        if (audioStats != null) audioStats.flushAll();
        if (networkStats != null) networkStats.flushAll();
    }

    // a group is written as its length followed by its bytes; length 0 marks a disabled group
    private static void writeGroup(Parcel dest, StatsProxyGroup<?> group) {
        if (group == null) {
            dest.writeInt(0);
        } else {
            byte[] data = StatsProxyGroup.toBytes(group.handlers.values());
            dest.writeInt(data.length);
            // An enabled group whose bytes come out empty also writes 0, and it reads back as
            // disabled. writeByteArray adds its own length before the bytes, and createByteArray
            // consumes that length when reading.
            if (data.length > 0) dest.writeByteArray(data);
        }
    }

    private static void writeReport(Parcel dest, StatsReport report) {
        writeGroup(dest, report.getAudioOrderStatsIfEnabled());
        writeGroup(dest, report.getAudioStatsIfEnabled());
        writeGroup(dest, report.getNetworkStatsIfEnabled());
    }

    /**
     * The outer length is only tested against 0; its value is not used to read the array. Each
     * nonzero slot enables the matching group on the holder's report and decodes into the section
     * for that slot.
     */
    private static void readReport(StatsReportHolder reportHolder, Parcel dest,
                                   JSONObject audioOrderSection,
                                   JSONObject audioSection, JSONObject netSection)
            throws JSONException {
        StatsReport report = reportHolder.getReport();
        // Drops the flags and handler state left from the previous entry.
        report.reset();
        if (dest.readInt() != 0) {
            report.enableAudioOrderStats();
            byte[] data = dest.createByteArray();
            if (report.getAudioOrderStatsIfEnabled() != null) {
                StatsProxyGroup.parseInto(audioOrderSection,
                        report.getAudioOrderStatsIfEnabled().handlers.values(), data, 0, data.length);
            }
        }

        if (dest.readInt() != 0) {
            report.enableAudioStats();
            byte[] data = dest.createByteArray();
            if (report.getAudioStatsIfEnabled() != null) {
                StatsProxyGroup.parseInto(audioSection,
                        report.getAudioStatsIfEnabled().handlers.values(), data, 0, data.length);
            }
        }

        if (dest.readInt() != 0) {
            report.setNetworkStatsEnabled(true);
            byte[] data = dest.createByteArray();
            NetworkStatsGroup networkStatsGroup = report.getNetworkStatsIfEnabled();
            if (networkStatsGroup != null) {
                StatsProxyGroup.parseInto(netSection, networkStatsGroup.handlers.values(), data, 0, data.length);
            }
        }
    }

    /**
     * The sparse array's keys are not written, only the count and the reports in index order.
     * Example: two reports where only the first has audio enabled give the ints 2, 0, n, then the
     * n-byte array, then 0, followed by 0, 0, 0.
     */
    public static byte[] serializeReports(LongSparseArray<StatsReport> statsReports) {
        int reportCount = statsReports.size();
        Parcel dest = Parcel.obtain();
        dest.writeInt(reportCount);
        for (int i = 0; i < reportCount; i++) {
            StatsReport report = statsReports.valueAt(i);
            writeReport(dest, report);
        }
        byte[] data = dest.marshall();
        dest.recycle();
        return data;
    }

    public static void parseInto(JSONObject statsObject, StatsReportHolder reportHolder, ByteBuffer data, int vcount) throws JSONException {
        // Every report read below shares these sections, so each key collects values from all
        // reports in order.
        JSONObject audioOrderSection = new JSONObject();
        JSONObject audioSection = new JSONObject();
        JSONObject netSection = new JSONObject();
        Parcel dest = Parcel.obtain();
        // The buffer must be array-backed; remaining() bytes are taken starting at arrayOffset().
        dest.unmarshall(data.array(), data.arrayOffset(), data.remaining());
        dest.setDataPosition(0);
        int reportCount = dest.readInt();
        for (int i = 0; i < reportCount; i++) {
            readReport(reportHolder, dest, audioOrderSection, audioSection, netSection);
        }
        dest.recycle();

        // The audio-order section is attached under "net" only when vcount is positive. The other
        // two are always offered, and putSection drops any that stayed empty.
        if (vcount > 0) putSection("net", statsObject, audioOrderSection);
        putSection("audio", statsObject, audioSection);
        putSection("video", statsObject, netSection);
    }

    /**
     * Appends the section as one more element of the array under key, creating the array on first
     * use. An empty section changes nothing.
     */
    private static void putSection(String key, JSONObject statsObject, JSONObject section) throws JSONException {
        if (section.length() > 0) {
            JSONArray array = statsObject.optJSONArray(key);
            if (array == null) {
                array = new JSONArray();
                statsObject.put(key, array);
            }
            array.put(section);
        }
    }

    /**
     * The nested groups only name the interface their proxy implements; handler discovery happens
     * in the base constructor.
     */
    private static class AudioStatsGroup extends StatsProxyGroup<AudioStatsFields> {
        @Override
        protected Class<AudioStatsFields> getInterfaceClass() {
            return AudioStatsFields.class;
        }
    }

    private static class NetworkStatsGroup extends StatsProxyGroup<VideoStats> {
        @Override
        protected Class<VideoStats> getInterfaceClass() {
            return VideoStats.class;
        }
    }

    private static class AudioOrderStatsGroup extends StatsProxyGroup<AudioOrderStatsFields> {
        @Override
        protected Class<AudioOrderStatsFields> getInterfaceClass() {
            return AudioOrderStatsFields.class;
        }
    }
}
