/*
 * Keeps one network, one audio and one video StatisticsProxy, whose proxy objects callers invoke
 * to record values. It writes those values as Parcel bytes and parses such bytes into JSON.
 * writeProxy emits one length-prefixed section, with 0 meaning absent. parse reads a record count
 * and, for each record, reads net, audio and video sections in that order through readSection.
 * Each section is decoded into per-key JSON arrays, which putSection then adds to the caller's
 * JSON.
 */
package com.netease.nrtc.monitor.statistics.report;

import android.os.Parcel;

import com.netease.nrtc.monitor.statistics.report.stats.AudioStats;
import com.netease.nrtc.monitor.statistics.report.stats.NetStats;
import com.netease.nrtc.monitor.statistics.report.VideoStats;

import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 将统计数据存储到数据代理类中，并提供序列化与解析方法
 */
public final class StatisticsData {
    /**
     * Presence flags: readSection sets one when the matching section has data, and the IfEnabled
     * getters return null while it is false.
     */
    public boolean hasAudio;
    public boolean hasVideo;
    public boolean hasNet;
    private NetStatsProxy netStats = new NetStatsProxy();
    private AudioStatsProxy audioStats = new AudioStatsProxy();
    private VideoStatsProxy videoStats = new VideoStatsProxy();
    public long startTime;
    public long endTime;
    public long sampleCount;

    public final AudioStats getAudioProxy() {
        return audioStats.proxy;
    }

    public final VideoStats getVideoProxy() {
        return videoStats.proxy;
    }

    public final NetStats getNetProxy() {
        return netStats.proxy;
    }

    public final AudioStatsProxy getAudioStatsIfEnabled() {
        if (!hasAudio) {
            return null;
        }
        return audioStats;
    }

    public final VideoStatsProxy getVideoStatsIfEnabled() {
        if (!hasVideo) {
            return null;
        }
        return videoStats;
    }

    public final NetStatsProxy getNetStatsIfEnabled() {
        if (!hasNet) {
            return null;
        }
        return netStats;
    }

    /**
     * Clears the presence flags and returns every stat in the three proxies to its default value.
     */
    public final void reset() {
        hasAudio = false;
        hasVideo = false;
        hasNet = false;
        if (netStats != null) {
            netStats.resetValues();
        }
        if (audioStats != null) {
            audioStats.resetValues();
        }
        if (videoStats != null) {
            videoStats.resetValues();
        }
    }

    /**
     * 将数据代理序列化
     *
     * @param parcel 用于序列的容器
     * @param proxy  被序列化数据代理
     */
    public static void writeProxy(Parcel parcel, StatisticsProxy proxy) {
        // A null proxy, or one with no stats, writes 0, which the reader treats as an absent
        // section. Otherwise the length is followed by writeByteArray output, which repeats the
        // length before the bytes.
        if (proxy == null) {
            parcel.writeInt(0);
        } else {
            byte[] netBuffer = StatisticsProxy.serialize(proxy.methodHandlers.values());
            parcel.writeInt(netBuffer.length);
            if (netBuffer.length > 0) parcel.writeByteArray(netBuffer);
        }
    }

    /**
     * 解析统计数据
     *
     * @param holder 保存解析用统计数据的对象
     * @param data   需要解析的数据
     * @param net    网络报表
     * @param audio  音频报表
     * @param video  视频报表
     */
    private static void readSection(StatisticsHolder holder, Parcel data,
                                    JSONObject net, JSONObject audio, JSONObject video) throws JSONException {
        // holder.data is created once and reused for every record, so the reflective scan in each
        // StatisticsProxy constructor runs only the first time for that holder.
        if (holder.data == null) {
            holder.data = new StatisticsData();
        }
        StatisticsData statData = holder.data;
        statData.reset();
        if (data.readInt() != 0) {
            // The flag must be set first; otherwise getNetStatsIfEnabled returns null and the next
            // call fails.
            statData.hasNet = true;
            byte[] netSection = data.createByteArray();
            StatisticsProxy netProxy = statData.getNetStatsIfEnabled();
            // Appends one element per stat of this record to the arrays in net, keyed by stat key.
            StatisticsProxy.deserializeToJson(net, netProxy.methodHandlers.values(),
                netSection, 0, netSection.length);
        }
        if (data.readInt() != 0) {
            statData.hasAudio = true;
            byte[] audioSection = data.createByteArray();
            StatisticsProxy audioProxy = statData.getAudioStatsIfEnabled();
            StatisticsProxy.deserializeToJson(audio, audioProxy.methodHandlers.values(),
                audioSection, 0, audioSection.length);
        }
        if (data.readInt() != 0) {
            statData.hasVideo = true;
            byte[] videoSection = data.createByteArray();
            StatisticsProxy videoProxy = statData.getVideoStatsIfEnabled();
            StatisticsProxy.deserializeToJson(video, videoProxy.methodHandlers.values(),
                videoSection, 0, videoSection.length);
        }
    }

    /**
     * 将二进制统计数据解析为网络、音频、视频报表并放入json
     */
    public static void parse(JSONObject json,
                             final StatisticsHolder holder, ByteBuffer buffer, int netType) throws JSONException {
        JSONObject net = new JSONObject();
        JSONObject audio = new JSONObject();
        JSONObject video = new JSONObject();

        // buffer.array() needs an array-backed buffer; unmarshall leaves the position at the end,
        // so it is rewound before reading.
        Parcel data = Parcel.obtain();
        data.unmarshall(buffer.array(), buffer.arrayOffset(), buffer.remaining());
        data.setDataPosition(0);

        int size = data.readInt();
        for (int i = 0; i < size; i++) {
            readSection(holder, data, net, audio, video);
        }
        data.recycle();

        // Net stats are added only when netType is positive; audio and video are added whenever
        // they hold data.
        if (netType > 0) {
            putSection("net", json, net);
        }
        putSection("audio", json, audio);
        putSection("video", json, video);
    }

    /**
     * Empty sections are skipped. The key's array is created on first use and then extended, so
     * two parse calls with audio data give an audio array of two objects.
     */
    private static void putSection(String key, JSONObject owner, JSONObject section) throws JSONException {
        if (section.length() > 0) {
            JSONArray array = owner.optJSONArray(key);
            if (array == null) {
                array = new JSONArray();
                owner.put(key, array);
            }
            array.put(section);
        }
    }

    /**
     * Private constructors keep creation inside StatisticsData; each subclass only names the
     * interface whose annotated methods its base class scans.
     */
    public static final class NetStatsProxy extends StatisticsProxy<NetStats> {
        private NetStatsProxy() {}

        @Override
        protected final Class<NetStats> getTargetClass() {
            return NetStats.class;
        }
    }

    public static final class VideoStatsProxy extends StatisticsProxy<VideoStats> {
        private VideoStatsProxy() {}

        @Override
        protected final Class<VideoStats> getTargetClass() {
            return VideoStats.class;
        }
    }

    public static final class AudioStatsProxy extends StatisticsProxy<AudioStats> {
        private AudioStatsProxy() {}

        @Override
        protected final Class<AudioStats> getTargetClass() {
            return AudioStats.class;
        }
    }
}
