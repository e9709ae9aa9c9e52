/*
 * Samples per-peer voice and video receive counters, session totals and device load every 2000 ms
 * on a dedicated handler thread, and passes the results to a StatisticsProvider. Each active
 * sample refreshes per-uid stats through a uid callback, keeps only the uids the provider lists as
 * active, and feeds them to a StatsAggregator. When the aggregator asks, every registered reporter
 * writes into one JSON object, which is posted over HTTP from a separate thread. The per-uid maps,
 * session stats and reporter list are shared across threads behind one lock, and the handler
 * exists only once start has run.
 */
package com.netease.nrtc.monitor;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.netease.nrtc.base.HandlerUtils;
import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.callback.UidStatsCallback;
import com.netease.nrtc.base.handler.HandlerPoster;
import com.netease.nrtc.base.http.HttpUtil;
import com.netease.nrtc.engine.rawapi.VideoRxStatistics;
import com.netease.nrtc.engine.rawapi.VoiceRxStatistics;
import com.netease.nrtc.engine.rawapi.VoiceTxStatistics;
import com.netease.nrtc.monitor.statistics.AudioStatsCollector;
import com.netease.nrtc.monitor.statistics.ServerReporter;
import com.netease.nrtc.monitor.statistics.StatsAggregator;
import com.netease.nrtc.monitor.statistics.StatsReporter;
import com.netease.nrtc.monitor.statistics.TransportStatsCollector;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.utility.MiscThreadHolder;
import com.netease.nrtc.video.stats.VideoRawStats;
import com.netease.nrtc.voice.AudioJitterStats;
import com.netease.nrtc.voice.AudioReceiverStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class StatisticsMonitor {
    /**
     * Sampling period in milliseconds, used both as the first delay after start and as the target
     * spacing between runs.
     */
    private static final int PERIOD_COLLECT_STATS = 2000;

    /**
     * Guards the per-uid maps, session stats, best and worst records and the reporter list; it is
     * taken by the public methods, the sampling task and the per-uid update methods.
     */
    private final Object lock = new Object();
    /**
     * Non-null exactly while the monitor is started; start and stop test it so repeated calls have
     * no effect.
     */
    private Runnable sampleTask;
    private final StatisticsProvider provider;
    /**
     * Default upload target, replaced in the constructor only by a statsUrl that passes
     * updateUrl's check.
     */
    private String url = "http://stats.example/statistic/realtime/sdkinfo";

    /**
     * Assigned only in start and never cleared, so before the first start it is null.
     */
    private Handler handler; // runs on the monitor thread
    private CpuMonitor cpuMonitor;
    private MemoryMonitor memoryMonitor;

    private TrafficMonitor trafficMonitor;

    /**
     * Rebuilt on every sample from voiceRxStats, holding only the uids the provider listed as
     * active; the same instance is handed to the aggregator each time.
     */
    private LongSparseArray<VoiceRxStatistics> selectedVoiceStats;
    /**
     * Per-remote-uid voice counters, created on join, replaced by updateVoiceRxStats and removed
     * by buildRtcStats, which folds them into the ended-session records.
     */
    private LongSparseArray<VoiceRxStatistics> voiceRxStats;
    private LongSparseArray<VideoRxStatistics> selectedVideoStats;
    private LongSparseArray<VideoRxStatistics> videoRxStats;
    /**
     * Highest and lowest freezeSessionRate among peers whose stats buildRtcStats removed;
     * getBestVoiceStats weighs them against the current peers.
     */
    private VoiceRxStatistics worstStats, bestStats;
    private SessionStats sessionStats;
    /**
     * Created on the first removed peer, it sums that peer's gap and total audio packets so the
     * session-wide freeze rate still counts departed peers.
     */
    private SessionStats endedSessionStats;
    /**
     * Only uid and joinedTimestamp are set here; a joinedTimestamp of 0 means setLocalUid has not
     * run, which updateSessionState reports as zero duration.
     */
    private VoiceTxStatistics voiceTxStats;


    private final StatsAggregator aggregator;

    private final AudioStatsCollector audioStatsCollector = new AudioStatsCollector();

    private final TransportStatsCollector transportStatsCollector = new TransportStatsCollector();

    /**
     * When report runs, each reporter writes into the same JSON object in list order.
     */
    private final List<StatsReporter> reporters = new ArrayList<>();

    public interface StatisticsProvider {
        boolean isActive();

        void registerUidStatsCallback(UidStatsCallback callback, boolean enabled);

        AudioJitterStats getJitterStats(long uid);

        AudioReceiverStats getReceiverStats(long uid);

        VideoRawStats getVideoRawStats(long uid);

        int fillActiveUids(long[] uids);

        void onAggregatedStats(StatsAggregator.AggregatedStats stats);

        void onSessionStats(SessionStats stats);

        void onTransportStats(TransportStatsCollector.TransportStats stats);
    }

    /**
     * Fixes the reporter order: aggregator, server reporter, audio collector; enableTransportStats
     * appends the transport collector later. The provider must be non-null because every sample
     * calls into it.
     */
    public StatisticsMonitor(String appKey, String statsUrl, StatisticsProvider provider) {
        Preconditions.checkNotNull(provider);
        this.provider = provider;
        this.aggregator = new StatsAggregator();
        reporters.add(aggregator);

        ServerReporter serverReporter = new ServerReporter(appKey);
        reporters.add(serverReporter);

        reporters.add(audioStatsCollector);

        selectedVoiceStats = new LongSparseArray<>();
        voiceRxStats = new LongSparseArray<>();
        voiceTxStats = new VoiceTxStatistics();
        sessionStats = new SessionStats();

        videoRxStats = new LongSparseArray<>();
        selectedVideoStats = new LongSparseArray<>();

        cpuMonitor = new CpuMonitor();
        memoryMonitor = new MemoryMonitor();
        trafficMonitor = new TrafficMonitor();
        updateUrl(statsUrl);
    }


    /**
     * Keeps the default url when statsUrl is null or empty or does not start with "http"; any
     * string with that prefix, including one starting "https", is stored as given.
     */
    private void updateUrl(String statsUrl) {
        if (TextUtils.isEmpty(statsUrl)
                || !(statsUrl.startsWith("http") || statsUrl.startsWith("https"))) {
            return;
        }
        url = statsUrl;
    }

    /**
     * Creates a new "nrtc_monitor" HandlerThread and schedules the first sample 2000 ms later;
     * while already started, a call only logs.
     */
    public void start() {
        synchronized (lock) {
            if (sampleTask == null) {
                HandlerThread thread = new HandlerThread("nrtc_monitor");
                thread.start();
                handler = new Handler(thread.getLooper());
                sampleTask = new Runnable() {
                    @Override
                    public void run() {
                        // Both readings come from the monotonic elapsed-time clock. The next run is delayed
                        // by the remainder of the period, clamped at 0. For example, 300 ms of
                        // work gives a 1700 ms wait, and 2500 ms gives an immediate rerun.
                        long start = SystemClock.elapsedRealtime();
                        // When the provider is inactive the run only reschedules itself, so
                        // sampling resumes on its own once the provider is active again.
                        if (provider.isActive()) {
                            collectStats();
                            // Publishes session state 0 after each active sample.
                            updateSessionState(0);
                        }
                        long end = SystemClock.elapsedRealtime();
                        handler.postDelayed(this, Math.max(PERIOD_COLLECT_STATS - (end - start), 0));
                    }
                };
                handler.postDelayed(sampleTask, PERIOD_COLLECT_STATS);
                Trace.info("StatisticsMonitor", "start session stats");
            }
        }
        Trace.info("StatisticsMonitor", "Statistics monitor started");
    }

    /**
     * Cancels the queued sample, publishes session state 2 and passes the handler to
     * HandlerUtils.quit; a later start builds a fresh thread. It does nothing if not started.
     */
    public void stop() {
        synchronized (lock) {
            if (sampleTask != null) {
                handler.removeCallbacks(sampleTask);
                updateSessionState(2);
                sampleTask = null;
                HandlerUtils.quit(handler);
                Trace.info("StatisticsMonitor", "Statistic monitor stopped");
            }
        }
    }

    /**
     * Gives the provider the transport collector's stats object, appends the collector to the
     * reporters so its output joins later reports, and enables the audio collector.
     */
    public void enableTransportStats() {
        synchronized (lock) {
            provider.onTransportStats(transportStatsCollector.getStats());
            reporters.add(transportStatsCollector);
            audioStatsCollector.enable();
        }
    }

    /**
     * buildRtcStats runs first and removes any existing voice and video entries for uid, folding
     * the voice entry into the best, worst and ended-session records. The null checks below
     * therefore always pass, and a rejoining uid starts from fresh counters with a new join time.
     */
    public void onUserJoined(long uid) {
        synchronized (lock) {
            buildRtcStats(uid);
            long joinTime = SystemClock.elapsedRealtime();
            if (voiceRxStats.get(uid) == null) {
                VoiceRxStatistics voiceRxStatistics = new VoiceRxStatistics();
                voiceRxStatistics.uid = uid;
                voiceRxStatistics.joinedTimestamp = joinTime;
                voiceRxStats.put(uid, voiceRxStatistics);
            }
            if (videoRxStats.get(uid) == null) {
                VideoRxStatistics videoRxStatistics = new VideoRxStatistics();
                videoRxStatistics.uid = uid;
                videoRxStatistics.joinedTimestamp = joinTime;
                videoRxStats.put(uid, videoRxStatistics);
            }
        }
    }

    /**
     * Sets the local join time from which updateSessionState and getBestVoiceStats measure session
     * duration.
     */
    public void setLocalUid(long uid) {
        synchronized (lock) {
            voiceTxStats.uid = uid;
            voiceTxStats.joinedTimestamp = SystemClock.elapsedRealtime();
        }
    }


    /**
     * Refreshes a single uid on demand, outside the sampling cycle; the update takes the lock
     * itself.
     */
    public void collectVoiceRxStats(long uid) {
        updateVoiceRxStats(uid);
    }

    /**
     * Publishes session state 1.
     */
    public void onSessionStarted() {
        updateSessionState(1);
    }

    /**
     * Not read-only: building the result removes this peer's voice and video entries from the
     * per-uid maps, just as a rejoin does.
     */
    public RtcStats getRtcStats(long peerId) {
        return buildRtcStats(peerId);
    }

    /**
     * Posts to the monitor handler so the provider callback and the report run on the monitor
     * thread; it reports without consulting aggregator.shouldReport.
     */
    public void reportNow() {
        HandlerPoster.post(handler, new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    provider.onAggregatedStats(aggregator.getAggregatedStats());
                    report();
                }
            }
        });
    }

    /**
     * Takes state 0 after each active sample, 1 from onSessionStarted and 2 from stop. Duration
     * runs from the local join time: a join at elapsed 10000 ms and a call at 70000 ms give 60000
     * ms, and with no local join it stays 0. The provider receives sessionStats.fork(), not the
     * field itself.
     */
    private void updateSessionState(int sessionState) {
        synchronized (lock) {
            long joinedTime = voiceTxStats.joinedTimestamp;
            sessionStats.sessionState = sessionState;
            sessionStats.sessionDuration = (joinedTime == 0) ? 0 : SystemClock.elapsedRealtime() - joinedTime;
            SessionStats copy = sessionStats.fork();
            provider.onSessionStats(copy);
        }
    }

    /**
     * The order matters: the uid callback refreshes per-uid counters, the active uids then choose
     * which entries feed the aggregator, tick may then report, and last the session metrics are
     * read from the aggregator and monitors.
     */
    private void collectStats() {
        synchronized (lock) {
            provider.onAggregatedStats(aggregator.getAggregatedStats());
            // Re-registered with enabled set to true on every sample; each uid it reports gets
            // both its voice and video counters refreshed.
            provider.registerUidStatsCallback(new UidStatsCallback() {
                @Override
                public void onUid(long uid) {
                    updateVoiceRxStats(uid);
                    updateVideoRxStats(uid);
                }
            }, true);
            // Ten slots; fillActiveUids returns how many it filled, and only that many entries are
            // read.
            long activeUids[] = new long[10];
            int count = provider.fillActiveUids(activeUids);
            selectVoiceStats(activeUids, count);
            selectVideoStats(activeUids, count);
            tick();
            fillSessionMetrics();
        }
    }

    /**
     * Audio freeze is the share of gap packets among all packets the active peers received in the
     * last period, in whole percent. For example, 3 gap, 90 normal and 7 PLC packets give 3 * 100
     * / 100 = 3, and no packets give 0. Active uids with no voice entry are skipped.
     */
    private void selectVoiceStats(long[] activeUids, int count) {
        selectedVoiceStats.clear();
        int totalPackets = 0, totalLost = 0;
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                VoiceRxStatistics stats = voiceRxStats.get(activeUids[i]);
                if (stats != null) {
                    selectedVoiceStats.put(activeUids[i], stats);
                    totalLost += stats.gapPacketCountPeriod;
                    totalPackets += stats.gapPacketCountPeriod + stats.normalPacketCountPeriod + stats.plcPacketCountPeriod;
                }
            }
        }
        // Byte totals are refreshed from the aggregator on every sample, even when no peer is
        // active.
        sessionStats.rxBytes = aggregator.getRxBytes();
        sessionStats.txBytes = aggregator.getTxBytes();
        sessionStats.audioFreeze = totalPackets == 0 ? 0 : (totalLost * 100 / totalPackets);
        aggregator.setVoiceRxStats(selectedVoiceStats);
    }


    /**
     * Selects the same way as for voice but derives no metric; the aggregator receives the reused
     * map.
     */
    private void selectVideoStats(long[] activeUids, int count) {
        selectedVideoStats.clear();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                VideoRxStatistics stats = videoRxStats.get(activeUids[i]);
                if (stats != null) {
                    selectedVideoStats.put(activeUids[i], stats);
                }
            }
        }
        aggregator.setVideoRxStats(selectedVideoStats);
    }

    /**
     * Holds the lock across both removals, so sampling, which takes the same lock, sees the peer
     * either fully present or fully gone.
     */
    private RtcStats buildRtcStats(long peerId) {
        RtcStats rtcStats = new RtcStats();
        rtcStats.uid = peerId;

        synchronized (lock) {
            accumulateVoiceSession(peerId, rtcStats);
            removeVideoStats(peerId, rtcStats);
        }
        return rtcStats;
    }

    /**
     * Removes the peer's voice entry; if there was one, it stamps the final duration and copies
     * freeze rate and duration into rtcStats. It updates the best and worst records with strict
     * comparisons, so the earlier peer wins a tie, and adds the peer's cumulative gap and total
     * packets to endedSessionStats.
     */
    private void accumulateVoiceSession(long peerId, RtcStats rtcStats) {
        VoiceRxStatistics rxStats = voiceRxStats.get(peerId);
        voiceRxStats.delete(peerId);
        if (rxStats != null) {
            rxStats.sessionDuration = SystemClock.elapsedRealtime() - rxStats.joinedTimestamp;
            rtcStats.freezeSessionRate = rxStats.freezeSessionRate;
            rtcStats.duration = rxStats.sessionDuration;

            if (worstStats == null || worstStats.freezeSessionRate < rxStats.freezeSessionRate){
                worstStats = rxStats;
            }

            if (bestStats == null || bestStats.freezeSessionRate > rxStats.freezeSessionRate){
                bestStats = rxStats;
            }

            if (endedSessionStats == null) {
                endedSessionStats = new SessionStats();
            }

            int totalPackets = rxStats.gapPacketCount + rxStats.normalPacketCount + rxStats.plcPacketCount;

            endedSessionStats.audioGapPacket += rxStats.gapPacketCount;
            endedSessionStats.audioTotalPacket += totalPackets;
        }
    }

    /**
     * Removes only the video entry; nothing is written to rtcStats.
     */
    private void removeVideoStats(long peerId, RtcStats rtcStats) {
        videoRxStats.delete(peerId);
    }

    /**
     * Among current peers it picks the lowest freezeSessionRate, and ties go to the later entry
     * because of <=; the departed-peer record then replaces that pick if its rate is equal or
     * lower, and the worst pick mirrors this. With no peers and no record it returns a new, empty
     * VoiceRxStatistics. It also rewrites the session-wide audio totals in sessionStats, departed
     * peers included, and logs best, worst and session stats.
     */
    public VoiceRxStatistics getBestVoiceStats() {
        int lost = 0, normal = 0, plc = 0, bestFreeze = Integer.MAX_VALUE, worstFreeze = 0;
        VoiceRxStatistics bestStats = new VoiceRxStatistics();
        VoiceRxStatistics worstStats = new VoiceRxStatistics();
        synchronized (lock) {
            for (int i = 0; i < voiceRxStats.size(); i++) {
                VoiceRxStatistics stats = voiceRxStats.valueAt(i);
                if (stats.freezeSessionRate <= bestFreeze) {
                    bestFreeze = stats.freezeSessionRate;
                    bestStats = stats;
                }
                if (stats.freezeSessionRate >= worstFreeze) {
                    worstFreeze = stats.freezeSessionRate;
                    worstStats = stats;
                }
                lost += stats.gapPacketCount;
                normal += stats.normalPacketCount;
                plc += stats.plcPacketCount;
            }
            // total is taken from current peers first; departed peers' gap packets and stored
            // totals are then added separately, because endedSessionStats already holds summed
            // totals.
            int total = normal + plc + lost;
            if (this.endedSessionStats != null){
                lost += this.endedSessionStats.audioGapPacket;
                total += this.endedSessionStats.audioTotalPacket;
            }

            if (this.bestStats != null && this.bestStats.freezeSessionRate <= bestFreeze){
                bestStats = this.bestStats;
            }

            if (this.worstStats != null && this.worstStats.freezeSessionRate >= worstFreeze){
                worstStats = this.worstStats;
            }

            // Integer division truncates: 5 gap packets out of 200 give 2.
            sessionStats.audioFreeze = total == 0 ? 0 : lost * 100 / total;
            sessionStats.rxBytes = aggregator.getRxBytes();
            sessionStats.txBytes = aggregator.getTxBytes();
            sessionStats.audioGapPacket = lost;
            sessionStats.audioTotalPacket = total;
            sessionStats.sessionDuration = SystemClock.elapsedRealtime() - voiceTxStats.joinedTimestamp;

            Trace.info("StatisticsMonitor", "best " + bestStats.toString());
            Trace.info("StatisticsMonitor", "worst " + worstStats.toString());
            Trace.info("StatisticsMonitor", sessionStats.toString());
        }
        return bestStats;
    }

    /**
     * Copies rates from the aggregator and the CPU and memory readings taken by the latest tick
     * into sessionStats; it runs after tick, so those readings are current.
     */
    private void fillSessionMetrics() {
        sessionStats.rxAudioPacketsPerSecond = aggregator.getRxAudioStats().getPacketsPerSecond();
        sessionStats.txAudioPacketsPerSecond = aggregator.getTxAudioStats().getPacketsPerSecond();
        sessionStats.txAudioEncodedBitrate = aggregator.getTxAudioStats().getEncodedBitrate();
        sessionStats.txAudioSentBitrate = aggregator.getTxAudioSentBitrate();
        sessionStats.rxVideoPacketsPerSecond = aggregator.getRxVideoStats().getPacketsPerSecond();
        sessionStats.txVideoPacketsPerSecond = aggregator.getTxVideoStats().getPacketsPerSecond();
        sessionStats.txVideoEncodedBitrate = aggregator.getTxVideoStats().getEncodedBitrate();
        sessionStats.txVideoSentBitrate = aggregator.getTxVideoSentBitrate();
        sessionStats.sysCpuRate = cpuMonitor.getSysCpuRate();
        sessionStats.appCpuRate = cpuMonitor.getAppCpuRate();
        sessionStats.appCpuFreq = cpuMonitor.getAppCpuFreq();
        sessionStats.sysMemoryAvailable = memoryMonitor.getSysMemoryAvailable();
        sessionStats.appMemoryUse = memoryMonitor.getAppMemoryUse();
    }

    /**
     * Reads the raw counters outside the lock, then clones the stored entry, writes the new
     * cumulative counts and per-period deltas, and puts the clone back in its place. A delta is
     * clamped at 0 if a raw count drops, so 500 after 520 gives 0, not -20. For a uid that never
     * joined, nothing is stored and an error is logged.
     */
    private void updateVideoRxStats(long uid) {
        VideoRawStats curRawStats = provider.getVideoRawStats(uid);
        if (curRawStats != null) {
            final long receivePackets = curRawStats.receivedPackets;
            final long decodedPackets = curRawStats.decodedPackets;
            synchronized (lock) {
                VideoRxStatistics newStats = videoRxStats.get(uid);
                newStats = newStats == null ? null : (VideoRxStatistics) newStats.clone();
                if (newStats != null) {
                    final long receiveDiff = Math.max(receivePackets - newStats.receivePacketCount, 0);
                    final long decodedPacketCountDiff = Math.max(decodedPackets - newStats.decodedPacketCount, 0);

                    // Cumulative counts are narrowed from long to int here.
                    newStats.receivePacketCount = (int) receivePackets;
                    newStats.decodedPacketCount = (int) decodedPackets;

                    newStats.receivePacketCountPeriod = (int) receiveDiff;
                    newStats.decodedPacketCountPeriod = (int) decodedPacketCountDiff;
                    videoRxStats.put(uid, newStats);
                } else {
                    videoRxStats.remove(uid);
                    Trace.error("StatisticsMonitor", "collect video raw stats error, stat is null");
                }

            }
        }

    }

    /**
     * Reads jitter and receiver stats outside the lock and does nothing unless both are available.
     * Period deltas are each counter's rise since the previous call, clamped at 0. The period
     * freeze rate is the gap delta's whole-percent share: previous gap, normal and PLC counts of
     * 10, 800 and 20, then 14, 890 and 26, give deltas of 4, 90 and 6, and 4 * 100 / 100 = 4.
     */
    private void updateVoiceRxStats(long uid) {
        AudioJitterStats jitterStats = provider.getJitterStats(uid);
        AudioReceiverStats receiverStats = provider.getReceiverStats(uid);

        if (jitterStats != null && receiverStats != null) {
            int gapPacketCount = (int) jitterStats.gapPacketCount;
            int outOfDatePacketCount = (int) jitterStats.outdatePacketCount;
            int normalPacketCount = (int) jitterStats.normalPacketCount;
            int plcPacketCount = (int) jitterStats.plcPacketCount;
            int freezeSessionRate = (int) jitterStats.freezeSessionRate;
            synchronized (lock) {
                VoiceRxStatistics newStats = voiceRxStats.get(uid);
                newStats = newStats == null ? null : (VoiceRxStatistics) newStats.clone();
                if (newStats != null) {

                    final int gapPacketCountDiff = Math.max(gapPacketCount - newStats.gapPacketCount, 0);
                    final int outOfDatePacketCountDiff = Math.max(outOfDatePacketCount - newStats.outOfDatePacketCount, 0);
                    final int normalPacketCountDiff = Math.max(normalPacketCount - newStats.normalPacketCount, 0);
                    final int plcPacketCountDiff = Math.max(plcPacketCount - newStats.plcPacketCount, 0);
                    int freezeSessionRatePeriod = 0;
                    if ((gapPacketCountDiff + normalPacketCountDiff + plcPacketCountDiff) > 0) {
                        freezeSessionRatePeriod = gapPacketCountDiff * 100 / (gapPacketCountDiff + normalPacketCountDiff + plcPacketCountDiff);
                    }
                    newStats.gapPacketCount = gapPacketCount;
                    newStats.normalPacketCount = normalPacketCount;
                    newStats.plcPacketCount = plcPacketCount;
                    newStats.outOfDatePacketCount = outOfDatePacketCount;
                    // freezeSessionRate is taken as reported by the jitter stats; only the period
                    // rate is derived here.
                    newStats.freezeSessionRate = freezeSessionRate;
                    newStats.gapPacketCountPeriod = gapPacketCountDiff;
                    newStats.normalPacketCountPeriod = normalPacketCountDiff;
                    newStats.plcPacketCountPeriod = plcPacketCountDiff;
                    newStats.outOfDatePacketCountPeriod = outOfDatePacketCountDiff;
                    newStats.freezeSessionRatePeriod = freezeSessionRatePeriod;
                    newStats.sessionDuration = SystemClock.elapsedRealtime() - newStats.joinedTimestamp;

                    // Jitter-buffer readings are copied as they stand, narrowed to int.
                    newStats.jbFramelistSize = (int) receiverStats.jbFrameListSize;
                    newStats.jbEffLevel = (int) receiverStats.jbEffLevel;
                    newStats.jbNormal = (int) receiverStats.jbNormal;
                    newStats.jbPlc = (int) receiverStats.jbPlc;
                    newStats.jbCng = (int) receiverStats.jbCng;
                    newStats.jbBlank = (int) receiverStats.jbBlank;
                    newStats.jbFec = (int) receiverStats.jbFec;
                    newStats.jbMiss = (int) receiverStats.jbMiss;
                    newStats.jbDelay = (int) receiverStats.jbBufferDelay;
                    voiceRxStats.put(uid, newStats);

                } else {
                    voiceRxStats.remove(uid);
                    Trace.error("StatisticsMonitor", "collect voice raw stats error, stat is null");
                }
            }
        }
    }

    /**
     * Runs after a failed report: it clears the aggregator and makes traffic accumulation start
     * again from a fresh baseline.
     */
    private void resetStats() {
        aggregator.reset();
        trafficMonitor.reset();
    }

    /**
     * Runs once per active sample. The shared ReportTicker counter advances before the traffic
     * update, so TrafficMonitor logs on every 30th tick, about once a minute at the 2000 ms
     * period.
     */
    void tick() {
        ReportTicker.ticks += 1L;
        cpuMonitor.sample();
        memoryMonitor.sample();
        trafficMonitor.update();
        if (aggregator.shouldReport()) {
            report();
        }
    }

    /**
     * Every reporter writes into one JSON object, and a non-empty result is handed off for upload.
     * An exception from a reporter or from building the JSON discards the report and resets the
     * aggregated and traffic counters.
     */
    private void report() {
        try {
            JSONObject jsonObject = new JSONObject();
            for (StatsReporter reporter : reporters) {
                reporter.writeTo(jsonObject);
            }
            String json = jsonObject.toString();
            if (StringUtils.isNotEmpty(json)) {
                postUpload(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
            resetStats();
        }
    }

    /**
     * The upload runs on the shared misc thread, so the HTTP request does not hold up sampling.
     */
    private void postUpload(String json) {
        HandlerPoster.post(MiscThreadHolder.getInstance().getHandler(), new SessionStatsUploader(this, json));
    }

    public StatsAggregator getAggregator() {
        return aggregator;
    }

    public AudioStatsCollector getAudioStatsCollector() {
        return audioStatsCollector;
    }

    /**
     * Posts the JSON as UTF-8 bytes, with 10 * 1000 as the timeout argument, and logs the result
     * or "null"; a failure is printed and dropped with no retry.
     */
    final void upload(String json) {
        try {
            Map<String, String> headerMap = new HashMap<>();
            headerMap.put("Content-Type", "application/json;charset=utf-8");
            headerMap.put("Content-Encoding", "gzip");
            HttpUtil.HttpResult httpResult = HttpUtil.post(url, headerMap, json.getBytes("UTF-8"), 10 * 1000);
            Trace.info("StatisticsMonitor", "upload res:" + (httpResult == null ? "null" : httpResult.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
