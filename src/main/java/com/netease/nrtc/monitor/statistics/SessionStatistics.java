/*
 * Collects per-tick session figures from the engine into the report's "tx", "general",
 * "multi_pub_video" and "rx"/"net" sections. Each tick the caller takes a Builder from newTick,
 * fills it with chained setters and hands it to endTick. endTick keeps the tick's tx in place of
 * the last one, appends the tick's pub and remote objects to the period arrays, and passes the
 * per-type encode figures to MediaStatistics as its simulcast list. General setters write into one
 * session-wide object that outlives ticks and reports. fill writes everything, then starts new
 * period arrays.
 */
package com.netease.nrtc.monitor.statistics;

import android.util.SparseArray;

import com.netease.nrtc.sdk.common.statistics.SessionStats;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session's figures that the engine gives each tick through a Builder: the local send and
 * network figures ("tx", the last tick's), the session's settings ("general"), and per tick the
 * local video streams ("multi_pub_video", by video type) and the remote users ("rx" "net", by
 * uid). The encode figures of each stream also reach SessionStats as its simulcast videos.
 */
public class SessionStatistics implements StatisticsCollector {
    private final MediaStatistics mediaStats;
    /**
     * Holds only the latest tick's values: a key that tick did not set is absent, and the same
     * object is reported again until the next endTick.
     */
    private JSONObject tx = new JSONObject();
    /**
     * Session-wide settings; a key stays until it is set again, across ticks and reports.
     */
    private final JSONObject general = new JSONObject();
    /**
     * One entry per endTick: pub is keyed by video type and remote by uid, both as decimal
     * strings.
     */
    private JSONArray pubSamples = new JSONArray();
    private JSONArray remoteSamples = new JSONArray();

    public SessionStatistics(MediaStatistics mediaStats) {
        this.mediaStats = mediaStats;
    }

    public Builder newTick() {
        return new Builder();
    }

    /**
     * Keeps what the tick's builder was given.
     */
    public synchronized void endTick(Builder builder) {
        // The builder's objects are stored by reference. Writing to a builder after endTick
        // changes the stored tick, and for tx it changes what the next fill writes.
        tx = builder.tx;
        pubSamples.put(builder.pub);
        remoteSamples.put(builder.remote);
        // SparseArray keeps keys ascending, so the list is ordered by video type. Only types given
        // to videoEncode or simulcastBitrate appear; a type given only to simulcastVideo does not.
        ArrayList<SessionStats.SimulcastVideo> videos = new ArrayList<>();
        for (int i = 0; i < builder.videos.size(); i++) {
            videos.add(builder.videos.valueAt(i));
        }
        // Runs while holding this object's lock and then takes MediaStatistics' lock;
        // MediaStatistics never takes this one.
        mediaStats.setSimulcastVideos(videos);
    }

    @Override
    public synchronized void fill(JSONObject report) throws JSONException {
        report.put("tx", tx);
        // Copied through its string form, so later General setters cannot change a report already
        // built; tx and the sample arrays go in by reference.
        report.put("general", new JSONObject(general.toString()));
        report.put("multi_pub_video", pubSamples);
        // Reuses the "rx" object that MediaStatistics.fill creates, so "net" sits beside its
        // audio, video and av_sync arrays; if none exists, a new one is made.
        JSONObject rx = report.optJSONObject("rx");
        if (rx == null) {
            rx = new JSONObject();
            report.put("rx", rx);
        }
        rx.put("net", remoteSamples);
        // New arrays rather than cleared ones, so the arrays now in the report keep their samples.
        pubSamples = new JSONArray();
        remoteSamples = new JSONArray();
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            // wrap turns collections, arrays and maps into JSON forms. put throws for a NaN or
            // infinite double, and then that key is not written.
            json.put(key, JSONObject.wrap(value));
        } catch (JSONException ignored) {
            // keys are constants; a value JSON cannot hold is left out
        }
    }

    /**
     * Gets or creates the nested object under key and returns the stored one, so several setters
     * for the same uid or video type fill one object. Example: remoteRtt(7, ...) then
     * remoteLoss(7, ...) give remote {"7": {"rtt", "rtt_mdev", "a_lost", ...}}.
     */
    private static JSONObject entry(JSONObject json, String key) {
        JSONObject entry = json.optJSONObject(key);
        if (entry == null) {
            entry = new JSONObject();
            put(json, key, entry);
        }
        return entry;
    }

    public class Builder {
        /**
         * This tick's local figures; setting a key twice keeps the last value.
         */
        private final JSONObject tx = new JSONObject();
        private final JSONObject pub = new JSONObject();
        private final JSONObject remote = new JSONObject();
        /**
         * Encode figures per video type, created on first use by video(); endTick turns them into
         * the simulcast list.
         */
        private final SparseArray<SessionStats.SimulcastVideo> videos = new SparseArray<>();
        private final General general = new General();

        private SessionStats.SimulcastVideo video(int videoType) {
            SessionStats.SimulcastVideo video = videos.get(videoType);
            if (video == null) {
                video = new SessionStats.SimulcastVideo(videoType);
                videos.put(videoType, video);
            }
            return video;
        }

        /**
         * Every General writes the outer session-wide map, not this builder, so these values are
         * not per tick and endTick does not replace them.
         */
        public General general() {
            return general;
        }

        /**
         * Each tx setter stores its arguments as given apart from wrap, so their types and units
         * are whatever the engine passes.
         */
        public Builder rtt(Object rtt) {
            put(tx, "rtt", rtt);
            return this;
        }

        public Builder rttVariance(Object rttAvg, Object rttMdev) {
            put(tx, "rtt_avg", rttAvg);
            put(tx, "rtt_mdev", rttMdev);
            return this;
        }

        public Builder videoFrameRate(Object setVFps) {
            put(tx, "set_v_fps", setVFps);
            return this;
        }

        public Builder maxBitrate(Object setVKbps) {
            put(tx, "set_v_kbps", setVKbps);
            return this;
        }

        public Builder videoRx(Object setVQuality, Object vRxFps, Object vRxCodec) {
            put(tx, "set_v_quality", setVQuality);
            put(tx, "v_rx_fps", vRxFps);
            put(tx, "v_rx_codec", vRxCodec);
            return this;
        }

        public Builder audioFormat(Object aRecRate, Object realAKbps, Object aPlayRate) {
            put(tx, "a_rec_rate", aRecRate);
            put(tx, "real_a_kbps", realAKbps);
            put(tx, "a_play_rate", aPlayRate);
            return this;
        }

        public Builder audioDeviceMode(Object aDeviceMode) {
            put(tx, "a_device_mode", aDeviceMode);
            return this;
        }

        public Builder audioLossRate(Object aLost) {
            put(tx, "a_lost", aLost);
            return this;
        }

        public Builder audioLevels(Object aVolume, Object aCapVolume) {
            put(tx, "a_volume", aVolume);
            put(tx, "a_cap_volume", aCapVolume);
            return this;
        }

        public Builder bandwidth(Object txBw, Object rxBw, Object txLost, Object rxLost, Object txJitter, Object rxJitter) {
            put(tx, "tx_bw", txBw);
            put(tx, "rx_bw", rxBw);
            put(tx, "tx_lost", txLost);
            put(tx, "rx_lost", rxLost);
            put(tx, "tx_jitter", txJitter);
            put(tx, "rx_jitter", rxJitter);
            return this;
        }

        public Builder packetCounts(Object txPackets, Object rxPackets, Object lostPackets) {
            put(tx, "tx_packets", txPackets);
            put(tx, "rx_packets", rxPackets);
            put(tx, "lost_packets", lostPackets);
            return this;
        }

        public Builder retransmits(Object txRetrans, Object rxRetrans) {
            put(tx, "tx_retrans", txRetrans);
            put(tx, "rx_retrans", rxRetrans);
            return this;
        }

        public Builder bandwidthEstimate(Object bwe) {
            put(tx, "bwe", bwe);
            return this;
        }

        public Builder pacingDelay(Object pacingDelay) {
            put(tx, "pacing_delay", pacingDelay);
            return this;
        }

        public Builder queueDelay(Object queueDelay) {
            put(tx, "queue_delay", queueDelay);
            return this;
        }

        /**
         * These engine totals land in tx, apart from the rx_bytes and tx_bytes that
         * MediaStatistics.fill puts at the report's top level.
         */
        public Builder totalRxBytes(Object rxBytes) {
            put(tx, "rx_bytes", rxBytes);
            return this;
        }

        public Builder totalTxBytes(Object txBytes) {
            put(tx, "tx_bytes", txBytes);
            return this;
        }

        public Builder audioRxPackets(Object aRxPackets) {
            put(tx, "a_rx_packets", aRxPackets);
            return this;
        }

        public Builder audioTxPackets(Object aTxPackets) {
            put(tx, "a_tx_packets", aTxPackets);
            return this;
        }

        public Builder videoRxPackets(Object vRxPackets) {
            put(tx, "v_rx_packets", vRxPackets);
            return this;
        }

        public Builder videoTxPackets(Object vTxPackets) {
            put(tx, "v_tx_packets", vTxPackets);
            return this;
        }

        /**
         * The uid becomes a decimal string key, for example 1001 becomes "1001". This and every
         * other remote setter merge into the same per-user object for this tick.
         */
        public Builder remoteRxBitrate(long uid, Object aKbps, Object vKbps) {
            JSONObject user = entry(remote, String.valueOf(uid));
            put(user, "a_kbps", aKbps);
            put(user, "v_kbps", vKbps);
            return this;
        }

        public Builder remoteJitterBufferSize(long uid, Object vJbFrames) {
            JSONObject user = entry(remote, String.valueOf(uid));
            put(user, "v_jb_frames", vJbFrames);
            return this;
        }

        public Builder remoteReorder(long uid, Object reorderDist, Object reorder, Object maxReorder) {
            JSONObject user = entry(remote, String.valueOf(uid));
            put(user, "reorder_dist", reorderDist);
            put(user, "reorder", reorder);
            put(user, "max_reorder", maxReorder);
            return this;
        }

        public Builder remoteVideoFrame(long uid, Object width, Object height, Object fps) {
            JSONObject user = entry(remote, String.valueOf(uid));
            put(user, "width", width);
            put(user, "height", height);
            put(user, "fps", fps);
            return this;
        }

        public Builder remoteDecode(long uid, Object decFps, Object decTime, Object decoder) {
            JSONObject user = entry(remote, String.valueOf(uid));
            put(user, "dec_fps", decFps);
            put(user, "dec_time", decTime);
            put(user, "decoder", decoder);
            return this;
        }

        public Builder remoteJitterDelay(long uid, Object vJbDelay, Object vJbMaxDelay) {
            JSONObject user = entry(remote, String.valueOf(uid));
            put(user, "v_jb_delay", vJbDelay);
            put(user, "v_jb_max_delay", vJbMaxDelay);
            return this;
        }

        public Builder remoteRtt(long uid, Object rtt, Object rttMdev) {
            JSONObject user = entry(remote, String.valueOf(uid));
            put(user, "rtt", rtt);
            put(user, "rtt_mdev", rttMdev);
            return this;
        }

        /**
         * These keys share names with tx keys such as a_lost, but they sit under the user's entry,
         * not in tx.
         */
        public Builder remoteLoss(long uid, Object aLost, Object vLost, Object aJitter, Object vJitter) {
            JSONObject user = entry(remote, String.valueOf(uid));
            put(user, "a_lost", aLost);
            put(user, "v_lost", vLost);
            put(user, "a_jitter", aJitter);
            put(user, "v_jitter", vJitter);
            return this;
        }

        public Builder remoteRxPackets(long uid, Object aPackets, Object vPackets) {
            JSONObject user = entry(remote, String.valueOf(uid));
            put(user, "a_packets", aPackets);
            put(user, "v_packets", vPackets);
            return this;
        }

        public Builder remoteDroppedFrames(long uid, Object vDropped) {
            JSONObject user = entry(remote, String.valueOf(uid));
            put(user, "v_dropped", vDropped);
            return this;
        }

        public Builder remoteVideoFreeze(long uid, Object vFreeze) {
            JSONObject user = entry(remote, String.valueOf(uid));
            put(user, "v_freeze", vFreeze);
            return this;
        }

        public Builder remoteFecRecovered(long uid, Object aFec, Object vFec) {
            JSONObject user = entry(remote, String.valueOf(uid));
            put(user, "a_fec", aFec);
            put(user, "v_fec", vFec);
            return this;
        }

        /**
         * Writes only the JSON pub entry and creates no SimulcastVideo. A type set only here is
         * reported under multi_pub_video but is left out of the simulcast list.
         */
        public Builder simulcastVideo(int videoType, Object kbps, Object packets, Object lostPackets, Object retrans, Object targetKbps, Object actualKbps, Object statKbps, Object statFps, Object rtt, Object jitter, Object lost, Object width, Object height, Object fecKbps, Object padKbps, Object nack, Object pli) {
            JSONObject video = entry(pub, String.valueOf(videoType));
            put(video, "kbps", kbps);
            put(video, "packets", packets);
            put(video, "lost_packets", lostPackets);
            put(video, "retrans", retrans);
            put(video, "target_kbps", targetKbps);
            put(video, "actual_kbps", actualKbps);
            put(video, "stat_kbps", statKbps);
            put(video, "stat_fps", statFps);
            put(video, "rtt", rtt);
            put(video, "jitter", jitter);
            put(video, "lost", lost);
            put(video, "width", width);
            put(video, "height", height);
            put(video, "fec_kbps", fecKbps);
            put(video, "pad_kbps", padKbps);
            put(video, "nack", nack);
            put(video, "pli", pli);
            return this;
        }

        public Builder videoEncode(int videoType, Object encFps, Object skipFps, Object encTime, Object encWidth, Object encHeight, Object keyFrames, Object encoder) {
            JSONObject video = entry(pub, String.valueOf(videoType));
            put(video, "enc_fps", encFps);
            put(video, "skip_fps", skipFps);
            put(video, "enc_time", encTime);
            put(video, "enc_width", encWidth);
            put(video, "enc_height", encHeight);
            put(video, "key_frames", keyFrames);
            put(video, "encoder", encoder);
            // encFps and skipFps must be Numbers: any other type throws ClassCastException and
            // null throws NullPointerException, after the JSON keys above are already written.
            // intValue truncates, so 29.7 becomes 29.
            video(videoType).txVideoEncodedFrameRate = ((Number) encFps).intValue();
            video(videoType).txVideoSkipFrameRate = ((Number) skipFps).intValue();
            return this;
        }

        public Builder simulcastBitrate(int videoType, Object bitrate) {
            // The same Number rule as videoEncode applies; this value goes only to the simulcast
            // list, not to the JSON report.
            video(videoType).txVideoEncodedBitrate = ((Number) bitrate).intValue();
            return this;
        }
    }

    /**
     * Each setter writes one key of the session-wide general map, and the value shows in every
     * later fill until it is set again.
     */
    public class General {
        public General setTurnIp(Object value) {
            put(general, "turn_ip", value);
            return this;
        }

        public General setProxyIp(Object value) {
            put(general, "proxy_ip", value);
            return this;
        }

        public General setLive(Object value) {
            put(general, "live", value);
            return this;
        }

        public General setMeeting(Object value) {
            put(general, "meeting", value);
            return this;
        }

        public General setChannelId(Object value) {
            put(general, "channel_id", value);
            return this;
        }

        public General setAudioJBStrategy(Object value) {
            put(general, "audio_jbstrategy", value);
            return this;
        }

        public General setQosGrayScaleType1(Object value) {
            put(general, "qos_gray_scale_type1", value);
            return this;
        }

        public General setQosGrayScaleType2(Object value) {
            put(general, "qos_gray_scale_type2", value);
            return this;
        }

        public General setQosGrayScaleType3(Object value) {
            put(general, "qos_gray_scale_type3", value);
            return this;
        }

        public General setQosGrayScaleType4(Object value) {
            put(general, "qos_gray_scale_type4", value);
            return this;
        }

        /**
         * This uid goes into general, apart from the uid that AudioStatistics writes in the
         * "audio" section.
         */
        public General setUid(Object value) {
            put(general, "uid", value);
            return this;
        }

        public General setConnectState(Object value) {
            put(general, "connect_state", value);
            return this;
        }

        public General setPushUrl(Object value) {
            put(general, "push_url", value);
            return this;
        }

        public General setPeerToPeer(Object value) {
            put(general, "peer_to_peer", value);
            return this;
        }

        public General setApmAecDelay(Object value) {
            put(general, "apm_aec_delay", value);
            return this;
        }

        public General setApmAecNonlinear(Object value) {
            put(general, "apm_aec_nonlinear", value);
            return this;
        }

        public General setApmAecType(Object value) {
            put(general, "apm_aec_type", value);
            return this;
        }

        public General setApmAecCompressLevel(Object value) {
            put(general, "apm_aec_compress_level", value);
            return this;
        }

        public General setApmNsType(Object value) {
            put(general, "apm_ns_type", value);
            return this;
        }

        public General setApmNsLevel(Object value) {
            put(general, "apm_ns_level", value);
            return this;
        }

        /**
         * Like the other general keys, this value is written as given, with only wrap applied.
         */
        public General setLocalSimulcastModel(Object value) {
            put(general, "local_simulcast_model", value);
            return this;
        }
    }
}
