/*
 * Collects per-call statistics and turns them into a periodic report. fillJson writes a fixed
 * interval and sample count, lets StatsHolder merge the QoS fields and decode the gzip-buffered
 * records into top-level, tx and rx objects, then resets the collected values so the next report
 * starts fresh. The outer class also owns rate counters, including per-uid maps of them, and a
 * DistributionRecorder that routes distribution arrays into the holder's per-uid and rx stats.
 */
package com.netease.nrtc.monitor.statistics;

import android.util.Log;
import android.util.LongSparseArray;

import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.monitor.statistics.anno.StatisticValue;
import com.netease.nrtc.monitor.statistics.compress.Gzip;
import com.netease.nrtc.monitor.statistics.report.NetStats;
import com.netease.nrtc.monitor.statistics.report.QosStats;
import com.netease.nrtc.monitor.statistics.report.RxStats;
import com.netease.nrtc.monitor.statistics.report.StatisticsData;
import com.netease.nrtc.monitor.statistics.report.StatsDecoder;
import com.netease.nrtc.monitor.statistics.report.TxStats;
import com.netease.nrtc.monitor.statistics.report.proxy.RxStatsProxy;
import com.netease.nrtc.monitor.statistics.report.proxy.TxStatsProxy;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一次通话中实时数据上报
 */
public final class SessionStatistic implements JsonWritable {

    public long startTime;
    public long endTime;
    public long firstTime;
    public long lastTime;
    /**
     * Written as the constant 60 on every report; nothing here derives it from measured timing.
     */
    private final int interval = 60;
    public StatsHolder stats = new StatsHolder();

    @Override
    public final void fillJson(final JSONObject jsonObject) throws JSONException {
        Preconditions.checkNotNull(jsonObject);
        jsonObject.put("interval", interval);
        jsonObject.put("samples", 30);
        stats.buildJson(jsonObject);
        // Reset has to come after buildJson, because it clears the values just written;
        // sampleCount and the uidStats keys are left untouched.
        stats.reset();
    }

    public static final class StatsHolder {

        /**
         * Not advanced in this class; buildJson only reduces it to the size of the last window of
         * 30.
         */
        public int sampleCount;
        NetStats netStats = new NetStats();
        public RxStats rxStats = new RxStats();
        public TxStats txStats = new TxStats();
        public LongSparseArray<StatisticsData> uidStats = new LongSparseArray<>();
        public QosStats qosStats = new QosStats();
        /**
         * Compressed queue whose records buildJson consumes in groups of three (top-level, tx,
         * rx), so writers must keep that grouping.
         */
        public Gzip.StreamCodec bufferQueue = new Gzip.GzipStream();

        /**
         * Private, so only the enclosing SessionStatistic can create a holder.
         */
        private StatsHolder() {
            sampleCount = 0;
        }

        public final void reset() {
            this.qosStats.reset();
            this.rxStats.reset();
            this.txStats.reset();
            // Each per-uid entry is cleared but kept in the map, so a uid stays registered across
            // reports.
            for (int i = 0; i < uidStats.size(); i++) {
                uidStats.valueAt(i).reset();
            }
        }

        public final TxStatsProxy getTxStats() {
            return txStats.proxy;
        }

        public final RxStatsProxy getRxStats() {
            return rxStats.proxy;
        }

        /**
         * Creates and stores an entry on first lookup, so repeated calls for the same uid share
         * one StatisticsData.
         */
        public final StatisticsData getUidStats(long uid) {
            StatisticsData ret = uidStats.get(uid);
            if (ret == null) {
                ret = new StatisticsData();
                uidStats.put(uid, ret);
            }
            return ret;
        }

        private void buildJson(JSONObject jsonObject) throws JSONException {
            Preconditions.checkNotNull(jsonObject);
            // samples in the last, possibly partial, window of 30
            int sampleSize = 0;
            if (sampleCount > 0) {
                // Example: sampleCount 65 gives remainder 5, so sampleSize 5; sampleCount 60 gives
                // remainder 0, so a full 30; sampleCount 0 leaves sampleSize 0.
                int remainder = sampleCount % 30;
                sampleSize = remainder == 0 ? 30 : remainder;
            }
            for (StatisticValue value : qosStats.fields.values()) {
                // Empty QoS values are skipped so fields that were never set do not appear in the
                // report.
                if (!value.isEmpty()) {
                    jsonObject.put(value.name, value.getValue());
                }
            }
            JSONObject txJson = new JSONObject();
            JSONObject rxJson = new JSONObject();
            Log.d("SessionStatistic", "buildRxJson countSampleSize:" + sampleSize);
            // open finishes the compressed output and returns its byte count, or 0 with nothing
            // queued, in which case the loop below does not run.
            int memorySize = bufferQueue.open();
            Log.d("SessionStatistic", "memorySize:" + memorySize);
            // records are stored as triples: top-level entries, then tx, then rx
            while (!bufferQueue.isEmpty()) {
                ByteBuffer buffer = bufferQueue.read();
                if (buffer != null && buffer.remaining() > 0) {
                    // The first record of each triple is decoded straight into the top-level
                    // object using the rx descriptor.
                    StatsDecoder.decode(jsonObject, rxStats.getDescriptor(), buffer.array(), buffer.arrayOffset(),
                            buffer.remaining());
                }
                ByteBuffer txBuffer = bufferQueue.read();
                if (txBuffer != null && txBuffer.remaining() > 0) {
                    StatsDecoder.decode(txJson, txStats.getDescriptor(), txBuffer.array(), txBuffer.arrayOffset(),
                            txBuffer.remaining());
                }
                ByteBuffer rxBuffer = bufferQueue.read();
                if (rxBuffer != null && rxBuffer.remaining() > 0) {
                    // The network record goes through StatisticsData with the shared netStats and
                    // the last window's sample size.
                    StatisticsData.decode(rxJson, netStats, rxBuffer, sampleSize);
                }
            }
            // tx and rx are attached only when at least one record added a key, so empty objects
            // are never emitted.
            if (txJson.length() > 0) {
                jsonObject.put("tx", txJson);
            }
            if (rxJson.length() > 0) {
                jsonObject.put("rx", rxJson);
            }
        }
    }

    public final RateCounter sendCounter = new RateCounter();
    public final RateCounter recvCounter = new RateCounter();
    public final RateCounter lossCounter = new RateCounter();
    public final RateCounter jitterCounter = new RateCounter();
    public final LongSparseArray<RateCounter> uidBuffers = new LongSparseArray<>();
    public final LongSparseArray<RateCounter> uidCounters = new LongSparseArray<>();
    public final DistributionRecorder distribution = new DistributionRecorder();

    /**
     * Inner, non-static class that writes into the outer stats holder; each method returns this so
     * calls can be chained.
     */
    public final class DistributionRecorder {
        public long timestamp;

        DistributionRecorder() {
        }

        public final DistributionRecorder recordDistribution(long uid, int[] distribution) {
            // Marks the uid as having video and hands its video proxy a copy of the array, so the
            // caller may reuse its own array; null passes through as null.
            stats.getUidStats(uid).hasVideo = true;
            stats.getUidStats(uid).getVideoProxy().setUid(uid);
            stats.getUidStats(uid).getVideoProxy().recorderDistribution
                    (distribution != null ? distribution.clone() : null);
            return this;
        }

        public final DistributionRecorder recordLostDistribution(int[] distribution) {
            // Loss distribution is recorded once for the whole receive side, not per uid, again as
            // a copy.
            stats.getRxStats().lostDistribution(distribution != null ? distribution.clone() : null);
            return this;
        }
    }
}
