/*
 * Implements the engine behind IRtcEngine: it builds the native media engine, the voice engine and
 * the video engine, and drives one channel at a time through engineStatus, which moves 1 to 2 to 3
 * in joinChannel and 3 to 4 to 1 in leaveChannelInternal. Most public calls are synchronized on
 * the instance and check engineStatus or the connected flag before acting. Native callbacks arrive
 * through the NEMediaEngineSink and device listener methods, are mostly moved onto EngineThread or
 * BackgroundExecutor tasks, and reach the app as HandlerTask posts on the main-thread handler. A
 * join logs in, the login answer may start relogins, and the first connect info fixes codecs and
 * protocol version before voice and video sending start and queued peer joins are replayed.
 * remoteUsers (which also holds the local uid once connected), localSessions and
 * remoteSubscribeInfos carry per-channel state; statistics go to a StatisticsMonitor, or in
 * low-energy mode to an EncodeStatsUpdater instead.
 */
package com.netease.nrtc.engine.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.netease.nrtc.base.DeviceUtils2;
import com.netease.nrtc.base.HandlerUtils;
import com.netease.nrtc.base.NativeLibLoader;
import com.netease.nrtc.base.PermissionUtils;
import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.VideoResolution;
import com.netease.nrtc.base.crypto.Md5Utils;
import com.netease.nrtc.base.function.UidConsumer;
import com.netease.nrtc.base.HandlerUtils.HandlerHelper;
import com.netease.nrtc.base.HandlerUtils.EngineThread;
import com.netease.nrtc.base.HandlerUtils.BackgroundExecutor;
import com.netease.nrtc.compat.ConfigKey;
import com.netease.nrtc.compat.ConfigStore;
import com.netease.nrtc.config.AccountInfo;
import com.netease.nrtc.debug.LocalVideoDevice;
import com.netease.nrtc.debug.LocalVideoDeviceFactory;
import com.netease.nrtc.engine.rawapi.EngineConfig;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.IRtcRoomServerHandler;
import com.netease.nrtc.engine.rawapi.RtcAgcConfig;
import com.netease.nrtc.engine.rawapi.RtcAgcMode;
import com.netease.nrtc.engine.rawapi.RtcAudioCodec;
import com.netease.nrtc.engine.rawapi.RtcCode;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcLiveCompositingLayout;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.engine.rawapi.RtcServerAddresses;
import com.netease.nrtc.engine.rawapi.VoiceRxStatistics;
import com.netease.nrtc.internal.ClientSocks5Info;
import com.netease.nrtc.internal.ConnectInfo;
import com.netease.nrtc.internal.EngineCodeMapper;
import com.netease.nrtc.internal.LoginExtraConfig;
import com.netease.nrtc.internal.LoginResInfo;
import com.netease.nrtc.internal.NEMediaEngine;
import com.netease.nrtc.internal.NEMediaEngineConfig;
import com.netease.nrtc.internal.NEMediaEngineSink;
import com.netease.nrtc.internal.PeopleJoinInfo;
import com.netease.nrtc.internal.ProcessingConfig;
import com.netease.nrtc.internal.PublishVideoProfile;
import com.netease.nrtc.internal.RemoteSubscribeLocalInfo;
import com.netease.nrtc.internal.SessionInfo;
import com.netease.nrtc.monitor.ApiUsageMonitor;
import com.netease.nrtc.monitor.CameraMonitor;
import com.netease.nrtc.monitor.ForegroundMonitor;
import com.netease.nrtc.monitor.FunctionServer;
import com.netease.nrtc.monitor.StatisticsMonitor;
import com.netease.nrtc.monitor.statistics.AudioJbStatistics;
import com.netease.nrtc.monitor.statistics.SessionStatistics;
import com.netease.nrtc.monitor.statistics.StreamStatistics;
import com.netease.nrtc.profile.ProfileManager;
import com.netease.nrtc.rec.LocalRecorder.AvRecordController;
import com.netease.nrtc.rec.LocalRecorder.RecordListener;
import com.netease.nrtc.rec.LocalRecorder;
import com.netease.nrtc.rec.impl.RecEngine;
import com.netease.nrtc.reporter.BaseReporter;
import com.netease.nrtc.reporter.audiodump.AudioDumpReporter;
import com.netease.nrtc.reporter.batch.ActionItem;
import com.netease.nrtc.reporter.batch.ReportEvent;
import com.netease.nrtc.reporter.batch.ReportScheduler;
import com.netease.nrtc.reporter.crash.CrashHandler;
import com.netease.nrtc.TelemetryManager;
import com.netease.nrtc.reporter.deviceinfo.DeviceInfoReporter;
import com.netease.nrtc.reporter.feedback.FeedbackReporter;
import com.netease.nrtc.reporter.login.LoginReportInfo;
import com.netease.nrtc.reporter.login.LoginReporter;
import com.netease.nrtc.reporter.netdetect.TimeoutReporter;
import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.sdk.audio.IPlayAudioCallBack;
import com.netease.nrtc.sdk.audio.IRemoteAudioCallBack;
import com.netease.nrtc.sdk.common.EglContextWrapper;
import com.netease.nrtc.sdk.common.VideoFilterParameter;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.sdk.NRtcConstants;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.sdk.video.VideoFrame;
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
import com.netease.nrtc.utility.NativeVersion;
import com.netease.nrtc.utility.NrtcMiscUtils;
import com.netease.nrtc.utility.OrientationMonitor;
import com.netease.nrtc.utility.PerfTimer;
import com.netease.nrtc.utility.RtcConfigValidator;
import com.netease.nrtc.utility.SharedMiscThread;
import com.netease.nrtc.utility.ThreadStrategyProvider.ThreadStrategy;
import com.netease.nrtc.utility.ThreadStrategyProvider;
import com.netease.nrtc.utility.audio.AudioPolicy;
import com.netease.nrtc.utility.event.EngineEventCenter;
import com.netease.nrtc.utility.logging.LogFileMonitor;
import com.netease.nrtc.utility.network.NetworkChangeMonitor;
import com.netease.nrtc.utility.network.NetworkTypeDetector;
import com.netease.nrtc.utility.observer.EventNotifier;
import com.netease.nrtc.utility.telephony.CallStateMonitor;
import com.netease.nrtc.utility.video.VideoProfileManager;
import com.netease.nrtc.utility.video.VideoUtils;
import com.netease.nrtc.video.EncodeStatsUpdater;
import com.netease.nrtc.video.codecpolicy.FrameStatistics;
import com.netease.nrtc.video.codecpolicy.ReceiverConfig;
import com.netease.nrtc.video.codecpolicy.ResolutionTable;
import com.netease.nrtc.video.codecpolicy.ResolutionUtils;
import com.netease.nrtc.video.codecpolicy.VideoCodecPolicy;
import com.netease.nrtc.video.codecpolicy.VideoEngine;
import com.netease.nrtc.video.codecpolicy.VideoFormat;
import com.netease.nrtc.video.render.IVideoRender;
import com.netease.nrtc.voice.AudioEventListener;
import com.netease.nrtc.voice.AudioMixing;
import com.netease.nrtc.voice.VoiceEngine;
import com.netease.nrtc.voice.codec.AudioCodecSettings;
import com.netease.nrtc.voice.config.AudioDeviceConfig;
import com.netease.nrtc.voice.device.AudioDeviceParameters;
import com.netease.nrtc.voice.device.compat.AudioDeviceController;
import com.netease.nrtc.voice.effect.AudioEffectLoader;
import com.netease.nrtc.voice.frame.WrappedNativeAudioFrame;
import com.netease.nrtc.voice.device.AudioEffectsPolicy;
import com.netease.yunxin.base.annotation.Privilege;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;

/**
 * Engine status lives in engineStatus. Settings calls such as setAutoPublish are accepted only
 * while it is 1, before joinChannel. Publish and subscribe calls require 3, which their log
 * messages call running.
 */
public class RtcEngineImpl extends IRtcEngine implements AudioFrameHandler,
        NEMediaEngineSink, LocalRecorder.RecordListener, LocalRecorder.AvRecordController,
        EventNotifier.Observer, ReceiverConfig, AudioEventListener,
        NetworkChangeMonitor.NetworkChangeListener, CallStateMonitor.CallStateListener,
        VideoProfileManager.Listener,
        AudioDeviceController.StateListener {

    /**
     * Runnable posted to mainHandler for one app callback. It captures the event handler when it
     * is created, so a task built after dispose has set eventHandler to null simply does nothing
     * when it runs, instead of throwing.
     */
    private abstract static class HandlerTask implements Runnable {
        private IRtcEventHandler handler;

        public HandlerTask(IRtcEventHandler handler) {
            this.handler = handler;
        }

        abstract void dispatch(IRtcEventHandler handler);

        @Override
        public void run() {
            if(this.handler != null) {
                this.dispatch(this.handler);
            }

        }
    }

    /**
     * Static, so every instance shares it. handleConnected sets it to the lower of the two
     * protocol versions in the first connect info, and startVoiceSend reads it when choosing the
     * extra codec parameter, which is why it must be set before voice sending starts.
     */
    private static volatile int negotiatedProtocolVersion;
    private IRtcEventHandler eventHandler;
    private String logDir;
    private RtcConfig config;
    /**
     * Keyed by uid. handleConnected adds the local user with the negotiated protocol version, so
     * the per-user loops in this class skip config.userId. The map is created in the constructor
     * and emptied by clearSessions at the start of each join, not at leave, so
     * leaveChannelInternal can still walk it during teardown.
     */
    private Map<Long, PeerSession> remoteUsers;
    /**
     * The subset of remoteUsers whose join info reported power mode 0; it is filled by
     * handlePeerJoined and emptied together with remoteUsers.
     */
    private Map<Long, PeerSession> lowEnergyPeers;
    private NEMediaEngine mediaEngine;
    private LocalRecorder localRecorder;
    private boolean recording;
    private VoiceEngine audioProcessor;
    /**
     * Reused by onReportSpeaker to hand speaker uids to the app; it is reallocated only when a
     * report has more entries than it can hold.
     */
    private long[] speakerUids;
    private int[] speakerVolumes;
    private AudioDeviceController audioDevice;
    private VideoEngine videoEngine;
    private int channelProfile;
    private int userRole;
    private int videoMode = 1;
    private int audioMode;
    private boolean speakerOn;
    private int streamType;
    private Handler mainHandler;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;
    private EngineState engineState = new EngineState();
    private AtomicBoolean connected = new AtomicBoolean(false);
    private AtomicBoolean joined = new AtomicBoolean(false);
    private AtomicBoolean destroyed = new AtomicBoolean(false);
    private AtomicInteger callCounter = new AtomicInteger(0);
    private AtomicBoolean released = new AtomicBoolean(false);
    private OrientationMonitor orientationMonitor;
    /**
     * Last orientation in degrees pushed to the video engine by updateOrientation. It starts at
     * -1, which no computed value can equal, so the first rotation event always reaches the video
     * engine.
     */
    private int currentRole = -1;
    private boolean videoEnabled = false;
    private boolean peerToPeer = false;
    /**
     * Result code of the most recent login answer, copied into the general session statistics.
     */
    private int connectState;
    private String extraInfo = "";
    private final StatisticsMonitor monitor;
    private LogFileMonitor logFileMonitor;
    /**
     * Written only by setChannelProfile, with 0 or 1, and mirrored into EngineGlobals.audioRole;
     * isAudioSending requires it to be 1 together with high-quality audio.
     */
    private volatile int audioRole = 0; //外部设定
    private AtomicInteger lastNetworkType = new AtomicInteger(-1);
    private int videoQualityStrategy = 2;
    private int roleMode = 1;
    /**
     * Per stream type, the bitrate and frame rate the media engine last requested.
     * requestVideoBitrate fills it through getStatistics and fillSessionStatistics reads it back
     * for each subscribed stream.
     */
    private volatile SparseArray<StreamStatistics> statisticsMap = new SparseArray<>(3);
    private int audioJbStrategy = 2;
    private int qosTurnOffVideo = 3;
    private int qosMinKeepAudioMode = 3;
    private int arqMode = 2;
    private int qosVideoInitBitrateMode = 1;
    private boolean fastDispose = false;
    private int bweMode = 1;
    /**
     * Joins that arrived before the first connect info. handlePeerJoined queues them here and
     * handleConnected replays and clears them once the connection exists.
     */
    private LongSparseArray<PeopleJoinInfo> peopleJoinInfos = new LongSparseArray<>();
    private AudioEffectLoader audioEffectLoader;
    /**
     * Our video subscriptions, one entry per remote uid: the stream types that user publishes and
     * the type we subscribed to, maintained by updateSubscription from the publish and subscribe
     * callbacks.
     */
    private Map<Long, RemoteSubscription> localSessions = new ConcurrentHashMap<>(6);
    /**
     * The streams remote users currently take from us. onRemoteSubscribeCallback replaces its
     * contents, and every reader and writer locks the list object itself, since it is read while
     * session statistics are built and written from media engine callbacks.
     */
    private final List<RemoteSubscribeLocalInfo> remoteSubscribeInfos = new ArrayList<>(3);
    /**
     * Becomes true only after a publish the media engine accepted, and false again after a
     * successful unpublish or when clearSessions runs at the next join.
     */
    private volatile boolean videoPublished;
    /**
     * Follows the result codes of the active-audio subscribe and unsubscribe callbacks; a failed
     * result leaves it unchanged.
     */
    private volatile boolean audioSubscribed;
    private EglContextWrapper eglContext;
    private ProcessingConfig processingConfig = new ProcessingConfig();
    private boolean localAudioEnabled = true;
    private boolean localVideoEnabled = true;
    private int scalingMode = 1;
    private int rotationOffset = 0;
    private LocalVideoDevice localVideoDevice;
    private int audioRouteMode = 1;
    private int videoRenderMode = 1;
    private EncodeStatsUpdater encodeStatsUpdater;
    private int degradationMode = 2;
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
    private int audioProfile = 2;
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
    /**
     * The bridge through which StatisticsMonitor pulls numbers from the engines and pushes
     * finished reports back. It is passed only to the monitor built in the constructor, so in
     * low-energy mode, where no monitor exists, none of these methods is called.
     */
    private final StatisticsMonitor.MonitorListener statsListener = new StatisticsMonitor.MonitorListener() {

        @Override
        public boolean isSessionActive() {
            // Statistics are collected only after handleConnected has set connected.
            return connected.get();
        }

        @Override
        public void reportSession(final SessionStats stats) {
            // States 0 and 2 reach the app as onSessionStats, state 1 as onLeaveChannel; any other
            // state only gets the profile dump attached and is then dropped by the switch below.
            final int state = stats.sessionState;

            // Only state 0 feeds values back into the native engine. The encode usage threshold is
            // 55 percent, unless hardware encoding is on, in which case the stored
            // HIGH_ENCODE_USAGE_THRESHOLD is used with 55 as its default.
            if (state == 0) {
                final int defaultTarget = videoEngine.isHardwareEncoding()
                        ? ConfigStore.getInt(ConfigKey.HIGH_ENCODE_USAGE_THRESHOLD, 55) : 55;
                mediaEngine.setHighEncodeUsageThresholdPercent(defaultTarget);

                // Each simulcast stream's measured encoded bitrate and frame rates are reported
                // back so the media engine sees what the encoder actually produced.
                for (SessionStats.SimulcastVideo video : stats.simulcastVideos) {
                    mediaEngine.setVideoRealInfo(video.txVideoEncodedBitrate, video.videoType, video.txVideoEncodedFrameRate, video.txVideoSkipFrameRate);
                }
            }
            // The profile dump is taken on the calling thread before the post, so the app sees the
            // profile values of the moment the report was built, not of the moment it is
            // delivered.
            stats.profileDump = ProfileManager.getGetter().dump();
            post(mainHandler, new HandlerTask(eventHandler) {
                @Override
                void dispatch(IRtcEventHandler handler) {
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
            builder.audioJbMode(videoQualityStrategy);
        }

        // Every data source falls back to an empty pooled instance from obtain() when its engine
        // is missing, so the long builder chain never reads null; each pooled object is recycled
        // as soon as its values have been copied into the builder.
        @Override
        public void fillSessionStatistics(final SessionStatistics.Builder builder) {
            AudioConfigStats audioConfigStats;
            AudioStats audioStats;

            if (audioProcessor != null) {
                audioConfigStats = audioProcessor.getAudioConfigStats();
                audioStats = audioProcessor.getAudioStats();
            } else {
                audioConfigStats = AudioConfigStats.obtain();
                audioStats = AudioStats.obtain();
            }
            SessionInfo info;
            NetStatInfo netStatInfo;
            // The byte totals stay 0 when there is no media engine to ask.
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
            // The receive codec description is also handed to the profile setter so the profile
            // dump carries it.
            final String videoRxCodecStats = videoEngine.getRxCodecStats();
            ProfileManager.getSetter().setVideoRxCodec(videoRxCodecStats);
            // The RTT variance call is given both the RTT and the variance, truncated to int.
            builder.rtt(netStatInfo.getRtt())
                    .rttVariance(netStatInfo.getRtt(), (int)netStatInfo.getRttVariance())
                    .videoFrameRate(videoFrameRate).maxBitrate((long)maxBitrate)
                    .videoRx(videoQuality, videoRxFormat.frameRate, videoRxCodecStats)
                    .audioFormat(audioStats.getRecordSampleRate(), netStatInfo.getAudioSendBitrateKbps(), audioStats.getPlaybackSampleRate())
                    .audioDeviceMode(audioStats.getAudioDeviceMode())
                    .audioLossRate(netStatInfo.getAudioLostRate())
                    .audioLevels(audioStats.getMaxPlayoutEnergy(), audioStats.getMaxCapturedEnergy())
                    .bandwidth(netStatInfo.getTxBandwidth(), netStatInfo.getRxBandwidth(), netStatInfo.getTxLossRate(), netStatInfo.getRxLossRate(), netStatInfo.getTxJitter(), netStatInfo.getRxJitter())
                    .packetCounts(netStatInfo.getTxPacketCount(), netStatInfo.getRxPacketCount(), netStatInfo.getLostPacketCount())
                    .retransmits(netStatInfo.getTxRetransmits(), netStatInfo.getRxRetransmits())
                    .bandwidthEstimate(netStatInfo.getBwMaxKbps()).pacingDelay(netStatInfo.getVideoPacerDelay()).queueDelay(netStatInfo.getSendBufferTimeMs())
                    .totalRxBytes(totalAudioRxBytes).totalTxBytes(totalAudioTxBytes)
                    .audioRxPackets(netStatInfo.getAudioRxPackets()).audioTxPackets(netStatInfo.getAudioTotalPtks())
                    .videoRxPackets(netStatInfo.getVideoRxPackets()).videoTxPackets(netStatInfo.getVideoTotalPtks());

            // set general
            builder.general()
                    .setTurnIp(info.getTurnIp())
                    .setProxyIp(info.getProxyIp())
                    .setLive(liveMode && multiMode)
                    .setMeeting(multiMode)
                    .setChannelId(config.channel)
                    .setAudioJBStrategy(audioJbStrategy)
                    .setQosGrayScaleType1(qosVideoInitBitrateMode)
                    .setQosGrayScaleType2(arqMode)
                    .setQosGrayScaleType3(bweMode)
                    .setQosGrayScaleType4(qosTurnOffVideo)
                    .setUid(config.userId)
                    .setConnectState(connectState)
                    .setPushUrl(liveMode && multiMode ? anchorId : "")
                    .setPeerToPeer(peerToPeer)
                    .setApmAecDelay(audioConfigStats.getApmAecDelay()).setApmAecNonlinear(audioConfigStats.getApmAecNonlinear())
                    .setApmAecType(audioConfigStats.getApmAecType()).setApmAecCompressLevel(audioConfigStats.getApmAecCompressLevel())
                    .setApmNsType(audioConfigStats.getApmNsType()).setApmNsLevel(audioConfigStats.getApmNsLevel())
                    .setLocalSimulcastModel(netStatInfo.getSimulcastStreamMode());

            // Holds the list's own lock while iterating, because onRemoteSubscribeCallback may
            // swap its contents from another callback; one simulcast row and one encode row are
            // written for each stream type a remote user subscribes to.
            synchronized (remoteSubscribeInfos) {
                final Iterator<RemoteSubscribeLocalInfo> iterator = remoteSubscribeInfos.iterator();
                while (iterator.hasNext()) {
                    final RemoteSubscribeLocalInfo remoteSubscribeInfo = iterator.next();
                    final int videoType = remoteSubscribeInfo.getType();
                    final VideoFormat simulcastVideoFormat = videoEngine.getVideoFormat(videoType);
                    builder.simulcastVideo(videoType,
                            netStatInfo.getVideoSendBitrateKbps(videoType),
                            netStatInfo.getSimulcastPackets(videoType),
                            netStatInfo.getSimulcastLostPackets(videoType),
                            netStatInfo.getSimulcastRetransmits(videoType),
                            netStatInfo.getSimulcastTargetBitrate(videoType),
                            netStatInfo.getSimulcastActualBitrate(videoType),
                            getStatistics(videoType).requestBitrate,
                            getStatistics(videoType).requestFrameRate,
                            netStatInfo.getSimulcastRtt(videoType), netStatInfo.getSimulcastJitter(videoType), netStatInfo.getSimulcastLossRate(videoType),
                            simulcastVideoFormat.width, simulcastVideoFormat.height,
                            netStatInfo.getSimulcastFecBitrate(videoType), netStatInfo.getSimulcastPaddingBitrate(videoType), netStatInfo.getSimulcastNackCount(videoType),
                            netStatInfo.getSimulcastPliCount(videoType));
                    // A stream without encoder data yet gets an empty pooled instance, which is
                    // recycled the same way as a real one.
                    EncodeStatInfo encodeStatInfo = videoEngine.getEncodeStatInfo(videoType);
                    if (encodeStatInfo == null) {
                        encodeStatInfo = EncodeStatInfo.obtain();
                    }
                    builder.simulcastBitrate(videoType, netStatInfo.getVideoSendBitrateKbps(videoType));
                    builder.videoEncode(videoType,
                            encodeStatInfo.getEncodeFrameRate(),
                            encodeStatInfo.getSkipFrameRate(),
                            encodeStatInfo.getEncodeDelay(),
                            encodeStatInfo.getEncodeWidth(),
                            encodeStatInfo.getEncodeHeight(),
                            encodeStatInfo.getKeyFrameCount(),
                            encodeStatInfo.getEncoderType());
                    encodeStatInfo.recycle();
                }
            }

            // The shared stats objects are recycled here, after their last use above; nothing
            // later in this method may read them.
            audioConfigStats.recycle();
            audioStats.recycle();
            netStatInfo.recycle();
            info.recycle();

            // One set of per-user rows for each remote user; the local entry that handleConnected
            // placed in remoteUsers is skipped.
            for (final long uid : remoteUsers.keySet()) {
                if (uid == config.userId) {
                    continue;
                }
                RemoteClientStats stats = null;
                VideoJitterStats videoJitterStats = null;
                FrameStatistics videoStats = null;
                DecodeStatInfo decodeStats = null;
                // Without either engine all four lookups stay null and the empty fallbacks below
                // are used, so every remote user still gets a full row of defaults.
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

                if (videoStats == null) {
                    videoStats = new FrameStatistics();
                }
                if (decodeStats == null) {
                    decodeStats = DecodeStatInfo.obtain();
                }
                // For a user whose video we do not subscribe, freeze and stuck counts are reported
                // as -1 instead of a misleading 0.
                if (!hasVideoSubscription(uid)) {
                    videoStats.freezeCount = -1;
                    videoJitterStats.setVideoStuckTimes(-1);
                }

                // Each builder method adds one value keyed by uid, so the report holds one
                // complete row per remote user.
                builder.remoteRxBitrate(uid, stats.getAudioRxBitrate(), stats.getVideoRxBitrate())
                        .remoteJitterBufferSize(uid, (int)videoJitterStats.getBufferedFrames())
                        .remoteReorder(uid, stats.getNetworkReorderDistribution(), stats.getDisOrderCount(), stats.getDisOrderScale())
                        .remoteVideoFrame(uid, videoStats.width, videoStats.height, videoStats.frameRate)
                        .remoteDecode(uid, decodeStats.getDecodeFrameRate(), decodeStats.getDecodeTime(), decodeStats.getDecoderType())
                        .remoteJitterDelay(uid, videoJitterStats.getAverageDelay(), videoJitterStats.getMaxDelay())
                        .remoteRtt(uid, stats.getRtt(), (int)stats.getRttVariance())
                        .remoteLoss(uid, stats.getAudioLossRate(), stats.getVideoLossRate(), stats.getAudioJitter(), stats.getVideoJitter())
                        .remoteRxPackets(uid, stats.getAudioRxPackets(), stats.getVideoRxPackets())
                        .remoteDroppedFrames(uid, (int)videoJitterStats.getDroppedFrames())
                        .remoteVideoFreeze(uid, videoStats.freezeCount)
                        .remoteFecRecovered(uid, stats.getAudioFecRecovered(), stats.getVideoFecRecovered());

                // The three pooled objects are recycled here; the FrameStatistics is not handed
                // back to any pool.
                stats.recycle();
                videoJitterStats.recycle();
                decodeStats.recycle();
            }
        }

        @Override
        public int fillActiveUids(long[] uids) {
            // Lets the monitor learn which users the voice engine is mixing; without a voice
            // engine the answer is 0.
            return audioProcessor != null ? audioProcessor.queryMixedChannels(uids) : 0;
        }

        // One set reused across calls: getSubscribedUids clears and refills it each time, so a
        // caller that keeps the returned set sees it change on the next call.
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
                // When audio is not subscribed the stuck interval is set to -1, so the report does
                // not show 0 for a stream that is not being received.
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
            // A user without frame statistics yet gets an empty FrameStatistics rather than null.
            FrameStatistics videoRxInfo = videoEngine.getFrameStatistics(uid);
            if (videoRxInfo == null) {
                videoRxInfo = new FrameStatistics();
            }
            return videoRxInfo;
        }

        @Override
        public void postTask(UidConsumer builder, boolean shouldSkipSelf) {
            // Applies the consumer once per uid in remoteUsers, optionally leaving out the local
            // user that handleConnected added.
            for (final long uid : remoteUsers.keySet()) {
                if (shouldSkipSelf && (uid == config.userId)) {
                    continue;
                }
                builder.accept(uid);
            }
        }

        @Override
        public boolean isUploadAllowed() {
            // Uploads follow videoPublished, not connected, which isSessionActive reports.
            return videoPublished;
        }
    };

    /**
     * Loads nrtc_sdk and then verifies it; the Error thrown on a mismatch propagates out of the
     * constructor and no engine is built.
     */
    private void loadNativeLibrary() throws Error {
        NativeLibLoader.loadLibrary("nrtc_sdk");
        checkNativeVersion();
    }

    private void checkNativeVersion() throws Error {
        // The Java build version must equal the loaded native library's build version exactly; any
        // difference aborts construction.
        if (IRtcEngine.versionCode() == NativeVersion.nativeBuildVersionCode()) {
            Log.d("RtcEngineImpl", "check nrtc_sdk.so ok");
        } else {
            throw new Error("native lib version wrong!!!");
        }
    }

    /**
     * Order matters here: arguments are checked and the native library loaded before anything
     * else, initSdkState fills EngineGlobals before ConfigStore, the engines and the monitors read
     * it, and initEngines must run before initEglContext and initAudioEffect, which use
     * videoEngine and voiceEngine.
     */
    public RtcEngineImpl(Context context, String appKey, String logDir, EngineConfig engineConfig, IRtcEventHandler handler) throws Exception {
        Log.i("RtcEngineImpl", "RtcEngineImpl init create");
        // Android API level 16 is the floor; older devices get a RuntimeException before any
        // argument is checked.
        if (!DeviceUtils2.isAtLeastJellyBean()) {
            throw new RuntimeException("Require sdk level 16 or higher!");
        }

        // The argument checks run before the native library is loaded, so a bad argument fails
        // without loading anything.
        Preconditions.checkArgument(context != null, "Context is null!");
        Preconditions.checkArgument(handler != null, "Handler is null!");
        Preconditions.checkArgument(StringUtils.isNotEmpty(logDir), "Log dir is empty!");
        Preconditions.checkArgument(StringUtils.isNotEmpty(appKey), "App key is empty!");
        Preconditions.checkArgument(engineConfig != null, "EngineConfig  is null!");
        loadNativeLibrary();
        Log.i("RtcEngineImpl", "RtcEngineImpl init load native library done");
        initSdkState(context, appKey, engineConfig.isLowEnergy(), engineConfig.getOsType());
        // All app callbacks are posted to the main looper through this handler.
        mainHandler = new Handler(Looper.getMainLooper());
        eventHandler = handler;
        this.logDir = logDir;
        initTrace();
        Log.i("RtcEngineImpl", "RtcEngineImpl init create trace done");
        DeviceEnvUtils.checkPermissions(EngineGlobals.appContext);
        DeviceEnvUtils.logBatteryOptimization(EngineGlobals.appContext);
        NrtcMiscUtils.logEnvironment();
        // resetFields runs only here, so values set through setParameters survive leaveChannel and
        // apply to the next join as well.
        resetFields();
        connected.set(false);
        // Concurrent maps, since EngineThread tasks, BackgroundExecutor tasks and the statistics
        // listener all reach them.
        remoteUsers = new ConcurrentHashMap<>();
        lowEnergyPeers = new ConcurrentHashMap<>();

        // Defaults used when engineConfig gives no usable address. Each entry is replaced only
        // when NrtcMiscUtils.isHttpUrl accepts the configured value, so a null or malformed value
        // keeps the default rather than failing construction.
        String compatServer = "https://compat-server.example/cc/nrtc/v2";
        String statisticsServer = "http://stats-server.example/statistic/realtime/sdkinfo";
        final RtcServerAddresses serverAddresses = engineConfig.getServerAddresses();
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

        // ConfigStore is set up here with the compat server chosen above; applyConfig, joinChannel
        // and buildMediaEngineConfig later read their stored values from it.
        ConfigStore.init(EngineGlobals.appContext, compatServer);
        Trace.logInfo("RtcEngineImpl", "RtcEngineImpl init Compat init done");
        // Pushes the global audio role into ConfigStore; initSdkState set it from audioRole,
        // which is still 0 at this point.
        ConfigStore.set(false, EngineGlobals.audioRole);

        VideoCodecPolicy.init();
        initEngines();

        Trace.logInfo("RtcEngineImpl", "RtcEngineImpl init create done");

        // From here on the instance receives EventNotifier events and holds the Wi-Fi and wake
        // locks until dispose releases them.
        EventNotifier.getInstance().register(this);
        setLocks(true);
        audioDevice = AudioDeviceController.getInstance(EngineGlobals.appContext);
        Trace.logInfo("RtcEngineImpl", "RtcEngineImpl init audioDeviceManager done");
        // Display rotation changes are delivered on mainHandler and go to updateOrientation.
        orientationMonitor = new OrientationMonitor(context, mainHandler) {
            @Override
            public void onEvent(int rotation) {
                updateOrientation(rotation);
            }
        };
        // The crash-catch preference read here was written by an earlier joinChannel from the
        // server config, so a change there takes effect only for the next engine that is
        // constructed.
        boolean enableCrashCatch = CrashCatchPrefs.isCrashCatchEnabled(context);
        if (enableCrashCatch) {
            CrashHandler.init(context, this.logDir);
        }
        Trace.logInfo("RtcEngineImpl", "enableCrashCatch from share: " + enableCrashCatch);
        TelemetryManager.setup(context, appKey, serverAddresses, this.logDir);
        // The monitor and encodeStatsUpdater are exclusive: exactly one is created, chosen by
        // EngineGlobals.lowEnergy, which initSdkState set from engineConfig.isLowEnergy().
        // Whenever lowEnergy is true, monitor is null, so code that reaches either of them must
        // check which one exists.
        if (!EngineGlobals.lowEnergy) {
            monitor = new StatisticsMonitor(appKey, statisticsServer, statsListener);
        } else {
            monitor = null;
            encodeStatsUpdater = new EncodeStatsUpdater(new ForwardingSetCallback(this));
        }
        logFileMonitor = LogFileMonitor.create(this.logDir);
        initEglContext();
        initAudioEffect();

        // The report scheduler started here is stopped again near the end of dispose.
        ReportScheduler.getInstance().start();
        DeviceInfoReporter.reportDeviceInfo();

        // localVideoDevice is created here and again when key_local_encode_decode_video is set;
        // onLoginSuccess, pushData, forwardUidEvent and leaveChannelInternal call it without a
        // null check.
        localVideoDevice = LocalVideoDeviceFactory.create();

        Trace.logInfo("RtcEngineImpl", "RtcEngineImpl init done");
    }

    /**
     * Requires videoEngine, mediaEngine and encodeStatsUpdater to be non-null, so it only fits the
     * branch where the constructor built encodeStatsUpdater. A missing encode stat is replaced by an
     * empty pooled instance, and whichever instance is used is recycled once its rates have been
     * copied to the native engine.
     */
    private void reportEncodeStats(final Set<Integer> videoTypeSet) {
        // Each stream type's bitrate comes from encodeStatsUpdater, which pushData feeds with
        // encoded byte counts, while the frame rates come from the video engine.
        for (final int videoType : videoTypeSet) {
            final EncodeStatInfo encodeStatInfo = videoEngine.getEncodeStatInfo(videoType);
            final EncodeStatInfo info = encodeStatInfo == null ? EncodeStatInfo.obtain() : encodeStatInfo;
            mediaEngine.setVideoRealInfo(encodeStatsUpdater.getEncodeStat(videoType), videoType, info.getEncodeFrameRate(), info.getSkipFrameRate());
            info.recycle();
        }
    }

    /**
     * Copies the construction values into the static EngineGlobals that other classes read. The
     * application context is stored rather than the given one, so a passed Activity is not held by
     * the globals.
     */
    private void initSdkState(Context context, String appKey, boolean lowEnergy, int clientType) {
        EngineGlobals.appContext = context.getApplicationContext();
        EngineGlobals.appKey = appKey;
        EngineGlobals.audioEnabled = false;
        EngineGlobals.startTime = SystemClock.elapsedRealtime();
        EngineGlobals.audioRole = audioRole;
        EngineGlobals.lowEnergy = lowEnergy;
        EngineGlobals.clientType = clientType;
    }

    /**
     * The device id is stored and the voice engine is told on the calling thread; only the app
     * notification is posted to mainHandler.
     */
    private void handleAudioDeviceChanged(final int type, final int state, final Set<Integer> deviceSet, final boolean isAuto) {
        ConfigStore.setDeviceId(type);
        if (audioProcessor != null) {
            audioProcessor.onDeviceChanged(type, state);
        }
        post(mainHandler, new HandlerTask(eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onAudioDeviceChanged(type, deviceSet, isAuto);
            }
        });
    }

    /**
     * Without the wake-lock permission both locks are skipped entirely, on enable as well as on
     * release.
     */
    private void setLocks(boolean enable) {
        if (PermissionUtils.hasWakeLockPermission(EngineGlobals.appContext)) {
            setWifiLock(enable);
            setPartialWakeLock(enable);
        }
    }

    /**
     * The wake lock is made non-reference-counted, so one release undoes any number of acquires.
     * It is created on the first enable and, after releasing a held lock, the field is nulled so
     * the next enable creates a new one.
     */
    @SuppressLint("WakelockTimeout")
    private void setPartialWakeLock(boolean enable) {
        Trace.logInfo("RtcEngineImpl", (enable ? "acquire" : "release") + " partial wake lock");

        if (enable) {
            PowerManager pm = (PowerManager)EngineGlobals.appContext.getSystemService(Context.POWER_SERVICE);
            if (wakeLock == null && pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.netease.nrtc::wakeLock");
                wakeLock.setReferenceCounted(false);
            }
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } else {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
            }
        }
    }

    /**
     * A new high-performance lock is created on every enable, but it is acquired only when the
     * current Wi-Fi connection is obtaining an address or connected; with no Wi-Fi connection it
     * stays unheld and the later release does nothing.
     */
    private void setWifiLock(boolean enable) {

        Trace.logInfo("RtcEngineImpl", (enable ? "acquire" : "release") + " high performance wifi lock");
        if (enable) {
            WifiManager wifiManager = (WifiManager)EngineGlobals.appContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "com.netease.nrtc::wifiLock");
                wifiLock.setReferenceCounted(false);
                if (!wifiLock.isHeld()) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo != null) {
                        NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                        if (state == NetworkInfo.DetailedState.OBTAINING_IPADDR
                                || state == NetworkInfo.DetailedState.CONNECTED) {
                            wifiLock.acquire();
                        }
                    }
                }
            }
        } else {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
                wifiLock = null;
            }
        }
    }
    private LocalRecorder recorder;
    private VoiceEngine voiceEngine;
    private AtomicInteger pendingCount = new AtomicInteger(0);

    private AtomicInteger engineStatus = new AtomicInteger(1);
    private AtomicInteger captureMode = new AtomicInteger(-1);
    private ProcessingConfig mediaSettings = new ProcessingConfig();
    //流的发布订阅配置
    private boolean autoPublish = true;
    private boolean autoSubscribe = true;
    private int simulcastModel = 1;

    private boolean serverAudioRecord;
    private boolean serverVideoRecord;
    private boolean serverRecordSpeaker;
    private int serverRecordMode;
    private boolean audioCallProximity;
    private boolean videoRotateInRendering;
    private int videoPreviewQuality;
    private int multiModeUserRole;
    private boolean videoFpsReported;
    private int deviceDefaultRotation;
    private boolean deviceFixedRotation;
    private int bitrate;
    private RtcLiveCompositingLayout compositingLayout;
    private boolean audioSpeakerReport;
    private boolean audioMuted;
    private boolean serverLiveRecord;
    private int audioVolume;
    private int fixedCropRatio;
    private int audioSpecialCodec;
    private int audioRecordFormat;
    private int audioCaptureFlag;
    private String encryptKey;
    private int audioFocusType;

    /**
     * Runs the event callback only when an event handler is present.
     */
    private abstract static class EventTask implements Runnable {
        private IRtcEventHandler handler;

        public EventTask(IRtcEventHandler handler) {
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

    /**
     * Trace.acquire here is paired with Trace.release at the very end of dispose. The native trace
     * file nrtc_sdk.log goes into logDir, which is created first if it does not exist.
     */
    private void initTrace() {
        Trace.acquire();
        // every build ends up with the same trace filter level
        Trace.nativeSetTraceFilter(!DeviceEnvUtils.isDebuggable(EngineGlobals.appContext)
                && !DeviceEnvUtils.isDevBuild() || !DeviceEnvUtils.isSdkPackage(EngineGlobals.appContext)
                ? 3 : 3);

        if (!StringUtils.isEmpty(logDir)) {
            File dir = new File(logDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            Trace.nativeSetTraceFile(new File(logDir, "nrtc_sdk.log").getAbsolutePath(), false);
        }

    }

    /**
     * The media engine and the voice engine are required: a failed init of either throws and
     * aborts construction. A failed video engine create is only checked and logged, and the engine
     * object is kept.
     */
    private void initEngines() throws RuntimeException {

        mediaEngine = new NEMediaEngine(this);
        // audioProcessor and voiceEngine refer to the same VoiceEngine instance; dispose nulls
        // only audioProcessor, so code that uses voiceEngine still reaches the disposed object.
        audioProcessor = voiceEngine = new VoiceEngine(EngineGlobals.appContext, this, this, createAudioDumpDir(logDir));
        videoEngine = new VideoEngine(EngineGlobals.appContext, this, this);
        recorder = new RecEngine();

        if (!Preconditions.checkSuccess(mediaEngine.init(), "RtcEngineImpl", "net#init")) {
            throw new RuntimeException("net engine init error");
        }

        // The foreground monitor starts between the two required inits; dispose stops it.
        ForegroundMonitor.getInstance().start();

        if (!Preconditions.checkSuccess(voiceEngine.initialize(), "RtcEngineImpl", "voe#create")) {
            throw new RuntimeException("voe create error");
        }

        if (videoEngine != null) {
            Preconditions.checkSuccess(videoEngine.create(), "RtcEngineImpl", "vie#create");
        }
    }


    /**
     * Returns the audio_dump folder under baseDir, creating it when needed, or null for an empty
     * base. dispose calls it again to find the dumps it reports.
     */
    private String createAudioDumpDir(String baseDir) {
        if (TextUtils.isEmpty(baseDir)) {
            return null;
        }
        File storage = new File(baseDir, "audio_dump");
        if (!storage.exists()) {
            storage.mkdirs();
        }
        return storage.getAbsolutePath();
    }

    /**
     * Hands the engine's own EGL context to the video engine, as EGL14 on API 17 and later when
     * the wrapper supports it, and as EGL10 otherwise. Since the passed context is the wrapper's
     * own, updateSharedEGLContext keeps the wrapper; only a later call with a different context
     * releases it.
     */
    private void initEglContext() {
        eglContext = EglContextWrapper.createEglContext();
        if (eglContext.isEGL14Supported() && Build.VERSION.SDK_INT >= 17) {
            updateSharedEGLContext((EGLContext) eglContext.getEglContext());
        } else {
            updateSharedEGLContext((javax.microedition.khronos.egl.EGLContext) eglContext.getEglContext());
        }
    }

    private void initAudioEffect() {
        audioEffectLoader = AudioEffectLoader.create(this);
        voiceEngine.loadAudioEffect(audioEffectLoader);
    }

    /**
     * Converts a Surface rotation into the capture orientation in degrees: ROTATION_0 stays 0,
     * ROTATION_90 becomes 270, ROTATION_180 stays 180 and ROTATION_270 becomes 90; an unknown
     * value counts as 0.
     */
    private void updateOrientation(int off) {
        int degrees = 0;
        switch (off) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 270;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 90;
                break;
            default:
                break;

        }

        // Adds the fixed offset set through key_device_rotation_fixed_offset, which is kept in
        // bitrate. For example ROTATION_90 with an offset that converts to 90 degrees gives (270 +
        // 90) % 360 = 0.
        final int expected = (degrees + VideoUtils.rotationToDegrees(bitrate)) % 360;

        // The video engine is told only when the result differs from the last value, but the
        // display rotation cache is reset on every event.
        if (expected != currentRole) {
            currentRole = expected;
            Trace.logInfo("RtcEngineImpl", "orientationChanged -> " + currentRole);
            if (videoEngine != null) {
                videoEngine.setOrientation(currentRole);
            }
        }
        VideoUtils.resetDisplayRotationCache();
    }

    /**
     * Wipes per-channel peer, subscription and publish state; joinChannel calls it before
     * applyConfig so nothing from the previous channel carries into the new one.
     */
    private void clearSessions() {
        peopleJoinInfos.clear();
        remoteUsers.clear();
        lowEnergyPeers.clear();
        // Restores the same -1 that captureMode starts with.
        captureMode.set(-1);
        localSessions.clear();
        synchronized (remoteSubscribeInfos) {
            remoteSubscribeInfos.clear();
        }
        videoPublished = false;
        audioSubscribed = false;
    }


    /**
     * Derives autoPublish, autoSubscribe and simulcastModel from mediaSettings. With defaults
     * true, as leaveChannelInternal passes, mediaSettings is reset first, so values from
     * setAutoPublish and setLocalVideoSimulcastModel hold for one channel only.
     */
    private void updateQosStrategy(boolean defaults) {
        ProcessingConfig mediaOptions = this.mediaSettings;
        if (defaults) {
            mediaOptions.reset();
        }

        // Outside multi mode the stored settings are ignored: both automatic flags are on and the
        // single-stream model 0 is used.
        if (multiMode) {
            autoPublish = mediaOptions.isFirstEnabled();
            autoSubscribe = mediaOptions.isSecondEnabled();
            simulcastModel = mediaOptions.getMode();
        } else {
            autoPublish = true;
            autoSubscribe = true;
            simulcastModel = 0;
        }

        // With videoQualityStrategy 3, any multi-stream model is forced back to 0, because the warning
        // states that this strategy supports only single-stream publishing.
        if (simulcastModel != 0 && videoQualityStrategy == 3) {
            simulcastModel = 0;
            Trace.logWarn("RtcEngineImpl", -300000L,
                    " video qos strategy is screen sharing , only support " +
                            "PUBLISH_MODEL_SINGLE_STREAM");
        }
    }

    /**
     * Defaults for the parameters setParameters can change, applied once in the constructor and
     * never reapplied by leave.
     */
    private void resetFields() {
        serverAudioRecord = false;
        serverVideoRecord = false;
        serverRecordSpeaker = false;
        serverRecordMode = 0;
        audioCallProximity = true;
        videoRotateInRendering = true;
        videoQuality = 0;
        videoPreviewQuality = 0;
        multiModeUserRole = 1;
        multiMode = false;
        videoFpsReported = false;
        deviceDefaultRotation = 0;
        deviceFixedRotation = false;
        bitrate = 0;
        liveMode = false;
        anchorId = null;
        videoFrameRate = 15;
        compositingLayout = null;
        audioHighQuality = true;
        audioSpeakerReport = false;
        audioMuted = false;
        serverLiveRecord = false;
        audioVolume = 0;
        fixedCropRatio = 0;
        maxBitrate = -1;
        audioSpecialCodec = -1;
        audioRecordFormat = 4;
        audioCaptureFlag = 0;
        audioFocusType = 2;
        encryptKey = null;
        fastDispose = false;
    }

    /**
     * True in multi mode with user role 1, the case the log messages of this class call audience;
     * sending, mixing and local mute calls are refused or skipped in that case.
     */
    private boolean isMultiModeActive() {
        return multiMode && multiModeUserRole == 1;
    }

    /**
     * 获取当前的配置参数
     * <p>
     * 无法获取的参数不会包含在返回值中。
     * RtcParameters 可获取的参数信息见于{@link RtcParameters},具体请针对return值进行查询
     * <p>
     *
     * @param keys 期望返回的参数信息, 为 null 时返回全部可读参数
     * @see RtcParameters
     */
    @Override
    synchronized public RtcParameters getParameters(RtcParameters keys) {
        // The privilege is PROTECTED inside the SDK's own package and PUBLIC elsewhere, and it
        // limits which keys can be read.
        RtcParameters params = new RtcParameters();
        List<String> sets = new ArrayList<>();
        final Privilege privilege = DeviceEnvUtils.isSdkPackage(EngineGlobals.appContext) ?
                Privilege.PROTECTED : Privilege.PUBLIC;
        if (keys == null) {
            // A null request reads every key readable at this privilege; otherwise only the
            // requested keys that are readable are kept.
            sets.addAll(RtcParameters.getReadableKeys(privilege));
        } else {
            sets.addAll(RtcParameters.getReadableKeys(keys.keys(), privilege));
        }

        for (String set : sets) {
            Object value = getParameterValue(set);
            if (value != null) {
                try {
                    params.setObject(set, value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A key whose value comes back null is removed from the result rather than stored
                // as null.
                params.removeParameters(set);
            }
        }

        return params;
    }

    /**
     * 设置相应配置参数
     * <p>
     * 该方法用以配置相应的参数。RtcParameters 支持的参数配置可见于 {@link RtcParameters}.
     * 开发者可以在合法的时间内调用，若参数配置失败将抛出相应异常,请在配置进行合适的捕获及提示。
     *
     * @param parameters 相应的参数配置
     * @throws IllegalArgumentException 参数配置异常
     * @see RtcParameters
     */
    @Override
    synchronized public void setParameters(RtcParameters parameters) throws IllegalArgumentException {
        Preconditions.checkArgument(parameters != null, "parameters is null");

        // 支持多个参数一起设置, 要么一起成功, 要么失败.
        final Set<String> keys = parameters.keys();
        // An empty parameter set returns at once, without any privilege or status check.
        if (keys.size() == 0) {
            return;
        }
        final String[] targetKeys = new String[keys.size()];
        final Object[] targetValues = new Object[keys.size()];

        // Uses the same privilege rule as getParameters; each key must be allowed, writable and,
        // while running, marked runtime-capable.
        final Privilege privilege = DeviceEnvUtils.isSdkPackage(EngineGlobals.appContext) ?
                Privilege.PROTECTED : Privilege.PUBLIC;

        int index = 0;
        for (String key : keys) {
            if (!RtcParameters.checkPrivilege(key, privilege)) {
                throw new IllegalArgumentException("check parameter [" + key.toUpperCase() + "] privilege failed!");
            }
            if (!RtcParameters.writeSupported(key)) {
                throw new IllegalArgumentException("check parameter [" + key.toUpperCase() + "] access mode failed!");
            }
            // While engineStatus is 3, only keys marked as runtime-supported may be written. Any
            // other key rejects the whole batch.
            if (engineStatus.get() == 3 && !RtcParameters.runtimeSupported(key)) {
                throw new IllegalArgumentException("parameter [" + key.toUpperCase() + "] unsupported runtime!");
            }
            targetKeys[index] = key;
            targetValues[index] = parameters.getObject(key);
            index++;
        }

        // Values are applied only after every key has passed the checks above, so a key rejected
        // by a check leaves every value unchanged.
        for (index = 0; index < targetKeys.length; index++) {
            applyParameter(targetKeys[index], targetValues[index]);
        }
    }


    /**
     * Reports the encoder policy: software when no hardware encoder is supported or it is
     * disabled, hardware when hardware is forced by the override, auto when it is enabled without
     * the override. getVideoDecoderMode below follows the same order for the decoder.
     */
    private String getVideoEncoderMode() {
        if (!VideoCodecPolicy.isEncoderSupported()) {
            return "media_codec_software";
        } else if (VideoCodecPolicy.isEncodeOverride()) {
            return "media_codec_hardware";
        } else if (VideoCodecPolicy.isEncoderEnabled()) {
            return "media_codec_auto";
        } else {
            return "media_codec_software";
        }
    }

    private String getVideoDecoderMode() {
        if (!VideoCodecPolicy.isDecoderSupported()) {
            return "media_codec_software";
        } else if (VideoCodecPolicy.isDecodeOverride()) {
            return "media_codec_hardware";
        } else if (VideoCodecPolicy.isDecoderEnabled()) {
            return "media_codec_auto";
        } else {
            return "media_codec_software";
        }
    }

    /**
     * Reports disable when the platform offers no hardware echo canceller, otherwise SDK priority
     * when the software override is on and platform priority when it is off. getNsMode and
     * getAgcMode follow the same rule for noise suppression and gain control.
     */
    private String getAecMode() {
        String mode;
        if (AudioEffectsPolicy.isHardwareAecSupported()) {
            if (!AudioEffectsPolicy.isSoftwareAecOverride()) {
                mode = "audio_effect_mode_platform_builtin_priority";
            } else {
                mode = "audio_effect_mode_sdk_builtin_priority";
            }
        } else {
            mode = "audio_effect_mode_disable";
        }
        return mode;
    }

    private String getNsMode() {
        String mode;
        if (AudioEffectsPolicy.isHardwareNsSupported()) {
            if (!AudioEffectsPolicy.isSoftwareNsOverride()) {
                mode = "audio_effect_mode_platform_builtin_priority";
            } else {
                mode = "audio_effect_mode_sdk_builtin_priority";
            }
        } else {
            mode = "audio_effect_mode_disable";
        }
        return mode;
    }

    private String getAgcMode() {
        String mode;
        if (AudioEffectsPolicy.isHardwareAgcSupported()) {
            if (!AudioEffectsPolicy.isSoftwareAgcOverride()) {
                mode = "audio_effect_mode_platform_builtin_priority";
            } else {
                mode = "audio_effect_mode_sdk_builtin_priority";
            }
        } else {
            mode = "audio_effect_mode_disable";
        }
        return mode;
    }

    /**
     * Maps one readable key to its current value; an unknown key logs an error and yields null,
     * which getParameters then drops from its result.
     */
    private Object getParameterValue(String key) {
        Object value;
        switch (key) {
            case "key_video_encoder_mode":
                // While engineStatus is 3, the codec actually in use is reported. Otherwise the
                // policy setting is reported.
                if (engineStatus.get() == 3) {
                    value = videoEngine.isHardwareEncoding() ? "media_codec_hardware" : "media_codec_software";
                } else {
                    value = getVideoEncoderMode();
                }
                break;
            case "key_video_decoder_mode":
                // In a running one-to-one call the decoder actually in use for the first remote
                // user is reported; in multi mode the policy is reported even while running.
                if (engineStatus.get() == 3) {
                    value = multiMode ? getVideoDecoderMode() :
                            (videoEngine.isHardwareDecoding(getPeerUid()) ? "media_codec_hardware" : "media_codec_software");
                } else {
                    value = getVideoDecoderMode();
                }
                break;
            case "key_video_supported_hw_encoder":
                value = VideoCodecPolicy.isEncoderSupported();
                break;
            case "key_video_supported_hw_decoder":
                value = VideoCodecPolicy.isDecoderSupported();
                break;
            case "key_audio_effect_acoustic_echo_canceler":
                value = getAecMode();
                break;
            case "key_audio_effect_noise_suppressor":
                value = getNsMode();
                break;
            case "key_audio_effect_automatic_gain_control":
                value = getAgcMode();
                break;
            case "key_server_audio_record":
                value = serverAudioRecord;
                break;
            case "key_server_video_record":
                value = serverVideoRecord;
                break;
            case "key_server_record_speaker":
                value = serverRecordSpeaker;
                break;
            case "key_server_record_mode":
                value = serverRecordMode;
                break;
            case "key_audio_call_proximity":
                value = audioCallProximity;
                break;
            // While capturing, the quality is derived from the actual encode size through
            // levelForSize; otherwise the stored setting is returned. The preview quality and
            // frame rate keys below work the same way.
            case "key_video_quality": {
                final VideoFormat format = videoEngine.getEncodeFormat(0);
                value = videoEngine.isCapturing() ? VideoCodecPolicy.levelForSize(format.width,
                        format.height) : videoQuality;
                break;
            }
            case "key_video_preview_quality": {
                final VideoFormat format = videoEngine.getPreviewFormat();
                value = videoEngine.isCapturing() ? VideoCodecPolicy.levelForSize(format.width,
                        format.height) : videoPreviewQuality;
                break;
            }
            case "key_video_rotate_in_rending":
                value = videoRotateInRendering;
                break;
            case "key_session_multi_mode_user_role":
                value = multiModeUserRole;
                break;
            case "key_session_multi_mode":
                value = multiMode;
                break;
            case "key_video_fps_reported":
                value = videoFpsReported;
                break;
            case "key_device_default_rotation":
                value = deviceDefaultRotation;
                break;
            case "key_device_fixed_rotation":
                // Reports the default rotation only after key_device_fixed_rotation has set it,
                // and 0 before that.
                value = deviceFixedRotation ? deviceDefaultRotation : 0;
                break;
            case "key_device_rotation_fixed_offset":
                // The rotation offset is kept in the field bitrate.
                value = bitrate;
                break;
            case "key_video_max_bitrate":
                value = maxBitrate;
                break;
            case "key_session_live_mode":
                value = isCompositeLive();
                break;
            case "key_session_live_url":
                value = anchorId;
                break;
            case "key_video_frame_rate": {
                final VideoFormat format = videoEngine.getEncodeFormat(0);
                value = videoEngine.isCapturing() ? format.frameRate : videoFrameRate;
                break;
            }
            case "key_video_frame_filter":
                value = videoEngine.isFrameFilterEnabled();
                break;
            case "key_video_frame_filter_format":
                value = videoEngine.getFrameFilterFormat();
                break;
            case "key_audio_frame_filter":
                value = voiceEngine.isFrameFilterEnabled();
                break;
            case "key_audio_report_speaker":
                value = voiceEngine.isReportSpeaker();
                break;
            case "key_audio_focus_type":
                value = audioFocusType;
                break;
            case "key_session_live_compositing_layout":
                value = compositingLayout;
                break;
            case "key_audio_high_quality":
                value = audioHighQuality;
                break;
            case "key_server_live_record":
                value = serverLiveRecord;
                break;
            case "key_video_capture_orientation":
                // The capture orientation is kept in the field audioVolume.
                value = audioVolume;
                break;
            case "key_video_fixed_crop_ratio":
                value = fixedCropRatio;
                break;
            case "key_video_local_preview_mirror":
                value = videoEngine.isLocalPreviewMirror();
                break;
            case "key_video_transport_mirror":
                value = videoEngine.isTransportMirror();
                break;
            case "key_audio_external_capture":
                value = voiceEngine.isExternalAudioSource();
                break;
            case "key_sdk_enable_gpl":
                value = EngineGlobals.audioEnabled;
                break;
            case "key_audio_special_codec":
                value = audioSpecialCodec;
                break;
            case "key_audio_capture_default_sample_rate":
                value = AudioDeviceParameters.getDefaultCaptureSampleRate();
                break;
            case "key_audio_playback_default_sample_rate":
                value = AudioDeviceParameters.getDefaultPlaybackSampleRate();
                break;
            default:
                value = null;
                Trace.logError("RtcEngineImpl", "get parameter [" + key.toUpperCase() + "] unsupported!");
                break;
        }
        return value;
    }
    private int videoCodec;
    private int sessionType;
    private int audioJitterType = 2;
    private boolean qosMusicRollback = false;
    private int highResCount = 1;
    private int lowResCount = 1;
    private int videoEncryptType;
    private boolean netlibVideoLoopback;
    private boolean netlibAudioLoopback;

    /**
     * Applies one key that setParameters has already validated; a null value is logged and
     * ignored. Many cases only store a field that buildMediaEngineConfig reads at the next login,
     * while others push the value to an engine at once.
     */
    private void applyParameter(String key, Object value) {
        // The live URL and the encryption values are kept out of the log
        switch(key) {
            case "key_session_live_url":
                com.netease.nrtc.base.Trace.logInfo("RtcEngineImpl", "set parameter: [" + key.toUpperCase() + ", " + (com.netease.nrtc.base.StringUtils.isEmpty((CharSequence)(String)value) ? "null" : "url") + "]");
                break;
            case "key_video_encrypt_type":
            case "key_video_encrypt_key":
                break;
            default:
                com.netease.nrtc.base.Trace.logInfo("RtcEngineImpl", "set parameter: [" + key.toUpperCase() + ", " + value + "]");
                break;
        }

        if(value == null) {
            com.netease.nrtc.base.Trace.logInfo("RtcEngineImpl", "ignore parameter: [" + key.toUpperCase() + "]");
        } else {
            int intValue;
            switch(key) {
                case "key_session_live_url":
                    this.setExtraInfo((String)value);
                    break;
                case "key_rtc_fast_dispose":
                    this.fastDispose = (Boolean)value;
                    break;
                case "key_video_encoder_mode":
                    // Each known mode records a usage value and sets the override and hardware
                    // flags; an unknown string changes neither. While running the codec is then
                    // reset so the new policy applies to the live stream.
                    String encoderMode = (String)value;
                    switch(encoderMode) {
                        case "media_codec_auto":
                            com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.VIDEO_ENCODER_MODE, 0);
                            com.netease.nrtc.video.codecpolicy.VideoCodecPolicy.setEncodeOverride(false);
                            com.netease.nrtc.video.codecpolicy.VideoCodecPolicy.setEncoderHwMode(true);
                            break;
                        case "media_codec_software":
                            com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.VIDEO_ENCODER_MODE, 1);
                            com.netease.nrtc.video.codecpolicy.VideoCodecPolicy.setEncodeOverride(false);
                            com.netease.nrtc.video.codecpolicy.VideoCodecPolicy.setEncoderHwMode(false);
                            break;
                        case "media_codec_hardware":
                            com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.VIDEO_ENCODER_MODE, 2);
                            com.netease.nrtc.video.codecpolicy.VideoCodecPolicy.setEncodeOverride(true);
                            com.netease.nrtc.video.codecpolicy.VideoCodecPolicy.setEncoderHwMode(true);
                    }

                    if(this.engineStatus.get() == 3) {
                        this.videoEngine.resetCodec(true);
                    }
                    break;
                case "key_video_decoder_mode":
                    String decoderMode = (String)value;
                    switch(decoderMode) {
                        case "media_codec_auto":
                            com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.VIDEO_DECODER_MODE, 0);
                            com.netease.nrtc.video.codecpolicy.VideoCodecPolicy.setDecodeOverride(false);
                            com.netease.nrtc.video.codecpolicy.VideoCodecPolicy.setDecoderHwMode(true);
                            break;
                        case "media_codec_software":
                            com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.VIDEO_DECODER_MODE, 1);
                            com.netease.nrtc.video.codecpolicy.VideoCodecPolicy.setDecodeOverride(false);
                            com.netease.nrtc.video.codecpolicy.VideoCodecPolicy.setDecoderHwMode(false);
                            break;
                        case "media_codec_hardware":
                            com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.VIDEO_DECODER_MODE, 2);
                            com.netease.nrtc.video.codecpolicy.VideoCodecPolicy.setDecodeOverride(true);
                            com.netease.nrtc.video.codecpolicy.VideoCodecPolicy.setDecoderHwMode(true);
                    }

                    if(this.engineStatus.get() == 3) {
                        this.videoEngine.resetCodec(false);
                    }
                    break;
                case "key_server_audio_record":
                    this.serverAudioRecord = (Boolean)value;
                    // Usage is recorded only when server recording is switched on.
                    if(this.serverAudioRecord) {
                        com.netease.nrtc.monitor.CameraMonitor.recordUsage(com.netease.nrtc.monitor.CameraMonitor.SERVER_AUDIO_RECORD);
                    }
                    break;
                case "key_server_video_record":
                    this.serverVideoRecord = (Boolean)value;
                    if(this.serverVideoRecord) {
                        com.netease.nrtc.monitor.CameraMonitor.recordUsage(com.netease.nrtc.monitor.CameraMonitor.SERVER_VIDEO_RECORD);
                    }
                    break;
                case "key_server_record_mode":
                    this.serverRecordMode = (Integer)value;
                    com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.SERVER_RECORD_MODE, this.serverRecordMode);
                    break;
                case "key_server_record_speaker":
                    this.serverRecordSpeaker = (Boolean)value;
                    break;
                case "key_audio_call_proximity":
                    this.audioCallProximity = (Boolean)value;
                    break;
                case "key_video_rotate_in_rending":
                    this.videoRotateInRendering = (Boolean)value;
                    // The setting is applied to the video engine at once, whatever the engine
                    // status.
                    this.videoEngine.setRotateInRendering(this.videoRotateInRendering);
                    if(this.videoRotateInRendering) {
                        com.netease.nrtc.monitor.CameraMonitor.recordUsage(com.netease.nrtc.monitor.CameraMonitor.VIDEO_ROTATE_IN_RENDERING);
                    }
                    break;
                case "key_video_quality":
                    // With a multi-stream model while running, quality 1 is refused; any other
                    // value is stored and, when it differs from the old one, the max resolution is
                    // clamped and video republished at the new size.
                    if(this.simulcastModel != 0 && this.engineStatus.get() == 3 && 1 == ((Integer)value).intValue()) {
                        com.netease.nrtc.base.Trace.logWarn("RtcEngineImpl", "QUALITY_LOW not allowed at multi stream");
                    } else {
                        intValue = this.videoQuality;
                        this.videoQuality = (Integer)value;
                        if(intValue != this.videoQuality) {
                            this.clampMaxResolution();
                            this.rePublishVideoIfNeeded();
                        }

                        // The monitor gets the quality with the indexes 5 and 6 swapped.
                        com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.VIDEO_QUALITY, swapProfileIndex(this.videoQuality));
                    }
                    break;
                case "key_video_preview_quality":
                    intValue = (Integer)value;
                    // An unchanged preview quality returns at once, skipping the clamp and the
                    // resize.
                    if(this.videoPreviewQuality == intValue) {
                        return;
                    }

                    this.videoPreviewQuality = intValue;
                    this.clampMaxResolution();
                    this.updateVideoSendSize();
                    break;
                case "key_video_fps_reported":
                    this.videoFpsReported = (Boolean)value;
                    break;
                case "key_video_max_bitrate":
                    this.maxBitrate = (Integer)value;
                    // While running the new cap is pushed immediately; otherwise the next login
                    // sends it through reportMediaState.
                    if(this.engineStatus.get() == 3) {
                        this.pushNetworkStats();
                    }

                    com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.VIDEO_MAX_BITRATE, this.maxBitrate);
                    break;
                case "key_video_frame_rate":
                    // The frame rate cannot change while running; the request is logged and
                    // dropped, but the current rate is still recorded below.
                    if(this.engineStatus.get() == 3) {
                        com.netease.nrtc.base.Trace.logError("RtcEngineImpl", "status is running , cannot change video rate");
                    } else {
                        intValue = (Integer)value;
                        if(this.videoFrameRate != intValue) {
                            this.videoFrameRate = intValue;
                            this.updateVideoSendSize();
                        }
                    }

                    // Recorded as rate / 5 + 1, so 15 fps gives 4 and 30 fps gives 7.
                    com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.VIDEO_FRAME_RATE, this.videoFrameRate / 5 + 1);
                    break;
                case "key_video_frame_filter":
                    this.videoEngine.setFrameFilterEnabled(((Boolean)value).booleanValue());
                    break;
                case "key_video_frame_filter_new":
                    this.videoEngine.setNewFrameFilterEnabled(((Boolean)value).booleanValue());
                    break;
                case "key_video_frame_filter_format":
                    this.videoEngine.setFrameFilterFormat(((Integer)value).intValue());
                    break;
                case "key_video_fixed_crop_ratio":
                    this.fixedCropRatio = (Integer)value;
                    this.videoEngine.setFixedCropRatio(this.fixedCropRatio);
                    com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.VIDEO_FIXED_CROP_RATIO, this.fixedCropRatio);
                    break;
                case "key_audio_effect_acoustic_echo_canceler":
                    String aecMode = (String)value;
                    switch(aecMode) {
                        case "audio_effect_mode_disable":
                            com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.AUDIO_AEC, 0);
                            AudioDeviceConfig.setAecEnabled(false);
                            break;
                        case "audio_effect_mode_sdk_builtin_priority":
                            com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.AUDIO_AEC, 1);
                            AudioDeviceConfig.setAecEnabled(true);
                            AudioEffectsPolicy.setSoftwareAecOverride(true);
                            break;
                        case "audio_effect_mode_platform_builtin_priority":
                            com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.AUDIO_AEC, 2);
                            AudioDeviceConfig.setAecEnabled(true);
                            AudioEffectsPolicy.setSoftwareAecOverride(false);
                    }
                    break;
                case "key_audio_effect_noise_suppressor":
                    String nsMode = (String)value;
                    switch(nsMode) {
                        case "audio_effect_mode_disable":
                            com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.AUDIO_NS, 0);
                            AudioDeviceConfig.setNsEnabled(false);
                            break;
                        case "audio_effect_mode_sdk_builtin_priority":
                            com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.AUDIO_NS, 1);
                            AudioDeviceConfig.setNsEnabled(true);
                            AudioEffectsPolicy.setSoftwareNsOverride(true);
                            break;
                        case "audio_effect_mode_platform_builtin_priority":
                            com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.AUDIO_NS, 2);
                            AudioDeviceConfig.setNsEnabled(true);
                            AudioEffectsPolicy.setSoftwareNsOverride(false);
                    }
                    break;
                case "key_audio_effect_automatic_gain_control":
                    String agcMode = (String)value;
                    switch(agcMode) {
                        case "audio_effect_mode_disable":
                            com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.AUDIO_AGC, 0);
                            AudioDeviceConfig.setAgcEnabled(false);
                            break;
                        case "audio_effect_mode_sdk_builtin_priority":
                            com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.AUDIO_AGC, 1);
                            AudioDeviceConfig.setAgcEnabled(true);
                            AudioEffectsPolicy.setSoftwareAgcOverride(true);
                            break;
                        case "audio_effect_mode_platform_builtin_priority":
                            com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.AUDIO_AGC, 2);
                            AudioDeviceConfig.setAgcEnabled(true);
                            AudioEffectsPolicy.setSoftwareAgcOverride(false);
                    }
                    break;
                case "key_audio_frame_filter":
                    this.audioProcessor.setFrameFilterEnabled(((Boolean)value).booleanValue());
                    break;
                case "key_audio_report_speaker":
                    this.audioProcessor.setReportSpeaker(((Boolean)value).booleanValue());
                    break;
                case "key_device_default_rotation":
                    this.deviceDefaultRotation = (Integer)value;
                    // The default rotation is handed to the video engine in degrees.
                    this.videoEngine.setDefaultRotation(VideoUtils.rotationToDegrees(this.deviceDefaultRotation));
                    break;
                case "key_device_rotation_fixed_offset":
                    this.bitrate = (Integer)value;
                    break;
                // Like key_device_default_rotation, but also marks the rotation as fixed, which
                // stops enableVideo from starting orientation monitoring and makes getParameters
                // report the value.
                case "key_device_fixed_rotation":
                    this.deviceDefaultRotation = (Integer)value;
                    this.videoEngine.setDefaultRotation(VideoUtils.rotationToDegrees(this.deviceDefaultRotation));
                    this.deviceFixedRotation = true;
                    break;
                case "key_audio_focus_type":
                    this.audioFocusType = (Integer)value;
                    break;
                case "key_audio_external_capture":
                    this.audioProcessor.setExternalAudioSource(((Boolean)value).booleanValue());
                    break;
                case "key_audio_adjust_playback_signal_volume":
                    this.audioProcessor.setPlaybackSignalVolume(((Integer)value).intValue());
                    break;
                case "key_audio_adjust_captured_signal_volume":
                    this.audioProcessor.setCaptureSignalVolume(((Integer)value).intValue());
                    break;
                case "key_audio_high_quality":
                    this.audioHighQuality = (Boolean)value;
                    com.netease.nrtc.monitor.CameraMonitor.recordUsage(com.netease.nrtc.monitor.CameraMonitor.AUDIO_HIGH_QUALITY);
                    break;
                case "key_audio_special_codec":
                    this.audioSpecialCodec = (Integer)value;
                    break;
                case "key_audio_effect_agc_config":
                    RtcAgcConfig agcConfig = (RtcAgcConfig)value;
                    // Each AGC field is optional: a null field keeps the current setting, and a
                    // mode that RtcAgcMode does not support is ignored.
                    if(agcConfig.mode != null && RtcAgcMode.isSupported(agcConfig.mode)) {
                        AudioEffectsPolicy.setAgcMode(agcConfig.mode.intValue());
                    }

                    if(agcConfig.limiterEnabled != null) {
                        this.audioProcessor.setAgcLimiterEnabled(agcConfig.limiterEnabled.booleanValue());
                    }

                    if(agcConfig.compressionGainDb != null) {
                        this.audioProcessor.setAgcCompressionGainDb(agcConfig.compressionGainDb.intValue());
                    }

                    if(agcConfig.targetLevelDbfs != null) {
                        this.audioProcessor.setAgcTargetLevelDbfs(agcConfig.targetLevelDbfs.intValue());
                    }
                    break;
                case "key_audio_effect_far_end_automatic_gain_control":
                    // Far-end AGC is on only for the SDK-priority mode string; any other value,
                    // the platform mode included, turns it off.
                    AudioEffectsPolicy.setFarAgcEnabled("audio_effect_mode_sdk_builtin_priority".equals(value));
                    break;
                case "key_audio_effect_far_end_agc_config":
                    RtcAgcConfig farEndAgcConfig = (RtcAgcConfig)value;
                    if(farEndAgcConfig.mode != null && RtcAgcMode.isSupported(farEndAgcConfig.mode)) {
                        AudioEffectsPolicy.setFarAgcMode(farEndAgcConfig.mode.intValue());
                    }

                    if(farEndAgcConfig.limiterEnabled != null) {
                        this.audioProcessor.setFarEndAgcLimiterEnabled(farEndAgcConfig.limiterEnabled.booleanValue());
                    }

                    if(farEndAgcConfig.compressionGainDb != null) {
                        this.audioProcessor.setFarEndAgcCompressionGainDb(farEndAgcConfig.compressionGainDb.intValue());
                    }

                    if(farEndAgcConfig.targetLevelDbfs != null) {
                        this.audioProcessor.setFarEndAgcTargetLevelDbfs(farEndAgcConfig.targetLevelDbfs.intValue());
                    }
                    break;
                case "key_session_multi_mode":
                    this.multiMode = (Boolean)value;
                    break;
                case "key_session_multi_mode_user_role":
                    intValue = (Integer)value;
                    // Before running the role is only stored; while running setRole switches
                    // sending on or off at once.
                    if(this.engineStatus.get() != 3) {
                        this.multiModeUserRole = intValue;
                    } else {
                        this.setRole(intValue);
                    }
                    break;
                case "key_session_live_mode":
                    this.liveMode = (Boolean)value;
                    break;
                case "key_session_live_compositing_layout":
                    this.compositingLayout = (RtcLiveCompositingLayout)value;
                    break;
                case "key_server_live_record":
                    this.serverLiveRecord = (Boolean)value;
                    break;
                case "key_video_capture_orientation":
                    this.audioVolume = (Integer)value;
                    this.videoEngine.setCaptureOrientation(VideoUtils.rotationToDegrees(this.audioVolume));
                    // Orientations 0 and 2 are recorded as 2, and 1 and 3 as 1; other values
                    // record nothing.
                    if(this.audioVolume == 0 || this.audioVolume == 2) {
                        com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.VIDEO_CAPTURE_ORIENTATION, 2);
                    } else if(this.audioVolume == 3 || this.audioVolume == 1) {
                        com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.VIDEO_CAPTURE_ORIENTATION, 1);
                    }
                    break;
                case "key_video_local_preview_mirror":
                    com.netease.nrtc.monitor.CameraMonitor.recordUsage(com.netease.nrtc.monitor.CameraMonitor.VIDEO_LOCAL_PREVIEW_MIRROR);
                    this.videoEngine.setLocalPreviewMirror(((Boolean)value).booleanValue());
                    break;
                case "key_video_transport_mirror":
                    com.netease.nrtc.monitor.CameraMonitor.recordUsage(com.netease.nrtc.monitor.CameraMonitor.VIDEO_TRANSPORT_MIRROR);
                    this.videoEngine.setTransportMirror(((Boolean)value).booleanValue());
                    break;
                case "key_compatibility_config_server":
                    com.netease.nrtc.monitor.CameraMonitor.recordUsage(com.netease.nrtc.monitor.CameraMonitor.COMPATIBILITY_CONFIG);
                    // Loads compatibility config from a server address or from a local string,
                    // recording the usage first.
                    ConfigStore.loadServerConfig(EngineGlobals.appContext, (String)value);
                    break;
                case "key_compatibility_config_local":
                    com.netease.nrtc.monitor.CameraMonitor.recordUsage(com.netease.nrtc.monitor.CameraMonitor.COMPATIBILITY_CONFIG);
                    ConfigStore.loadLocalConfig((String)value);
                    break;
                case "key_sdk_feature_statistics":
                    // Expects a Pair; handleExternalFeature turns its key into a feature flag.
                    this.handleExternalFeature((Pair)value);
                    break;
                case "key_sdk_enable_gpl":
                    EngineGlobals.audioEnabled = (Boolean)value;
                    break;
                case "key_audio_capture_default_sample_rate":
                    AudioDeviceParameters.setDefaultCaptureSampleRate(((Integer)value).intValue());
                    break;
                case "key_audio_playback_default_sample_rate":
                    AudioDeviceParameters.setDefaultPlaybackSampleRate(((Integer)value).intValue());
                    break;
                case "key_audio_process_dump_flag_debug":
                    this.audioProcessor.setProcessDumpFlag(((Integer)value).intValue());
                    break;
                case "key_video_encrypt_type":
                    this.videoEncryptType = (Integer)value;
                    break;
                case "key_video_encrypt_key":
                    this.encryptKey = (String)value;
                    break;
                case "key_netlib_audio_loopback":
                    this.netlibAudioLoopback = (Boolean)value;
                    break;
                case "key_netlib_video_loopback":
                    this.netlibVideoLoopback = (Boolean)value;
                    break;
                case "key_local_encode_decode_video":
                    try {
                        // Reads the debug switch and the high and low resolution counts from a
                        // JSON string with defaults of false, 1 and 1, then recreates
                        // localVideoDevice so it sees the new switch; a string that does not parse
                        // is printed and changes nothing.
                        JSONObject json = new JSONObject((String)value);
                        EngineGlobals.debugDeviceEnabled = json.optBoolean("local_encode_encode_video", false);
                        this.highResCount = json.optInt("high_res_count", 1);
                        this.lowResCount = json.optInt("low_res_count", 1);
                        this.localVideoDevice = com.netease.nrtc.debug.LocalVideoDeviceFactory.create();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "key_profile_trace_flag_debug":
                    com.netease.nrtc.base.Trace.nativeEnableProfile((Boolean)value);
                    break;
                default:
                    com.netease.nrtc.base.Trace.logError("RtcEngineImpl", "set parameter [" + key.toUpperCase() + "] unsupported!");
                    break;
            }
        }
    }

    /**
     * Validates and stores the join config, pushes the per-call device settings and default
     * codecs, then refreshes the QoS knobs from ConfigStore; each knob is overwritten only when
     * ConfigStore holds its key, otherwise the field keeps the value from before.
     */
    private void applyConfig(RtcConfig rtcConfig) throws IllegalArgumentException {
        RtcConfigValidator.validateConfig(rtcConfig);
        this.config = rtcConfig;
        // The config's video quality limit is handed to engineState, which getDecodeResolution and
        // getLocalCaptureProfile consult.
        this.engineState.setLimitVideoQuality(this.config.limitVideoQuality);
        this.audioDevice.setProximityEnabled(this.audioCallProximity);
        this.videoEngine.setUserId(this.config.userId);
        this.videoEngine.setRotateInRendering(this.videoRotateInRendering);
        this.initDefaultCodecs();
        // In a debug environment GPL stays on once anything enabled it; elsewhere the config alone
        // decides.
        if(DeviceEnvUtils.isDebugEnvironment()) {
            EngineGlobals.audioEnabled = EngineGlobals.audioEnabled || this.config.gpl;
        } else {
            EngineGlobals.audioEnabled = this.config.gpl;
        }

        // The init bitrate mode keeps its current value as the default when reading.
        if(ConfigStore.contains(ConfigKey.QOS_VIDEO_INIT_BITRATE_MODE)) {
            this.qosVideoInitBitrateMode = ConfigStore.getInt(ConfigKey.QOS_VIDEO_INIT_BITRATE_MODE, this.qosVideoInitBitrateMode);
        }

        com.netease.nrtc.base.Trace.logInfo("RtcEngineImpl", "qos qosVideoInitBitrateMode -> " + this.qosVideoInitBitrateMode);
        // qosMusicRollback becomes true only when the stored value is 0. Any other stored value, or no
        // entry, leaves it false.
        if(ConfigStore.contains(ConfigKey.QOS_MUSIC_QOS_ROLLBACK)) {
            this.qosMusicRollback = ConfigStore.getInt(ConfigKey.QOS_MUSIC_QOS_ROLLBACK, 1) == 0;
        }

        com.netease.nrtc.base.Trace.logInfo("RtcEngineImpl", "qos qosMusicQosRollback -> " + this.qosMusicRollback);
        if(ConfigStore.contains(ConfigKey.QOS_TURN_OFF_VIDEO)) {
            this.qosTurnOffVideo = ConfigStore.getInt(ConfigKey.QOS_TURN_OFF_VIDEO, 3);
        }

        com.netease.nrtc.base.Trace.logInfo("RtcEngineImpl", "qos qosTurnOffVideo -> " + this.qosTurnOffVideo);
        if(ConfigStore.contains(ConfigKey.QOS_MIN_KEEP_AUDIO_MODE)) {
            this.qosMinKeepAudioMode = ConfigStore.getInt(ConfigKey.QOS_MIN_KEEP_AUDIO_MODE, 3);
        }

        com.netease.nrtc.base.Trace.logInfo("RtcEngineImpl", "qos qosMinKeepAudioMode -> " + this.qosMinKeepAudioMode);
        // Low-energy mode defaults the jitter type to 1, but a stored AUDIO_JITTER_TYPE still
        // takes precedence.
        if(EngineGlobals.lowEnergy) {
            this.audioJitterType = 1;
        }

        if(ConfigStore.contains(ConfigKey.AUDIO_JITTER_TYPE)) {
            this.audioJitterType = ConfigStore.getInt(ConfigKey.AUDIO_JITTER_TYPE, 2);
        }

        com.netease.nrtc.base.Trace.logInfo("RtcEngineImpl", "audio jitter type -> " + this.audioJitterType);
        if(ConfigStore.contains(ConfigKey.ARQ_MODE)) {
            this.arqMode = ConfigStore.getInt(ConfigKey.ARQ_MODE, 2);
        }

        com.netease.nrtc.base.Trace.logInfo("RtcEngineImpl", "arq mode -> " + this.arqMode);
        if(ConfigStore.contains(ConfigKey.BWE_MODE)) {
            this.bweMode = ConfigStore.getInt(ConfigKey.BWE_MODE, 1);
        }

        com.netease.nrtc.base.Trace.logInfo("RtcEngineImpl", "bwe mode -> " + this.bweMode);
        EngineGlobals.uid = this.config.userId;
    }

    private static final String TAG = "RtcEngineImpl";
    /**
     * Fallback option sent in the login config; setPublishFallbackOption may change it whenever
     * the engine is not running.
     */
    private Map<Long, PeerSession> peerSessions;
    private int publishFallbackOption = 2;

    private int negotiatedAudioCodec;
    /**
     * Audio codec index picked by initDefaultCodecs and sent at login.
     */
    private int audioCodec = 3;
    private int mediaMode = 2;
    private boolean autoPublishEnabled;
    /**
     * Supplies the thread strategy for stopping voice sending and video; leaveChannel asks for
     * getStrategy(true) and dispose for getStrategy(!fastDispose).
     */
    private ThreadStrategyProvider releaseStrategyProvider = new ThreadStrategyProvider();


    /**
     * Video codec from the connect info; attachAvRecorder attaches the video side only when it is
     * 5.
     */
    private int negotiatedVideoCodec;
    private Map<Long, RemoteSubscription> subscriptions = new ConcurrentHashMap<Long, RemoteSubscription>(6);
    private boolean aecEnabled;

    /**
     * Resolution limit from the connect info, 0 for none; clampMaxResolution may replace it with
     * the user's quality.
     */
    private int maxResolutionIndex;

    private final List<RemoteSubscribeLocalInfo> localInfos =
            new ArrayList<>(3);


    /**
     * After this returns, audioProcessor, videoEngine, recorder, orientationMonitor and eventHandler
     * are null, so any later engine call that uses them throws a NullPointerException.
     */
    @Override
    public synchronized int dispose() throws IllegalStateException {
        // fastDispose picks the thread strategy for the leave and the video stop: the strategy is
        // requested with !fast.
        final boolean fast = fastDispose;
        Trace.logInfo(TAG, "dispose start");
        PerfTimer t = new PerfTimer("FastDispose", "rtc#dispose#fast=" + fast);
        // A channel that is still running is left first, through the full leave sequence.
        if (engineStatus.get() == 3) {
            Trace.logWarn(TAG, "dispose warning: need leave channel!");
            leaveChannelInternal(releaseStrategyProvider.getStrategy(!fast));
            t.mark("rtc#leaveChannel");
        }
        if (eglContext != null) {
            eglContext.release();
        }
        t.mark("2");
        audioEffectLoader.release();
        ForegroundMonitor.getInstance().stop();

        t.mark("3");
        // Engines are torn down media first, then voice, then video; monitors and the audio device
        // follow, and the global helpers (shared threads, ConfigStore, reporters) come near the
        // end, with Trace.release last so every earlier step can still log.
        mediaEngine.dispose();

        t.mark("4");
        audioProcessor.dispose();

        t.mark("5");

        videoEngine.stop(releaseStrategyProvider.getStrategy(!fast));
        t.mark("6");
        if (monitor != null) monitor.stop();
        if (encodeStatsUpdater != null) encodeStatsUpdater.stop();

        t.mark("7");
        audioDevice.stop();
        // The audio device controller is stopped and then enabled again.
        audioDevice.setEnabled(true);
        CallStateMonitor.getInstance().unregister(this);
        setLocks(false);
        ProfileManager.getTracker().stop();
        t.mark("8");
        audioProcessor = null;
        videoEngine = null;
        recorder = null;
        orientationMonitor.stop();
        orientationMonitor = null;
        eventHandler = null;
        SharedMiscThread.disposeAll();
        t.mark("9");
        ConfigStore.reset();
        t.mark("10");
        logFileMonitor.release();
        CameraMonitor.stop();
        // Audio dumps are reported under the last channel id, or 0 when no join ever happened.
        AudioDumpReporter.reportAudioDump(EngineGlobals.appContext, createAudioDumpDir(logDir), config != null ? config.channel : 0);
        t.mark("11");
        TelemetryManager.release();
        CrashHandler.dispose();
        ReportScheduler.getInstance().stop();
        t.mark("12");
        t.dump();
        Trace.logInfo(TAG, "dispose done");
        Trace.release();
        return 0;
    }

    @Override
    public int setChannelProfile(int profile) {
        Trace.logInfo(TAG, "setChannelProfile " + profile);
        // Only profiles 0 and 1 are accepted; the value is reported as profile + 1, so 0 becomes 1 and 1
        // becomes 2.
        if (profile != 0 && profile != 1) {
            Trace.logError(TAG, "setVideoQualityStrategy error: profile is illegality");
            return RtcCode.ILLEGAL_ARGUMENT;
        }
        // The profile is reported before the running check, so a refused call is still counted.
        CameraMonitor.report(CameraMonitor.CHANNEL_PROFILE, profile + 1);
        if (engineStatus.get() == 3) {
            Trace.logInfo(TAG, "set channel profile error, rtc is running.");
            return RtcCode.ILLEGAL_STATUS;
        }
        // The value is also copied into EngineGlobals.audioRole, which joinChannel passes to
        // ConfigStore.setGrayConfig.
        this.audioRole = profile;
        EngineGlobals.audioRole = audioRole;
        return 0;
    }

    @Override
    public int setVideoQualityStrategy(int strategy) {

        // While running, only a single-stream model may change strategy; before joining any value
        // is taken.
        if (engineStatus.get() == 3 && simulcastModel != 0) {
            Trace.logWarn(TAG, "can not change strategy , rtc is running and not single stream");
            return RtcCode.ILLEGAL_STATUS;
        }
        Trace.logInfo(TAG, "setVideoQualityStrategy :" + strategy);
        CameraMonitor.report(CameraMonitor.VIDEO_STRATEGY, strategy);

        // An unchanged strategy returns without pushing the QoS parameters again.
        if (videoQualityStrategy == strategy) return 0;
        this.videoQualityStrategy = strategy;
        pushMediaConfig();
        return 0;
    }

    /**
     * Picks the audio codec index and video codec from the device policy for the current mode;
     * buildMediaEngineConfig sends them at login.
     */
    private void initDefaultCodecs() {
        audioCodec = AudioDeviceConfig.getDefaultCodecIndex(multiMode);
        videoCodec = VideoCodecPolicy.getVideoCodec(multiMode);
        Trace.logInfo(TAG, "default audio codec=" + audioCodec + ", video codec=" + videoCodec);
        autoPublishEnabled = false;
    }

    /**
     * The resolution offered at login is the higher of the policy decode level and the user's
     * remapped encode level, then passed through engineState.privilegeResolution, which
     * applyConfig gave the config's quality limit.
     */
    private int getDecodeResolution() {
        final int encodeLevel = VideoCodecPolicy.getEncodeLevel(EngineGlobals.appContext, multiMode);
        final int decodeLevel = VideoCodecPolicy.getMaxLevel(multiMode);
        Trace.logInfo(TAG, "default video encode res=" + encodeLevel + ", video decode res=" + decodeLevel);
        final int userEncodeLevel = VideoCodecPolicy.remapLevel(videoQuality, encodeLevel);
        final int level = Math.max(decodeLevel, userEncodeLevel);
        Trace.logInfo(TAG, "user setting video encode res=" + userEncodeLevel + ", video decode res=" + level);
        final int privilegedLevel = engineState.privilegeResolution(level);
        Trace.logInfo(TAG, "privilege video decode res=" + privilegedLevel);
        return privilegedLevel;
    }

    /**
     * Stores the live URL; while running it is also pushed to the media engine at once, otherwise
     * the next login sends it.
     */
    private void setExtraInfo(String info) {
        anchorId = info;
        if (engineStatus.get() == 3) {
            mediaEngine.setLiveUrl(anchorId);
        }
    }


    /**
     * Returns -500 when video is off and -700 when no camera can be used; the permission and
     * device checks are skipped while capture already runs. Preview starts with the capture size
     * and the publish size at the configured frame rate, and local rendering starts for uid 0.
     */
    @Override
    public synchronized int startVideoPreview() {
        Trace.logInfo(TAG, "start video preview");
        CameraMonitor.report(CameraMonitor.PREVIEW_START);
        if (!videoEnabled) {
            Trace.logError(TAG, "start video preview error: video is not enable!!");
            return -500;
        }
        if (!videoEngine.isCapturing()) {
            if (!PermissionUtils.hasCameraPermission(EngineGlobals.appContext)) {
                Trace.logError(TAG, "no camera permission!");
                return -700;
            }
            if (videoEngine.getCameraCount() <= 0) {
                Trace.logError(TAG, "no video capture device");
                return -700;
            }
        }
        final VideoFormat lp = getLocalCaptureProfile();
        final VideoFormat pp = getPublishProfile();
        videoEngine.startPreview(lp.width, lp.height, pp.width, pp.height, videoFrameRate);
        videoEngine.startRender(0L);
        return 0;
    }

    @Override
    public synchronized int setupVideoCapturer(IVideoCapturer capturer) {
        Trace.logInfo(TAG, "setupVideoCapturer");
        return videoEngine.setCapturer(capturer);
    }

    @Override
    public synchronized int stopVideoPreview() {
        Trace.logInfo(TAG, "stop video preview");
        videoEngine.stopRender(0L);
        videoEngine.stopPreview();
        return 0;
    }

    @Override
    public synchronized int joinChannel(RtcConfig cfg, long uid) throws RuntimeException {


        if (monitor != null) {
            // The uid is given to the monitor's audio stats before any status check, so a refused
            // join still sets it.
            monitor.getAudioStats().setUid(uid);
        }

        Trace.logInfo(TAG, "joinChannel");
        Preconditions.checkNotNull(cfg, "join channel error [config is null]");
        // Only from status 1: the status stays 2 for the whole join and ends at 3 after a
        // successful login or back at 1 otherwise. A call in any other status returns -1.
        if (!engineStatus.compareAndSet(1, 2)) {
            Trace.logError(TAG, "joinChannel error (status not stop) , status = " + engineStatus.get());
            return -1;
        }
        // The session id is the MD5 of channel, user id and current time, shared by both reporters
        // until leave clears it.
        String sessionId = Md5Utils.md5(cfg.channel + ":" + cfg.userId + System.currentTimeMillis());
        BaseReporter.setSessionId(sessionId);
        TelemetryManager.setSessionId(sessionId);

        // The gray config uses the audio role set by setChannelProfile.
        ConfigStore.setGrayConfig(cfg.grayReleased, EngineGlobals.audioRole);
        TraceConfig traceConfig = cfg.logTrace;
        if (traceConfig != null && traceConfig.isEnabled()) {
            logFileMonitor.configure(traceConfig);
        }

        // Volume levels from ConfigStore, default 0, are set before capture is enabled.
        audioProcessor.setRecordVolumeLevel(ConfigStore.get(ConfigKey.RECORD_VOLUME_LEVEL, 0));
        audioProcessor.setPlayoutVolumeLevel(ConfigStore.get(ConfigKey.PLAYOUT_VOLUME_LEVEL, 0));
        // A failed capture setup puts the status back to 1 so a later join can proceed, and
        // returns -2.
        if (!audioProcessor.setCaptureEnabled(audioHighQuality)) {
            Trace.logError(TAG, "joinChannel error (voe init error)");
            engineStatus.set(1);
            return -2;
        }
        // Per-channel state is cleared before the new config is applied, and both happen before
        // login, which reads the config.
        clearSessions();
        applyConfig(cfg);

        if (monitor != null) monitor.startSession();
        // A failed login returns -5 after the status is put back to 1.
        boolean ok = login();
        if (ok) {
            engineStatus.set(3);
        } else {
            engineStatus.set(1);
        }
        if (ok) {
            if (monitor != null) monitor.start();
            NetworkChangeMonitor.getInstance().init(EngineGlobals.appContext);
            NetworkChangeMonitor.getInstance().setListening(this, true);
            CallStateMonitor.getInstance().register(EngineGlobals.appContext);
            ProfileManager.getTracker().init();
            if (!ProfileManager.getTracker().isNoop()) {
                ProfileManager.getSetter().setChannelName(String.valueOf(cfg.channel));
                ProfileManager.getSetter().setNetLoop(netlibVideoLoopback);
                ProfileManager.getSetter().setSdkLoop(EngineGlobals.debugDeviceEnabled);
                AccountInfo ac = ConfigStore.getAccountInfo();
                ProfileManager.getSetter().setUserId(ac != null ? ac.getAccountId() : "");
                ProfileManager.getTracker().start();
            }
            // The call type is reported as composite live with the layout mode + 1 (0 without a
            // layout), else a multi-mode video call, else a voice call.
            if (isCompositeLive()) {
                CameraMonitor.report(CameraMonitor.LIVE_COMPOSITE, compositingLayout == null ? 0 : compositingLayout.mode + 1
                );
            } else if (isVideoCall()) {
                CameraMonitor.report(CameraMonitor.VIDEO_CALL);
            } else {
                CameraMonitor.report(CameraMonitor.VOICE_CALL);
            }
        }
        // Stores the server's crash-catch flag for the next engine construction; it has no effect
        // on this one.
        boolean crashCatchEnabled = ConfigStore.get(ConfigKey.CRASH_CATCH_ENABLED, false);
        CrashCatchPrefs.setCrashCatchEnabled(EngineGlobals.appContext, crashCatchEnabled);
        Trace.logInfo(TAG, "enableCrashCatch from config: " + crashCatchEnabled);
        Trace.logInfo(TAG, "joinChannel (" + (ok ? "ok" : "failed") + ")");
        return ok ? 0 : -5;
    }

    @Override
    public int leaveChannel() {
        return leaveChannelInternal(releaseStrategyProvider.getStrategy(true));
    }


    /**
     * The relogin flags are reset before the status check, so even a refused call, which returns
     * -1 when not running, clears them.
     */
    private synchronized int leaveChannelInternal(ThreadStrategy  working) {
        Trace.logInfo(TAG, "leaveChannel worker=" + working.getName());
        PerfTimer perf = new PerfTimer("FastDispose", "rtc#leaveChannel#fast=" + working.getName());
        perf.mark("leaveChannel start");

        joined.set(false);
        destroyed.set(false);
        released.set(false);
        callCounter.set(0);

        // Status 4 marks the teardown; it returns to 1 at the end.
        if (!engineStatus.compareAndSet(3, 4)) {
            Trace.logError(TAG, "leaveChannel error (status not running)");
            return -1;
        }
        // Audio processing and network statistics are reported once, and only if the call had
        // connected.
        if (connected.getAndSet(false)) {
            audioProcessor.reportApmStats();
            mediaEngine.reportNetStats(config.channel, config.userId);
        }
        HandlerUtils.BackgroundExecutor.removeTasks(mainHandler, AudioDeviceController.StateListener.class);
        if (monitor != null) monitor.stop();
        NetworkChangeMonitor.getInstance().setListening(this, false);
        NetworkChangeMonitor.getInstance().stop();
        CallStateMonitor.getInstance().stop();
        perf.mark("1");
        // Teardown goes video before voice: sending stops, then remote renders, receiving and
        // channels, then voice sending, playout, receiving and channels. The per-user loops rely
        // on remoteUsers still being filled; clearSessions empties it at the next join.
        stopVideoSend();
        perf.mark("2");
        stopRemoteStreams();
        perf.mark("3");
        stopVideoReceive2(-1);
        perf.mark("4");
        deleteVideoChannel(-1);
        perf.mark("5");
        stopVoiceSend(working);
        perf.mark("6");
        stopAllVoicePlayout();
        perf.mark("7");
        stopVoiceReceiving(-1);
        perf.mark("8");
        deleteVoiceChannel(-1);
        perf.mark("9");
        // The recorder is released and the audio device stopped after all voice channels are gone.
        recorder.release();
        audioDevice.stop();
        perf.mark("10");
        // The logout carries the best voice receive statistics from the monitor, or zeros when
        // there is no monitor.
        if (monitor != null) {
            VoiceRxStatistics vrs = monitor.getBestVoiceStats();
            configureMediaEngine(vrs.freezeSessionRate, vrs.gapPacketCount, vrs.outOfDatePacketCount);
            perf.mark("11");
        } else {
            configureMediaEngine(0, 0, 0);
            perf.mark("12");
        }
        // From here the engine accepts settings calls and a new join again.
        engineStatus.set(1);
        BaseReporter.setSessionId(null);
        TelemetryManager.setSessionId(null);
        // Resets the publish settings to their defaults for the next channel.
        updateQosStrategy(true);
        // localVideoDevice is released but kept, so the next login can prepare it again.
        localVideoDevice.release();
        perf.mark("13");
        perf.dump();
        return 0;
    }

    /**
     * Stops the video render of every remote user; without a config it falls back to
     * stopVideoRendering(-1) over every entry.
     */
    private void stopRemoteStreams() {
        if (config != null) {
            for (PeerSession p : remoteUsers.values()) {
                if (p.uid == config.userId) continue;
                videoEngine.stopRender(p.uid);
            }
        } else {
            stopVideoRendering(-1);
        }
    }

    /**
     * Logs in only when needLogin holds and stores the answer in joined; the QoS and bitrate
     * settings are pushed either way.
     */
    private boolean login() {
        if (needLogin()) {
            joined.set(mediaEngine.login(buildMediaEngineConfig(), buildLoginExtraConfig()));
        }
        reportMediaState();
        if (mediaEngine != null) {
            // Audio bitrate thresholds are 64/32 when isAudioSending, 48/32 with high-quality
            // audio otherwise, and 20/8 by default; the RTT thresholds 500 and 300 stay fixed.
            int high = 20;
            int low = 8;
            if (isAudioSending()) {//有语音发送
                high = 64;
                low = 32;
            } else if (audioHighQuality) {
                high = 48;
                low = 32;
            }
            mediaEngine.setAudioBitrateRttThreshold(high, low, 500, 300);
        }
        return joined.get();
    }

    /**
     * False only while both joined and destroyed are set.
     */
    private boolean needLogin() {
        return !joined.get() || !destroyed.get();
    }

    /**
     * Only while running. If a login is needed, callCounter counts the try, released is cleared
     * and destroyed takes the relogin call's result; if not, released marks a relogin for later,
     * which onLoginResult consumes on a 101 answer. Returns destroyed.
     */
    private boolean tryRelogin() {
        if (engineStatus.get() == 3) {
            if (needLogin()) {
                int count = callCounter.incrementAndGet();
                released.set(false);
                destroyed.set(mediaEngine.relogin());
                Trace.logInfo(TAG, "try relogin, count=" + count);
            } else {
                released.set(true);
            }
        }
        return destroyed.get();
    }

    /**
     * Logs out of the media engine, handing over the freeze rate and gap counts.
     */
    private void configureMediaEngine(int freezeSessionRate, int gapCount, int gapStateCount) {
        if (mediaEngine != null) {
            mediaEngine.logout(freezeSessionRate, gapCount, gapStateCount);
        }
    }

    /**
     * Assembles the native login config from the join config, stored parameters and ConfigStore
     * overrides; setNewLoginConfig and reportConnection build it again from the current state.
     */
    private NEMediaEngineConfig buildMediaEngineConfig() {
        String proxy;
        // A proxy list in ConfigStore replaces config.proxy; otherwise non-empty entries are
        // joined with commas, so [a, "", b] gives "a,b".
        if (ConfigStore.has(ConfigKey.PROXY_ADDRS)) {
            proxy = (String) ConfigStore.getValue(ConfigKey.PROXY_ADDRS);
        } else {
            StringBuilder sb = new StringBuilder();
            if (config.proxy != null) {
                for (String ip : config.proxy) {
                    if (!StringUtils.isEmpty(ip)) {
                        if (sb.length() > 0) sb.append(",");
                        sb.append(ip);
                    }
                }
            }
            proxy = sb.toString();
        }
        // A TURN address in ConfigStore replaces config.turn itself with one single-entry group,
        // so the join config is changed in place.
        if (ConfigStore.has(ConfigKey.TURN_ADDRS)) {
            config.turn = new ArrayList<List<String>>();
            List<String> array = new ArrayList<String>();
            array.add((String) ConfigStore.getValue(ConfigKey.TURN_ADDRS));
            config.turn.add(array);
        }

        StringBuilder sb = new StringBuilder();

        // Groups are joined with # and the entries of a group with commas: [[a, b], [c]] gives
        // "a,b#c".
        for (List<String> ip : config.turn) {
            if (sb.length() > 0) sb.append("#");
            StringBuilder ips = new StringBuilder();
            for (String is : ip) {
                if (!StringUtils.isEmpty(is)) {
                    if (ips.length() > 0) ips.append(",");
                    ips.append(is);
                }
            }
            sb.append(ips.toString());
        }
        int carrier = 0;
        String operator = NetworkTypeDetector.getOperator(EngineGlobals.appContext);
        if (StringUtils.isNotEmpty(operator)) {
            // An operator string "46001" gives carrier 1; any other prefix, or a rest that is not
            // numeric, leaves 0.
            if (operator.startsWith("460")) {
                // the part after the "460" prefix is the carrier code
                String carrierText = operator.substring(3);
                if (StringUtils.isNumeric(carrierText)) {
                    carrier = Integer.parseInt(carrierText);
                }
            }
        }

        NEMediaEngineConfig c = new NEMediaEngineConfig();
        c.setClientType(config.userType);
        c.setAppType(config.appKeyChannel);
        c.setProxyIp(StringUtils.isEmpty(proxy) ? null : proxy);
        c.setTurnIp(sb.toString());
        c.setCheckProxy(!StringUtils.isEmpty(proxy));
        c.setClientId(config.userId);
        c.setChannelId(config.channel);
        c.setPunching(config.p2p);
        c.setDoubleTunnelKey(config.dTunnel);
        // A configured network proxy is passed with its scheme, credentials and host:port, and
        // marked for use.
        if (config.networkProxy != null) {
            ClientSocks5Info si = new ClientSocks5Info();
            si.setType(config.networkProxy.scheme);
            si.setUserName(config.networkProxy.userName);
            si.setPassword(config.networkProxy.userPassword);
            si.setSocks5Addr(config.networkProxy.host + ":" + config.networkProxy.port);
            c.setUseSocks5Proxy(true);
            c.setSocks5Info(si);
        }
        c.setLogPath(StringUtils.isEmpty(logDir) ? "" : logDir);
        c.setLogFileName("nrtc_engine");
        boolean debuggable = DeviceEnvUtils.isDebuggable(EngineGlobals.appContext) || DeviceEnvUtils.isDevBuild();
        // The native log level is 1 only for a debuggable or development build inside the SDK's
        // own package, and 3 otherwise.
        int level = debuggable && DeviceEnvUtils.isSdkPackage(EngineGlobals.appContext) ? 1 : 3;
        c.setLogLevel(level);
        c.setVideoParameter(videoCodec);//视频的编码器配置
        c.setVideoResolution(getDecodeResolution());
        c.setAudioParameter(audioCodec);//语音的配置
        c.setVoipMode(videoEnabled);
        c.setAudience(isMultiModeActive());
        c.setEncryptToken(new String(config.encryptToken));
        c.setEncryptType(config.encrypt_type);
        c.setNetType(NetworkTypeDetector.getNetworkType(EngineGlobals.appContext));
        c.setIspType(carrier);
        c.setOsType(EngineGlobals.clientType);
        // The screen resolution level is sent only when the SDK version code is at least 1011.
        if (versionCode() >= 1011) {
            c.setScreenResolution(getDisplayResolution());
        }
        c.setSupportAudioRecord(serverAudioRecord);
        c.setSupportVideoRecord(serverVideoRecord);
        c.setRecordType(serverRecordMode);
        c.setHostSpeaker(serverRecordSpeaker);
        c.setMeetingMode(multiMode);
        // A non-empty live URL marks this client as the bypass host; bypass RTMP is requested only
        // in multi mode with live mode on.
        c.setBypassIsHost(!StringUtils.isEmpty(anchorId));
        c.setSupportBypassRtmp(multiMode && liveMode);
        c.setBypassRtmpUrl(anchorId);
        if (compositingLayout != null) {
            c.setParticipantMode(compositingLayout.mode);
            c.setLayoutString(compositingLayout.extraInfo);
        }
        c.setSupportBypassRtmpRecord(serverLiveRecord);
        c.setAudioSampleRate(audioHighQuality);
        c.setAudioJitterBufferType(audioJitterType);
        c.setLogCallback(false);
        c.setTurnIp(sb.toString());
        c.setProxyIp(proxy);
        c.setNewQos(bweMode == 1);
        c.setLowEnergy(EngineGlobals.lowEnergy);
        c.setLowMemory(EngineGlobals.lowEnergy);
        // Stuck thresholds default to 80, 120 and 400 unless ConfigStore holds values.
        int audio20 = ConfigStore.get(ConfigKey.AUDIO_STUCK_20MS, 80);
        int audio60 = ConfigStore.get(ConfigKey.AUDIO_STUCK_60MS, 120);
        int video = ConfigStore.get(ConfigKey.VIDEO_STUCK, 400);
        c.setAudioStuck20msThreshold(audio20);
        c.setAudioStuck60msThreshold(audio60);
        c.setVideoStuckThreshold(video);
        c.setAvSyncMode(ConfigStore.get(ConfigKey.AV_SYNC_MODE, 1));
        c.setVideoLoopback(netlibVideoLoopback);
        c.setAudioLoopback(netlibAudioLoopback);
        c.setPublishFallbackOption(publishFallbackOption);
        c.setReproxyAddrs(config.reproxy);
        return c;
    }

    private LoginExtraConfig buildLoginExtraConfig() {
        LoginExtraConfig loginExtraConfig = new LoginExtraConfig();
        // The encrypt type comes from the key_video_encrypt_type parameter.
        loginExtraConfig.setEncryptType(videoEncryptType);
        loginExtraConfig.setEncryptKey(encryptKey);
        Trace.logDebug(TAG, "encrypt , type : " + loginExtraConfig.getEncryptType());
        return loginExtraConfig;
    }

    /**
     * Live mode counts only in multi mode, because isVideoCall returns multiMode.
     */
    private boolean isCompositeLive() {
        return isVideoCall() && liveMode;
    }

    private boolean isVideoCall() {
        return multiMode;
    }

    /**
     * Uses the real display size on API 17 and later and the usable size before; without a
     * WindowManager the level is -1.
     */
    private int getDisplayResolution() {
        WindowManager wm = (WindowManager) EngineGlobals.appContext.getSystemService("window");
        if (wm != null) {
            final Display d = wm.getDefaultDisplay();
            final Point size = new Point();
            if (DeviceUtils2.isAtLeastJellyBeanMr1()) {
                d.getRealSize(size);
            } else {
                d.getSize(size);
            }
            final int w = size.x;
            final int h = size.y;
            Trace.logInfo(TAG, "Display id " + d.getDisplayId() + ":" + w + "x" + h);
            return ResolutionUtils.toLevel(w, h);
        }
        return -1;
    }
    // ----------------------------------------------
    // 语音播放相关方法
    // ----------------------------------------------

    private void startVoicePlayout(long userId) {
        // The local uid is ignored. -1 creates and starts a receiving channel for every remote
        // user, printing and skipping each failure so one user cannot block the rest, then starts
        // overall playout; a single uid gets its own channel, receiving and playout.
        Trace.logInfo(TAG, "startVoicePlayout ->"+userId);
        if (config.userId != userId) {
            if (userId == -1) {
                for (long uid : remoteUsers.keySet()) {
                    if (uid != config.userId) {
                        try {
                            audioProcessor.createChannel(uid);
                            audioProcessor.startReceiving(uid);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                audioProcessor.startPlayout();
            } else {
                audioProcessor.createChannel(userId);
                audioProcessor.startReceiving(userId);
                audioProcessor.startPlayout(userId);
            }
        }

        Trace.logInfo(TAG, "startVoicePlayout done");
    }
    private boolean channelVideoFlag;
    private AtomicBoolean busy = new AtomicBoolean(false);
    private AtomicBoolean paused = new AtomicBoolean(false);
    private int selectedIndex = -1;
    private int sessionMode;
    private String sessionTag = "";
    private int streamMode = 1;
    private boolean restarted = false;
    private final List<RemoteSubscribeLocalInfo> subscribeLocalInfos = new ArrayList<>(3);

    /**
     * Same uid rules as startVoicePlayout: the local uid does nothing, -1 means every remote user,
     * and failures per user are printed and skipped.
     */
    private void stopVoiceReceiving(long targetUid ){
        Trace.logInfo("RtcEngineImpl", "stopVoiceReceiving ->" + targetUid);
        if (this.config.userId != targetUid) { // 屏蔽自己
            if (targetUid == -1) {
                for (Long k : this.remoteUsers.keySet()) {
                    long uid = k;
                    if (uid != this.config.userId) {
                        try {
                            this.audioProcessor.stopReceiving(uid);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                this.audioProcessor.stopReceiving(targetUid);
            }
        }

        Trace.logInfo("RtcEngineImpl", "stopVoiceReceiving done");
    }
    /**
     * A user's receive statistics are collected by the monitor before its voice channel is
     * deleted.
     */
    private void deleteVoiceChannel(long targetUid ){
        Trace.logInfo("RtcEngineImpl", "deleteVoiceChannel ->" + targetUid);
        if (this.config.userId != targetUid) { // 屏蔽自己
            if (targetUid == -1) {
                for (Long k : this.remoteUsers.keySet()) {
                    long uid = k;
                    if (uid != this.config.userId) {
                        try {
                            if (monitor != null) {
                                monitor.collectAudioRxStats(uid);
                            }
                            this.audioProcessor.deleteChannel(uid);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                if (monitor != null) {
                    monitor.collectAudioRxStats(targetUid);
                }
                this.audioProcessor.deleteChannel(targetUid);
            }
        }

        Trace.logInfo("RtcEngineImpl", "deleteVoiceChannel done");
    }
    /**
     * The local uid does nothing and -1 stops every remote user's playout; here an exception from
     * one user is not caught.
     */
    private void stopVoicePlayout(long targetUid ) {
        Trace.logInfo("RtcEngineImpl", "stopVoicePlayout ->" + targetUid);
        if (this.config.userId != targetUid) { // 屏蔽自己
            if (targetUid == -1) {
                for (Long k : this.remoteUsers.keySet()) {
                    long uid = k;
                    if (uid == this.config.userId) {
                        continue;
                    }
                    this.audioProcessor.stopPlayout(uid);
                }
            } else {
                this.audioProcessor.stopPlayout(targetUid);
            }
        }

        Trace.logInfo("RtcEngineImpl", "stopVoicePlayout done");
    }
    private void stopAllVoicePlayout(){
        Trace.logInfo("RtcEngineImpl", "stopAllVoicePlayout");
        if (this.audioProcessor != null) {
            this.audioProcessor.stopAllPlayout();
        }
    }

    /**
     * Configures AudioPolicy, builds codec settings from the negotiated audio codec and hands
     * codec type, bitrate and quality mode to the media engine before starting the send. The
     * result is false when the voice engine's start fails.
     */
    private boolean startVoiceSend() {
        Trace.logInfo("RtcEngineImpl", "startVoiceSend");
        AudioPolicy.getInstance().configure(this.audioHighQuality, this.isAudioSending());
        // The extra codec parameter is 60 only for composite live with COMPOSITE_LIVE_AUDIO set,
        // and 0 otherwise; negotiatedProtocolVersion equal to 44 overrides it to 80.
        int p = this.isCompositeLive() ? (ConfigStore.getBoolean(ConfigKey.COMPOSITE_LIVE_AUDIO, false) ? 60 : 0) : 0;
        if (negotiatedProtocolVersion == 44) {
            p = 80;
        }

        AudioCodecSettings audioCodecSettings = AudioDeviceConfig.createAudioCodec(this.negotiatedAudioCodec, p, AudioPolicy.getInstance().getCurrentConfig().profile, this.audioHighQuality, this.isAudioSending(), true, true);
        this.audioProcessor.setCodecSettings(audioCodecSettings);
        this.audioProcessor.setMute(this.audioMuted);
        this.mediaEngine.setAudioCodecType(audioCodecSettings.codecType);
        this.mediaEngine.setAudioBitrate((int) audioCodecSettings.bitrate);
        this.mediaEngine.setAudioQualityMode(audioCodecSettings.qualityMode);
        // captureMode is 2 when isAudioSending and 1 otherwise, and the same value starts the
        // send.
        this.captureMode.set(this.isAudioSending() ? 2 : 1);
        return Preconditions.checkResult(this.audioProcessor.startSend(this.captureMode.get(), audioCodecSettings), "RtcEngineImpl", "voe#startSend");
    }

    private boolean isAudioSending() {
        if (audioHighQuality) {
            if (audioRole == 1) {
                return true;
            }
        }
        return false;
    }
    private void stopVoiceSend(final ThreadStrategyProvider.ThreadStrategy threadStrategy) {
        Preconditions.checkResult(this.audioProcessor.stopSend(threadStrategy), "RtcEngineImpl", "voe#stopSend");
    }
    /**
     * Needs the local entry that handleConnected put in remoteUsers; its protocol version goes
     * through classifyCode, so 12 gives 1, 13 and above 2, and lower versions 0.
     */
    private void startVideoSend() {
        Trace.logInfo("RtcEngineImpl", "startVideoSend");
        if (!videoEnabled) {
            Trace.logError("RtcEngineImpl", "video unsupported！");
            return;
        }

        PeerSession session = remoteUsers.get(config.userId);
        int protocolVersion = classifyCode(session.protocolVersion);

        Trace.logInfo("RtcEngineImpl", "local video protocol ver -> " + protocolVersion);
        videoEngine.setProtocolVersion(this.config.userId, protocolVersion);
        videoEngine.setFixedCropRatio(fixedCropRatio);
        // The channel is configured before the send size, and a muted local video is kept stopped
        // instead of started.
        videoEngine.configureChannel(config.userId, negotiatedVideoCodec, channelVideoFlag, isVideoEncodeMode());
        updateVideoSendSize();
        if (audioSpeakerReport) {
            videoEngine.stopSending();
        } else {
            videoEngine.startSending();
        }
    }

    /**
     * True for videoQualityStrategy 1 or 2, so the default of 2 gives true.
     */
    private boolean isVideoEncodeMode() {
        return videoQualityStrategy == 2 || videoQualityStrategy == 1;
    }
    private boolean stopVideoSend() {
        Trace.logInfo("RtcEngineImpl", "stopVideoSend");
        videoEngine.stopSending();
        Trace.logInfo("RtcEngineImpl", "stopVideoSend done");
        return true;
    }
    /**
     * For -1 every entry of remoteUsers is set up; for one uid only a user already known. Each
     * channel uses classifyCode of the lower of the library's and the peer's protocol version, so
     * min(44, 13) = 13 gives 2. The result is true for any uid other than the local one, even when
     * it was not found.
     */
    private boolean startVideoReceive(long uid ) {
        Trace.logInfo("RtcEngineImpl", "startVideoReceive ->" + uid);
        boolean started = false;
        if (config.userId != uid) { // 屏蔽自己
            if (uid == -1) {
                for (PeerSession peer : remoteUsers.values()) {
                    videoEngine.setReceiveProtocolVersion(peer.uid, classifyCode(Math.min(NEMediaEngine.getVersion(), peer.protocolVersion)));
                    videoEngine.configureChannel(peer.uid, negotiatedVideoCodec, channelVideoFlag, isVideoEncodeMode());
                    videoEngine.setProtocolVersion(peer.uid, classifyCode(Math.min(NEMediaEngine.getVersion(), peer.protocolVersion)));
                    videoEngine.createChannel(peer.uid);
                    videoEngine.startReceive(peer.uid);
                    mediaEngine.startVideoReceiving(peer.uid);
                }
                started = true;
            } else {
                PeerSession session = remoteUsers.get(uid);
                if (session != null) {
                    videoEngine.setReceiveProtocolVersion(session.uid, classifyCode(Math.min(NEMediaEngine.getVersion(), session.protocolVersion)));
                    videoEngine.configureChannel(session.uid, negotiatedVideoCodec, channelVideoFlag, isVideoEncodeMode());
                    videoEngine.setProtocolVersion(session.uid, classifyCode(Math.min(NEMediaEngine.getVersion(), session.protocolVersion)));
                    videoEngine.createChannel(session.uid);
                    videoEngine.startReceive(session.uid);
                    mediaEngine.startVideoReceiving(session.uid);
                }
                started = true;
            }
        }

        Trace.logInfo("RtcEngineImpl", "startVideoReceive done");
        return started;
    }
    /**
     * -1 deletes the video channel of every entry in remoteUsers.
     */
    private void deleteVideoChannel(final long uid) {
        Trace.logInfo("RtcEngineImpl", "deleteVideoChannel ->" + uid);
        if (uid == -1) {
            for (PeerSession peer : remoteUsers.values()) {
                videoEngine.deleteChannel(peer.uid);
            }
        } else {
            videoEngine.deleteChannel(uid);
        }

        Trace.logInfo("RtcEngineImpl", "deleteVideoChannel done");
    }
    private void stopVideoRendering(long uid) {
        Trace.logInfo("RtcEngineImpl", "stopVideoRending(" + uid + ") start");
        if (uid == -1) {
            for (PeerSession peer : remoteUsers.values()) {
                videoEngine.stopRendering(peer.uid);
            }
        } else {
            videoEngine.stopRendering(uid);
        }
        Trace.logInfo("RtcEngineImpl", "stopVideoRending(" + uid + ") done");
    }
    /**
     * The media engine stops delivering before the video engine stops receiving.
     */
    private void stopVideoReceive2(long uid) {
        Trace.logInfo("RtcEngineImpl", "stopVideoReceive(" + uid + ") start");
        if (uid == -1) {
            for (PeerSession peer : remoteUsers.values()) {
                mediaEngine.stopVideoReceiving(peer.uid);
                videoEngine.stopReceive(peer.uid);
            }
        } else {
            mediaEngine.stopVideoReceiving(uid);
            videoEngine.stopReceive(uid);
        }

    }
    /**
     * Refused with -1 while video is off; a renderer already attached to a different session
     * throws, so a view must be detached before it is reused.
     */
    @Override
    public synchronized int setupLocalVideoRenderer(IVideoRender render, int renderMode, boolean mirror) {
        Trace.logInfo("RtcEngineImpl", "setupLocalVideoRenderer:" + (render == null ? "null" : Integer.toHexString(render.hashCode())) + ",render mode:" + renderMode + ", mirror:" + mirror);
        if (!videoEnabled) {
            Trace.logInfo("RtcEngineImpl", "setup local video renderer error: video is not enabled!");
            return -1;
        }
        if (render != null && render.isAttachedToSession()) {
            if (config != null && render.getAttachedSession() != config.userId) {
                throw new RuntimeException("the canvas already attached a user, reused need detach.");
            }
        }
        return videoEngine.setupLocalRenderer(render, renderMode, mirror) ? 0 : -1;
    }

    @Override
    public synchronized int setupRemoteVideoRenderer(IVideoRender render, long uid, int renderMode, boolean mirror) {
        // uid 0 fails the precondition before anything is logged.
        Preconditions.checkArgument(uid != 0, "uid can not be 0.");
        Trace.logInfo("RtcEngineImpl", "setupRemoteVideoRenderer:" + (render == null ? "null" : Integer.toHexString(render.hashCode())) + ", uid:" + uid + ",render mode:" + renderMode + ", mirror:" + mirror);

        if (!videoEnabled) {
            Trace.logInfo("RtcEngineImpl", "setup remote video renderer error: video is not enabled!");
            return -1;
        }

        if (render != null && render.isAttachedToSession()) {
            if (render.getAttachedSession() != uid) {
                throw new RuntimeException("the canvas already attached a user, reused need detach.");
            }
        }
        return videoEngine.setupRemoteRenderer(render, uid, renderMode, mirror) ? 0 : -1;
    }
    @Override
    public synchronized int takeSnapshot(long uid) {
        CameraMonitor.record(CameraMonitor.TAKE_SNAPSHOT);
        Trace.logInfo("RtcEngineImpl", "takeSnapshot: " + uid);
        return videoEngine.takeSnapshot(uid) ? 0 : -1;
    }

    /**
     * Acts only when engineStatus is 3 and returns -1 otherwise; -1001 means no publish or
     * unpublish call was made. Audience or video-off unpublishes, and video-off also drops every
     * video subscription; otherwise it publishes once and subscribes each session whose requested
     * profile resolves to something other than -1. The builder only collects per-uid results for
     * the log line.
     */
    private int updateAutoPublish() {
        if (engineStatus.get() != 3) {
            return -1;
        }
        int r = -1001;
        StringBuilder sb = new StringBuilder();

        if (isMultiModeActive() || !videoEnabled) {
            if (autoPublish || videoPublished) {
                r = unpublishVideoInner();
            }

            if (!videoEnabled) {
                sb.append(" unsub: [");
                for (RemoteSubscription session : localSessions.values()) {
                    if (session.isSubscribed()) {
                        int vr = unsubscribeVideoInner(session.getUid());
                        sb.append(session.getUid()).append(":").append(vr).append(" ");
                    }
                }
                sb.append("]");
            }

        } else {
            if (autoPublish && !videoPublished) {
                r = publishVideoInner();
            }

            if (autoSubscribe) {
                Collection<RemoteSubscription> sessions = this.localSessions.values();

                int pr;
                sb.append(" sub: [");
                for (RemoteSubscription session : sessions) {
                    // Each user is subscribed at the type minSubscribeType prefers; users with no
                    // published types are skipped.
                    pr = minSubscribeType(session.getPublishTypes());
                    if (pr == -1) {
                        continue;
                    }
                    int sr = this.subscribeVideoInner(session.getUid(), pr);
                    sb.append(session.getUid()).append(":").append(sr).append(" ");
                }
                sb.append("]");
            }
        }

        Trace.logInfoTagged("RtcEngineImpl", -300000L, "update auto publish status , video = " + videoEnabled + " , audience = " + isMultiModeActive() + " , set pub video = " + videoPublished + " , auto pub = " + autoPublish + " , pubUnPubResult = " + r + sb.toString());
        return r;
    }
    /**
     * Only in multi mode, -2 otherwise; an unchanged role returns 0 at once. When connected,
     * becoming role 1 stops recordings, mixing, video and voice sending, and any other role starts
     * voice sending, preview and video sending; the publish and subscribe state is updated in both
     * cases.
     */
    @Override
    public synchronized int setRole(int role) {
        Trace.logInfo("RtcEngineImpl", "setRole: " + role);
        CameraMonitor.record(CameraMonitor.SET_ROLE);
        if (!multiMode) {
            Trace.logInfo("RtcEngineImpl", "role only supported multi mode");
            return -2;
        } else {
            if (role == this.multiModeUserRole) {
                return 0;
            }

            multiModeUserRole = role;
            if (connected.get()) {
                if (mediaEngine != null) {
                    // Role 1 tells the media engine this client is audience.
                    mediaEngine.setAudience(role == 1);
                }
                if (multiModeUserRole == 1) {
                    // 关闭音视频文件录制
                    stopAVRecording(0);
                    stopAudioRecording();
                    stopAudioMixing();

                    // 清空视频动作
                    stopVideoSend();
                    stopVideoPreview();

                    stopVoiceSend(releaseStrategyProvider.getStrategy(true));
                } else {
                    if (!startVoiceSend()) { // 音频通道出错处理
                        post(mainHandler, new HandlerTask(eventHandler) {
                            @Override
                            void dispatch(IRtcEventHandler handler) {
                                handler.onDeviceEvent(3002, "start voice send error");
                            }
                        });
                    }
                    // 开始视频采集
                    startVideoPreview();
                    // 启动视频发送
                    startVideoSend();
                }
            }
            updateAutoPublish();
            return 0;
        }
    }
    @Override
    public synchronized int getRole() {
        return multiModeUserRole;
    }
    /**
     * While running the call switches to video mode at once; before joining only the flag is set
     * and login reads it. Orientation monitoring starts unless the rotation was fixed, even when
     * video was already on.
     */
    @Override
    public synchronized int enableVideo() {
        if (!videoEnabled) {
            videoEnabled = true;
            if (engineStatus.get() == 3) {
                switchToVideoMode();
            }
            updateAutoPublish();
        } else {
            Trace.logInfo("RtcEngineImpl", "video is already enabled");
        }

        if (videoEnabled && !deviceFixedRotation) {
            orientationMonitor.onVideoEnabled();
        }

        Trace.logInfo("RtcEngineImpl", "enable video : " + videoEnabled);
        return videoEnabled ? 0 : -2;
    }

    /**
     * 关闭视频编码，退化为音频聊天
     */
    @Override
    public synchronized int disableVideo() {
        Trace.logInfo("RtcEngineImpl", "disable video");
        // While running, video sending, preview and receiving stop; the publish state update then
        // also drops every video subscription.
        if (videoEnabled) {
            videoEnabled = false;
            if (engineStatus.get() == 3) {
                switchToAudioMode();
            }
            updateAutoPublish();
        } else {
            Trace.logInfo("RtcEngineImpl", "video is already disabled");
        }

        if (!videoEnabled) {
            orientationMonitor.onVideoDisabled();
        }

        return !videoEnabled ? 0 : -1;
    }
    /**
     * Audio goes to device mode 0 with proximity off; the audience does not send video, but every
     * user's video is received.
     */
    private boolean switchToVideoMode() {
        Trace.logInfo("RtcEngineImpl", "switchToVideoMode");
        audioDevice.setMode(0);
        audioDevice.setProximityEnabled(false);
        if (!isMultiModeActive()) {
            startVideoSend();
        }
        startVideoReceive(-1);
        this.mediaEngine.setRtcMode(videoEnabled);
        reportModeSwitch();
        return true;
    }
    /**
     * Proximity returns to the configured value because the call is audio-only now.
     */
    private boolean switchToAudioMode() {
        Trace.logInfo("RtcEngineImpl", "switchToAudioMode");
        audioDevice.setProximityEnabled(audioCallProximity);
        stopVideoSend();
        stopVideoPreview();
        stopVideoReceive2(-1);
        this.mediaEngine.setRtcMode(videoEnabled);
        reportModeSwitch();
        return true;
    }
    /**
     * A mode switch is counted only outside multi mode.
     */
    private void reportModeSwitch() {
        if (!isVideoCall()) {
            CameraMonitor.record(CameraMonitor.MODE_SWITCH);
        }
    }
    /**
     * The flag is stored in audioSpeakerReport; before connecting it takes effect when
     * startVideoSend reads it, and checkPublishState refuses manual publishing while it is set.
     */
    @Override
    public synchronized int muteLocalVideoStream(boolean muted) {
        Trace.logInfo("RtcEngineImpl", "muteLocalVideoStream: " + muted);
        if (isMultiModeActive()) {
            Trace.logInfo("RtcEngineImpl", "audience, unsupported muteLocalVideoStream");
            return -1;
        }
        audioSpeakerReport = muted;
        if (connected.get()) {
            if (muted) {
                videoEngine.stopSending();
            } else {
                videoEngine.startSending();
            }
        }

        return 0;
    }
    /**
     * The video engine's receiving state serves as the mute state, so muting a stopped stream or
     * unmuting a received one does nothing.
     */
    @Override
    public synchronized int muteRemoteVideoStream(long uid, boolean muted) {
        Trace.logInfo("RtcEngineImpl", "muteRemoteVideoStream: " + uid + "#" + muted);
        if (muted) {
            if (!remoteVideoStreamMuted(uid)) {
                stopVideoReceive2(uid);
            }
        } else {
            if (remoteVideoStreamMuted(uid)) {
                startVideoReceive(uid);
            }
        }
        return 0;
    }
    @Override
    public synchronized boolean localVideoStreamMuted() {
        return audioSpeakerReport;
    }
    @Override
    public synchronized boolean remoteVideoStreamMuted(long uid) {
        return !videoEngine.isReceiving(uid);
    }

    /**
     * Only for live mode with a live URL: 300 and 301 report those failures, and an exception from
     * the room command becomes 400 with its message.
     */
    @Override
    public void setAsMainArea(long uid, IRtcRoomServerHandler handler) {
        if (!this.liveMode) {
            if (handler != null) {
                handler.onResult(300, "not in live mode");
            }
            Trace.logError("RtcEngineImpl", "setAsMainArea not live mode ");
            return;
        }
        if (TextUtils.isEmpty(this.anchorId)) {
            if (handler != null) {
                handler.onResult(301, "not anchor");
            }
            Trace.logError("RtcEngineImpl", "setAsMainArea not anchor");
            return;
        }
        try {
            RoomServerClient.sendRoomCommand(uid, this.config.channel, this.config.roomServerToken, this.config.userId, handler);
        } catch (Exception e) {
            if (handler != null) {
                handler.onResult(400, e.getMessage());
            }
            Trace.logError("RtcEngineImpl", e.getMessage());
        }
    }
    /**
     * The local user is addressed as station 0. A remote recording needs that user's video
     * subscribed or else audio subscribed; a subscribed video stream is then made sure to be
     * received.
     */
    @Override
    public synchronized int startAVRecording(long uid) {
        CameraMonitor.record(CameraMonitor.START_AV_RECORDING);
        boolean ret = false;
        RemoteSubscription remoteSub;
        long station = uid == config.userId ? 0 : uid;
        if (station != 0) {
            remoteSub = localSessions.get(station);
            if (remoteSub == null || !remoteSub.isSubscribed()) {
                if (!audioSubscribed) {
                    Trace.logError("RtcEngineImpl", "try record remote video, but not subscribe video and audio , uid : " + station);
                    return -1;
                }
            }
        } else {
            remoteSub = null;
        }

        if (recorder != null && initLocalRecord() && recorder.startAvRecording(station)) {
            if (station != 0) {
                if (remoteSub != null) {
                    recordRemoteStream(station, remoteSub.getSubscribeType());
                }
            } else {
                videoEngine.setLocalRecording(true);
            }

            // The EngineGlobals flags follow local and remote recording while their enabling flags
            // are set; stopAVRecording clears them again.
            if (EngineGlobals.joined && (uid == 0 || uid == config.userId)) {
                EngineGlobals.connected = true;
            }

            if (EngineGlobals.released && uid != 0 && uid != config.userId) {
                EngineGlobals.loggedIn = true;
            }
            ret = true;
        }

        return ret ? 0 : -1;
    }

    /**
     * 停止当前正在进行中的本地音/视频编码数据写入录制文件
     */
    @Override
    public synchronized int stopAVRecording(long uid) {
        // The local video recording flag is cleared for uid 0 or the local uid even when the
        // recorder had nothing to stop.
        boolean ret = recorder != null && recorder.stopAvRecording(uid == config.userId ? 0 : uid);
        if (EngineGlobals.joined && (uid == 0 || uid == config.userId)) {
            EngineGlobals.connected = false;
        }
        if (EngineGlobals.released && uid != 0 && uid != config.userId) {
            EngineGlobals.loggedIn = false;
        }
        if (uid == 0 || uid == config.userId) {
            videoEngine.setLocalRecording(false);
        }
        return ret ? 0 : -1;
    }

    private boolean localRecordStarted;

    /**
     * A remote user's recording reads the video stream subscribed from it, so that stream is
     * received while it records.
     */
    private void recordRemoteStream(long uid, int streamType) {
        Trace.logInfo(TAG, "record remote video, uid = " + uid + ", type = " + streamType);
        if (streamType != -1 && remoteVideoStreamMuted(uid)) {
            startVideoReceive(uid);
        }
    }

    /**
     * 启动本地音频数据录制功能
     */
    @Override
    public synchronized int startAudioRecording() {
        CameraMonitor.record(CameraMonitor.START_AUDIO_RECORDING);
        return (recorder != null && initLocalRecord() && recorder.startAudioRecording()) ? 0 : -1;
    }

    @Override
    public int startAudioRecording(int volumeIndex) {
        // The format is stored even without a recorder, and initLocalRecord applies it again at
        // init.
        this.audioRecordFormat = volumeIndex;
        if (null != this.recorder) {
            this.recorder.changeAudioType(this.audioRecordFormat);
        }
        return startAudioRecording();
    }

    /**
     * 停止本地音频数据录制功能
     */
    @Override
    public synchronized int stopAudioRecording() {
        return ((recorder != null && recorder.stopAudioRecording()) ? 0 : -1);
    }
    /**
     * Runs once per engine: after a successful init the recorder is reused. Each init makes a
     * folder named by local time, for example 20240101120000 from yyyyMMddHHmmss, under the app's
     * external record directory.
     */
    private boolean initLocalRecord() {
        if (localRecordStarted) {
            return true;
        }

        boolean isInit = false;
        if (!PermissionUtils.hasStoragePermission(EngineGlobals.appContext)) {
            Trace.logError("RtcEngineImpl", "init local record error: no permission!");
            return false;
        }

        if (EngineGlobals.appContext.getExternalFilesDir("record") != null) {
            File externalFilesDir = EngineGlobals.appContext.getExternalFilesDir("record");
            String loadPathDir = null;
            if (externalFilesDir != null) {
                loadPathDir = externalFilesDir.getAbsolutePath();
            }
            if (!StringUtils.isEmpty(loadPathDir)) {
                // create dir
                String dirName = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
                String recDir = loadPathDir + "/" + dirName;
                File file = new File(recDir);
                // An entry with that name is deleted first; if it cannot be deleted, mkdirs
                // returns false and init is skipped.
                if (file.exists()) {
                    file.delete();
                }

                if (file.mkdirs()) {
                    recorder.changeAudioType(audioRecordFormat);
                    localRecordStarted = isInit = recorder.init(this, this, file.getAbsolutePath());
                }
            }

        } else {
            Trace.logError("RtcEngineImpl", "init local record error: can not find dir!");
        }
        return isInit;
    }

    @Override
    public void onLowStorageSpaceWarning(final long freeBytes) {
        Trace.logError("RtcEngineImpl", "onLowStorageSpaceWarning ->" + freeBytes);
        post(mainHandler, new HandlerTask(eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onLowStorageSpaceWarning(freeBytes);
            }
        });

        // Below 10 MiB, 10485760 bytes, of free space the recorder is released.
        if (freeBytes < (1024 * 1024 * 10)) {
            recorder.release();
        }
    }

    @Override
    public void onAVRecordingStart(long uid, final String filePath) {
        // The recorder reports the local user as 0, which is mapped back to the local uid for the
        // app.
        final long id = uid == 0 ? config.userId : uid;
        Trace.logInfo("RtcEngineImpl", "onAVRecordingStart ->" + uid);
        post(mainHandler, new HandlerTask(eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onAVRecordingStart(id, filePath);
            }
        });
    }

    @Override
    public void onAudioRecordingStart(final String filePath){
        Trace.logInfo("RtcEngineImpl", "onAudioRecordingStart");
        post(mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onAudioRecordingStart(filePath);
            }
        });
    }

    @Override
    public void onAVRecordingCompletion(long uid, final String filePath){
        // As in onAVRecordingStart, uid 0 is mapped back to the local uid.
        final long id = uid == 0 ? this.config.userId : uid;
        Trace.logInfo("RtcEngineImpl", "onAVRecordingCompletion ->" + uid);
        post(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onAVRecordingCompletion(id, filePath);
            }
        });
    }

    @Override
    public void onAudioRecordingCompletion(final String filePath){
        Trace.logInfo("RtcEngineImpl", "onAudioRecordingCompletion");
        post(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onAudioRecordingCompletion(filePath);
            }
        });
    }
    /**
     * The audio side is always attached first, and the video side only when negotiatedVideoCodec equals 5;
     * passing 0 to setAvRecorder is how the audio attachment is undone, so a failed video attach
     * leaves neither side attached.
     */
    @Override
    public boolean attachAvRecorder(long uid, long recorderHandle) {
        if (!audioProcessor.setAvRecorder(uid, recorderHandle)) {
            return false;
        }
        // 视频挂载失败时撤销音频挂载
        if (this.negotiatedVideoCodec == 5 && !this.videoEngine.setAvRecorder(uid, recorderHandle)) {
            audioProcessor.setAvRecorder(uid, 0);
            return false;
        }
        return true;
    }
    @Override
    public boolean attachAudioRecorder(long targetId) {
        // The second argument is true for the audience role in multi mode.
        return audioProcessor.setAudioRecorder(targetId, this.multiMode && this.multiModeUserRole == 1);
    }
    private static final int CODEC_V3_MIN_VERSION = 39;
    private static final int AUDIO_HIGH_QUALITY_MIN_VERSION = 24;
    private int qosGrayType2 = 2;
    private String publicIp = "";

    @Override
    public synchronized int startPlayCapturedAudio() {
        Trace.logInfo(TAG, "start play capture audio");
        // Returns ERR_UNINITIALIZED after dispose has nulled the voice engine.
        if (audioProcessor == null) {
            Trace.logError(TAG, "start play capture audio error, voe is null!");
            return RtcCode.ERR_UNINITIALIZED;
        }
        CameraMonitor.record(CameraMonitor.PLAY_CAPTURED_AUDIO);
        ReportScheduler.getInstance().addItem(new ReportEvent(ReportScheduler.START_EAR_BACK, true));
        return audioProcessor.startPlayCapturedAudio();
    }

    @Override
    public synchronized int stopPlayCapturedAudio() {
        Trace.logInfo(TAG, "stop play capture audio");
        if (audioProcessor == null) {
            Trace.logError(TAG, "stop play capture audio error, voe is null!");
            return RtcCode.ERR_UNINITIALIZED;
        }
        ReportScheduler.getInstance().addItem(new ReportEvent(ReportScheduler.START_EAR_BACK, false));
        return audioProcessor.stopPlayCapturedAudio();
    }

    @Override
    public synchronized int setPlayCapturedAudioVolume(float volume) {
        Trace.logInfo(TAG, "set play capture audio volume:" + volume);
        if (audioProcessor == null) {
            Trace.logError(TAG, "set play capture audio volume error, voe is null!");
            return RtcCode.ERR_UNINITIALIZED;
        }
        CameraMonitor.record(CameraMonitor.PLAY_CAPTURED_AUDIO_VOLUME);
        // The volume is clamped to [0, 1] before it is passed on.
        return audioProcessor.setPlayCapturedAudioVolume(Math.max(Math.min(volume, 1), 0));
    }

    @Override
    public synchronized int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycles, float playbackRatio) {
        CameraMonitor.record(CameraMonitor.AUDIO_MIXING);
        if (isMultiModeActive()) {
            Trace.logInfo(TAG, "audience unsupported startAudioMixing");
            return -700;
        }
        if (audioProcessor == null) {
            Trace.logError(TAG, "start audio mixing error, voe is null!");
            return RtcCode.ERR_UNINITIALIZED;
        }
        if (StringUtils.isEmpty(filePath)) {
            Trace.logError(TAG, "start audio mixing error, file path is empty!");
            return RtcCode.ILLEGAL_ARGUMENT;
        }
        // The volume is clamped to [0, 1] and rounded to one decimal: 0.46 becomes 0.5, 1.7
        // becomes 1.0 and -0.2 becomes 0.0. The two mixing volume setters below use the same rule.
        float playback = playbackRatio;
        if (playback < 0) {
            playback = 0;
        }
        if (playback > 1) {
            playback = 1;
        }
        playback = Math.round(playback * 10) / 10f;
        Trace.logInfo(TAG, "start audio mixing (path:" + filePath + ",loop:" + loopback + ",replace:" + replace + ",cycle:" + cycles + ",volume:" + playback + ")");
        return audioProcessor.startAudioMixing(filePath, loopback, replace, cycles, playback);
    }

    @Override
    public int setAudioMixingPlaybackVolume(float volume) {
        CameraMonitor.record(CameraMonitor.AUDIO_MIXING_PLAYBACK_VOLUME);
        float playback = volume;
        if (playback < 0) {
            playback = 0;
        }
        if (playback > 1) {
            playback = 1;
        }
        playback = Math.round(playback * 10) / 10f;
        return audioProcessor.setAudioMixingPlaybackVolume(playback);
    }

    @Override
    public int setAudioMixingSendVolume(float volume) {
        CameraMonitor.record(CameraMonitor.AUDIO_MIXING_SEND_VOLUME);
        float playback = volume;
        if (playback < 0) {
            playback = 0;
        }
        if (playback > 1) {
            playback = 1;
        }
        playback = Math.round(playback * 10) / 10f;
        return audioProcessor.setAudioMixingSendVolume(playback);
    }

    @Override
    public int seekAudioMixing(long offsetMs) {
        CameraMonitor.record(CameraMonitor.SEEK_AUDIO_MIXING);
        return audioProcessor.seekAudioMixing(offsetMs);
    }

    @Override
    public synchronized int stopAudioMixing() {
        if (isMultiModeActive()) {
            Trace.logInfo(TAG, "audience unsupported stopAudioMixing");
            return -700;
        }
        if (audioProcessor == null) {
            Trace.logError(TAG, "stop audio mixing error, voe is null!");
            return RtcCode.ERR_UNINITIALIZED;
        }
        Trace.logInfo(TAG, "stop audio mixing");
        return audioProcessor.stopAudioMixing();
    }

    @Override
    public synchronized int resumeAudioMixing() {
        if (audioProcessor == null) {
            Trace.logError(TAG, "resume audio mixing error, voe is null!");
            return RtcCode.ERR_UNINITIALIZED;
        }
        Trace.logInfo(TAG, "resume audio mixing");
        audioProcessor.resumeAudioMixing();
        return 0;
    }

    @Override
    public synchronized int pauseAudioMixing() {
        if (audioProcessor == null) {
            Trace.logError(TAG, "pause audio mixing error, voe is null!");
            return -1;
        }
        Trace.logInfo(TAG, "pause audio mixing");
        audioProcessor.pauseAudioMixing();
        return 0;
    }

    @Override
    public void preloadAudioEffect(int effectId, String effectFilePath) {
        if (isMultiModeActive()) {
            Trace.logInfo(TAG, "audience unsupported preloadAudioEffect");
            return;
        }
        audioEffectLoader.preload(effectId, effectFilePath);
    }

    @Override
    public int playAudioEffect(int effectId, int loopCount, boolean sendEnabled, float sendVolume) {
        if (isMultiModeActive()) {
            Trace.logInfo(TAG, "audience unsupported playAudioEffect");
            return -501;
        }
        // Clamped to [0, 1] but, unlike the mixing volumes, not rounded.
        float playback = sendVolume;
        if (playback < 0) {
            playback = 0;
        }
        if (playback > 1) {
            playback = 1;
        }
        Trace.logInfo(TAG, "play audio effect  , id = " + effectId + " , loopback = " + loopCount + " , send = " + sendEnabled + " , volume = " + playback);
        return audioProcessor.playAudioEffect(effectId, loopCount, sendEnabled, playback);
    }

    @Override
    public int stopPlayAudioEffect(int soundId) {
        if (isMultiModeActive()) {
            Trace.logInfo(TAG, "audience unsupported stopPlayAudioEffect");
            return -700;
        }
        Trace.logInfo(TAG, "stop audio effect  , id = " + soundId);
        return audioProcessor.stopPlayAudioEffect(soundId);
    }

    @Override
    public synchronized int setExternalAudioMixingStream(boolean enable, boolean send, boolean render) {
        if (audioProcessor == null) {
            Trace.logError(TAG, "set external audio mixing steam error, voe is null!");
            return -1;
        }
        Trace.logInfo(TAG, "set external audio mixing stream, enable:" + enable + ", as source:" + send + ", as sink:" + render);
        // Disabling turns off both the send and the render side, whatever the other two flags say.
        return audioProcessor.setExternalAudioMixingStream(enable && send, enable && render);
    }

    @Override
    public synchronized int pushExternalAudioMixingStream(byte[] pcmData, int lengthInBytes, int sampleRate, int channels) {
        if (audioProcessor == null) {
            Trace.logError(TAG, "push external audio mixing stream error, voe is null!");
            return -1;
        }
        return audioProcessor.pushExternalAudioMixingStream(pcmData, lengthInBytes, sampleRate, channels);
    }

    /**
     * A context other than the engine's own releases the built-in one, so from then on the app's
     * context is shared. Returns -1 without a video engine and -2 when the engine rejects the
     * context; the EGL14 variant below works the same way.
     */
    @Override
    public synchronized int updateSharedEGLContext(final javax.microedition.khronos.egl.EGLContext context) {
        if (videoEngine == null) {
            Trace.logError(TAG, "updateSharedEGL10Context error, vie is null");
            return -1;
        }
        Trace.logInfo(TAG, "updateSharedEGL10Context:" + context + " default EglContext: "
                + (eglContext != null ? eglContext.getEglContext() : null));
        if (eglContext != null && context != eglContext.getEglContext()) {
            eglContext.release();
            eglContext = null;
        }
        return videoEngine.updateSharedEglContext(context) ? 0 : -2;
    }

    @Override
    public synchronized int updateSharedEGLContext(final EGLContext context) {
        if (videoEngine == null) {
            Trace.logError(TAG, "updateSharedEGL14Context error, vie is null");
            return -1;
        }
        Trace.logInfo(TAG, "updateSharedEGL14Context:" + context + " default EglContext: "
                + (eglContext != null ? eglContext.getEglContext() : null));
        if (eglContext != null && context != eglContext.getEglContext()) {
            eglContext.release();
            eglContext = null;
        }
        return videoEngine.updateSharedEglContext(context) ? 0 : -2;
    }

    @Override
    public void selectAudioDevice(int deviceType) {
        if (audioDevice != null) {
            audioDevice.selectAudioDevice(deviceType);
        }
    }

    /**
     * Sends a timeout report with a freshly built login config; before any join there is nothing
     * to report.
     */
    private void reportConnection() {
        if (config == null) {
            return;
        }
        new TimeoutReporter(EngineGlobals.appContext, config, buildMediaEngineConfig(), logDir).report();
    }

    /**
     * Pushes the QoS parameters and the bitrate cap; login calls it so the native engine has both
     * before it connects.
     */
    private void reportMediaState() {
        pushMediaConfig();
        pushNetworkStats();
    }

    /**
     * Sends the current QoS knobs, including the current network type, to the media engine;
     * strategy, role mode and config changes call it again.
     */
    private void pushMediaConfig() {
        if (mediaEngine != null) {
            mediaEngine.setQosParams(videoQualityStrategy,
                    roleMode,
                    NetworkTypeDetector.getNetworkType(EngineGlobals.appContext),
                    audioRole,
                    audioHighQuality,
                    qosVideoInitBitrateMode,
                    qosTurnOffVideo,
                    qosMinKeepAudioMode,
                    qosMusicRollback, arqMode, videoFrameRate);
        }
    }

    /**
     * The cap goes to the native engine in kbps by integer division: 1500000 gives 1500, 999 gives
     * 0, and an unset cap of -1 or 0 gives -1. The second threshold is always -1.
     */
    private void pushNetworkStats() {
        int maxBitrate = -1, currentBitrate = -1;
        if (this.maxBitrate > 0) {
            maxBitrate = this.maxBitrate / 1000;
        }
        mediaEngine.setVideoBitrateThreshold(maxBitrate, currentBitrate);
    }

    @Override
    public void onLogin(final LoginResInfo loginRes) {
        // Native callback; the answer is handled on EngineThread.
        EngineThread.post(new LoginResultTask(this, loginRes));
    }

    @Override
    public void onReLogin(LoginResInfo reloginRes) {
        EngineThread.post(new LoginInfoTask(this, reloginRes));
    }

    /**
     * joinState is true for the answer to a first login and reLogin for the answer to a relogin;
     * each flag is consumed here, so a second answer is not treated as new. connectState and the
     * public IP are recorded for every answer.
     */
    private void onLoginResult(final LoginResInfo loginRes) {
        if (mediaEngine != null) {
            mediaEngine.setLoggedIn(loginRes.getCode() == 200L);
        }
        boolean joinState = joined.compareAndSet(true, false);
        boolean reLogin = destroyed.compareAndSet(true, false);
        if (joinState) {
            reportLogin(loginRes);
        }
        connectState = (int) loginRes.getCode();
        if (StringUtils.isNotEmpty(loginRes.getPublicIp())) {
            publicIp = loginRes.getPublicIp();
        }

        if (monitor != null) {
            // 101 makes the monitor schedule an upload and 200 marks the connect time in its audio
            // stats.
            switch (connectState) {
                case 101:
                    monitor.scheduleUpload();
                    break;
                case 200: {
                    monitor.getAudioStats().markConnected();
                    Trace.logInfo(TAG, "onConnectedServer, signalElapsed->" +
                            monitor.getAudioStats().getSignalElapsed() + ", connectElapsed->" + monitor
                            .getAudioStats().getConnectElapsed());
                    break;
                }
                default:
                    break;
            }
        }

        // -1 when there is no monitor.
        final int signalOffset = monitor == null ? -1 : monitor.getAudioStats().getSignalOffset();

        if (joinState || reLogin) {
            Trace.logInfo(TAG, "onConnectedServer->" + loginRes.toString() + " , reconnected = " + reLogin);
            // Nothing past this point runs unless engineStatus is 3. The early return also skips
            // onLoginSuccess at the end.
            if (engineStatus.get() != 3) {
                Trace.logInfo(TAG, "status not running");
                return;
            }

            // High-quality audio stays on only if the server accepted the sample rate and the
            // voice engine supports it.
            audioHighQuality = audioHighQuality && loginRes.isAudioSampleIsLegal() && audioProcessor.isHighQualitySupported();
            // A 200 clears the retry state; a 101 with a relogin left pending by tryRelogin
            // retries now and stops here if that relogin started.
            if (connectState == 200) {
                released.set(false);
                callCounter.set(0);
            } else if (connectState == 101) {
                if (released.get()) {
                    Trace.logInfo(TAG, "relogin from pending reconnect!");
                    if (tryRelogin()) {
                        Trace.logInfo(TAG, "pending consumed, relogining!");
                        return;
                    }
                }
            }

            // A first login always reports onJoinedChannel, success or not, and a 101 also sends a
            // timeout report. A relogin answered with 101 retries while fewer than two relogins
            // were counted and otherwise reports a disconnect; any other non-200 relogin answer
            // goes to onJoinedChannel.
            if (joinState) {
                post(mainHandler, new HandlerTask(eventHandler) {
                    @Override
                    void dispatch(IRtcEventHandler handler) {
                        handler.onJoinedChannel((int) loginRes.getCode(), loginRes.getRecordAudioFileName(),
                                loginRes.getRecordVideoFileName(), signalOffset);
                    }
                });
                if (connectState == 101) {
                    reportConnection();
                }
            } else if (connectState == 101) {
                if (callCounter.get() < 2) {
                    Trace.logInfo(TAG, "relogin timeout, try again!");
                    tryRelogin();
                } else {
                    post(mainHandler, new HandlerTask(eventHandler) {
                        @Override
                        void dispatch(IRtcEventHandler handler) {
                            handler.onDisconnectServer(1);
                        }
                    });
                    reportConnection();
                }
            } else if (connectState != 200) {
                post(mainHandler, new HandlerTask(eventHandler) {
                    @Override
                    void dispatch(IRtcEventHandler handler) {
                        handler.onJoinedChannel((int) loginRes.getCode(), loginRes.getRecordAudioFileName(),
                                loginRes.getRecordVideoFileName(), signalOffset);
                    }
                });
            }
            // In multi mode a 200 is followed by a connect info built from local defaults and fed
            // through onConnected.
            if (connectState == 200 && multiMode) {
                // feed a locally built connect info
                sendLocalConnectInfo();
            }
        }

        // onLoginSuccess runs for every answer that got this far, but acts only on 200.
        onLoginSuccess(loginRes);
    }

    /**
     * Passes the config in use at callback time to onReloginCallback, then applies the same
     * success handling as a first login; a null answer posts nothing and onLoginSuccess ignores
     * it.
     */
    private void onReLoginResult(LoginResInfo reloginRes) {
        Trace.logInfo(TAG, "re login call back , result = " + (reloginRes == null ? "null" : reloginRes.getCode()));
        final RtcConfig loginConfig = config;
        if (reloginRes != null) {
            post(mainHandler, new HandlerTask(eventHandler) {
                @Override
                void dispatch(IRtcEventHandler handler) {
                    handler.onReloginCallback((int) reloginRes.getCode(), loginConfig);
                }
            });
        }
        onLoginSuccess(reloginRes);
    }

    private void onLoginSuccess(LoginResInfo loginRes) {
        if (loginRes != null && loginRes.getCode() == 200L) {
            // Recomputes the publish settings without resetting them, so setAutoPublish values
            // made before the join apply.
            updateQosStrategy(false);
            int videoPublish = -1001, audioSubscribe = -1001;
            // Video is published only when not an audience member, video is enabled, and either
            // auto publish or videoPublished is set. -1001 marks a step that was not attempted.
            if (!isMultiModeActive() && videoEnabled && (autoPublish || videoPublished)) {
                videoPublish = publishVideoInner();
            }
            // Active audio is subscribed automatically, or again when it was subscribed before a
            // relogin.
            if (autoSubscribe || audioSubscribed) {
                audioSubscribe = subscribeActiveAudioInner();
            }
            Trace.logInfo(TAG, -300000L, "after login , pub result = " + videoPublish + ", sub audio = " + audioSubscribe +
                    ", auto pub = " + autoPublish + ", auto sub = " + autoSubscribe + ", pre pub = " + videoPublished +
                    ", pre sub = " + audioSubscribed);

            // localVideoDevice must be set before a successful login reaches this point.
            localVideoDevice.prepare(this, multiMode, simulcastModel, highResCount, lowResCount);
        }
    }

    /**
     * Sends the outcome of a first login with channel, recording options and the native session
     * id.
     */
    private void reportLogin(LoginResInfo loginRes) {
        LoginReportInfo info = new LoginReportInfo();
        if (config != null) {
            info.setUid(config.userId + "");
            info.setChannel(config.channel + "");
        }
        info.setMultiMode(multiMode);
        info.setServerAudioRecord(serverAudioRecord);
        info.setServerVideoRecord(serverVideoRecord);
        info.setServerRecordMode(serverRecordMode);
        info.setServerRecordSpeaker(serverRecordSpeaker);

        SessionInfo sessionInfo;
        if (mediaEngine != null) {
            sessionInfo = mediaEngine.getSessionInfo();
        } else {
            sessionInfo = SessionInfo.obtain();
        }
        info.setSessionId(sessionInfo.getSessionId());
        info.setBweMode(bweMode);
        info.setResultCode((int) loginRes.getCode());
        new LoginReporter(EngineGlobals.appContext, info).report();
    }

    /**
     * Both protocol versions are set to the library's own, so the negotiated version equals it.
     * The info goes through onConnected and is therefore handled on EngineThread like one from the
     * server.
     */
    private void sendLocalConnectInfo() {
        ConnectInfo connectInfo = new ConnectInfo();
        int audioCodec = AudioDeviceConfig.getDefaultCodecIndex(multiMode);
        connectInfo.setAudioParameter(audioCodec);
        int videoCodec = VideoCodecPolicy.getVideoCodec(multiMode);
        int resolution = VideoCodecPolicy.defaultLevel(multiMode);
        connectInfo.setVideoParameter(videoCodec);
        connectInfo.setVideoResolution(resolution);
        connectInfo.setMyProtocolVersion(NEMediaEngine.getVersion());
        connectInfo.setOtherProtocolVersion(NEMediaEngine.getVersion());
        connectInfo.setVoipMode(10L);

        onConnected(connectInfo);
    }

    @Override
    public void onConnected(final ConnectInfo connectInfo) {
        EngineThread.post(new ConnectInfoTask(this, connectInfo));
    }

    /**
     * Runs its setup only once: connected switches from false to true here, and a later connect
     * info only logs reconnecting.
     */
    private synchronized void handleConnected(final ConnectInfo connectInfo) {
        Trace.logInfo(TAG, "onConnected");
        Trace.logInfo(TAG, connectInfo.toString());

        if (engineStatus.get() != 3) {
            Trace.logInfo(TAG, "status not running");
            return;
        }

        if (connected.compareAndSet(false, true)) {
            // The lower version wins: 44 and 39 give 39.
            negotiatedProtocolVersion = (int) Math.min(connectInfo.getMyProtocolVersion(), connectInfo.getOtherProtocolVersion());
            Trace.logInfo(TAG, "my protocol version -> " + connectInfo.getMyProtocolVersion());
            Trace.logInfo(TAG, "remote protocol version -> " + connectInfo.getOtherProtocolVersion());

            // The local user joins remoteUsers here, which startVideoSend and the per-user loops
            // depend on.
            PeerSession user = new PeerSession();
            user.uid = config.userId;
            user.protocolVersion = negotiatedProtocolVersion;
            remoteUsers.put(config.userId, user);

            if (monitor != null) {
                monitor.addLocalUser(config.userId);
            }

            int audio;
            audio = AudioDeviceConfig.getDefaultCodecIndex(multiMode);
            if (audioSpecialCodec != -1) {
                Trace.logError(TAG, "has special audio codec = " + audioSpecialCodec);
                audio = audioSpecialCodec;
            }
            // The encoder codec is the digit weighted highest across the server's parameter and
            // the local default, or the special codec when one is set; for example 123 and 32 give
            // 2. A result RtcAudioCodec does not support falls back to 4.
            negotiatedAudioCodec = mostFrequentDigit((int) connectInfo.getAudioParameter(), audio);
            if (!RtcAudioCodec.isSupported(negotiatedAudioCodec)) {
                Trace.logError(TAG, "confirm audio codec not supported(" + negotiatedAudioCodec + ")");
                negotiatedAudioCodec = 4;
            }
            Trace.logInfo(TAG, "audio codec for encoder = " + negotiatedAudioCodec);

            negotiatedVideoCodec = (int) connectInfo.getVideoParameter();
            Trace.logInfo(TAG, "video codec index -> " + negotiatedVideoCodec);
            Trace.logInfo(TAG, "video other decode resolution index -> " + connectInfo.getVideoResolution());
            // 0 means no resolution limit; getPublishProfile and clampMaxResolution read this
            // value.
            maxResolutionIndex = (int) connectInfo.getVideoResolution();
            Trace.logInfo(TAG, "video encode resolution max = " + maxResolutionIndex);

            // Below version 24 high-quality audio is turned off; at 39 or more outside multi mode
            // the high profile is only logged.
            if (negotiatedProtocolVersion < AUDIO_HIGH_QUALITY_MIN_VERSION) {
                Trace.logInfo(TAG, "disable audio high quality");
                audioHighQuality = false;
            }

            boolean highProfile = (negotiatedProtocolVersion >= CODEC_V3_MIN_VERSION && !multiMode);
            if (highProfile) {
                Trace.logInfo(TAG, "video use high profile!");
            }

            post(mainHandler, new HandlerTask(eventHandler) {
                @Override
                void dispatch(IRtcEventHandler handler) {
                    Trace.logInfo(TAG, "notify onCallEstablished");
                    handler.onCallEstablished();
                }
            });

            // The audio device starts in mode 0 with video and 2 for audio only; proximity sensing
            // is used only without video.
            audioDevice.start(videoEnabled ? 0 : 2, audioCallProximity, audioFocusType, this);

            audioDevice.setProximityEnabled(!videoEnabled && audioCallProximity);
            // Multi mode always uses event mode 0; otherwise the connect info's voip mode is used.
            EngineEventCenter.getInstance().setMode(multiMode ? 0 :
                    (int) connectInfo.getVoipMode());

            if (isMultiModeActive()) {
                Trace.logInfo(TAG, "role is audience");
            } else {
                if (!startVoiceSend()) {
                    post(mainHandler, new HandlerTask(eventHandler) {
                        @Override
                        void dispatch(IRtcEventHandler handler) {
                            handler.onDeviceEvent(3002, "start voice send error");
                        }
                    });
                }
                startVideoSend();
            }

            // Joins queued before the connection are replayed through onPeopleJoined, which posts
            // a new task for each rather than handling it inside this synchronized method.
            int count = peopleJoinInfos.size();
            for (int i = 0; i < count; i++) {
                long uid = peopleJoinInfos.keyAt(i);
                onPeopleJoined(uid, peopleJoinInfos.get(uid));
            }
            peopleJoinInfos.clear();

            // In low-energy mode encode statistics start flowing only now.
            if (encodeStatsUpdater != null) {
                encodeStatsUpdater.start();
            }
        } else {
            Trace.logInfo(TAG, "reConnecting");
        }
    }

    @Override
    public void onServerDisconnected(final int reason) {
        EngineThread.post(new ReportStatusTask(this, reason));
    }

    /**
     * Ignored unless running. Reason 3 leaves the channel, and the app hears of the disconnect
     * only when no relogin is in flight.
     */
    private void handleServerDisconnect(final int reason) {
        Trace.logInfo(TAG, "onDisconnectServer:" + reason);
        if (engineStatus.get() != 3) {
            Trace.logInfo(TAG, "status not running");
            return;
        }
        // A relogin is tried only for a video call with reason 1 that needs a login.
        // tryRelogin increments the counter, and counts 0 and 1 are allowed, so at most two tries
        // until a 200 login resets the counter.
        if (isVideoCall() && reason == 1 && needLogin() && callCounter.get() < 2) {
            Trace.logInfo(TAG, "disconnect server, login again!");
            tryRelogin();
        }

        if (reason == 3) {
            leaveChannelInternal(releaseStrategyProvider.getStrategy(true));
        }

        if (!destroyed.get()) {
            post(mainHandler, new HandlerTask(eventHandler) {
                @Override
                void dispatch(IRtcEventHandler handler) {
                    handler.onDisconnectServer(reason);
                }
            });
        }
    }

    @Override
    public void onPeerDisconnected() {
        Trace.logInfo(TAG, "onPeerDisconnected");
    }

    @Override
    public void onPeopleJoined(final long uid, final PeopleJoinInfo info) {
        EngineThread.post(new PeopleJoinedTask(this, uid, info));
    }

    /**
     * Before the connection exists joins are queued. Once running, a new user is recorded, and a
     * known user who rejoins gets its video bound anew and its voice channel recreated; both paths
     * then start audio and, with video on, video receiving.
     */
    private synchronized void handlePeerJoined(final long uid, final PeopleJoinInfo info) {
        Trace.logInfo(TAG, "onUserJoin->" + uid + ", " + info.toString());
        if (!connected.get()) {
            peopleJoinInfos.put(uid, info);
            Trace.logInfo(TAG, "pending user");
            return;
        }
        if (engineStatus.get() != 3) {
            Trace.logInfo(TAG, "status not running");
            return;
        }

        if (!remoteUsers.containsKey(uid)) {
            PeerSession user = new PeerSession();
            user.uid = uid;
            user.protocolVersion = (int) info.getProtocolVersion();
            user.clientType = info.getClientType();
            user.powerMode = info.getPowerMode();
            user.joinTime = SystemClock.elapsedRealtime();

            remoteUsers.put(uid, user);
            // Power mode 0 marks a low-energy peer.
            if (user.powerMode == 0) {
                lowEnergyPeers.put(uid, user);
                Trace.logInfo(TAG, "user " + uid + " is low energy!");
            }
        } else {
            videoEngine.releaseRemoteView(uid);
            videoEngine.unbindRemoteUser(uid);
            videoEngine.bindRemoteUser(uid);

            audioProcessor.deleteChannel(uid);
            audioProcessor.createChannel(uid);
            audioProcessor.startReceiving(uid);
        }

        // The monitor starts tracking the user before its streams start.
        if (monitor != null) {
            monitor.addRemoteUser(uid);
        }

        syncRemoteAudioState(uid);
        syncRemoteVideoState(uid);

        applyVideoSettings();

        post(mainHandler, new HandlerTask(eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onUserJoined(uid);
            }
        });
    }

    /**
     * A user who joins is heard at once: its voice channel is created, received and played out.
     */
    private void syncRemoteAudioState(long uid) {
        startVoicePlayout(uid);
    }

    /**
     * With video on, a joining user's video is received; it is drawn once a renderer is set up.
     */
    private void syncRemoteVideoState(long uid) {
        if (videoEnabled) {
            startVideoReceive(uid);
        }
    }

    /**
     * Only for composite live. With more than one entry in remoteUsers, the local entry included,
     * a frame rate above 15 is capped at 15; when alone, the configured rate is restored.
     */
    private void applyVideoSettings() {
        if (isCompositeLive()) {
            VideoFormat main = videoEngine.getMainVideoFormat();
            VideoFormat aux = videoEngine.getAuxVideoFormat();

            if (remoteUsers.size() > 1) {
                if (main.frameRate > 15) {
                    videoEngine.setVideoFormats(main.width, main.height, aux.width, aux.height, 15);
                }
            } else {
                videoEngine.setVideoFormats(main.width, main.height, aux.width, aux.height, videoFrameRate);
            }
        }
    }
    private int[] simulcastTypes;
    private int connectionType = 0;

    @Override
    public void onPeopleLeft(final long uid, final int reason) {
        // The work is moved to BackgroundExecutor. The running-state check (engineStatus == 3)
        // happens when the task runs, not here.
        BackgroundExecutor.execute(new UserLeaveTask(this, uid, reason));
    }

    private synchronized void handleUserLeave(final long uid, final int reason) {
        Trace.logInfo("RtcEngineImpl", "onUserLeave->" + uid + " #" + reason);
        if (this.engineStatus.get() != 3) {
            Trace.logInfo("RtcEngineImpl", "status not running");
            return;
        }
        // Per-user teardown stops voice playout and receiving and deletes the voice channel, then
        // does the same for video. After that, the user is dropped from every map.
        // applyVideoSettings runs after the removals, so a user left alone gets the configured
        // frame rate back, and the logged count already excludes this user.
        stopVoicePlayout(uid);
        stopVoiceReceiving(uid);
        deleteVoiceChannel(uid);
        stopVideoRendering(uid);
        stopVideoReceive2(uid);
        deleteVideoChannel(uid);
        this.remoteUsers.remove(Long.valueOf(uid));
        this.lowEnergyPeers.remove(Long.valueOf(uid));
        this.localSessions.remove(Long.valueOf(uid));
        applyVideoSettings();
        Trace.logInfo("RtcEngineImpl", "user remained->" + this.remoteUsers.size());
        // Without a monitor a placeholder with duration and freeze rate -1 is sent instead of real
        // stats.
        final RtcStats userStats;
        if (this.monitor != null) {
            userStats = this.monitor.getUserStats(uid);
        } else {
            userStats = new RtcStats();
            userStats.uid = uid;
            userStats.duration = -1L;
            userStats.freezeSessionRate = -1;
        }
        post(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onUserLeave(uid, userStats, reason);
            }
        });
    }

    @Override
    public void onLogoutFinished() {
        BackgroundExecutor.execute(new CallbackTask(this));
    }

    /**
     * With a monitor the end of the session is left to it; without one the app gets onLeaveChannel
     * with empty stats here.
     */
    private void handleLogoutFinished() {
        Trace.logInfo("RtcEngineImpl", "onLogoutFinished");
        if (this.mediaEngine != null) {
            this.mediaEngine.setLoggedIn(false);
        }
        if (this.monitor != null) {
            this.monitor.endSession();
        } else {
            post(this.mainHandler, new HandlerTask(this.eventHandler) {
                @Override
                void dispatch(IRtcEventHandler handler) {
                    handler.onLeaveChannel(new SessionStats());
                }
            });
        }
    }

    @Override
    public void onReceivedAudioSignal(long uid, long sequenceNumber, long bytes, long sendTime, long receiveTime, long audioLevel, long extra) {
        // Media counters are updated only after handleConnected has set connected; the same guard
        // is used by the callbacks below.
        if (!this.connected.get()) {
            return;
        }
        if (this.monitor != null) {
            this.monitor.getMediaStats().addAudioRecv(uid, (int) bytes);
        }
    }

    @Override
    public void onSendAudioSignal(int sequenceNumber, int bytes) {
        if (!this.connected.get()) {
            return;
        }
        if (this.monitor != null) {
            this.monitor.getMediaStats().addAudioSend(bytes);
        }
    }

    @Override
    public void onReceiveVideo(byte[] data, long uid, int codecType, int length, int rotation, boolean keyFrame) {
        if (!this.connected.get()) {
            return;
        }
        // Received frames go to the decoder first, then the byte count to the monitor.
        this.videoEngine.onReceiveFrame(uid, codecType, data, length, keyFrame);
        if (this.monitor != null) {
            this.monitor.getMediaStats().addVideoRecv(uid, length);
        }
    }

    @Override
    public void onForceIdrFrame(long uid, int streamType) {
        if (!this.connected.get()) {
            return;
        }
        // The key frame request is made by stream type; the uid is not passed on.
        this.videoEngine.requestKeyFrame(streamType);
    }

    @Override
    public void onVideoDropFrame(final int flag, final int longTimeDrop, final int type) {
        BackgroundExecutor.execute(new VideoDropFrameTask(this, flag, longTimeDrop, type));
    }

    /**
     * Ignored unless running.
     */
    private void dropVideoFrame(int flag, int longTimeDrop, int type) {
        if (this.engineStatus.get() != 3) {
            Trace.logInfo("RtcEngineImpl", "status not running");
            return;
        }
        this.videoEngine.onDropFrame(flag, longTimeDrop, type);
        Trace.logInfo("RtcEngineImpl", "onVideoDropFrame->(flag=" + flag + ", long time drop=" + longTimeDrop + "  type = " + type + ")");
    }

    @Override
    public void onNetQualityChange(final long uid, final int quality, final NetStatInfo netStatInfo) {
        BackgroundExecutor.execute(new NetQualityChangeTask(this, uid, quality, netStatInfo));
    }

    /**
     * The native info is copied and recycled at once; with null info NetStats keeps its initial
     * values.
     */
    private void reportNetQuality(final long uid, final int quality, NetStatInfo netStatInfo) {
        Trace.logInfo("RtcEngineImpl", "onNetQualityChange->" + quality);
        if (this.engineStatus.get() != 3) {
            Trace.logInfo("RtcEngineImpl", "status not running");
            return;
        }
        final NetStats netStats = new NetStats();
        if (netStatInfo != null) {
            netStats.rtt = netStatInfo.getRtt();
            netStats.audioLostRate = netStatInfo.getAudioLostRate();
            netStats.videoLostRate = netStatInfo.getVideoLostRate();
            netStatInfo.recycle();
        }
        ProfileManager.getSetter().updateNetStats(uid, netStats.rtt, netStats.videoLostRate);
        post(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onNetworkQuality(uid, quality, netStats);
            }
        });
    }

    @Override
    public void onProtocolIncompatible(final int status) {
        BackgroundExecutor.execute(new ReportErrorTask(this, status));
    }

    private void reportProtocolIncompatible(final int status) {
        Trace.logInfo("RtcEngineImpl", "onProtocolIncompatible->" + status);
        if (this.engineStatus.get() != 3) {
            Trace.logInfo("RtcEngineImpl", "status not running");
            return;
        }
        post(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onProtocolIncompatible(status);
            }
        });
    }

    @Override
    public void onRequestChangeVideoBitrate(final int bitrateKbps, final int frameRate, final float factor, final int streamType) {
        BackgroundExecutor.execute(new VideoParamsTask(this, bitrateKbps, frameRate, factor, streamType));
    }

    /**
     * A non-negative request is recorded for statistics; the encoder is changed only once the
     * video engine has started, with kbps turned into bps, so 800 becomes 800000.
     */
    private void requestVideoBitrate(int bitrateKbps, int frameRate, float factor, int streamType) {
        if (this.engineStatus.get() != 3) {
            Trace.logInfo("RtcEngineImpl", "status not running");
            return;
        }
        if (bitrateKbps >= 0) {
            getStatistics(streamType).requestBitrate = bitrateKbps;
            getStatistics(streamType).requestFrameRate = frameRate;
        }
        if (this.videoEngine.isStarted()) {
            this.videoEngine.changeVideoBitrate(bitrateKbps * 1000, frameRate, factor, streamType);
        }
    }

    @Override
    public void onP2PState(int state) {
        Trace.logInfo("RtcEngineImpl", "onP2PState->" + state);
    }

    @Override
    public void onLiveEvent(int event) {
        BackgroundExecutor.execute(new ReportStateTask(this, event));
    }

    /**
     * Live events are passed to the app without a status check.
     */
    private void reportLiveEvent(final int event) {
        Trace.logInfo("RtcEngineImpl", "onLiveEvent:" + event);
        post(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onLiveEvent(event);
            }
        });
    }

    @Override
    public void onPublicIpChange(String ip, boolean force) {
        BackgroundExecutor.execute(new PublicIpChangeTask(this, ip, force));
    }

    /**
     * Relogs in when forced or when the IP differs from the one the last login answer reported;
     * ignored unless running.
     */
    private void handlePublicIpChange(String ip, boolean force) {
        Trace.logInfo("RtcEngineImpl", "onPublicIpChange:" + ip + "@" + force);
        if (this.engineStatus.get() != 3) {
            Trace.logInfo("RtcEngineImpl", "status not running");
            return;
        }
        if (force || !this.publicIp.equals(ip)) {
            tryRelogin();
        }
    }

    @Override
    public void onPeerNetTypeChange(int netType) {
        Trace.logInfo("RtcEngineImpl", "onPeerNetTypeChange->" + EngineCodeMapper.toSdkNetType(netType));
    }

    @Override
    public void pushData(byte[] data, int length, int streamType, int frameType, int codecType, int timestamp) {
        // Nothing is sent or counted when there is no media engine.
        if (this.mediaEngine != null) {
            // When localVideoDevice.receiveVideo returns true, the frame is not sent to the media
            // engine, but it is still counted in the send and encode statistics.
            if (!this.localVideoDevice.receiveVideo(data, length, streamType, frameType)) {
                this.mediaEngine.sendVideo(data, length, streamType, frameType, codecType, timestamp);
            }
            if (this.monitor != null) {
                this.monitor.getMediaStats().addVideoSend(streamType, length);
            }
            if (this.encodeStatsUpdater != null) {
                this.encodeStatsUpdater.addEncodeStat(streamType, length);
            }
        }
    }

    @Override
    public int readAudioFrame(long uid, WrappedNativeAudioFrame frame) {
        if (this.mediaEngine != null) {
            // Captured audio goes to the media engine; 0 without one, -1 when sending fails.
            return this.mediaEngine.sendAudio(frame) ? 0 : -1;
        } else {
            return 0;
        }
    }

    @Override
    public WrappedNativeAudioFrame pullAudioFrame(long uid, int samples) {
        if (this.mediaEngine != null) {
            // Returns null without a media engine; a null frame skips the remote callback.
            WrappedNativeAudioFrame frame = this.mediaEngine.getAudio(uid, samples);
            if (frame != null) {
                // The frame pulled for a user's playout goes to its remote audio callback before
                // the voice engine mixes it.
                IRemoteAudioCallBack remoteCallBack = remoteAudioCallBacks.get(uid);
                if (remoteCallBack != null) {
                    remoteCallBack.onRemoteAudio(uid, toCallbackFrame(frame));
                }
            }
            return frame;
        }
        return null;
    }

    /**
     * The mixed frame that the voice engine plays goes to the playout callback.
     */
    @Override
    public boolean playAudioFrame(WrappedNativeAudioFrame frame) {
        IPlayAudioCallBack playCallBack = playAudioCallBack;
        if (playCallBack != null) {
            playCallBack.onPlayAudio(toCallbackFrame(frame));
        }
        return playCallBack != null;
    }

    /**
     * Copies the pulled samples into the one frame that the audio callbacks get; it is reused
     * once a callback returns.
     */
    private AudioFrame toCallbackFrame(WrappedNativeAudioFrame frame) {
        // The source is duplicated so the native frame's position and limit are untouched; when it
        // holds more than the callback buffer, only the part that fits is copied.
        java.nio.ByteBuffer src = frame.getData().duplicate();
        src.rewind();
        java.nio.ByteBuffer dst = callbackFrame.getData();
        dst.clear();
        if (src.remaining() > dst.remaining()) {
            src.limit(src.position() + dst.remaining());
        }
        dst.put(src);
        dst.flip();
        callbackFrame.setSamplesPerChannel(frame.getSamplesPerChannel());
        callbackFrame.setSamplesPerSec(frame.getSampleRateHz());
        callbackFrame.setChannels(frame.getNumChannels());
        return callbackFrame;
    }

    /**
     * One frame shared by every audio callback; its buffer capacity limits what toCallbackFrame
     * copies.
     */
    private final AudioFrame callbackFrame = new AudioFrame();
    private final Map<Long, IRemoteAudioCallBack> remoteAudioCallBacks = new ConcurrentHashMap<>();
    /**
     * volatile, so a callback registered from another thread is seen by playAudioFrame without
     * locking.
     */
    private volatile IPlayAudioCallBack playAudioCallBack;

    /**
     * A null callback removes the one registered for uid.
     */
    @Override
    public boolean registerRemoteAudioCallBack(long uid, IRemoteAudioCallBack cb) {
        if (cb == null) {
            remoteAudioCallBacks.remove(uid);
        } else {
            remoteAudioCallBacks.put(uid, cb);
        }
        return true;
    }

    /**
     * A null callback removes the registered one.
     */
    @Override
    public boolean registerPlayAudioCallBack(IPlayAudioCallBack cb) {
        playAudioCallBack = cb;
        return true;
    }

    /**
     * The rating and comment go to the feedback server with the logs of the last channel.
     */
    @Override
    public void rate(int score, String comment) {
        // With no join yet the channel is reported as 0.
        FeedbackReporter.feedback(EngineGlobals.appContext, config != null ? config.channel : 0, logDir, score, comment);
    }

    /**
     * A new token or new addresses for the running login: the media engine takes them at once,
     * and a later relogin uses them too.
     */
    @Override
    public synchronized void setNewLoginConfig(RtcConfig config) {
        // Replaces the whole join config, which later relogins, reports and statistics also read.
        Preconditions.checkArgument(config != null, "config is null");
        this.config = config;
        if (mediaEngine != null) {
            mediaEngine.setNewConfig(buildMediaEngineConfig());
        }
    }

    /**
     * Read off the channel state: joining or a login reply still pending is connecting, a pending
     * relogin is reconnecting, and a running channel without either and without a connection is
     * disconnected.
     */
    @Override
    public int getConnectStatus() {
        // Status 2 is the join in progress and 3 a running channel; other statuses report NONE.
        switch (engineStatus.get()) {
            case 2:
                return NRtcConstants.ConnectStatus.CONNECT_ING;
            case 3:
                if (destroyed.get()) {
                    return NRtcConstants.ConnectStatus.RE_CONNECT_ING;
                }
                if (connected.get()) {
                    return NRtcConstants.ConnectStatus.CONNECTED;
                }
                return joined.get() ? NRtcConstants.ConnectStatus.CONNECT_ING : NRtcConstants.ConnectStatus.DISCONNECT;
            default:
                return NRtcConstants.ConnectStatus.NONE;
        }
    }

    /**
     * Video mode turns video on and audio mode turns it off, as enableVideo and disableVideo do;
     * any other mode is refused with -1.
     */
    @Override
    public int switchCommunicateMode(int mode) {
        switch (mode) {
            case NRtcConstants.CommunicateMode.VIDEO_MODE:
                return enableVideo();
            case NRtcConstants.CommunicateMode.AUDIO_MODE:
                return disableVideo();
            default:
                return -1;
        }
    }

    @Override
    public synchronized int muteRemoteAudioStream(long uid, boolean mute) {
        // -1 addresses all remote users
        if (uid == -1) {
            ApiUsageMonitor.record(ApiUsageMonitor.MUTE_ALL_REMOTE_AUDIO);
            ReportScheduler.getInstance().addItem(new ActionItem(ReportScheduler.SET_ALL_USER_AUDIO_MUTE, mute));
        }
        // Muting stops playout only if the user, or for -1 any remote user, is still playing;
        // unmuting -1 always restarts playout for everyone.
        if (mute) {
            if (!remoteAudioStreamMuted(uid)) {
                stopVoicePlayout(uid);
            }
        } else if (uid == -1 || remoteAudioStreamMuted(uid)) {
            startVoicePlayout(uid);
        }
        return 0;
    }

    @Override
    public synchronized int muteLocalAudioStream(boolean mute) {
        if (isMultiModeActive()) {
            Trace.logInfo("RtcEngineImpl", "audience unsupported muteLocalAudioStream");
            return -1;
        }
        ApiUsageMonitor.record(ApiUsageMonitor.MUTE_LOCAL_AUDIO);
        ReportScheduler.getInstance().addItem(new ActionItem(ReportScheduler.SELF_MUTE, mute));
        this.audioProcessor.setMute(mute);
        this.audioMuted = mute;
        return 0;
    }

    @Override
    public synchronized boolean localAudioStreamMuted() {
        return this.audioProcessor.isMuted();
    }

    @Override
    public synchronized boolean remoteAudioStreamMuted(long uid) {
        // For -1 the answer is muted only if no remote user is playing.
        if (uid == -1) {
            for (Long userKey : this.remoteUsers.keySet()) {
                long remoteUid = userKey.longValue();
                if (remoteUid != this.config.userId && this.audioProcessor.isPlaying(remoteUid)) {
                    return false;
                }
            }
            return true;
        }
        return !this.audioProcessor.isPlaying(uid);
    }

    @Override
    public synchronized boolean isSpeakerphoneOn() {
        // Route 0 is the speaker route, the value setSpeakerphoneOn writes for on.
        return this.audioDevice.getAudioRoute() == 0;
    }

    @Override
    public synchronized int setSpeakerphoneOn(boolean on) {
        // Route 0 for on and 2 for off, and device 0 for on and -1 for off.
        int route = on ? 0 : 2;
        this.audioDevice.setAudioRoute(route);
        selectAudioDevice(on ? 0 : -1);
        ApiUsageMonitor.record(ApiUsageMonitor.SET_SPEAKERPHONE);
        ReportScheduler.getInstance().addItem(new ActionItem(ReportScheduler.SET_SPEAKER, on));
        return 0;
    }

    @Override
    public synchronized int setMicrophoneMute(boolean mute) {
        ReportScheduler.getInstance().addItem(new ActionItem(ReportScheduler.SELF_MIC_MUTE, mute));
        ApiUsageMonitor.record(ApiUsageMonitor.SET_MICROPHONE_MUTE);
        return this.audioProcessor.setMicrophoneMute(mute);
    }

    @Override
    public synchronized boolean isMicrophoneMute() {
        return this.audioProcessor.isMicrophoneMuted();
    }

    /**
     * Allowed only before connecting: -1 when connected, -2 without a voice engine and -3 when the
     * voice engine refuses.
     */
    @Override
    public int setExternalAudioSource(boolean enable) {
        ReportScheduler.getInstance().addItem(new ActionItem(ReportScheduler.CUSTOM_AUDIO, enable));
        if (this.connected.get()) {
            return -1;
        }
        if (this.audioProcessor == null) {
            return -2;
        }
        return this.audioProcessor.setExternalAudioSource(enable) ? 0 : -3;
    }

    @Override
    public int pushExternalAudioData(byte[] data, int samples, int sampleRate, int channels, int bytesPerSample, boolean mixWithMic) throws NullPointerException, IllegalArgumentException {
        ApiUsageMonitor.record(ApiUsageMonitor.PUSH_EXTERNAL_AUDIO);
        Preconditions.checkNotNull(data, "audio data is null");
        // Requires two bytes per sample in the buffer: 480 samples need at least 960 bytes.
        // Returns -1 before connecting and -2 without a voice engine.
        Preconditions.checkArgument(samples * 2 <= data.length, "audio data samples illegality");
        if (!this.connected.get()) {
            return -1;
        }
        if (this.audioProcessor == null) {
            return -2;
        }
        return this.audioProcessor.pushFrame(data, samples, sampleRate, channels, bytesPerSample, mixWithMic);
    }

    @Override
    public void onFirstVideoFrameAvailable(final long uid) {
        Trace.logInfo("RtcEngineImpl", "onFirstVideoFrameAvailable->" + uid);
        post(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onFirstVideoFrameAvailable(uid);
            }
        });
    }

    @Override
    public void onVideoDeviceEvent(final long uid, final int event, final String desc) {
        Trace.logInfo("RtcEngineImpl", "onVideoDeviceEvent->" + uid + "#" + event + "#" + desc);
        post(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onDeviceEvent(RtcEngineImpl.mapVideoDeviceEvent(event), desc);
            }
        });
    }

    @Override
    public void onRequestKeyFrame(long uid, int state) {
        BackgroundExecutor.post(this.mainHandler, new VideoStateChangedTask(this, state, uid));
    }

    /**
     * A receiver that dropped its queued frames has its jitter buffer reset, as a ready remote
     * video does.
     */
    @Override
    public void onFramesDropped(long uid) {
        BackgroundExecutor.post(this.mainHandler, new LongArgTask(this, uid));
    }

    @Override
    public void onRemoteVideoReady(long uid) {
        BackgroundExecutor.post(this.mainHandler, new LongArgTask(this, uid));
    }

    @Override
    public void onVideoFpsReported(final long uid, final int fps) {
        // Reported only while key_video_fps_reported is on.
        if (this.videoFpsReported) {
            post(this.mainHandler, new HandlerTask(this.eventHandler) {
                @Override
                void dispatch(IRtcEventHandler handler) {
                    handler.onVideoFpsReported(uid, fps);
                }
            });
        }
    }

    @Override
    public void onFirstFrameRendered(final long uid) {
        Trace.logInfo("RtcEngineImpl", "onFirstFrameRendered->" + uid);
        post(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onFirstVideoFrameRendered(uid);
            }
        });
    }

    @Override
    public void onFrameResolutionChanged(final long uid, final int width, final int height, final int rotation) {
        Trace.logInfo("RtcEngineImpl", "onFrameResolutionChanged->" + uid + "#" + width + "x" + height + ":" + rotation);
        post(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onVideoFrameResolutionChanged(uid, width, height, rotation);
            }
        });
    }

    @Override
    public void onSnapshot(final long uid, final boolean success, final String file) {
        Trace.logInfo("RtcEngineImpl", "onSnapshot->" + uid + "#" + success);
        post(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onTakeSnapshotResult(uid, success, file);
            }
        });
    }

    @Override
    public void onVideoCapturerStarted(final boolean success) {
        post(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onVideoCapturerStarted(success);
            }
        });
    }

    @Override
    public void onVideoCapturerStopped() {
        post(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onVideoCapturerStopped();
            }
        });
    }

    @Override
    public void onVideoSenderCodecChanged(int codec) {
        Trace.logInfo("RtcEngineImpl", "onVideoSenderCodecChanged->" + codec);
        BackgroundExecutor.execute(new ReportCodeTask(this, codec));
    }

    @Override
    public boolean onVideoFrameFilter(VideoFrame videoFrame, VideoFrame[] outputFrames, VideoFilterParameter filterParameter) {
        ApiUsageMonitor.record(ApiUsageMonitor.VIDEO_FRAME_FILTER);
        // Without an event handler the video filters return false.
        if (this.eventHandler != null) {
            return this.eventHandler.onVideoFrameFilter(videoFrame, outputFrames, filterParameter);
        }
        return false;
    }

    @Override
    public boolean onVideoFrameFilter(com.netease.nrtc.sdk.common.VideoFrame videoFrame, boolean maybeDualInput) {
        ApiUsageMonitor.record(ApiUsageMonitor.VIDEO_FRAME_FILTER);
        if (this.eventHandler != null) {
            return this.eventHandler.onVideoFrameFilter(videoFrame, maybeDualInput);
        }
        return false;
    }

    @Override
    public void onChange(boolean resolutionChanged, boolean frameRateChanged, boolean profileChanged, int videoType) {
        if (this.engineStatus.get() != 3) {
            return;
        }
        // Only for profile changes of a stream type for which NrtcMiscUtils.isValidMode is false,
        // the same test subscribeVideo uses to accept a type; the engine's default bitrate in kbps
        // is stored in bps, so 600 becomes 600000.
        if (profileChanged && !NrtcMiscUtils.isValidMode(videoType)) {
            VideoResolution resolution = VideoProfileManager.getInstance().getResolution(videoType);
            PublishVideoProfile profile = new PublishVideoProfile(videoType, resolution.getWidth(), resolution.getHeight(), this.videoFrameRate);
            int bitrate = this.mediaEngine.getVideoDefaultBitrate(profile, NetworkTypeDetector.getNetworkType(EngineGlobals.appContext));
            VideoProfileManager.getInstance().setBitrate(bitrate * 1000, videoType);
            Trace.logInfo("RtcEngineImpl", "onChange : video bitrate : " + bitrate + " , type:" + videoType + " , w : " + resolution.getWidth() + " , h : " + resolution.getHeight() + " , r : " + this.videoFrameRate);
            return;
        }
    }

    @Override
    public void onConnectionTypeChanged(final int type) {
        Trace.logInfo("RtcEngineImpl", "onConnectionTypeChanged (" + type + ")");
        this.connectionType = type;
        post(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onConnectionTypeChanged(type);
            }
        });
        // The app is told first. Then, with a config and a type other than 70, a running engine
        // learns the new type and a relogin is attempted; tryRelogin does nothing unless running.
        if (this.config == null) {
            return;
        }
        if (type == 70) {
            return;
        }
        if (this.engineStatus.get() == 3) {
            this.mediaEngine.setNetType(type);
        }
        tryRelogin();
    }

    @Override
    public void onAudioDeviceEvent(final int event, final String desc) {
        Trace.logInfo("RtcEngineImpl", "onAudioDeviceEvent->" + event + "#" + desc);
        post(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onDeviceEvent(RtcEngineImpl.mapAudioDeviceEvent(event), desc);
            }
        });
    }

    @Override
    public boolean onAudioFrameFilter(AudioFrame audioFrame) {
        ApiUsageMonitor.record(ApiUsageMonitor.AUDIO_FRAME_FILTER);
        // Without an event handler the audio filter returns true, unlike the video filters.
        return this.eventHandler == null || this.eventHandler.onAudioFrameFilter(audioFrame);
    }

    @Override
    public void onReportSpeaker(final int count, long[] uids, int[] volumes, final int totalVolume) {
        // A report whose arrays are shorter than count is dropped.
        if (uids.length < count || volumes.length < count) {
            return;
        }
        // The arrays are reused and only grown, so the app receives the shared arrays and must
        // read only the first count entries; volumes are stored in simulcastTypes.
        if (this.speakerUids == null || this.simulcastTypes == null || this.speakerUids.length < count) {
            this.speakerUids = new long[count];
            this.simulcastTypes = new int[count];
        }
        for (int index = 0; index < count; index++) {
            long uid = uids[index];
            int volume = volumes[index];
            // uid 0 stands for the local user
            if (uid == 0) {
                uid = this.config.userId;
            }
            this.speakerUids[index] = uid;
            this.simulcastTypes[index] = volume;
        }
        post(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onReportSpeaker(count, RtcEngineImpl.this.speakerUids, RtcEngineImpl.this.simulcastTypes, totalVolume);
            }
        });
    }

    @Override
    public void onAudioMixingEvent(final int event) {
        Trace.logInfo("RtcEngineImpl", "onAudioMixingEvent->" + event);
        post(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onAudioMixingEvent(RtcEngineImpl.mapAudioMixingEvent(event));
            }
        });
    }

    @Override
    public void onAudioMixingProgressUpdated(AudioMixing audioMixing) {
        // Missing mixing info reports -1 for both values.
        final long currentMs = audioMixing == null ? -1L : audioMixing.getCurrentMs();
        final long durationMs = audioMixing == null ? -1L : audioMixing.getDurationMs();
        post(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onAudioMixingProgressUpdated(currentMs, durationMs);
            }
        });
    }

    @Override
    public void onAudioEffectPreload(final int effectId, final int result) {
        post(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onAudioEffectPreload(effectId, result);
            }
        });
    }

    @Override
    public void onAudioEffectPlayEvent(final int effectId, final int event) {
        post(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onAudioEffectPlayEvent(effectId, event);
            }
        });
    }

    /**
     * First remote uid found, or 0 when only the local user is known; used to pick the decoder in
     * one-to-one calls.
     */
    private long getPeerUid() {
        for (Long userKey : this.remoteUsers.keySet()) {
            long remoteUid = userKey.longValue();
            if (remoteUid != this.config.userId) {
                return remoteUid;
            }
        }
        return 0L;
    }

    /**
     * Weighs each decimal digit by position, 255 for the first, 254 for the next and so on,
     * summing a digit's weights over both numbers; the heaviest digit wins and ties go to the
     * smaller digit. For 123 and 32, 2 gets 254 + 254 = 508 and 3 gets 253 + 255 = 508, so 2 is
     * returned.
     */
    private static int mostFrequentDigit(final int first, final int second) {
        String firstDigits = String.valueOf(first);
        String secondDigits = String.valueOf(second);
        Map weights = new HashMap<>();
        for (int index = 0; index < firstDigits.length(); index++) {
            weights.put(Character.valueOf(firstDigits.charAt(index)), Integer.valueOf(255 - index));
        }
        for (int index = 0; index < secondDigits.length(); index++) {
            Character digit = Character.valueOf(secondDigits.charAt(index));
            Integer weight = (Integer) weights.get(digit);
            weights.put(digit, Integer.valueOf(weight == null ? 255 - index : weight.intValue() + (255 - index)));
        }
        int bestWeight = 0;
        int bestDigit = -1;
        Iterator it = weights.keySet().iterator();
        while (it.hasNext()) {
            char digit = ((Character) it.next()).charValue();
            int weight = ((Integer) weights.get(Character.valueOf(digit))).intValue();
            if (weight > bestWeight) {
                bestWeight = weight;
                // A negative input adds '-' as a key, and if it were chosen Integer.parseInt would
                // throw NumberFormatException.
                bestDigit = Integer.parseInt(Character.toString(digit));
            }
            // This runs also right after a new best was set, where it changes nothing; it only
            // matters for a later digit with an equal weight.
            if (weight == bestWeight) {
                int value = Integer.parseInt(Character.toString(digit));
                if (bestDigit > value) {
                    bestDigit = value;
                }
            }
        }
        return bestDigit;
    }

    /**
     * Native audio device events 1 to 5 become 3001 to 3005; anything else becomes 0.
     */
    private static int mapAudioDeviceEvent(int event) {
        switch(event) {
            case 1:
                return 3001;
            case 2:
                return 3002;
            case 3:
                return 3003;
            case 4:
                return 3004;
            case 5:
                return 3005;
            default:
                return 0;
        }
    }

    /**
     * Mixing events 1, 2 and 4 become 3101, 3102 and 3104; 3 and any other value become 0.
     */
    private static int mapAudioMixingEvent(int event) {
        switch(event) {
            case 1:
                return 3101;
            case 2:
                return 3102;
            case 4:
                return 3104;
            default:
                return 0;
        }
    }

    /**
     * Video device events 1 to 5 become 1001 to 1005, 10 and 11 become 1110 and 1111, and any
     * other value becomes 0.
     */
    private static int mapVideoDeviceEvent(int event) {
        switch(event) {
            case 1:
                return 1001;
            case 2:
                return 1002;
            case 3:
                return 1003;
            case 4:
                return 1004;
            case 5:
                return 1005;
            case 10:
                return 1110;
            case 11:
                return 1111;
            default:
                return 0;
        }
    }

    /**
     * Collapses a protocol version into a class: 12 gives 1, 13 and above give 2 (44 gives 2), and
     * anything below 12 gives 0.
     */
    private static int classifyCode(int code) {
        return 12 == code ? 1 : code >= 13 ? 2 : 0;
    }

    @Override
    public void onAudioDeviceChanged(int selected, int previous, Set<Integer> available, boolean forced) {
        // The parameters map in order onto type, state, device set and auto flag of
        // handleAudioDeviceChanged.
        handleAudioDeviceChanged(selected, previous, available, forced);
    }

    private static final String KEY_CALL_CONTROL = "feature_statistics_call_control";
    private static final String KEY_KEEP_CALLING = "feature_statistics_keep_calling";

    // ---------------------- eglContext  ----------------------


    // ---------------------- fields  ----------------------

    // ---------------------- STATIC UTILS METHODS ----------------------

    private static void handleExternalFeature(Pair pair) {
        // Both halves of the pair go through String.valueOf, so a null key becomes "null" and
        // falls through to the unknown-feature warning.
        String key = String.valueOf((Object) pair.first);
        String ext = String.valueOf((Object) pair.second);
        Trace.logInfo(TAG, "external requesting feature, key:" + key + ", ext:" + ext);
        switch (key) {
            case KEY_CALL_CONTROL:
                CameraMonitor.enableFeature(CameraMonitor.FEATURE_CALL_CONTROL);
                break;
            case KEY_KEEP_CALLING:
                CameraMonitor.enableFeature(CameraMonitor.FEATURE_KEEP_CALLING);
                break;
            default:
                Trace.logWarn(TAG, "Unknown requesting feature!");
                break;
        }
    }


    // ---------------------- Video  ----------------------

    // upper bound for the capture resolution index, 0 means no bound
    private int captureResolutionLimit;


    // ---------------------- configuration for video  ----------------------

    private int channelMode;

    private int audioQuality;

    private boolean speakerphoneOn;


    // ---------------------- State of engine ,for call back  ----------------------

    private int networkMode = 1;

    // ---------------------- HANDLER for callback  ----------------------

    private void post(Handler handler, HandlerTask task) {
        // A null handler drops the task silently.
        if (handler != null) {
            HandlerHelper.post(handler, task);
        }
    }

    private void removeTask(Handler handler, HandlerTask task) {
        if (handler != null) {
            HandlerHelper.remove(handler, task);
        }
    }

    // ---------------------- method for config  ----------------------

    // swaps the profile indexes 5 and 6, any other index is returned unchanged
    private static int swapProfileIndex(int profileIndex) {
        switch (profileIndex) {
            case 5:
                return 6;
            case 6:
                return 5;
            default:
                return profileIndex;
        }
    }

    private boolean hasVideoSubscription(long uid) {
        // True only for a user with an entry and a subscribed video type.
        RemoteSubscription subscription = localSessions.get(uid);
        return subscription != null && subscription.isSubscribed();
    }

    // ---------------------- method for video  ----------------------

    private void rePublishVideoIfNeeded() {
        // Only for a running, non-audience call with video on: republishes when publishing is
        // automatic or already on, so the new size reaches the media engine; otherwise only the
        // local send size is updated.
        if (engineStatus.get() != 3) {
            return;
        }
        if (isMultiModeActive()) {
            return;
        }
        if (!videoEnabled) {
            return;
        }
        if (autoPublish || videoPublished) {
            int result = publishVideoInner();
            Trace.logInfo(TAG, -300000L, "try re publish video  , result = " + result);
        } else {
            updateVideoSendSize();
            Trace.logInfo(TAG, -300000L, "try re publish video  , but not publish before");
        }
    }

    /**
     * Publishes stream type 0 at the capture size, plus type 2 at a scaled size when
     * simulcastModel is 1; both use the configured frame rate.
     */
    private int publishVideoInner() {
        if (engineStatus.get() != 3) {
            Trace.logWarn(TAG, -300000L, "publish video inner err  , status = " + engineStatus.get());
            return -1;
        }
        VideoFormat captureFormat = getLocalCaptureProfile();
        ArrayList<PublishVideoProfile> profiles = new ArrayList<>();
        profiles.add(new PublishVideoProfile(0, captureFormat.width, captureFormat.height, videoFrameRate));
        if (simulcastModel == 1) {
            VideoFormat altProfile = NrtcMiscUtils.scaleResolution(captureFormat);
            profiles.add(new PublishVideoProfile(2, altProfile.width, altProfile.height, videoFrameRate));
        }
        int result = mediaEngine.publishVideo(profiles);
        // videoPublished is set only when the media engine accepted the profiles and a video engine
        // exists to resize. A failed publish leaves the previous state untouched.
        if (result == 0) {
            if (videoEngine == null) {
                Trace.logWarn(TAG, -300000L, "publish video inner err  , vie2 is null");
                return -1;
            }
            updateVideoSendSize();
            videoPublished = true;
        }
        return result;
    }

    /**
     * Tells the video engine both the capture size and the publish size at the configured frame
     * rate.
     */
    private void updateVideoSendSize() {
        VideoFormat captureFormat = getLocalCaptureProfile();
        VideoFormat altProfile = getPublishProfile();
        videoEngine.updateSendSize(captureFormat.width, captureFormat.height, altProfile.width, altProfile.height, videoFrameRate);
    }

    /**
     * With no limit from the connect info (0) nothing changes. Otherwise, if the user's quality
     * maps above the negotiated limit, the limit is replaced by the user's quality index.
     */
    private void clampMaxResolution() {
        if (maxResolutionIndex == 0) {
            return;
        }
        int encodeLevel = VideoCodecPolicy.getEncodeLevel(EngineGlobals.appContext, multiMode);
        int appliedResolution = VideoCodecPolicy.remapLevel(videoQuality, encodeLevel);
        int limitResolution = VideoCodecPolicy.remapLevel(maxResolutionIndex, encodeLevel);
        if (appliedResolution > limitResolution) {
            maxResolutionIndex = videoQuality;
        }
    }

    /**
     * Capture size: the user's quality remapped to the device encode level, reduced to what the
     * camera supports, capped by captureResolutionLimit when that is non-zero, then clamped for
     * multi-stream.
     */
    private VideoFormat getLocalCaptureProfile() {
        int encodeLevel = VideoCodecPolicy.getEncodeLevel(EngineGlobals.appContext, multiMode);
        int remappedQuality = VideoCodecPolicy.remapLevel(videoQuality, encodeLevel);
        int cameraSize = engineState.getSupportedResolution(remappedQuality);
        int limitedQuality = Math.min(captureResolutionLimit == 0 ? cameraSize : captureResolutionLimit, cameraSize);
        return ResolutionTable.get(clampResolutionIndex(limitedQuality));
    }

    /**
     * When connected, the limit (or the capture size if there is no limit) is used and clamped
     * like the capture index. Before connecting, the index goes through remapLevel without that
     * clamp. If EngineGlobals.lowEnergy is false, higherLevel is applied to the preferred level
     * and 4.
     */
    private VideoFormat getPublishProfile() {
        if (connected.get()) {
            if (maxResolutionIndex == 0) {
                return getLocalCaptureProfile();
            }
            int encodeLevel = VideoCodecPolicy.getEncodeLevel(EngineGlobals.appContext, multiMode);
            int targetLevel = VideoCodecPolicy.remapLevel(maxResolutionIndex, encodeLevel);
            return ResolutionTable.get(clampResolutionIndex(targetLevel));
        } else {
            int preferLevel = maxResolutionIndex != 0 ? maxResolutionIndex : videoQuality;
            int affordableLevel = EngineGlobals.lowEnergy ? preferLevel : VideoCodecPolicy.higherLevel(preferLevel, 4);
            return ResolutionTable.get(VideoCodecPolicy.remapLevel(affordableLevel, VideoCodecPolicy.getEncodeLevel(EngineGlobals.appContext, multiMode)));
        }
    }

    /**
     * With a multi-stream model indexes below 3 are raised to 3: 2 becomes 3 and 5 stays 5.
     */
    private int clampResolutionIndex(int index) {
        if (simulcastModel == 0) {
            return index;
        }
        if (index < 3) {
            Trace.logWarn(TAG, -300000L, "resolution is too low , resolutionIndex : " + index);
            return 3;
        }
        return index;
    }

    /**
     * On success the send statistics of every stream are reset and the video engine stops sending;
     * a failure leaves videoPublished as it was.
     */
    private int unpublishVideoInner() {
        int result = mediaEngine.unpublishVideo();
        if (result == 0) {
            videoPublished = false;
            if (monitor != null) {
                monitor.resetSendStats(-1);
            }
            videoEngine.stopSend();
        }
        return result;
    }

    private int subscribeVideoInner(long uid, int mode) {
        return mediaEngine.subscribeVideo(uid, mode);
    }

    private int unsubscribeVideoInner(long uid) {
        return mediaEngine.unsubscribeVideo(uid);
    }

    private int subscribeActiveAudioInner() {
        return mediaEngine.subscribeActiveAudio();
    }

    private int unsubscribeActiveAudioInner() {
        return mediaEngine.unsubscribeActiveAudio();
    }

    private boolean isInvalidSimulcastMode(int mode) {
        return mode != 0 && mode != 1;
    }

    /**
     * Creates an entry only when addedOrDeleted is true; for an unknown uid with false nothing
     * happens. Publish types and subscribed type are each written only when their update flag is
     * set, so passing null or -1 clears them.
     */
    private void updateSubscription(boolean addedOrDeleted, long uid, boolean updateRemoteTypes, int[] remoteTypes, boolean updateLocalType, int localType) {
        RemoteSubscription subscription = localSessions.get(uid);
        if (subscription == null && addedOrDeleted) {
            subscription = new RemoteSubscription(uid);
            localSessions.put(uid, subscription);
        }
        if (subscription == null) {
            return;
        }
        if (updateRemoteTypes) {
            subscription.setPublishTypes(remoteTypes);
        }
        if (updateLocalType) {
            subscription.setSubscribeType(localType);
        }
    }

    // ---------------------- API for video  ----------------------

    @Override
    public int setAutoPublish(boolean enablePublish, boolean enableSubscribe) {
        // Only before joining; the settings take effect through updateQosStrategy at the next
        // successful login, and only in multi mode.
        if (engineStatus.get() != 1) {
            Trace.logError(TAG, -300000L, "setAutoPublish err , must before joinChannel");
            return -1;
        }
        mediaSettings.setFirstEnabled(enablePublish);
        mediaSettings.setSecondEnabled(enableSubscribe);
        Trace.logInfo(TAG, -300000L, "setAutoPublish , autoPub = " + enablePublish + ", autoSub = " + enableSubscribe);
        return 0;
    }

    @Override
    public boolean isAutoPublishVideo() {
        return autoPublish;
    }

    /**
     * Manual publishing works only while running and when checkPublishState returns 0: multi mode
     * (-600), not audience (-200), local video not muted (-100), video on (-300) and automatic
     * publishing off (-500). unpublishVideo below uses the same checks.
     */
    @Override
    public int publishVideo() {
        if (engineStatus.get() != 3) {
            Trace.logError(TAG, -300000L, "publish video but not running ， status = " + engineStatus.get());
            return -1;
        }
        int result = checkPublishState();
        if (result == 0) {
            result = publishVideoInner();
        }
        Trace.logInfo(TAG, -300000L, "publish video  ， result = " + result);
        return result;
    }

    @Override
    public int unpublishVideo() {
        if (engineStatus.get() != 3) {
            Trace.logError(TAG, -300000L, "un publish video but not running ， status = " + engineStatus.get());
            return -1;
        }
        int result = checkPublishState();
        if (result == 0) {
            result = unpublishVideoInner();
        }
        Trace.logInfo(TAG, -300000L, "un publish video  ， result = " + result);
        return result;
    }

    @Override
    public boolean isAutoSubscribeVideo() {
        return autoSubscribe;
    }

    /**
     * Audio and video share one automatic-subscribe flag.
     */
    @Override
    public boolean isAutoSubscribeAudio() {
        return autoSubscribe;
    }

    /**
     * Only before joining; models 0 and 1 are accepted and take effect at the next login.
     */
    @Override
    public int setLocalVideoSimulcastModel(int model) {
        if (engineStatus.get() != 1) {
            Trace.logError(TAG, -300000L, "setLocalVideoSimulcastModel err , must before joinChannel");
            return -1;
        }
        if (isInvalidSimulcastMode(model)) {
            Trace.logError(TAG, -300000L, "setLocalVideoSimulcastModel param illegal  , see NRtcConstants.Subscribe , mode = " + model);
            return -1;
        }
        mediaSettings.setMode(model);
        Trace.logInfo(TAG, -300000L, "setLocalVideoSimulcastModel , mode = " + model);
        return 0;
    }

    /**
     * Needs running, a mode for which NrtcMiscUtils.isValidMode returns false, and
     * checkSubscribeState 0. A user already subscribed with another type returns -700, while the
     * same type is sent again.
     */
    @Override
    public int subscribeVideo(long uid, int mode) {
        if (engineStatus.get() != 3) {
            Trace.logError(TAG, -300000L, "subscribe video but not running ， status = " + engineStatus.get() + " , uid = " + uid);
            return -1;
        }
        if (NrtcMiscUtils.isValidMode(mode)) {
            Trace.logError(TAG, -300000L, "subscribe video type err , uid = " + uid + ", type = " + mode);
            return -1;
        }
        int result = checkSubscribeState();
        if (result == 0) {
            RemoteSubscription subscription = localSessions.get(uid);
            int prevSubType = subscription != null ? subscription.getSubscribeType() : -1;
            if (prevSubType != -1 && prevSubType != mode) {
                Trace.logError(TAG, -300000L, "subscribe video type err , must un subscribe first, uid = " + uid + ", type = " + mode + " , pre = " + prevSubType);
                return -700;
            }
            result = subscribeVideoInner(uid, mode);
        }
        Trace.logInfo(TAG, -300000L, "subscribe video , uid = " + uid + ", type = " + mode + ", result = " + result);
        return result;
    }

    @Override
    public int unsubscribeVideo(long uid) {
        if (engineStatus.get() != 3) {
            Trace.logError(TAG, -300000L, "un subscribe video but not running ， status = " + engineStatus.get() + " , uid = " + uid);
            return -1;
        }
        int result = checkSubscribeState();
        if (result == 0) {
            result = unsubscribeVideoInner(uid);
        }
        Trace.logInfo(TAG, -300000L, "un  subscribe video , uid = " + uid + " result = " + result);
        return result;
    }

    @Override
    public int subscribeActiveAudio() {
        if (engineStatus.get() != 3) {
            Trace.logError(TAG, -300000L, "subscribe active audio but not running ， status = " + engineStatus.get());
            return -1;
        }
        int result = checkSubscribeState();
        if (result == 0) {
            result = subscribeActiveAudioInner();
        }
        Trace.logInfo(TAG, -300000L, "subscribe active audio  ， result = " + result);
        return result;
    }

    @Override
    public int unsubscribeActiveAudio() {
        if (engineStatus.get() != 3) {
            Trace.logError(TAG, -300000L, "un subscribe active audio but not running ， status = " + engineStatus.get());
            return -1;
        }
        int result = checkSubscribeState();
        if (result == 0) {
            result = unsubscribeActiveAudioInner();
        }
        Trace.logInfo(TAG, -300000L, "un subscribe active audio  ， result = " + result);
        return result;
    }

    @Override
    public int setPublishFallbackOption(int option) {
        // Rejected only while running (3). Any other status is accepted, and the value is kept in
        // publishFallbackOption.
        if (engineStatus.get() == 3) {
            Trace.logError(TAG, -300000L, "set publish fallback option but is running ， status = " + engineStatus.get());
            return -1;
        }
        Trace.logInfo(TAG, -300000L, "set publish fallback option ， option = " + option);
        publishFallbackOption = option;
        return 0;
    }

    @Override
    public void onPublishVideoResult(final Map<Integer, PublishVideoProfile> map, final int code) {
        // Holds the remoteSubscribeInfos lock because onRemoteSubscribeCallback replaces the list from
        // another callback. Sessions whose type is missing from the published map are left as they
        // were.
        synchronized (remoteSubscribeInfos) {
            for (RemoteSubscribeLocalInfo session : remoteSubscribeInfos) {
                PublishVideoProfile profile = map.get(session.getType());
                if (profile != null) {
                    videoEngine.setRemoteSubscribed(true, session.getType());
                }
            }
        }
        if (!multiMode) {
            return;
        }
        post(mainHandler, new HandlerTask(eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onPublishVideoResult(code);
            }
        });
    }

    @Override
    public void onUnpublishVideoResult(final int code) {
        if (!multiMode) {
            return;
        }
        post(mainHandler, new HandlerTask(eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onUnpublishVideoResult(code);
            }
        });
    }

    /**
     * A successful result records the type in localSessions and tells the video engine; the app
     * hears of it only in multi mode, like the other publish and subscribe results.
     */
    @Override
    public void onSubscribeVideoResult(final long uid, final int mode, final int code) {
        if (code == 0 && !NrtcMiscUtils.isValidMode(mode)) {
            updateSubscription(true, uid, false, null, true, mode);
            videoEngine.onSubscribed(uid, mode);
        }
        if (!multiMode) {
            return;
        }
        post(mainHandler, new HandlerTask(eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onSubscribeVideoResult(uid, mode, code);
            }
        });
    }

    @Override
    public void onUnsubscribeVideoResult(final long uid, final int mode, final int code) {
        // A successful unsubscribe keeps the entry but clears its subscribed type.
        if (code == 0 && !NrtcMiscUtils.isValidMode(mode)) {
            updateSubscription(false, uid, false, null, true, -1);
        }
        if (!multiMode) {
            return;
        }
        post(mainHandler, new HandlerTask(eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onUnsubscribeVideoResult(uid, mode, code);
            }
        });
    }

    // returns 0 if the remote offers it, else the smallest offered type, or -1 for none
    private int minSubscribeType(int[] typeArr) {
        if (typeArr == null || typeArr.length == 0) {
            return -1;
        }
        int minType = typeArr[0];
        for (int type : typeArr) {
            // 0 is preferred whenever offered: [2, 1] gives 1 and [1, 0, 2] gives 0.
            if (type == 0) {
                return type;
            }
            if (minType > type) {
                minType = type;
            }
        }
        return minType;
    }

    @Override
    public void onRemoteUnpublishVideo(final long uid) {
        // Clears the user's publish types and unsubscribes at once, keeping the entry in
        // localSessions.
        updateSubscription(false, uid, true, null, false, -1);
        int result = unsubscribeVideoInner(uid);
        Trace.logInfo(TAG, -300000L, "remote un publish video ， so un subscribe , result = " + result + " , uid = " + uid);
        if (!multiMode) {
            return;
        }
        post(mainHandler, new HandlerTask(eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onRemoteUnpublishVideo(uid);
            }
        });
    }

    @Override
    public void onRemotePublishVideo(final long uid, ArrayList<Integer> subTypes) {
        // An empty or null type list is ignored. Two copies are made, one stored and one for the
        // app.
        if (NrtcMiscUtils.isCollectionEmpty(subTypes)) {
            Trace.logInfo(TAG, -300000L, "remote publish video ， but type list is empty  ");
            return;
        }
        final int[] types = new int[subTypes.size()];
        int[] typeArr = new int[subTypes.size()];
        for (int i = 0; i < subTypes.size(); i++) {
            int subType = subTypes.get(i);
            types[i] = subType;
            typeArr[i] = subType;
        }
        updateSubscription(true, uid, true, typeArr, false, -1);
        int subType = -1;
        // With video on, automatic subscription picks the type minSubscribeType prefers and manual
        // mode resubscribes the type chosen before; with video off nothing is subscribed.
        if (videoEnabled) {
            if (autoSubscribe) {
                subType = minSubscribeType(typeArr);
            } else {
                RemoteSubscription subscription = localSessions.get(uid);
                subType = subscription != null ? subscription.getSubscribeType() : -1;
            }
        }
        if (subType != -1) {
            int result = subscribeVideoInner(uid, subType);
            Trace.logInfo(TAG, -300000L, "remote publish video ， so subscribe , result : " + result +
                    " , uid : " + uid + " ,auto :" + autoSubscribe + " ,type : " + subType);
        }
        if (!multiMode) {
            return;
        }
        post(mainHandler, new HandlerTask(eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onRemotePublishVideo(uid, types);
            }
        });
    }

    @Override
    public void onUnsubscribeAudioResult(final int res) {
        // A failed result leaves audioSubscribed as it was.
        if (res == 0) {
            audioSubscribed = false;
        }
        if (!multiMode) {
            return;
        }
        post(mainHandler, new HandlerTask(eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onUnsubscribeAudioResult(res);
            }
        });
    }

    @Override
    public void onSubscribeAudioResult(final int res) {
        if (res == 0) {
            audioSubscribed = true;
        }
        if (!multiMode) {
            return;
        }
        post(mainHandler, new HandlerTask(eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onSubscribeAudioResult(res);
            }
        });
    }

    /**
     * Diffs the new list against the old one by equals: with old [A, B] and new [B, C], C is
     * marked subscribed and A unsubscribed, while B is left alone. The list is swapped under its
     * lock and the video engine is told afterwards, outside it.
     */
    @Override
    public void onRemoteSubscribeCallback(ArrayList<RemoteSubscribeLocalInfo> infoList) {
        List<RemoteSubscribeLocalInfo> newSubTypeList = new ArrayList<>(infoList);
        List<RemoteSubscribeLocalInfo> unSubTypeList = new ArrayList<>();
        synchronized (remoteSubscribeInfos) {
            for (RemoteSubscribeLocalInfo session : remoteSubscribeInfos) {
                if (infoList.contains(session)) {
                    newSubTypeList.remove(session);
                } else {
                    unSubTypeList.add(session);
                }
            }
            remoteSubscribeInfos.clear();
            remoteSubscribeInfos.addAll(infoList);
        }
        for (RemoteSubscribeLocalInfo session : newSubTypeList) {
            // Entries for which NrtcMiscUtils.isValidMode is true are logged and skipped.
            if (NrtcMiscUtils.isValidMode(session.getType())) {
                Trace.logError(TAG, -300000L, "onRemoteSubscribeCallback ，newSubTypeList ,type is invalid , " + session);
                continue;
            }
            videoEngine.setRemoteSubscribed(true, session.getType());
        }
        for (RemoteSubscribeLocalInfo session : unSubTypeList) {
            if (NrtcMiscUtils.isValidMode(session.getType())) {
                Trace.logError(TAG, -300000L, "onRemoteSubscribeCallback ，unSubTypeList ,type is invalid , " + session);
                continue;
            }
            videoEngine.setRemoteSubscribed(false, session.getType());
            if (monitor != null) {
                monitor.resetSendStats(session.getType());
            }
        }
    }

    @Override
    public void onRemoteUnsubscribeCallback() {
        // Every stream type loses its remote subscriber and all send statistics are reset.
        synchronized (remoteSubscribeInfos) {
            for (RemoteSubscribeLocalInfo session : remoteSubscribeInfos) {
                videoEngine.setRemoteSubscribed(false, session.getType());
            }
            remoteSubscribeInfos.clear();
        }
        if (monitor != null) {
            monitor.resetSendStats(-1);
        }
    }

    // ---------------------- callback utils  ----------------------

    private int checkPublishState() {
        // The checks run in a fixed order and the first failure wins, so a call outside multi mode
        // reports -600 whatever else is wrong.
        if (!multiMode) {
            return -600;
        }
        if (isMultiModeActive()) {
            return -200;
        }
        if (audioSpeakerReport) {
            return -100;
        }
        if (!videoEnabled) {
            return -300;
        }
        if (autoPublish) {
            return -500;
        }
        return 0;
    }

    private int checkSubscribeState() {
        // Manual subscribing needs multi mode (-600), automatic subscription off (-500) and a
        // connection type other than 70 (-1).
        if (!multiMode) {
            return -600;
        }
        if (autoSubscribe) {
            return -500;
        }
        if (connectionType == 70) {
            return -1;
        }
        return 0;
    }

    /**
     * Creates the entry for a key on first use, so callers never get null.
     */
    private StreamStatistics getStatistics(int uid) {
        StreamStatistics ret = statisticsMap.get(uid);
        if (ret == null) {
            ret = new StreamStatistics();
            statisticsMap.put(uid, ret);
        }
        return ret;
    }

    final void setStreamMode(int roleMode) {
        // Only while running and only on a change are the QoS parameters pushed again with the new
        // role mode.
        if (engineStatus.get() != 3 || mediaEngine == null || this.roleMode == roleMode) {
            return;
        }
        this.roleMode = roleMode;
        pushMediaConfig();
    }

    final void forwardAudioEvent(long uid) {
        // Resets a user's video jitter buffer in the media engine; ignored unless running.
        if (engineStatus.get() != 3 || mediaEngine == null) {
            return;
        }
        mediaEngine.resetVideoJitter(uid);
    }

    final void forwardUidEvent(int type, long uid) {
        if (engineStatus.get() != 3 || mediaEngine == null) {
            return;
        }
        // Event types that localVideoDevice reports as skipped are never sent to the media engine.
        if (!localVideoDevice.forceIdrFrame(type)) {
            mediaEngine.requestKeyFrame(uid, type);
        }
    }

    /**
     * The package-private forward methods from here to the end each call one private handler, and
     * any status check happens inside that handler.
     */
    final void forwardPublicIpChange(String mac, boolean hasPublicIp) {
        handlePublicIpChange(mac, hasPublicIp);
    }

    final void forwardTripleEvent(int type, int value, int errCode) {
        dropVideoFrame(type, value, errCode);
    }

    final void forwardStatEvent(int type, int value, float frameRate, int errCode) {
        requestVideoBitrate(type, value, frameRate, errCode);
    }

    final void forwardModeEvent(int mode) {
        reportProtocolIncompatible(mode);
    }

    final void forwardIntEvent(int type) {
        reportLiveEvent(type);
    }

    final void forwardLevelEvent(int errCode) {
        handleServerDisconnect(errCode);
    }

    final void forwardPeopleJoin(long uid, PeopleJoinInfo info) {
        handlePeerJoined(uid, info);
    }

    final void forwardLongIntEvent(long uid, int reason) {
        handleUserLeave(uid, reason);
    }

    final void forwardConnectInfo(ConnectInfo info) {
        handleConnected(info);
    }

    final void forwardNetStat(long uid, int mediaKind, NetStatInfo info) {
        reportNetQuality(uid, mediaKind, info);
    }

    final void forwardLoginRes(LoginResInfo info) {
        onLoginResult(info);
    }

    final void forwardLoginResult(LoginResInfo info) {
        onReLoginResult(info);
    }

    final void forwardStop() {
        handleLogoutFinished();
    }

    /**
     * The raw set is read as stream types by reportEncodeStats.
     */
    final void forwardSet(Set set) {
        reportEncodeStats(set);
    }
}
