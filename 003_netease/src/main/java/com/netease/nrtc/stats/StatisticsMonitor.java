/*
 * Keeps per-uid voice and video receive statistics and session-wide totals for a call, all guarded
 * by one lock, and reports them through a Callback and an HTTP upload. MonitorTask drives sampling
 * on the handler: it calls collectVoiceStats and uploadStats and reads the maps kept here.
 * takeSessionStats removes a departing uid and folds its freeze rate and packet counts into best,
 * worst and accumulated values, which computeBestWorst later merges with the live entries.
 * updateSessionState publishes a forked SessionStats, and stop() unschedules the task, publishes
 * state 2 and quits the handler's looper.
 */
package com.netease.nrtc.stats;

import android.os.Handler;
import android.os.SystemClock;
import android.util.LongSparseArray;

import com.netease.nrtc.base.BuildVersion;
import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.listener.RxStatsListener;
import com.netease.nrtc.base.task.HandlerScheduler;
import com.netease.nrtc.base.http.HttpClient;
import com.netease.nrtc.engine.rawapi.VideoRxStatistics;
import com.netease.nrtc.engine.rawapi.VoiceRxStatistics;
import com.netease.nrtc.engine.rawapi.VoiceTxStatistics;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.stats2.CallTiming;
import com.netease.nrtc.stats2.DeviceInfo;
import com.netease.nrtc.stats2.JsonReporter;
import com.netease.nrtc.stats2.QosStrategyReport;
import com.netease.nrtc.stats2.SessionStatistic;
import com.netease.nrtc.utility.AppExecutors;
import com.netease.nrtc.voice.AudioJitterStats;
import com.netease.nrtc.voice.AudioReceiverStats;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class StatisticsMonitor {

    /**
     * Supplies the engine data each pass reads. isRunning gates sampling, and getActiveUids fills
     * the given array and returns how many uids it wrote. getVideoPacketCounts returns cumulative
     * received and decoded counts at indexes 0 and 1. pollRxStats is handed a listener whose
     * onRxStream refreshes one uid.
     */
    public static interface Callback {
        boolean isRunning();

        void onFrameStats(SessionStatistic.Recorder recorder);

        void pollRxStats(RxStatsListener listener);

        void onSessionStats(SessionStats stats);

        int getActiveUids(long[] uids);

        AudioJitterStats getJitterStats(long uid);

        AudioReceiverStats getReceiverStats(long uid);

        int[] getVideoPacketCounts(long uid);

        void onQosReport(QosStrategyReport.Empty report);
    }

    /**
     * Cumulative and per-pass receive counters keyed by uid. Updates store a cloned object back
     * under the uid, and takeSessionStats removes entries.
     */
    public LongSparseArray<VideoRxStatistics> videoRxStats;
    public VoiceTxStatistics voiceTxStats;
    public LongSparseArray<VoiceRxStatistics> voiceRxStats;
    public Handler handler;

    public final SessionStatistic rawStats;
    public final CallTiming audioCounter = new CallTiming();
    public final QosStrategyReport networkCounter = new QosStrategyReport();
    /**
     * During uploadStats each reporter appends to a single JSON object in list order. The
     * constructor adds rawStats, a DeviceInfo for the app key, and audioCounter.
     */
    public final List<JsonReporter> reporters = new ArrayList<>();
    public Runnable monitorTask;
    public final Callback listener;
    /**
     * Guards the stats maps, sessionStats and the best, worst and accumulated fields. MonitorTask
     * holds it for a whole sampling pass.
     */
    public final Object lock = new Object();

    /**
     * Active-uid views rebuilt by each MonitorTask pass and cloned into the history rings.
     */
    LongSparseArray<VoiceRxStatistics> lastVoiceStats;
    LongSparseArray<VideoRxStatistics> lastVideoStats;
    CpuMonitor cpuMonitor;
    MemoryMonitor memoryMonitor;
    /**
     * Extremes of freezeSessionRate among uids already removed by takeSessionStats. They stay null
     * until the first removal that had voice stats.
     */
    private VoiceRxStatistics bestVoiceStats;
    private VoiceRxStatistics worstVoiceStats;
    /**
     * Created on the first such removal. It carries the departed uids' gap and total audio packet
     * counts so computeBestWorst still counts them.
     */
    private SessionStats accumulatedStats;
    SessionStats sessionStats;
    TrafficTracker traffic;

    public StatisticsMonitor(String appKey, Callback listener) {
        // A null callback fails here rather than on the first sampling pass.
        Preconditions.checkNotNull(listener);
        this.listener = listener;

        rawStats = new SessionStatistic();
        reporters.add(rawStats);
        reporters.add(new DeviceInfo(appKey));
        reporters.add(audioCounter);

        lastVoiceStats = new LongSparseArray<>();
        voiceRxStats = new LongSparseArray<>();
        voiceTxStats = new VoiceTxStatistics();
        sessionStats = new SessionStats();
        videoRxStats = new LongSparseArray<>();
        lastVideoStats = new LongSparseArray<>();
        cpuMonitor = new CpuMonitor();
        memoryMonitor = new MemoryMonitor();
        traffic = new TrafficTracker();
    }

    /**
     * Acts only while a task is scheduled, so a second call does nothing. State 2 is published
     * before the looper quits. On API level 18 and later quitSafely lets messages already due
     * still run, while quit drops all pending ones.
     */
    public final void stop() {
        synchronized (lock) {
            if (monitorTask != null) {
                handler.removeCallbacks(monitorTask);
                updateSessionState(2);
                monitorTask = null;

                Handler looperHandler = handler;
                if (looperHandler != null) {
                    if (BuildVersion.isAtLeast(18)) {
                        looperHandler.getLooper().quitSafely();
                    } else {
                        looperHandler.getLooper().quit();
                    }
                }
                Trace.info("StatisticsMonitor", "Statistic monitor stopped");
            }
        }
    }

    /**
     * Locks on lock, like the sampling that writes sessionStats. Duration stays 0 until a join
     * timestamp is set; joined at 10000 ms and now 70000 ms gives 60000. The listener gets
     * sessionStats.fork(), not the live object.
     */
    public final void updateSessionState(int sessionState) {
        synchronized (lock) {
            long joinedTimestamp = voiceTxStats.joinedTimestamp;
            sessionStats.sessionState = sessionState;
            sessionStats.sessionDuration = joinedTimestamp == 0 ? 0 :
                    (SystemClock.elapsedRealtime() - joinedTimestamp);
            SessionStats stats = sessionStats.fork();
            listener.onSessionStats(stats);
        }
    }

    /**
     * Returns final stats for one uid and drops its voice and video entries. An unknown uid yields
     * RtcStats with only uid set.
     */
    public final RtcStats takeSessionStats(long uid) {
        RtcStats stats = new RtcStats();
        stats.uid = uid;

        synchronized (lock) {
            VoiceRxStatistics statistics = voiceRxStats.get(uid);
            voiceRxStats.delete(uid);
            if (statistics != null) {
                statistics.sessionDuration =
                        SystemClock.elapsedRealtime() - statistics.joinedTimestamp;
                stats.freezeSessionRate = statistics.freezeSessionRate;
                stats.duration = statistics.sessionDuration;
                // Strict comparisons keep the earlier uid on ties: a worst rate of 5 is replaced
                // only by a rate above 5.
                if (worstVoiceStats == null || worstVoiceStats.freezeSessionRate < statistics.freezeSessionRate) {
                    worstVoiceStats = statistics;
                }
                if (bestVoiceStats == null || bestVoiceStats.freezeSessionRate > statistics.freezeSessionRate) {
                    bestVoiceStats = statistics;
                }
                if (accumulatedStats == null) {
                    accumulatedStats = new SessionStats();
                }
                // Example: gap 4, normal 90 and plc 6 add 4 gap packets and 100 total packets to
                // the accumulated counts.
                int totalPackets = statistics.gapPacketCount + statistics.normalPacketCount
                        + statistics.plcPacketCount;
                accumulatedStats.audioGapPacket += statistics.gapPacketCount;
                accumulatedStats.audioTotalPacket += totalPackets;
            }
            videoRxStats.delete(uid);
        }

        return stats;
    }

    /**
     * Logs and returns the stats with the lowest freezeSessionRate across live and departed uids,
     * and refreshes sessionStats with the audio freeze over all packets seen. With no entries and
     * no departed uid, it returns a new empty VoiceRxStatistics.
     */
    public final VoiceRxStatistics computeBestWorst() {
        int bestDegree = Integer.MAX_VALUE;
        int worstDegree = 0;
        VoiceRxStatistics bestStat = new VoiceRxStatistics();
        VoiceRxStatistics worstStat = new VoiceRxStatistics();
        int totalGapCount = 0;
        int totalPacketCount = 0;

        synchronized (lock) {
            int count = voiceRxStats.size();
            for (int i = 0; i < count; i++) {
                VoiceRxStatistics stat = voiceRxStats.valueAt(i);

                // Non-strict comparisons let later live entries win ties, and the departed
                // extremes below win ties over live ones.
                if (stat.freezeSessionRate <= bestDegree) {
                    bestDegree = stat.freezeSessionRate;
                    bestStat = stat;
                }
                if (stat.freezeSessionRate >= worstDegree) {
                    worstDegree = stat.freezeSessionRate;
                    worstStat = stat;
                }

                totalGapCount += stat.gapPacketCount;
                totalPacketCount += stat.gapPacketCount + stat.normalPacketCount
                        + stat.plcPacketCount;
            }
            // Example: live gap 10 of 200 packets plus departed gap 5 of 100 gives audioFreeze 15
            // * 100 / 300 = 5.
            if (accumulatedStats != null) {
                totalGapCount += accumulatedStats.audioGapPacket;
                totalPacketCount += accumulatedStats.audioTotalPacket;
            }
            if (bestVoiceStats != null && bestVoiceStats.freezeSessionRate <= bestDegree) {
                bestStat = bestVoiceStats;
            }
            if (worstVoiceStats != null && worstVoiceStats.freezeSessionRate >= worstDegree) {
                worstStat = worstVoiceStats;
            }

            sessionStats.audioFreeze = (totalPacketCount == 0) ? 0
                    : (totalGapCount * 100 / totalPacketCount);
            sessionStats.rxBytes = rawStats.rxBytes;
            sessionStats.txBytes = rawStats.txBytes;
            sessionStats.audioGapPacket = totalGapCount;
            sessionStats.audioTotalPacket = totalPacketCount;
            sessionStats.sessionDuration =
                    SystemClock.elapsedRealtime() - voiceTxStats.joinedTimestamp;

            Trace.info("StatisticsMonitor", "best " + bestStat.toString());
            Trace.info("StatisticsMonitor", "worst " + worstStat.toString());
            Trace.info("StatisticsMonitor", sessionStats.toString());
        }

        return bestStat;
    }

    /**
     * Refreshes one uid's voice entry and does nothing when either stats object is null. The
     * callbacks run before the lock is taken, and MonitorTask calls this while already holding it.
     */
    public final void collectVoiceStats(long uid) {
        AudioJitterStats jitterStats = listener.getJitterStats(uid);
        AudioReceiverStats ReceiverStats = listener.getReceiverStats(uid);
        if (jitterStats != null && ReceiverStats != null) {
            // The long counters are narrowed to int.
            final int gapCount = (int) jitterStats.gapPacketCount;
            final int outOfDateCount = (int) jitterStats.outdatePacketCount;
            final int commonCount = (int) jitterStats.normalPacketCount;
            final int plcCount = (int) jitterStats.plcPacketCount;
            final int freezeRate = (int) jitterStats.freezeSessionRate;
            synchronized (lock) {
                VoiceRxStatistics stats = voiceRxStats.get(uid);
                if (stats != null) {
                    stats = (VoiceRxStatistics) stats.clone();
                }
                // Only existing entries are updated, since they hold the join time and the
                // previous cumulative counts. A missing one is logged and not created.
                if (stats == null) {
                    voiceRxStats.remove(uid);
                    Trace.error("StatisticsMonitor", "collect voice raw stats error, stat is null");
                    return;
                }

                // Example: gap 40 after 32, normal 900 after 800 and plc 2 after 0 give periods 8,
                // 100 and 2, so freezeSessionRatePeriod is 8 * 100 / 110 = 7. A counter that goes
                // backwards yields 0, and the out-of-date delta is kept outside totalPeriod.
                int gapPeriod = Math.max((gapCount - stats.gapPacketCount), 0);
                int outOfDatePeriod = Math.max((outOfDateCount - stats.outOfDatePacketCount), 0);
                int commonPeriod = Math.max((commonCount - stats.normalPacketCount), 0);
                int plcPeriod = Math.max((plcCount - stats.plcPacketCount), 0);
                int gapRate = 0;
                int totalPeriod = commonPeriod + gapPeriod + plcPeriod;
                if (totalPeriod > 0) {
                    gapRate = gapPeriod * 100 / totalPeriod;
                }

                stats.gapPacketCount = gapCount;
                stats.normalPacketCount = commonCount;
                stats.plcPacketCount = plcCount;
                stats.outOfDatePacketCount = outOfDateCount;
                stats.freezeSessionRate = freezeRate;
                stats.gapPacketCountPeriod = gapPeriod;
                stats.normalPacketCountPeriod = commonPeriod;
                stats.plcPacketCountPeriod = plcPeriod;
                stats.outOfDatePacketCountPeriod = outOfDatePeriod;
                stats.freezeSessionRatePeriod = gapRate;
                stats.sessionDuration =
                        SystemClock.elapsedRealtime() - stats.joinedTimestamp;

                stats.jbFramelistSize = (int) ReceiverStats.jbFrameListSize;
                stats.jbEffLevel = (int) ReceiverStats.jbEffLevel;
                stats.jbNormal = (int) ReceiverStats.jbNormal;
                stats.jbPlc = (int) ReceiverStats.jbPlc;
                stats.jbCng = (int) ReceiverStats.jbCng;
                stats.jbBlank = (int) ReceiverStats.jbBlank;
                stats.jbFec = (int) ReceiverStats.jbFec;
                stats.jbMiss = (int) ReceiverStats.jbMiss;
                stats.jbDelay = (int) ReceiverStats.jbBufferDelay;

                voiceRxStats.put(uid, stats);
            }
        }
    }

    /**
     * Returns rawStats and the traffic tracker to their starting values. Counters and per-uid maps
     * are cleared, history rings are zeroed or nulled, slots are reset and scalar fields go back
     * to their defaults. Because sampleIndex becomes 0, the next pass writes slot 0 and the next
     * upload comes 30 passes later.
     */
    private void resetStats() {
        SessionStatistic raw = rawStats;
        raw.videoTxCounter.reset();
        raw.audioTxCounter.reset();
        raw.videoRxCounter.reset();
        raw.audioRxCounter.reset();
        raw.videoRxCountersByUid.clear();
        raw.audioRxCountersByUid.clear();
        raw.peerStats.clear();
        Arrays.fill(raw.rxBitrateHistory, 0);
        Arrays.fill(raw.txBitrateHistory, 0);
        Arrays.fill(raw.rttHistory, 0);
        Arrays.fill(raw.lossRateHistory, 0);
        Arrays.fill(raw.videoTxRateHistory, 0);
        Arrays.fill(raw.audioTxRateHistory, 0);
        Arrays.fill(raw.voiceRxHistory, null);
        Arrays.fill(raw.videoRxHistory, null);
        Arrays.fill(raw.jitterHistory, 0);
        if (raw.streamSlots != null) {
            for (SessionStatistic.Slot slot : raw.streamSlots) {
                slot.reset();
            }
        }
        raw.started = false;
        raw.serverIp = "0.0.0.0";
        raw.serverHost = "";
        raw.netType = "";
        raw.resultCode = 200;
        raw.audioReceived = false;
        raw.videoReceived = false;
        raw.joinTime = 0L;
        raw.leaveTime = 0L;
        raw.sampleIndex = 0;
        raw.networkQuality = 0;
        raw.audioQuality = 1;
        raw.videoQuality = 2;
        raw.videoProfile = 3;
        raw.maxVideoProfile = 3;
        raw.videoFrameRate = 0;
        raw.packetLossRate = 0.0F;
        raw.rtt = 0;
        raw.videoWidth = -1;
        raw.videoHeight = -1;
        raw.captureWidth = -1;
        raw.captureHeight = -1;
        traffic.reset();
    }

    /**
     * When called from MonitorTask this runs under the lock, and the JSON is built synchronously.
     * The HTTP post runs later on the shared executor handler, so the sampling pass does not wait
     * on the network. Any exception while building the JSON resets all raw stats.
     */
    final void uploadStats() {
        try {
            JSONObject json = new JSONObject();
            for (JsonReporter reporter : reporters) {
                reporter.appendTo(json);
            }

            final String s = json.toString();
            if (StringUtils.isNotEmpty(s)) {
                HandlerScheduler.post(AppExecutors.getInstance().handler, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Map<String, String> header = new HashMap<String, String>();
                            header.put("Content-Type", "application/json;charset=utf-8");
                            header.put("Content-Encoding", "gzip");
                            HttpClient.HttpResponse resp = HttpClient.post(
                                    "http://collector.example/statistic/realtime/sdkinfo", header,
                                    s.getBytes("UTF-8"), 10000);
                            if (resp != null) {
                                int code = resp.statusCode;
                                // A 200 status is replaced by the body's code field, and if the
                                // body fails to parse the 200 stands. Only a final code other than
                                // 200 is logged.
                                if (code == HttpURLConnection.HTTP_OK) {
                                    try {
                                        JSONObject object = new JSONObject(resp.body);
                                        code = object.getInt("code");
                                    } catch (Exception e) {
                                    }
                                }
                                if (code != HttpURLConnection.HTTP_OK) {
                                    Trace.info("StatisticsMonitor", "upload res:" + resp.toString());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            resetStats();
        }
    }
}
