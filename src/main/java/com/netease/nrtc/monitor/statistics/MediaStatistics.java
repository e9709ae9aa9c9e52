/*
 * Gathers a session's media figures for its periodic report. Packet hooks add to byte totals held
 * in atomics and to rate counters; the per-stream-type send counters sit under their own lock.
 * Each tick, updateVoiceRx, updateVideoRx and updateAvSync append one JSON sample each, and only
 * updateVoiceRx counts the tick. Once REPORT_SAMPLES ticks are counted, shouldReport turns true,
 * and fill writes the samples and starts a new period. SessionStatistics.endTick supplies the
 * simulcast list, and getSimulcastVideos adds send rates to it.
 */
package com.netease.nrtc.monitor.statistics;

import android.util.LongSparseArray;
import android.util.SparseArray;

import com.netease.nrtc.engine.rawapi.VideoRxStatistics;
import com.netease.nrtc.engine.rawapi.VideoRxSubscribeModel;
import com.netease.nrtc.engine.rawapi.VoiceRxStatistics;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.stats.AVSyncStat;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The media the session sent and received: byte totals and rates, counted as packets pass, and
 * per tick ("sample") the active users' audio, video and AV sync figures. A report is due every
 * REPORT_SAMPLES ticks; filling it starts the next period.
 */
public class MediaStatistics implements StatisticsCollector {
    static final int REPORT_SAMPLES = 30;

    private final MediaInfo mediaInfo = new MediaInfo();
    /**
     * Running totals for the whole session: reset() leaves them alone, so each report carries the
     * total so far, not the period's bytes.
     */
    private final AtomicLong rxBytes = new AtomicLong();
    private final AtomicLong txBytes = new AtomicLong();
    private final RateCounter rxAudioRate = new RateCounter();
    private final RateCounter txAudioRate = new RateCounter();
    private final RateCounter rxVideoRate = new RateCounter();
    /**
     * Keyed by stream type and created on first send, it is guarded by locking the array itself.
     * getSimulcastVideos takes this object's lock and then this one, and no path here takes them
     * in the other order.
     */
    private final SparseArray<RateCounter> txVideoRates = new SparseArray<>();
    private ArrayList<SessionStats.SimulcastVideo> simulcastVideos = new ArrayList<>();
    /**
     * One JSON object per tick, keyed by uid. fill hands these arrays to the report, and reset()
     * swaps in new ones.
     */
    private JSONArray audioSamples = new JSONArray();
    private JSONArray videoSamples = new JSONArray();
    private JSONArray avSyncSamples = new JSONArray();
    private int samples;

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public void addAudioRecv(long uid, int bytes) {
        rxBytes.addAndGet(bytes);
        rxAudioRate.add(bytes);
    }

    public void addAudioSend(int bytes) {
        txBytes.addAndGet(bytes);
        txAudioRate.add(bytes);
    }

    public void addVideoRecv(long uid, int bytes) {
        rxBytes.addAndGet(bytes);
        rxVideoRate.add(bytes);
    }

    public void addVideoSend(int streamType, int bytes) {
        txBytes.addAndGet(bytes);
        synchronized (txVideoRates) {
            RateCounter rate = txVideoRates.get(streamType);
            if (rate == null) {
                rate = new RateCounter();
                txVideoRates.put(streamType, rate);
            }
            rate.add(bytes);
        }
    }

    public long getRxBytes() {
        return rxBytes.get();
    }

    public long getTxBytes() {
        return txBytes.get();
    }

    /**
     * Refreshes the counter before returning it; the caller gets the live counter itself, which
     * keeps changing as packets arrive.
     */
    public RateCounter getRxAudioRate() {
        rxAudioRate.update();
        return rxAudioRate;
    }

    public RateCounter getTxAudioRate() {
        txAudioRate.update();
        return txAudioRate;
    }

    public RateCounter getRxVideoRate() {
        rxVideoRate.update();
        return rxVideoRate;
    }

    public long getTxAudioSentBitrate() {
        return getTxAudioRate().getBitRate();
    }

    /**
     * The engine's encode figures of each local stream, with what was sent of it.
     */
    public synchronized ArrayList<SessionStats.SimulcastVideo> getSimulcastVideos() {
        // A stream type with nothing sent yet has no counter, so its send fields keep their
        // current values.
        for (SessionStats.SimulcastVideo video : simulcastVideos) {
            RateCounter rate;
            synchronized (txVideoRates) {
                rate = txVideoRates.get(video.videoType);
            }
            if (rate != null) {
                rate.update();
                video.txVideoPacketsPerSecond = rate.getPacketRate();
                video.txVideoSentBitrate = rate.getBitRate();
            }
        }
        return simulcastVideos;
    }

    /**
     * Replaces the list outright; SessionStatistics.endTick passes a new list each tick, so
     * earlier send figures go with the old list.
     */
    synchronized void setSimulcastVideos(ArrayList<SessionStats.SimulcastVideo> videos) {
        simulcastVideos = videos;
    }

    /**
     * Each tick starts here: it counts one sample.
     */
    public synchronized void updateVoiceRx(LongSparseArray<VoiceRxStatistics> stats) {
        // Counted before the empty check, so ticks with no remote audio still move the period
        // toward REPORT_SAMPLES. This must run once per tick, since no other method counts.
        samples++;
        if (stats.size() == 0) {
            return;
        }
        JSONObject sample = new JSONObject();
        for (int i = 0; i < stats.size(); i++) {
            VoiceRxStatistics s = stats.valueAt(i);
            sample(sample, stats.keyAt(i), "gap", s.gapPacketCountPeriod, "normal", s.normalPacketCountPeriod,
                    "plc", s.plcPacketCountPeriod, "outdated", s.outOfDatePacketCountPeriod,
                    "freeze", s.freezeSessionRatePeriod, "stuck", s.stuckTimeInterval, "jb_delay", s.jbDelay);
        }
        audioSamples.put(sample);
    }

    /**
     * Only the users whose video is to be reported now are written.
     */
    public synchronized void updateVideoRx(LongSparseArray<VideoRxStatistics> stats, LongSparseArray<VideoRxSubscribeModel> models) {
        JSONObject sample = new JSONObject();
        for (int i = 0; i < stats.size(); i++) {
            VideoRxSubscribeModel model = models.get(stats.keyAt(i));
            // A user with no subscribe model is still written; only a user whose model exists and
            // declines reporting is skipped.
            if (model != null && !model.needReport()) {
                continue;
            }
            VideoRxStatistics s = stats.valueAt(i);
            sample(sample, stats.keyAt(i), "received", s.receivePacketCountPeriod, "decoded", s.decodedPacketCountPeriod);
        }
        // A tick where every user is skipped adds nothing, so the video array can hold fewer
        // entries than samples.
        if (sample.length() > 0) {
            videoSamples.put(sample);
        }
    }

    public synchronized void updateAvSync(LongSparseArray<AVSyncStat> stats) {
        if (stats.size() == 0) {
            return;
        }
        JSONObject sample = new JSONObject();
        for (int i = 0; i < stats.size(); i++) {
            AVSyncStat s = stats.valueAt(i);
            sample(sample, stats.keyAt(i), "av_diff", s.getMaxAudioVideoTimestampDiff(),
                    "va_diff", s.getMaxVideoAudioTimestampDiff(), "a_jb_extra", s.getAudioJitterbufferExtraDelay());
        }
        avSyncSamples.put(sample);
    }

    /**
     * What was sent of a local stream type starts over; -1 is every type.
     */
    public void resetVideoSend(int streamType) {
        synchronized (txVideoRates) {
            for (int i = 0; i < txVideoRates.size(); i++) {
                // Entries stay in the array and only their counters are reset, so later sends
                // reuse them.
                if (streamType == -1 || txVideoRates.keyAt(i) == streamType) {
                    txVideoRates.valueAt(i).reset();
                }
            }
        }
    }

    public synchronized boolean shouldReport() {
        return samples >= REPORT_SAMPLES;
    }

    public synchronized void reset() {
        samples = 0;
        audioSamples = new JSONArray();
        videoSamples = new JSONArray();
        avSyncSamples = new JSONArray();
    }

    @Override
    public synchronized void fill(JSONObject report) throws JSONException {
        // The rx section is created here and replaces any existing "rx". SessionStatistics.fill
        // adds "net" to an existing "rx", so it has to run after this for its data to stay.
        report.put("samples", samples);
        report.put("scene", mediaInfo.scene);
        report.put("rx_bytes", getRxBytes());
        report.put("tx_bytes", getTxBytes());
        JSONObject rx = new JSONObject();
        rx.put("audio", audioSamples);
        rx.put("video", videoSamples);
        rx.put("av_sync", avSyncSamples);
        report.put("rx", rx);
        // Starts the next period; the arrays already in the report are kept, because reset()
        // allocates new ones.
        reset();
    }

    /**
     * pairs alternate key and value and must be of even length, or the last key reads past the
     * end. Example: uid 7 with ("received", 10, "decoded", 9) adds "7": {"received": 10,
     * "decoded": 9}.
     */
    private static void sample(JSONObject sample, long uid, Object... pairs) {
        try {
            JSONObject user = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) {
                user.put((String) pairs[i], pairs[i + 1]);
            }
            sample.put(String.valueOf(uid), user);
        } catch (JSONException ignored) {
            // keys are constants
        }
    }

    public static class MediaInfo {
        /**
         * Volatile, so a scene set from another thread is seen by fill, which reads it under a
         * lock that setScene does not take.
         */
        private volatile int scene;

        public void setScene(int scene) {
            this.scene = scene;
        }
    }
}
