/*
 * Gathers call statistics on a private handler thread and turns them into JSON reports posted over
 * HTTP. After start, a timer runs about every 2 s while the listener says a session is active.
 * Each round has the listener run a task that pulls per-uid voice, video and A/V sync counters,
 * turns them into per-round differences for the uids the listener names active, feeds them to
 * MediaStatistics, and samples CPU and memory. When MediaStatistics says a report is due, each
 * StatisticsCollector fills one JSONObject, short rx arrays are padded, and the text is posted on
 * a shared upload thread. The uid maps, sessionStats and the departed-user records are written
 * under one lock object, and stop ends the timer and posts a last upload that also quits the
 * thread.
 */
package com.netease.nrtc.monitor;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;

import com.netease.nrtc.base.LooperUtils;
import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.function.UidConsumer;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.HandlerUtils.BackgroundExecutor;
import com.netease.nrtc.base.http.HttpClient;
import com.netease.nrtc.engine.rawapi.VideoRxStatistics;
import com.netease.nrtc.engine.rawapi.VideoRxSubscribeModel;
import com.netease.nrtc.engine.rawapi.VoiceRxStatistics;
import com.netease.nrtc.engine.rawapi.VoiceTxStatistics;
import com.netease.nrtc.monitor.statistics.AudioJbStatistics;
import com.netease.nrtc.monitor.statistics.AudioStatistics;
import com.netease.nrtc.monitor.statistics.EventStatistics;
import com.netease.nrtc.monitor.statistics.MediaStatistics;
import com.netease.nrtc.monitor.statistics.SdkStatistics;
import com.netease.nrtc.monitor.statistics.SessionStatistics;
import com.netease.nrtc.monitor.statistics.StatisticsCollector;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.stats.AVSyncStat;
import com.netease.nrtc.stats.AudioRxInfo;
import com.netease.nrtc.utility.SharedMiscThread;
import com.netease.nrtc.video.codecpolicy.FrameStatistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * statisticsMonitor类。负责通话数据的统计和上报
 */

public class StatisticsMonitor {

    /**
     * Keys removed from the report's tx object when uploadState is 3 at upload time; filled once
     * in the static block.
     */
    private static final ArrayList<String> excludedTxKeys;
    /**
     * Monitor held around writes to the uid maps, sessionStats and the best, worst and
     * departed-user records; methods already holding it take it again, which synchronized allows.
     */
    private final Object lock;
    /**
     * Source of every engine figure and the sink of session, media and event reports; the
     * constructor rejects null.
     */
    private final StatisticsMonitor.MonitorListener listener;
    private final MediaStatistics mediaStats;
    private final AudioStatistics audioStats;
    private final EventStatistics eventStats;
    private final SessionStatistics sessionStatistics;
    private final AudioJbStatistics audioJbStatistics;
    /**
     * Collectors whose fill calls build one report in list order: media, sdk, audio, session and
     * audio jitter buffer, with events added once startSession runs.
     */
    private final List<StatisticsCollector> statsCollectors;
    private CpuMonitor cpuMonitor;
    private MemoryMonitor memoryMonitor;
    private BatteryMonitor deviceEvaluator;
    private ReportTimer reportTimer;
    /**
     * Handler of the nrtc_monitor thread made in start; it is null before the first start.
     */
    private Handler handler;
    /**
     * Per remote uid voice receive records, created by addRemoteUser and deleted by buildRtcStats;
     * collectVoiceRaw updates them in place.
     */
    private LongSparseArray<VoiceRxStatistics> voiceRxStats;
    /**
     * Rebuilt on each round from the full map, holding only the uids the listener reported active;
     * the video and A/V sync pairs below work the same way.
     */
    private LongSparseArray<VoiceRxStatistics> activeVoiceRxStats;
    /**
     * Subscription models per uid, created the first time a uid shows up active and never deleted
     * by this class.
     */
    private LongSparseArray<VideoRxSubscribeModel> videoSubscribeModels;
    private LongSparseArray<VideoRxStatistics> videoRxStats;
    private LongSparseArray<VideoRxStatistics> activeVideoRxStats;
    /**
     * A/V sync records per uid; addRemoteUser creates one only when none exists, and buildRtcStats
     * leaves them in place.
     */
    private LongSparseArray<AVSyncStat> avSyncStats;
    private LongSparseArray<AVSyncStat> activeAvSyncStats;
    /**
     * Local user record; its joinedTimestamp, set by addLocalUser, is the start time for session
     * duration.
     */
    private VoiceTxStatistics voiceTxStats;
    /**
     * Running gap and total audio packet counts of remote users whose voice records were deleted,
     * so whole-session freeze figures still include them.
     */
    private SessionStats leftSessionStats;
    /**
     * Lowest and highest freezeSessionRate among deleted voice records, weighed against the live
     * ones in getBestVoiceStats.
     */
    private VoiceRxStatistics bestVoiceRxStats;
    private VoiceRxStatistics worstVoiceRxStats;
    /**
     * Session figures updated on each round and by getBestVoiceStats; listeners are given
     * sessionStats.fork() rather than this object.
     */
    private SessionStats sessionStats;
    private String uploadUrl = "http://statistic.live.example/statistic/realtime/sdkinfo";
    /**
     * Upload gate: it starts at 3, becomes 1 on any round with upload allowed, moves from 1 to 2
     * when it is not allowed, and from 2 to 3 after a report; at 3 the excludedTxKeys are dropped
     * from tx.
     */
    private AtomicInteger uploadState;
    /**
     * Non-null exactly while the periodic timer is scheduled; start and stop test it, so repeated
     * calls do nothing.
     */
    private Runnable timerTask;

    static {
        excludedTxKeys = new ArrayList<>();
        excludedTxKeys.add("v_lost");
        excludedTxKeys.add("v_cap_fps");
        excludedTxKeys.add("set_v_fps");
        excludedTxKeys.add("set_v_quality");
        excludedTxKeys.add("real_v_res");
        excludedTxKeys.add("set_v_kbps");
        excludedTxKeys.add("vfkm");
        excludedTxKeys.add("vtp");
        excludedTxKeys.add("vap");
        excludedTxKeys.add("vmrp");
    }

    public StatisticsMonitor(String appKey, String uploadUrl, StatisticsMonitor.MonitorListener listener) {
        this.lock = new Object();
        this.audioStats = new AudioStatistics();
        this.eventStats = new EventStatistics();
        this.statsCollectors = new ArrayList<>();
        SdkStatistics sdkState;
        Preconditions.checkNotNull(listener);
        this.listener = listener;
        // 3 is the state in which padSamples strips excludedTxKeys from tx, so that stripping
        // applies until a round with upload allowed sets 1.
        this.uploadState = new AtomicInteger(3);
        this.mediaStats = new MediaStatistics();
        this.statsCollectors.add(this.mediaStats);
        sdkState = new SdkStatistics(appKey);
        this.statsCollectors.add(sdkState);
        this.statsCollectors.add(this.audioStats);
        // SessionStatistics is given mediaStats, so both draw on the same media record.
        this.sessionStatistics = new SessionStatistics(this.mediaStats);
        this.statsCollectors.add(this.sessionStatistics);
        this.audioJbStatistics = new AudioJbStatistics();
        this.statsCollectors.add(this.audioJbStatistics);
        this.activeVoiceRxStats = new LongSparseArray<VoiceRxStatistics>();
        this.videoSubscribeModels = new LongSparseArray<VideoRxSubscribeModel>();
        this.voiceRxStats = new LongSparseArray<VoiceRxStatistics>();
        this.voiceTxStats = new VoiceTxStatistics();
        this.sessionStats = new SessionStats();
        this.videoRxStats = new LongSparseArray<VideoRxStatistics>();
        this.activeVideoRxStats = new LongSparseArray<VideoRxStatistics>();
        this.avSyncStats = new LongSparseArray<AVSyncStat>();
        this.activeAvSyncStats = new LongSparseArray<AVSyncStat>();

        //CPU和内存信息
        this.cpuMonitor = new CpuMonitor();
        this.memoryMonitor = new MemoryMonitor();
        this.deviceEvaluator = new BatteryMonitor();

        //上报计时器
        this.reportTimer = new ReportTimer();
        this.setUploadUrl(uploadUrl);
    }

    private void setUploadUrl(String url) {
        // The default stays when url is null, empty or does not begin with http; any url beginning
        // with http, https included, replaces it.
        if (!TextUtils.isEmpty(url) && (url.startsWith("http") || url.startsWith("https"))) {
            this.uploadUrl = url;
        }
    }

    //通话简单统计信息,大概2s采集一次
    public void start() {
        synchronized (this.lock) {
            // A second start while running does nothing; after stop this field is null again, so a
            // new thread and handler are made.
            if (this.timerTask == null) {
                HandlerThread thread = new HandlerThread("nrtc_monitor");
                thread.start();
                this.handler = new Handler(thread.getLooper());
                this.timerTask = new Runnable() {
                    @Override
                    public void run() {
                        long time0 = SystemClock.elapsedRealtime();
                        // When no session is active the round only reschedules itself, so nothing
                        // is collected or reported.
                        if (StatisticsMonitor.this.listener.isSessionActive()) {
                            StatisticsMonitor.this.collectStats();
                            StatisticsMonitor.this.updateSessionState(0);
                        }

                        long time1 = SystemClock.elapsedRealtime();
                        long spent = time1 - time0;
                        // Next round is due 2000 ms after this one began: a round taking 300 ms
                        // waits 1700 ms, and one taking 2500 ms reruns at once with delay 0.
                        long delay = Math.max(2000L - spent, 0L);
                        StatisticsMonitor.this.handler.postDelayed(this, delay);
                    }
                };
                // First round runs 2 s after start, not immediately.
                this.handler.postDelayed(this.timerTask, 2000L);
                Trace.logInfo("StatisticsMonitor", "start session stats");
            }
        }

        Trace.logInfo("StatisticsMonitor", "Statistics monitor started");
    }

    //停止上报
    public void stop() {
        synchronized (this.lock) {
            if (this.timerTask != null) {
                // Removes the pending round so that no more rounds follow the state-2 report
                // below.
                this.handler.removeCallbacks(this.timerTask);
                this.updateSessionState(2);
                this.timerTask = null;

                // Posted rather than run here, so the final upload and the looper quit happen on
                // the monitor thread after any work already queued there.
                this.uploadLastPacket();
            }
        }
    }

    private void uploadLastPacket() {
        Trace.logInfo("StatisticsMonitor", "upload  last packet");
        this.handler.post(new MonitorStopTask(this));
    }

    /**
     * Reports event info first, then appends eventStats to the collectors so events fill every
     * later report; audio statistics start here.
     */
    public void startSession() {
        synchronized (this.lock) {
            this.listener.reportEvent(this.eventStats.getEventInfo());
            this.statsCollectors.add(this.eventStats);

            this.audioStats.start();
        }
    }

    public void addRemoteUser(long uid) {
        synchronized (this.lock) {
            // buildRtcStats deletes any voice and video records already held for uid, folding the
            // old voice totals into leftSessionStats, so re-adding a uid starts fresh records; an
            // existing A/V sync record is kept.
            this.buildRtcStats(uid);
            long now = SystemClock.elapsedRealtime();
            if (this.voiceRxStats.get(uid) == null) {
                VoiceRxStatistics voiceRxStat = new VoiceRxStatistics();
                voiceRxStat.uid = uid;
                voiceRxStat.joinedTimestamp = now;
                this.voiceRxStats.put(uid, voiceRxStat);
            }

            if (this.videoRxStats.get(uid) == null) {
                VideoRxStatistics videoRxStat = new VideoRxStatistics();
                videoRxStat.uid = uid;
                videoRxStat.joinedTimestamp = now;
                this.videoRxStats.put(uid, videoRxStat);
            }

            if (this.avSyncStats.get(uid) == null) {
                AVSyncStat avStat = AVSyncStat.obtain();
                avStat.setSyncOffset(uid);
                avStat.setSyncDrift(now);
                this.avSyncStats.put(uid, avStat);
            }
        }
    }

    public void addLocalUser(long uid) {
        synchronized (this.lock) {
            // updateSessionState and getBestVoiceStats measure session duration from this
            // timestamp.
            this.voiceTxStats.uid = uid;
            this.voiceTxStats.joinedTimestamp = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Pulls this uid's voice counters now, outside the periodic round.
     */
    public void collectAudioRxStats(long uid) {
        this.collectVoiceRaw(uid);
    }

    public void endSession() {
        // State 1 is reported here, while each timer round reports 0 and stop reports 2.
        this.updateSessionState(1);
    }

    /**
     * This also ends tracking: buildRtcStats deletes the uid's voice and video records, so later
     * rounds skip that uid until addRemoteUser runs again.
     */
    public RtcStats getUserStats(long uid) {
        return this.buildRtcStats(uid);
    }

    /**
     * What was sent of a local video stream type starts over; -1 is every type.
     */
    public void resetSendStats(int streamType) {
        this.mediaStats.resetVideoSend(streamType);
    }

    public void scheduleUpload() {
        // MonitorFlushTask reports media info and uploads a report through the monitor handler
        // without waiting for shouldReport.
        BackgroundExecutor.post(this.handler, new MonitorFlushTask(this));
    }

    public void setMediaScene(int scene) {
        // The scene is set on the monitor thread by MonitorModeTask.
        BackgroundExecutor.post(this.handler, new MonitorModeTask(this, scene));
    }

    /**
     * Synchronized on lock, like the code that writes the other sessionStats fields.
     */
    private void updateSessionState(int state) {
        synchronized (this.lock) {
            long start = this.voiceTxStats.joinedTimestamp;
            this.sessionStats.sessionState = state;
            // Duration is 0 until addLocalUser sets a join time; after that it is the current time
            // minus that join time.
            this.sessionStats.sessionDuration = start == 0L ? 0L : SystemClock.elapsedRealtime() - start;
            SessionStats stats = this.sessionStats.fork();
            // The listener gets the forked stats, not the sessionStats object that later rounds
            // keep changing.
            this.listener.reportSession(stats);
        }
    }

    //收集通话统计信息
    private void collectStats() {
        synchronized (this.lock) {
            this.listener.reportMedia(this.mediaStats.getMediaInfo());
            // The listener is given a MonitorCollectTask, whose accept(uid) refreshes that uid's
            // raw voice, video and A/V sync counters; true is passed as the listener's log
            // argument.
            this.listener.postTask(new MonitorCollectTask(this), true);
            // The engine's own figures of this tick: the session's and the audio jitter buffer's.
            SessionStatistics.Builder builder = this.sessionStatistics.newTick();
            this.listener.fillSessionStatistics(builder);
            this.sessionStatistics.endTick(builder);
            this.listener.fillAudioJbStatistics(this.audioJbStatistics.builder());
            // Room for ten uids; fillActiveUids returns how many entries it wrote, and only that
            // many are read below.
            long[] activeUids = new long[10];

            //获取活跃uid
            int count = this.listener.fillActiveUids(activeUids);
            // The same active list drives the subscription, voice, video and A/V sync updates, so
            // all of them cover one set of uids.
            this.updateVideoSubscribe(this.listener.getSubscribedUids(), activeUids, count, this.listener.isUploadAllowed());
            this.updateVoiceStats(activeUids, count);
            this.updateVideoStats(activeUids, count);
            this.updateAvSyncStats(activeUids, count);
            // reportTick samples CPU and memory, so fillDeviceStats, run after it, copies this
            // round's samples into sessionStats.
            this.reportTick();//报告统计信息和上报
            this.fillDeviceStats();//收集设备信息
        }
    }

    private void updateVideoSubscribe(HashSet<Long> subscribedUids, long[] activeUids, int uidCount, boolean uploadAllowed) {
        // The uploadState change happens even when no uid is active.
        if (uploadAllowed) {
            this.uploadState.set(1);
        } else {
            this.uploadState.compareAndSet(1, 2);
        }

        if (uidCount <= 0) {
            return;
        }

        for (int i = 0; i < uidCount; ++i) {
            long uid = activeUids[i];
            VideoRxSubscribeModel model = this.videoSubscribeModels.get(uid);
            if (model == null) {
                model = new VideoRxSubscribeModel(uid);
                this.videoSubscribeModels.put(uid, model);
            }

            // Each model learns whether its uid is in the subscribed set on this round.
            model.updateStatus(subscribedUids.contains(uid));
        }
    }

    /**
     * Sums, over the active uids that have a voice record, the period gap count and the period
     * total of gap, normal and plc packets.
     */
    private void updateVoiceStats(long[] activeUids, int uidCount) {
        this.activeVoiceRxStats.clear();
        int freezeCount = 0;
        int totalCount = 0;
        if (uidCount > 0) {
            for (int audio = 0; audio < uidCount; ++audio) {
                VoiceRxStatistics oneUidValue = this.voiceRxStats.get(activeUids[audio]);
                if (oneUidValue != null) {
                    this.activeVoiceRxStats.put(activeUids[audio], oneUidValue);
                    freezeCount += oneUidValue.gapPacketCountPeriod;
                    totalCount += oneUidValue.gapPacketCountPeriod + oneUidValue.normalPacketCountPeriod + oneUidValue.plcPacketCountPeriod;
                }
            }
        }

        this.sessionStats.rxBytes = this.mediaStats.getRxBytes();
        this.sessionStats.txBytes = this.mediaStats.getTxBytes();
        // Per-round freeze percent with integer division: 3 gap packets out of 3+90+7 = 100 gives
        // 3, and no packets at all gives 0.
        this.sessionStats.audioFreeze = totalCount == 0 ? 0 : freezeCount * 100 / totalCount;
        // MediaStatistics receives only the active records, not every known uid.
        this.mediaStats.updateVoiceRx(this.activeVoiceRxStats);
    }

    private void updateVideoStats(long[] activeUids, int uidCount) {
        this.activeVideoRxStats.clear();
        if (uidCount > 0) {
            for (int i = 0; i < uidCount; ++i) {
                VideoRxStatistics stat = this.videoRxStats.get(activeUids[i]);
                if (stat != null) {
                    this.activeVideoRxStats.put(activeUids[i], stat);
                }
            }
        }

        // Video receive records go to MediaStatistics together with all subscription models,
        // including those of uids not active now.
        this.mediaStats.updateVideoRx(this.activeVideoRxStats, this.videoSubscribeModels);
    }

    private void updateAvSyncStats(long[] activeUids, int uidCount) {
        this.activeAvSyncStats.clear();
        if (uidCount > 0) {
            for (int i = 0; i < uidCount; ++i) {
                AVSyncStat stat = this.avSyncStats.get(activeUids[i]);
                if (stat != null) {
                    this.activeAvSyncStats.put(activeUids[i], stat);
                }
            }
        }

        this.mediaStats.updateAvSync(this.activeAvSyncStats);
    }

    /**
     * Sets the uid's freeze rate and duration from its voice record, then deletes its voice and
     * video records; a uid with no voice record gets only uid set on the new RtcStats.
     */
    private RtcStats buildRtcStats(long uid) {
        RtcStats stats = new RtcStats();
        stats.uid = uid;
        synchronized (this.lock) {
            this.accumulateSessionStats(uid, stats);
            this.removeVideoStats(uid);
            return stats;
        }
    }

    private void accumulateSessionStats(long uid, RtcStats stats) {
        VoiceRxStatistics voiceRxStatistics = this.voiceRxStats.get(uid);
        // The record is deleted before it is used, so its totals are folded into leftSessionStats
        // at most once.
        this.voiceRxStats.delete(uid);
        if (voiceRxStatistics != null) {
            voiceRxStatistics.sessionDuration = SystemClock.elapsedRealtime() - voiceRxStatistics.joinedTimestamp;
            stats.freezeSessionRate = voiceRxStatistics.freezeSessionRate;
            stats.duration = voiceRxStatistics.sessionDuration;
            // Worst keeps the highest freeze rate and best the lowest; on a tie the earlier record
            // stays.
            if (this.worstVoiceRxStats == null || this.worstVoiceRxStats.freezeSessionRate < voiceRxStatistics.freezeSessionRate) {
                this.worstVoiceRxStats = voiceRxStatistics;
            }

            if (this.bestVoiceRxStats == null || this.bestVoiceRxStats.freezeSessionRate > voiceRxStatistics.freezeSessionRate) {
                this.bestVoiceRxStats = voiceRxStatistics;
            }

            if (this.leftSessionStats == null) {
                this.leftSessionStats = new SessionStats();
            }

            // Example: gap 20, normal 900 and plc 80 add 20 to audioGapPacket and 1000 to
            // audioTotalPacket.
            int totalCount = voiceRxStatistics.gapPacketCount + voiceRxStatistics.normalPacketCount + voiceRxStatistics.plcPacketCount;
            this.leftSessionStats.audioGapPacket += voiceRxStatistics.gapPacketCount;
            this.leftSessionStats.audioTotalPacket += totalCount;
        }

    }

    private void removeVideoStats(long uid) {
        this.videoRxStats.delete(uid);
    }

    /**
     * Picks the lowest and highest freeze rates among the live records and lets the departed best
     * and worst win ties, then writes whole-session audio figures into sessionStats; with no live
     * or departed records the result is an empty VoiceRxStatistics.
     */
    public VoiceRxStatistics getBestVoiceStats() {
        int totalCount = 0;
        int gapCount = 0;
        int plcCount = 0;
        int normalCount = 0;
        int bestFreeze = 2147483647;
        VoiceRxStatistics best = new VoiceRxStatistics();
        int worstFreeze = 0;
        VoiceRxStatistics worst = new VoiceRxStatistics();
        synchronized (this.lock) {
            for (int i = 0; i < this.voiceRxStats.size(); ++i) {
                VoiceRxStatistics stat = this.voiceRxStats.valueAt(i);
                // Using <= lets a later record replace one with an equal rate.
                if (stat.freezeSessionRate <= bestFreeze) {
                    bestFreeze = stat.freezeSessionRate;
                    best = stat;
                }

                if (stat.freezeSessionRate >= worstFreeze) {
                    worstFreeze = stat.freezeSessionRate;
                    worst = stat;
                }

                gapCount += stat.gapPacketCount;
                normalCount += stat.normalPacketCount;
                plcCount += stat.plcPacketCount;
            }

            // Live counts are summed before the departed totals are added, because
            // leftSessionStats already keeps its own combined total.
            totalCount = gapCount + normalCount + plcCount;
            if (this.leftSessionStats != null) {
                gapCount += this.leftSessionStats.audioGapPacket;
                totalCount += this.leftSessionStats.audioTotalPacket;
            }

            if (this.bestVoiceRxStats != null && this.bestVoiceRxStats.freezeSessionRate <= bestFreeze) {
                best = this.bestVoiceRxStats;
            }

            if (this.worstVoiceRxStats != null && this.worstVoiceRxStats.freezeSessionRate >= worstFreeze) {
                worst = this.worstVoiceRxStats;
            }

            // Example: live gap 5 of 100 plus departed gap 10 of 100 gives 15 of 200, so
            // audioFreeze is 1500 / 200 = 7 with integer division.
            this.sessionStats.audioFreeze = totalCount == 0 ? 0 : gapCount * 100 / totalCount;
            this.sessionStats.rxBytes = this.mediaStats.getRxBytes();
            this.sessionStats.txBytes = this.mediaStats.getTxBytes();
            this.sessionStats.audioGapPacket = gapCount;
            this.sessionStats.audioTotalPacket = totalCount;
            this.sessionStats.sessionDuration = SystemClock.elapsedRealtime() - this.voiceTxStats.joinedTimestamp;
            Trace.logInfo("StatisticsMonitor", "best " + best.toString());
            Trace.logInfo("StatisticsMonitor", "worst " + worst.toString());
            Trace.logInfo("StatisticsMonitor", this.sessionStats.toString());
            // Only best is returned; worst is just logged.
            return best;
        }
    }

    private void fillDeviceStats() {
        // Copies rates from mediaStats and the latest CPU and memory samples into sessionStats; it
        // runs inside the lock that collectStats holds.
        this.sessionStats.rxAudioPacketsPerSecond = this.mediaStats.getRxAudioRate().getPacketRate();
        this.sessionStats.txAudioPacketsPerSecond = this.mediaStats.getTxAudioRate().getPacketRate();
        this.sessionStats.txAudioEncodedBitrate = (int) this.mediaStats.getTxAudioRate().getBitRate();
        this.sessionStats.txAudioSentBitrate = this.mediaStats.getTxAudioSentBitrate();
        this.sessionStats.rxVideoPacketsPerSecond = this.mediaStats.getRxVideoRate().getPacketRate();
        this.sessionStats.simulcastVideos = this.mediaStats.getSimulcastVideos();
        this.sessionStats.sysCpuRate = this.cpuMonitor.getTotalCpuUsage();
        this.sessionStats.appCpuRate = this.cpuMonitor.getAppCpuUsage();
        this.sessionStats.appCpuFreq = this.cpuMonitor.getCpuFreq();
        this.sessionStats.sysMemoryAvailable = this.memoryMonitor.getAvailableMemoryMb();
        this.sessionStats.appMemoryUse = this.memoryMonitor.getAppMemoryMb();
    }

    private void collectVideoRaw(long uid) {
        // The listener is asked before the lock is taken; the new totals are stored, and their
        // rise since the last call becomes the period value.
        FrameStatistics video = this.listener.getVideoRxInfo(uid);
        if (video != null) {
            long received = video.receivedCount;
            long decoded = video.decodedCount;
            synchronized (this.lock) {
                VideoRxStatistics stat = this.videoRxStats.get(uid);
                if (stat != null) {
                    // A counter lower than the stored one gives a period of 0 instead of a
                    // negative value; for example, stored 100 and now 160 gives 60.
                    long newReceived = Math.max(received - stat.receivePacketCount, 0L);
                    long newDecoded = Math.max(decoded - stat.decodedPacketCount, 0L);
                    stat.receivePacketCount = (int) received;
                    stat.decodedPacketCount = (int) decoded;
                    stat.receivePacketCountPeriod = (int) newReceived;
                    stat.decodedPacketCountPeriod = (int) newDecoded;
                    this.videoRxStats.put(uid, stat);
                } else {
                    this.videoRxStats.remove(uid);
                    Trace.logWarn("StatisticsMonitor", "collect video raw stats error, stat is null");
                }

            }
        }
    }

    private void collectVoiceRaw(long uid) {
        // Every counter is read from the listener's AudioRxInfo before locking, then the totals
        // and the rises since the last call are stored on the uid's record.
        AudioRxInfo audio = this.listener.getAudioRxInfo(uid);
        if (audio != null) {
            int gapCount = (int) audio.getGapPacketCount();
            int outOfDatePacketCount = (int) audio.getOutdataPacketCount();
            int normalCount = (int) audio.getNormalPacketCount();
            int plcCount = (int) audio.getPlcPacketCount();
            int freeze = (int) audio.getFreezeSessionRate();
            int stuckTime = (int) audio.getStuckTimeInterval();
            synchronized (this.lock) {
                VoiceRxStatistics stat = this.voiceRxStats.get(uid);
                if (stat == null) {
                    this.voiceRxStats.remove(uid);
                    Trace.logWarn("StatisticsMonitor", "collect voice raw stats error, stat is null");
                    return;
                }

                // Each period value is the rise since the previous call, floored at 0.
                int gapCountPeriod = Math.max(gapCount - stat.gapPacketCount, 0);
                int outOfDatePacketCountPeriod = Math.max(outOfDatePacketCount - stat.outOfDatePacketCount, 0);
                int normalCountPeriod = Math.max(normalCount - stat.normalPacketCount, 0);
                int plcCountPeriod = Math.max(plcCount - stat.plcPacketCount, 0);
                int totalCountPeriod = normalCountPeriod + gapCountPeriod + plcCountPeriod;
                int freezePeriod = 0;

                if (totalCountPeriod > 0) {
                    // Example: 4 gap, 90 normal and 6 plc packets since the last call give
                    // freezePeriod 4*100/100 = 4.
                    freezePeriod = gapCountPeriod * 100 / totalCountPeriod;
                }

                stat.gapPacketCount = gapCount;
                stat.normalPacketCount = normalCount;
                stat.plcPacketCount = plcCount;
                stat.outOfDatePacketCount = outOfDatePacketCount;
                stat.freezeSessionRate = freeze;
                stat.gapPacketCountPeriod = gapCountPeriod;
                stat.normalPacketCountPeriod = normalCountPeriod;
                stat.plcPacketCountPeriod = plcCountPeriod;
                stat.outOfDatePacketCountPeriod = outOfDatePacketCountPeriod;
                stat.freezeSessionRatePeriod = freezePeriod;
                stat.stuckTimeInterval = stuckTime;
                stat.sessionDuration = SystemClock.elapsedRealtime() - stat.joinedTimestamp;
                stat.jbFramelistSize = (int) audio.getJbFrameListSize();
                stat.jbEffLevel = (int) audio.getJbEffLevel();
                stat.jbNormal = (int) audio.getJbNormal();
                stat.jbPlc = (int) audio.getJbPlc();
                stat.jbCng = (int) audio.getJbCng();
                stat.jbBlank = (int) audio.getJbBlank();
                stat.jbFec = (int) audio.getJbFec();
                stat.jbMiss = (int) audio.getJbMiss();
                stat.jbDelay = (int) audio.getJbBufferDelay();
                stat.jbPutInPktNum = audio.getJbPutInPktNum();
                this.voiceRxStats.put(uid, stat);
            }
            // The AudioRxInfo is recycled once its values are copied out, and it is not read after
            // this.
            audio.recycle();
        }
    }

    private void collectAvSyncRaw(long uid) {
        // Copies the listener's sample into the stored record for uid, keeping the stored object,
        // and recycles the sample afterwards.
        AVSyncStat avStat = this.listener.getAvSyncStat(uid);
        if (avStat != null) {
            synchronized (this.lock) {
                AVSyncStat av = this.avSyncStats.get(uid);
                if (av == null) {
                    this.avSyncStats.remove(uid);
                    Trace.logWarn("StatisticsMonitor", "collect video raw stats error, avStat is null");
                    return;
                } else {
                    av.copyFrom(avStat);
                    this.avSyncStats.put(uid, av);
                }
            }
            avStat.recycle();
        }
    }

    private void resetStats() {
        // Resets media statistics and the report timer together; this runs after the final upload
        // and when building a report throws.
        this.mediaStats.reset();
        this.reportTimer.reset();
    }

    void reportTick() {
        // Counts the round in MonitorManager.tickCount, samples CPU and memory, passes usage and
        // memory to deviceEvaluator and ticks the timer before the report check.
        MonitorManager.tickCount++;
        this.cpuMonitor.sample();
        this.memoryMonitor.sample();
        this.deviceEvaluator.report(this.cpuMonitor.getTotalCpuUsage(), this.memoryMonitor.getAppMemoryMb(), this.memoryMonitor.getAvailableMemoryMb());
        this.reportTimer.tick();

        //满足上报条件时上报一次数据
        if (this.mediaStats.shouldReport()) {
            this.buildAndUpload();
            this.nextVideoReportPoint();
        }

    }

    private void nextVideoReportPoint() {
        // Moves uploadState from 2 to 3 only; it then calls nextReportPoint on every subscription
        // model.
        this.uploadState.compareAndSet(2, 3);

        int count = this.videoSubscribeModels.size();
        for (int i = 0; i < count; ++i) {
            this.videoSubscribeModels.valueAt(i).nextReportPoint();
        }
    }

    private void buildAndUpload() {
        try {
            // Every collector writes into one JSONObject in list order, padSamples evens out the
            // rx arrays, and a non-empty result is handed to the upload thread.
            JSONObject report = new JSONObject();
            Iterator<StatisticsCollector> iterator = this.statsCollectors.iterator();

            while (iterator.hasNext()) {
                StatisticsCollector collector = iterator.next();
                collector.fill(report);
            }

            this.padSamples(report);
            String json = report.toString();
            if (StringUtils.isNotEmpty(json)) {
                this.uploadAsync(json);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure while filling or padding drops this report and resets the media stats
            // and the timer.
            this.resetStats();
        }

    }

    // 将rx下各数组前补空对象，使其长度与samples一致
    private void padSamples(JSONObject result) {
        int samples = result.optInt("samples");
        // A report whose samples is missing or 0 is left as it is.
        if (samples == 0) {
            return;
        }

        JSONObject rxReport = (JSONObject) result.opt("rx");
        if (rxReport != null) {
            int i;
            JSONArray entries;
            try {
                entries = (JSONArray) rxReport.opt("video");
                int entryCount;
                JSONArray padded;
                if (entries != null) {
                    entryCount = entries.length();
                    // Example: samples 5 and 3 video entries give two empty objects followed by
                    // the 3 entries; an array longer than samples is copied unchanged.
                    if (entryCount != samples) {
                        padded = new JSONArray();

                        for (i = 0; i < samples - entryCount; ++i) {
                            padded.put(new JSONObject());
                        }

                        for (i = 0; i < entryCount; ++i) {
                            padded.put(entries.get(i));
                        }

                        rxReport.put("video", padded);
                    }

                    Log.d("StatisticsMonitor", "video array  len = " + entries.length() + " , samples = " + samples);
                }

                entries = (JSONArray) rxReport.opt("audio");
                if (entries != null) {
                    entryCount = entries.length();
                    if (entryCount != samples) {
                        padded = new JSONArray();

                        for (i = 0; i < samples - entryCount; ++i) {
                            padded.put(new JSONObject());
                        }

                        for (i = 0; i < entryCount; ++i) {
                            padded.put(entries.get(i));
                        }

                        rxReport.put("audio", padded);
                    }

                    Log.d("StatisticsMonitor", "audio array  len = " + entries.length() + " , samples = " + samples);
                }

                entries = (JSONArray) rxReport.opt("net");
                if (entries != null) {
                    entryCount = entries.length();
                    if (entryCount != samples) {
                        padded = new JSONArray();

                        for (i = 0; i < samples - entryCount; ++i) {
                            padded.put(new JSONObject());
                        }

                        for (i = 0; i < entryCount; ++i) {
                            padded.put(entries.get(i));
                        }

                        rxReport.put("net", padded);
                    }

                    Log.d("StatisticsMonitor", "net array  len = " + entries.length() + " , samples = " + samples);
                }
            } catch (JSONException ex) {
                // A JSON failure stops the padding of the remaining rx arrays, but the
                // multi_pub_video and tx steps below still run.
                ex.printStackTrace();
            }

            // multi_pub_video sits at the top level of the report, and like the tx step it is
            // reached only when an rx object exists.
            entries = (JSONArray) result.opt("multi_pub_video");
            if (entries != null) {
                try {
                    int pubLen = entries.length();
                    if (pubLen != samples) {
                        JSONArray paddedPub = new JSONArray();

                        for (int k = 0; k < samples - pubLen; ++k) {
                            paddedPub.put(new JSONObject());
                        }

                        for (int k = 0; k < pubLen; ++k) {
                            paddedPub.put(entries.get(k));
                        }

                        result.put("multi_pub_video", paddedPub);
                    }

                    Log.d("StatisticsMonitor", "pub video array  len = " + entries.length() + " , samples = " + samples);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // At uploadState 3 the tx object loses every key in excludedTxKeys; other states keep
            // them.
            if (this.uploadState.get() == 3) {
                JSONObject txReport = (JSONObject) result.opt("tx");
                if (txReport != null) {
                    Iterator<String> iterator = excludedTxKeys.iterator();

                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        txReport.remove(key);
                    }
                }
            }

        }
    }

    private void uploadAsync(String json) {
        // The HTTP post runs on the shared upload thread rather than the monitor thread, so a slow
        // request does not delay the rounds.
        BackgroundExecutor.post(SharedMiscThread.getUploadMisc().getHandler(), new MonitorUploadTask(this, json));
    }

    public MediaStatistics getMediaStats() {
        return this.mediaStats;
    }

    public AudioStatistics getAudioStats() {
        return this.audioStats;
    }

    final void httpUpload(String json) {
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json;charset=utf-8");
            headers.put("Content-Encoding", "gzip");
            // Posts the JSON as UTF-8 bytes with 10000 as HttpClient's timeout argument; the
            // response, or null, is logged, and failures are only printed, with no retry.
            HttpClient.HttpResponse response = HttpClient.post(this.uploadUrl, headers, json.getBytes("UTF-8"), 10000);
            Trace.logInfo("StatisticsMonitor", "upload res:" + (response == null ? "null" : response.toString()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    final void collectAll(long activeUid) {
        // Called through MonitorCollectTask for one uid; each of the three parts takes the lock on
        // its own.
        this.collectVoiceRaw(activeUid);
        this.collectVideoRaw(activeUid);
        this.collectAvSyncRaw(activeUid);
    }

    final void applyMediaScene(int scene) {
        this.mediaStats.getMediaInfo().setScene(scene);
    }

    final void forceUpload() {
        // Reports media info, then builds and uploads a report under the lock, outside the timer
        // schedule and without checking shouldReport.
        synchronized (this.lock) {
            this.listener.reportMedia(this.mediaStats.getMediaInfo());
            this.buildAndUpload();
        }
    }

    final void stopAndUpload() {
        // Builds the last report under the lock, then resets the stats outside it and calls
        // LooperUtils.quitLooper on the monitor handler.
        synchronized (this.lock) {
            this.buildAndUpload();
        }
        this.resetStats();
        LooperUtils.quitLooper(this.handler);
        Trace.logInfo("StatisticsMonitor", "Statistic monitor stopped");
    }

    /**
     * Engine side that the monitor depends on: it answers whether a session is active, fills
     * per-round builders and active uids, supplies raw per-uid counters, runs collect tasks, and
     * receives session, media and event reports.
     */
    public interface MonitorListener {
        boolean isSessionActive();

        void reportSession(SessionStats stats);

        /**
         * Default does nothing, so a listener may ignore media and event reports.
         */
        default void reportMedia(MediaStatistics.MediaInfo info) {
        }

        default void reportEvent(EventStatistics.EventInfo info) {
        }

        void fillAudioJbStatistics(AudioJbStatistics.Builder builder);

        void fillSessionStatistics(SessionStatistics.Builder builder);

        /**
         * Receives the MonitorCollectTask on each round; when and for which uids it calls accept
         * is up to the listener.
         */
        void postTask(UidConsumer task, boolean log);

        boolean isUploadAllowed();

        HashSet<Long> getSubscribedUids();

        /**
         * Writes active uids into the given ten-slot array and returns how many it wrote.
         */
        int fillActiveUids(long[] uids);

        /**
         * If any of these three returns null, the monitor skips that uid's update of that kind.
         */
        AudioRxInfo getAudioRxInfo(long uid);

        FrameStatistics getVideoRxInfo(long uid);

        AVSyncStat getAvSyncStat(long uid);
    }
}
