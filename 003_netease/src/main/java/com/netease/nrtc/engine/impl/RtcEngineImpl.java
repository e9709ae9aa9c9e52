package com.netease.nrtc.engine.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;

import com.netease.nrtc.base.DeviceUtils2;
import com.netease.nrtc.base.NativeLibLoader;
import com.netease.nrtc.base.PermissionUtils;
import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.function.UidConsumer;
import com.netease.nrtc.compat.ConfigKey;
import com.netease.nrtc.compat.ConfigStore;
import com.netease.nrtc.debug.LocalVideoDevice;
import com.netease.nrtc.debug.LocalVideoDeviceFactory;
import com.netease.nrtc.engine.rawapi.EngineConfig;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcLiveCompositingLayout;
import com.netease.nrtc.engine.rawapi.RtcServerAddresses;
import com.netease.nrtc.internal.NEMediaEngine;
import com.netease.nrtc.internal.NEMediaEngineSink;
import com.netease.nrtc.internal.PeopleJoinInfo;
import com.netease.nrtc.internal.ProcessingConfig;
import com.netease.nrtc.internal.RemoteSubscribeLocalInfo;
import com.netease.nrtc.internal.SessionInfo;
import com.netease.nrtc.monitor.FunctionServer;
import com.netease.nrtc.monitor.StatisticsMonitor;
import com.netease.nrtc.monitor.statistics.AudioJbStatistics;
import com.netease.nrtc.monitor.statistics.SessionStatistics;
import com.netease.nrtc.monitor.statistics.VideoTypeStatistics;
import com.netease.nrtc.profile.ProfileManager;
import com.netease.nrtc.rec.LocalRecorder;
import com.netease.nrtc.reporter.batch.ReportScheduler;
import com.netease.nrtc.reporter.crash.CrashHandler;
import com.netease.nrtc.reporter.deviceinfo.DeviceInfoReporter;
import com.netease.nrtc.sdk.common.EglContextWrapper;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.stats.AVSyncStat;
import com.netease.nrtc.stats.AudioConfigStats;
import com.netease.nrtc.stats.AudioRxInfo;
import com.netease.nrtc.stats.AudioStats;
import com.netease.nrtc.stats.DecodeStatInfo;
import com.netease.nrtc.stats.EncodeStatInfo;
import com.netease.nrtc.stats.NetStatInfo;
import com.netease.nrtc.stats.RemoteClientStats;
import com.netease.nrtc.stats.VideoJitterStats;
import com.netease.nrtc.utility.CrashCatchPrefs;
import com.netease.nrtc.utility.DeviceEnvUtils;
import com.netease.nrtc.utility.EventCollector;
import com.netease.nrtc.utility.NrtcMiscUtils;
import com.netease.nrtc.utility.OrientationMonitor;
import com.netease.nrtc.utility.device.DeviceStateMonitor;
import com.netease.nrtc.utility.logging.LogFileMonitor;
import com.netease.nrtc.utility.observer.EventNotifier;
import com.netease.nrtc.video.EncodeStatsUpdater;
import com.netease.nrtc.video.codecpolicy.FrameStatistics;
import com.netease.nrtc.video.codecpolicy.ReceiverConfig;
import com.netease.nrtc.video.codecpolicy.VideoCodecPolicy;
import com.netease.nrtc.video.codecpolicy.VideoEngine;
import com.netease.nrtc.video.codecpolicy.VideoFormat;
import com.netease.nrtc.voice.AudioEventListener;
import com.netease.nrtc.voice.VoiceEngine;
import com.netease.nrtc.voice.device.compat.AudioDeviceController;
import com.netease.nrtc.voice.effect.AudioEffectLoader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RtcEngineImpl extends IRtcEngine implements AudioFrameHandler,
        NEMediaEngineSink, LocalRecorder.RecordListener, LocalRecorder.AvRecordController,
        DeviceStateMonitor.Listener, EventNotifier.Observer, ReceiverConfig, AudioEventListener,
        AudioDeviceController.StateListener {

    // Runs the callback only when an event handler was supplied.
    private abstract static class HandlerTask implements Runnable {
        /**
         * The handler is captured when the task is built, so a task posted before eventHandler
         * changes still calls the old handler. A null handler drops the event silently.
         */
        private IRtcEventHandler handler;

        public HandlerTask(IRtcEventHandler handler) {
            this.handler = handler;
        }

        abstract void dispatch(IRtcEventHandler handler);

        @Override
        public void run() {
            if (handler != null) {
                dispatch(handler);
            }
        }
    }

    private static volatile int engineCount;
    private IRtcEventHandler eventHandler;
    private String logDir;
    private RtcConfig config;
    private Map<Long, ConnectInfoTask> remoteUsers;
    private Map<Long, ConnectInfoTask> lowEnergyPeers;
    private NEMediaEngine mediaEngine;
    private LocalRecorder localRecorder;
    private boolean recording;
    private VoiceEngine audioProcessor;
    private long[] speakerUids;
    private int[] speakerVolumes;
    private AudioDeviceController audioDevice;
    private VideoEngine videoEngine;
    private EngineParameters parameters = new EngineParameters();
    private int channelProfile;
    private int userRole;
    private int videoMode;
    private int audioMode;
    private boolean speakerOn;
    private int streamType;
    private Handler mainHandler;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;
    private AtomicInteger engineState = new AtomicInteger(1);
    private AtomicBoolean connected = new AtomicBoolean(false);
    private AtomicBoolean joined = new AtomicBoolean(false);
    private AtomicBoolean destroyed = new AtomicBoolean(false);
    private AtomicInteger callCounter = new AtomicInteger(0);
    private AtomicBoolean released = new AtomicBoolean(false);
    private OrientationMonitor networkMonitor;
    private int currentRole = -1;
    private boolean videoEnabled = false;
    private boolean peerToPeer = false;
    private int connectState;
    private String extraInfo = "";
    private final StatisticsMonitor monitor;
    private LogFileMonitor networkMonitor2;
    private volatile int audioRole = 0;
    private AtomicInteger lastNetworkType = new AtomicInteger(-1);
    private int audioJbMode = 2;
    private int roleMode = 1;
    private volatile SparseArray<VideoTypeStatistics> statisticsMap = new SparseArray<>(3);
    private int audioJbStrategy = 2;
    private int qosGrayType4 = 3;
    private int qosGrayType3 = 3;
    private int arqMode = 2;
    private int qosGrayType1 = 1;
    private boolean fastDispose = false;
    private int bweMode = 1;
    private LongSparseArray<PeopleJoinInfo> peopleJoinInfos = new LongSparseArray<>();
    private AudioEffectLoader audioEffectLoader;
    private Map<Long, RemoteSubscription> localSessions = new ConcurrentHashMap<>(6);
    private final List<RemoteSubscribeLocalInfo> remoteSubscribeInfos = new ArrayList<>(3);
    private volatile boolean joined2;
    private volatile boolean audioSubscribed;
    private EglContextWrapper eglContext;
    private ProcessingConfig processingConfig = new ProcessingConfig();
    private boolean localAudioEnabled = true;
    private boolean localVideoEnabled = true;
    private int scalingMode = 1;
    private int rotationOffset = 0;
    private LocalVideoDevice debugHelper;
    private int audioRouteMode = 1;
    private int videoRenderMode = 1;
    private EncodeStatsUpdater videoCapturer;
    private int degradationMode = 2;
    private EventCollector eventCollector = new EventCollector();
    private boolean localAudioMuted;
    private boolean localVideoMuted;
    private boolean playbackMuted;
    private int videoEncodeMode;
    private boolean dualStreamEnabled;
    private boolean captureStarted;
    private int videoQuality;
    private int videoWidth;
    private int videoHeight;
    private boolean multiMode;
    private boolean liveStreamingStarted;
    private int audioProfile;
    private boolean audioHighQuality;
    private int audioScenario;
    private boolean liveMode;
    private String anchorId;
    private int videoFrameRate;
    private RtcLiveCompositingLayout liveCompositingLayout;
    private boolean recordAudio;
    private boolean recordVideo;
    private boolean recordMixed;
    private boolean serverRecording;
    private int startBitrate;
    private int minBitrate;
    private int maxBitrate;
    private int videoCodecType;
    private int audioCodecType;
    private int frameRateLimit;
    private String recordFileName;
    private boolean videoAdaptive;
    private boolean audioAdaptive;
    private int reconnectCount;
    private boolean reconnecting;
    private final StatisticsMonitor.MonitorListener statsListener = new StatisticsMonitor.MonitorListener() {

        @Override
        public boolean isSessionActive() {
            return connected.get();
        }

        @Override
        public void reportSession(final SessionStats stats) {
            final int state = stats.sessionState;

            // State 0 is the only state that pushes values back into the native engine, and this
            // happens before the stats reach the app. The encode-usage threshold is configurable
            // only with hardware encoding; software encoding always uses 55.
            if (state == 0) {
                final int defaultTarget = videoEngine.isHardwareEncoding()
                        ? ConfigStore.getInt(ConfigKey.HIGH_ENCODE_USAGE_THRESHOLD, 55) : 55;
                mediaEngine.setHighEncodeUsageThresholdPercent(defaultTarget);

                for (SessionStats.SimulcastVideo video : stats.simulcastVideos) {
                    mediaEngine.setVideoRealInfo(video.txVideoEncodedBitrate, video.videoType, video.txVideoEncodedFrameRate, video.txVideoSkipFrameRate);
                }
            }
            stats.profileDump = ProfileManager.getGetter().init();
            postToHandler(mainHandler, new HandlerTask(eventHandler) {
                @Override
                void dispatch(IRtcEventHandler handler) {
                    // States 0 and 2 report periodic stats and state 1 reports leaving the
                    // channel. Any other state is dropped after the profile dump has already been
                    // attached.
                    switch (state) {
                        case 0:
                        case 2:
                            handler.onSessionStats(stats);
                            break;
                        case 1:
                            handler.onLeaveChannel(stats);
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        @Override
        public void fillAudioJbStatistics(final AudioJbStatistics.Builder builder) {
            builder.audioJbMode(audioJbMode);
        }

        @Override
        public void fillSessionStatistics(final SessionStatistics.Builder builder) {
            AudioConfigStats audioConfigStats;
            AudioStats audioStats;

            // Without an audio processor or media engine, empty pooled objects stand in so the
            // builder always gets values. In that case the byte totals stay 0.
            if (audioProcessor != null) {
                audioConfigStats = audioProcessor.getAudioConfigStats();
                audioStats = audioProcessor.getAudioStats();
            } else {
                audioConfigStats = AudioConfigStats.obtain();
                audioStats = AudioStats.obtain();
            }
            SessionInfo info;
            NetStatInfo netStatInfo;
            long totalAudioRxBytes = 0, totalAudioTxBytes = 0;
            if (mediaEngine != null) {
                info = mediaEngine.getSessionInfo();
                netStatInfo = mediaEngine.getNetStatInfo();
                totalAudioRxBytes = mediaEngine.getSessionTotalRecvBytes();
                totalAudioTxBytes = mediaEngine.getSessionTotalSendBytes();
            } else {
                info = SessionInfo.obtain();
                netStatInfo = NetStatInfo.obtain();
            }

            // set video stats
            final VideoFormat videoRxFormat = videoEngine.getVideoFormat(0);
            final String videoRxCodecStats = videoEngine.getRxCodecStats();
            ProfileManager.getSetter().setVideoRxCodec(videoRxCodecStats);
            builder.rtt(netStatInfo.getRtt())
                    .rttVariance(netStatInfo.getRtt(), (int)netStatInfo.getRttVariance())
                    .videoFrameRate(videoFrameRate).maxBitrate((long)maxBitrate)
                    .videoRx(videoQuality, videoRxFormat.frameRate, videoRxCodecStats)
                    .audioFormat(audioStats.getRecordSampleRate(), netStatInfo.getAudioTxBitrate(), audioStats.getPlaybackSampleRate())
                    .audioDeviceMode(audioStats.getAudioDeviceMode())
                    .audioLossRate(netStatInfo.getAudioLossRate())
                    .audioLevels(audioStats.getPlayoutLevel(), audioStats.getCaptureLevel())
                    .bandwidth(netStatInfo.getTxBandwidth(), netStatInfo.getRxBandwidth(), netStatInfo.getTxLossRate(), netStatInfo.getRxLossRate(), netStatInfo.getTxJitter(), netStatInfo.getRxJitter())
                    .packetCounts(netStatInfo.getTxPacketCount(), netStatInfo.getRxPacketCount(), netStatInfo.getLostPacketCount())
                    .retransmits(netStatInfo.getTxRetransmits(), netStatInfo.getRxRetransmits())
                    .bandwidthEstimate(netStatInfo.getBandwidthEstimate()).pacingDelay(netStatInfo.getPacingDelay()).queueDelay(netStatInfo.getQueueDelay())
                    .totalRxBytes(totalAudioRxBytes).totalTxBytes(totalAudioTxBytes)
                    .audioRxPackets(netStatInfo.getAudioRxPackets()).audioTxPackets(netStatInfo.getAudioTxPackets())
                    .videoRxPackets(netStatInfo.getVideoRxPackets()).videoTxPackets(netStatInfo.getVideoTxPackets());

            // set general
            builder.general()
                    .setTurnIp(info.getTurnIp())
                    .setProxyIp(info.getProxyIp())
                    .setLive(liveMode && multiMode)
                    .setMeeting(multiMode)
                    .setChannelId(config.channel)
                    .setAudioJBStrategy(audioJbStrategy)
                    .setQosGrayScaleType1(qosGrayType1)
                    .setQosGrayScaleType2(arqMode)
                    .setQosGrayScaleType3(bweMode)
                    .setQosGrayScaleType4(qosGrayType4)
                    .setUid(config.userId)
                    .setConnectState(connectState)
                    .setPushUrl(liveMode && multiMode ? anchorId : "")
                    .setPeerToPeer(peerToPeer)
                    .setApmAecDelay(audioConfigStats.getAecDelay()).setApmAecNonlinear(audioConfigStats.getAecNonlinear())
                    .setApmAecType(audioConfigStats.getAecType()).setApmAecCompressLevel(audioConfigStats.getAecCompressLevel())
                    .setApmNsType(audioConfigStats.getNsType()).setApmNsLevel(audioConfigStats.getNsLevel())
                    .setLocalSimulcastModel(netStatInfo.getLocalSimulcastModel());

            // The list is iterated under its own monitor; any code that modifies
            // remoteSubscribeInfos must take the same lock.
            synchronized (remoteSubscribeInfos) {
                final Iterator<RemoteSubscribeLocalInfo> iterator = remoteSubscribeInfos.iterator();
                while (iterator.hasNext()) {
                    final RemoteSubscribeLocalInfo remoteSubscribeInfo = iterator.next();
                    final int videoType = remoteSubscribeInfo.getVideoType();
                    final VideoFormat simulcastVideoFormat = videoEngine.getVideoFormat(videoType);
                    builder.simulcastVideo(videoType,
                            netStatInfo.getSimulcastBitrate(videoType),
                            netStatInfo.getSimulcastPackets(videoType),
                            netStatInfo.getSimulcastLostPackets(videoType),
                            netStatInfo.getSimulcastRetransmits(videoType),
                            netStatInfo.getSimulcastTargetBitrate(videoType),
                            netStatInfo.getSimulcastActualBitrate(videoType),
                            getStatistics(videoType).bitrate,
                            getStatistics(videoType).frameRate,
                            netStatInfo.getSimulcastRtt(videoType), netStatInfo.getSimulcastJitter(videoType), netStatInfo.getSimulcastLossRate(videoType),
                            simulcastVideoFormat.width, simulcastVideoFormat.height,
                            netStatInfo.getSimulcastFecBitrate(videoType), netStatInfo.getSimulcastPaddingBitrate(videoType), netStatInfo.getSimulcastNackCount(videoType),
                            netStatInfo.getSimulcastPliCount(videoType));
                    // The encode info comes either from the engine or from the pool and is
                    // recycled every iteration, so no reference to it may outlive the loop body.
                    EncodeStatInfo encodeStatInfo = videoEngine.getEncodeStatInfo(videoType);
                    if (encodeStatInfo == null) {
                        encodeStatInfo = EncodeStatInfo.obtain();
                    }
                    builder.simulcastBitrate(videoType, netStatInfo.getSimulcastBitrate(videoType));
                    builder.videoEncode(videoType,
                            encodeStatInfo.getEncodedFrameRate(),
                            encodeStatInfo.getSkipFrameRate(),
                            encodeStatInfo.getEncodeTime(),
                            encodeStatInfo.getEncodeWidth(),
                            encodeStatInfo.getEncodeHeight(),
                            encodeStatInfo.getKeyFrameCount(),
                            encodeStatInfo.getEncoderType());
                    encodeStatInfo.recycle();
                }
            }

            // The builder has copied every value by this point. These objects go back to their
            // pools and must not be read afterwards.
            audioConfigStats.recycle();
            audioStats.recycle();
            netStatInfo.recycle();
            info.recycle();

            for (final long uid : remoteUsers.keySet()) {
                // The local user can appear in remoteUsers and is excluded from the per-remote
                // stats.
                if (uid == config.userId) {
                    continue;
                }
                RemoteClientStats stats = null;
                VideoJitterStats videoJitterStats = null;
                FrameStatistics videoStats = null;
                DecodeStatInfo decodeStats = null;
                if (videoEngine != null && mediaEngine != null) {
                    videoStats = videoEngine.getFrameStatistics(uid);
                    decodeStats = videoEngine.getDecodeStatInfo(uid);
                    stats = mediaEngine.getUserStats(uid);
                    videoJitterStats = mediaEngine.getVideoJitterBufferStats(uid);
                }
                if (stats == null) {
                    stats = RemoteClientStats.obtain();
                }
                if (videoJitterStats == null) {
                    videoJitterStats = VideoJitterStats.obtain();
                }

                // FrameStatistics is created with new rather than taken from a pool, so it is the
                // one object in this loop that is not recycled.
                if (videoStats == null) {
                    videoStats = new FrameStatistics();
                }
                if (decodeStats == null) {
                    decodeStats = DecodeStatInfo.obtain();
                }
                // When video from this uid is not subscribed, -1 marks freeze count and stuck
                // times as not measured, so they are not reported as a clean 0.
                if (!hasVideoSubscription(uid)) {
                    videoStats.freezeCount = -1;
                    videoJitterStats.setVideoStuckTimes(-1);
                }

                builder.remoteRxBitrate(uid, stats.getAudioRxBitrate(), stats.getVideoRxBitrate())
                        .remoteJitterBufferSize(uid, (int)videoJitterStats.getBufferedFrames())
                        .remoteReorder(uid, stats.getNetworkReorderDistribution(), stats.getReorderCount(), stats.getMaxReorderDistance())
                        .remoteVideoFrame(uid, videoStats.width, videoStats.height, videoStats.frameRate)
                        .remoteDecode(uid, decodeStats.getDecodeFrameRate(), decodeStats.getDecodeTime(), decodeStats.getDecoderType())
                        .remoteJitterDelay(uid, videoJitterStats.getAverageDelay(), videoJitterStats.getMaxDelay())
                        .remoteRtt(uid, stats.getRtt(), (int)stats.getRttVariance())
                        .remoteLoss(uid, stats.getAudioLossRate(), stats.getVideoLossRate(), stats.getAudioJitter(), stats.getVideoJitter())
                        .remoteRxPackets(uid, stats.getAudioRxPackets(), stats.getVideoRxPackets())
                        .remoteDroppedFrames(uid, (int)videoJitterStats.getDroppedFrames())
                        .remoteVideoFreeze(uid, videoStats.freezeCount)
                        .remoteFecRecovered(uid, stats.getAudioFecRecovered(), stats.getVideoFecRecovered());

                stats.recycle();
                videoJitterStats.recycle();
                decodeStats.recycle();
            }
        }

        @Override
        public int fillActiveUids(long[] uids) {
            // Returns 0, meaning no uids were filled, when there is no audio processor.
            return audioProcessor != null ? audioProcessor.setReportSpeakers(uids) : 0;
        }

        // A single set is reused: each call clears and refills it. A caller that needs the uids
        // past the next call must copy them.
        private HashSet<Long> subscribedUids = new HashSet<>();

        @Override
        public HashSet<Long> getSubscribedUids() {
            subscribedUids.clear();
            for (final RemoteSubscription remoteSub : localSessions.values()) {
                if (remoteSub.isSubscribed()) {
                    subscribedUids.add(remoteSub.getUid());
                }
            }
            return subscribedUids;
        }

        @Override
        public AudioRxInfo getAudioRxInfo(long uid) {
            AudioRxInfo audioRxInfo = null;
            if (mediaEngine != null) {
                audioRxInfo = mediaEngine.getAudioRxInfo(uid);
                // When audio is not subscribed, -1 marks the stuck interval as not measured rather
                // than zero.
                if (!audioSubscribed) {
                    audioRxInfo.setStuckTimeInterval(-1);
                }
            } else {
                audioRxInfo = AudioRxInfo.obtain();
            }
            return audioRxInfo;
        }

        @Override
        public AVSyncStat getAvSyncStat(long uid) {
            AVSyncStat syncStat = null;
            if (mediaEngine != null) {
                syncStat = mediaEngine.getAVSyncStat(uid);
            } else {
                syncStat = AVSyncStat.obtain();
            }
            return syncStat;
        }

        @Override
        public FrameStatistics getVideoRxInfo(long uid) {
            FrameStatistics videoRxInfo = videoEngine.getFrameStatistics(uid);
            if (videoRxInfo == null) {
                videoRxInfo = new FrameStatistics();
            }
            return videoRxInfo;
        }

        @Override
        public void postTask(UidConsumer builder, boolean shouldSkipSelf) {
            // remoteUsers is a ConcurrentHashMap, so users joining or leaving during this loop do
            // not throw. Such a user may or may not be visited.
            for (final long uid : remoteUsers.keySet()) {
                if (shouldSkipSelf && (uid == config.userId)) {
                    continue;
                }
                builder.accept(uid);
            }
        }

        @Override
        public boolean isUploadAllowed() {
            // Uploads follow joined2, not connected, which isSessionActive reports.
            return joined2;
        }
    };

    private void loadNativeLibrary() throws Error {
        NativeLibLoader.loadLibrary("nrtc_sdk");
        checkNativeVersion();
    }

    private void checkNativeVersion() throws Error {
        // The Java-side version code must equal the one compiled into the native library. A
        // mismatch throws an Error, and since this runs before any state is set, construction
        // stops there.
        if (IRtcEngine.versionCode() == NativeVersion.nativeBuildVersionCode()) {
            Log.d("RtcEngineImpl", "check nrtc_sdk.so ok");
        } else {
            throw new Error("native lib version wrong!!!");
        }
    }

    /**
     * Order matters here. initSdkState must run before anything that reads
     * EngineGlobals.appContext (permission checks, ConfigStore, locks, audio device). ConfigStore
     * is initialised before the monitor exists, so no stats callback can read ConfigStore first.
     */
    public RtcEngineImpl(Context context, String appKey, String logDir, EngineConfig engineConfig, IRtcEventHandler handler) throws Exception {
        Log.i("RtcEngineImpl", "RtcEngineImpl init create");
        if (!DeviceUtils2.isAtLeastJellyBean()) {
            throw new RuntimeException("Require sdk level 16 or higher!");
        }

        Preconditions.checkArgument(context != null, "Context is null!");
        Preconditions.checkArgument(handler != null, "Handler is null!");
        // Both logDir and appKey must be non-empty; null or "" fails here, before the native
        // library is loaded.
        Preconditions.checkArgument(StringUtils.isNotEmpty(logDir), "Log dir is empty!");
        Preconditions.checkArgument(StringUtils.isNotEmpty(appKey), "App key is empty!");
        Preconditions.checkArgument(engineConfig != null, "EngineConfig  is null!");
        loadNativeLibrary();
        Log.i("RtcEngineImpl", "RtcEngineImpl init load native library done");
        initSdkState(context, appKey, engineConfig.isLowEnergy(), engineConfig.getOsType());
        mainHandler = new Handler(Looper.getMainLooper());
        eventHandler = handler;
        this.logDir = logDir;
        initTrace();
        Log.i("RtcEngineImpl", "RtcEngineImpl init create trace done");
        DeviceEnvUtils.checkPermissions(EngineGlobals.appContext);
        DeviceEnvUtils.logBatteryOptimization(EngineGlobals.appContext);
        NrtcMiscUtils.logEnvironment();
        resetFields();
        connected.set(false);
        remoteUsers = new ConcurrentHashMap<>();
        lowEnergyPeers = new ConcurrentHashMap<>();

        String compatServer = "https://compat-server.example/cc/nrtc/v2";
        String statisticsServer = "http://stats-server.example/statistic/realtime/sdkinfo";
        final RtcServerAddresses serverAddresses = engineConfig.getServerAddresses();
        // With no server addresses, the built-in defaults stay. Each entry replaces its default
        // only when it passes isHttpUrl, and other values are ignored one by one.
        if (serverAddresses != null) {
            Trace.logInfo("RtcEngineImpl", serverAddresses.toString());
            if (NrtcMiscUtils.isHttpUrl(serverAddresses.roomServer)) {
                RoomServerClient.setRoomServerUrl(serverAddresses.roomServer);
            }
            if (NrtcMiscUtils.isHttpUrl(serverAddresses.statisticsServer)) {
                statisticsServer = serverAddresses.statisticsServer;
            }
            if (NrtcMiscUtils.isHttpUrl(serverAddresses.functionServer)) {
                FunctionServer.setServerUrl(serverAddresses.functionServer);
            }
            if (NrtcMiscUtils.isHttpUrl(serverAddresses.compatServer)) {
                compatServer = serverAddresses.compatServer;
            }
        }

        ConfigStore.init(EngineGlobals.appContext, compatServer);
        Trace.logInfo("RtcEngineImpl", "RtcEngineImpl init Compat init done");
        // Pushes the global error count into ConfigStore; initSdkState set it from audioRole,
        // which is still 0 at this point.
        ConfigStore.set(false, EngineGlobals.errorCount);

        VideoCodecPolicy.init();
        initEngines();

        Trace.logInfo("RtcEngineImpl", "RtcEngineImpl init create done");

        // Registration and lock acquisition happen only after the engines are built, so observers
        // and locks never see a half-built engine.
        EventNotifier.getInstance().register(this);
        setLocks(true);
        audioDevice = AudioDeviceController.getInstance(EngineGlobals.appContext);
        Trace.logInfo("RtcEngineImpl", "RtcEngineImpl init audioDeviceManager done");
        // Rotation events are delivered through mainHandler and forwarded to updateOrientation.
        networkMonitor = new OrientationMonitor(context, mainHandler) {
            @Override
            public void onEvent(int rotation) {
                updateOrientation(rotation);
            }
        };
        boolean enableCrashCatch = CrashCatchPrefs.isCrashCatchEnabled(context);
        // The crash handler is installed only when the stored preference enables it, and it writes
        // under the same logDir as the trace.
        if (enableCrashCatch) {
            CrashHandler.init(context, this.logDir);
        }
        Trace.logInfo("RtcEngineImpl", "enableCrashCatch from share: " + enableCrashCatch);
        // The monitor and videoCapturer are exclusive: exactly one is created, chosen by
        // EngineGlobals.videoEnabled, which initSdkState set from engineConfig.isLowEnergy().
        // Whenever videoEnabled is true, monitor is null, so code that reaches either of them must
        // check which one exists.
        if (!EngineGlobals.videoEnabled) {
            monitor = new StatisticsMonitor(appKey, statisticsServer, statsListener);
        } else {
            monitor = null;
            videoCapturer = new EncodeStatsUpdater(new ForwardingSetCallback(this));
        }
        networkMonitor2 = LogFileMonitor.create(this.logDir);
        initEglContext();
        initAudioEffect();

        ReportScheduler.getInstance().start();
        DeviceInfoReporter.reportDeviceInfo();

        debugHelper = LocalVideoDeviceFactory.create();

        Trace.logInfo("RtcEngineImpl", "RtcEngineImpl init done");
    }

    /**
     * Requires videoEngine, mediaEngine and videoCapturer to be non-null, so it only fits the
     * branch where the constructor built videoCapturer. A missing encode stat is replaced by an
     * empty pooled instance, and whichever instance is used is recycled once its rates have been
     * copied to the native engine.
     */
    private void reportEncodeStats(final Set<Integer> videoTypeSet) {
        for (final int videoType : videoTypeSet) {
            final EncodeStatInfo encodeStatInfo = videoEngine.getEncodeStatInfo(videoType);
            final EncodeStatInfo info = encodeStatInfo == null ? EncodeStatInfo.obtain() : encodeStatInfo;
            mediaEngine.setVideoRealInfo(videoCapturer.getEncodeStat(videoType), videoType, info.getEncodedFrameRate(), info.getSkipFrameRate());
            info.recycle();
        }
    }

    private void initSdkState(Context context, String appKey, boolean videoEnabled, int clientType) {
        // The application context is stored so that a passed-in Activity is not kept alive by the
        // global.
        EngineGlobals.appContext = context.getApplicationContext();
        EngineGlobals.sessionId = appKey;
        EngineGlobals.audioEnabled = false;
        // elapsedRealtime is monotonic and counts deep sleep, so durations measured from this
        // start are immune to wall-clock changes.
        EngineGlobals.startTime = SystemClock.elapsedRealtime();
        EngineGlobals.errorCount = audioRole;
        EngineGlobals.videoEnabled = videoEnabled;
        EngineGlobals.clientType = clientType;
    }

    private void onAudioDeviceChanged(final int type, final int state, final Set<Integer> deviceSet, final boolean isAuto) {
        // The device id is recorded and the audio processor is told synchronously on the caller's
        // thread. Only the app callback is posted to the main thread.
        ConfigStore.setDeviceId(type);
        if (audioProcessor != null) {
            audioProcessor.onDeviceChanged(type, state);
        }
        postToHandler(mainHandler, new HandlerTask(eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onAudioDeviceChanged(type, deviceSet, isAuto);
            }
        });
    }

    private void setLocks(boolean enable) {
        // Without the WAKE_LOCK permission, neither lock is taken or released; both calls are
        // skipped.
        if (PermissionUtils.hasWakeLockPermission(EngineGlobals.appContext)) {
            setWifiLock(enable);
            setPartialWakeLock(enable);
        }
    }

    /**
     * The wake lock has no timeout. It stays held until setPartialWakeLock(false) runs.
     */
    @SuppressLint("WakelockTimeout")
    private void setPartialWakeLock(boolean enable) {
        Trace.logInfo("RtcEngineImpl", (enable ? "acquire" : "release") + " partial wake lock");

        if (enable) {
            PowerManager pm = (PowerManager)EngineGlobals.appContext.getSystemService(Context.POWER_SERVICE);
            if (wakeLock == null && pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.netease.nrtc::wakeLock");
                // Because the lock is not reference counted, one release undoes any number of
                // acquires. The isHeld check keeps repeated enables from acquiring it again.
                wakeLock.setReferenceCounted(false);
            }
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } else {
            if (wakeLock != null && wakeLock.isHeld()) {
                // Clearing the field makes the next enable build a fresh lock.
                wakeLock.release();
                wakeLock = null;
            }
        }
    }

    private void setWifiLock(boolean enable) {

        Trace.logInfo("RtcEngineImpl", (enable ? "acquire" : "release") + " high performance wifi lock");
        if (enable) {
            WifiManager wifiManager = (WifiManager)EngineGlobals.appContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                // A new high-performance lock object is created on every enable call, and like the
                // wake lock it is not reference counted.
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "com.netease.nrtc::wifiLock");
                wifiLock.setReferenceCounted(false);
                if (!wifiLock.isHeld()) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo != null) {
                        NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                        // The lock is acquired only while Wi-Fi is obtaining an address or
                        // connected. Otherwise the lock exists but stays unheld, and the release
                        // path skips it.
                        if (state == NetworkInfo.DetailedState.OBTAINING_IPADDR
                                || state == NetworkInfo.DetailedState.CONNECTED) {
                            wifiLock.acquire();
                        }
                    }
                }
            }
        } else {
            if (wifiLock != null && wifiLock.isHeld()) {
                // Clearing the field after release leaves no held lock behind for the next enable.
                wifiLock.release();
                wifiLock = null;
            }
        }
    }
}
