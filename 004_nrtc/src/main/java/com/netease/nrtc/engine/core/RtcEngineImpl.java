/*
 * Runs a real-time audio/video call engine. It wires a network connection, a voice engine, a video
 * engine, a recorder, signalling and a statistics monitor behind one public API. The constructor
 * loads and version-checks the native libraries, sets globals, logging and wake locks, and builds
 * every module. joinChannel validates the RtcConfig and connects, moving `state` from 1 through 2
 * to 3, and leaveChannel tears everything down through 4 back to 1. Network callbacks then drive
 * the media modules: onConnectedServer, onCallEstablished, onUserJoin and onUserLeave. Every
 * outcome reaches the app's IRtcEventHandler as an EventTask posted to a main-looper Handler.
 */
package com.netease.nrtc.engine.core;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;
import com.netease.nrtc.base.DeviceUtils2.ApiLevel;
import com.netease.nrtc.base.ArgChecks;
import com.netease.nrtc.base.NativeLibLoader;
import com.netease.nrtc.base.PermissionUtils;
import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.Size;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.HandlerUtils;
import com.netease.nrtc.base.http.HttpRequest;
import com.netease.nrtc.base.http.HttpRequestTask;
import com.netease.nrtc.base.HandlerUtils.DelayedRunner;
import com.netease.nrtc.base.HandlerUtils.ThreadUtils;
import com.netease.nrtc.compat2.CompatManager;
import com.netease.nrtc.compat2.ConfigKeys;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.IRtcRoomServerHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcLiveCompositingLayout;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.engine.rawapi.RtcServerAddresses;
import com.netease.nrtc.engine.rawapi.VideoRxStatistics;
import com.netease.nrtc.engine.rawapi.VoiceRxStatistics;
import com.netease.nrtc.monitor.EventMonitor;
import com.netease.nrtc.monitor.MonitorHolder;
import com.netease.nrtc.monitor.ProcessForegroundMonitor;
import com.netease.nrtc.monitor.StatsTask;
import com.netease.nrtc.monitor.statistics.ConnectTimes;
import com.netease.nrtc.monitor.statistics.QosStrategy;
import com.netease.nrtc.monitor.statistics.RateCounter;
import com.netease.nrtc.monitor.statistics.SessionStatistic;
import com.netease.nrtc.net.NetConnection;
import com.netease.nrtc.net.NetRxStats;
import com.netease.nrtc.net.NetSessionInfo;
import com.netease.nrtc.net.NetTxStats;
import com.netease.nrtc.net.Netlib;
import com.netease.nrtc.net.VideoJitterStats;
import com.netease.nrtc.net.auth_result;
import com.netease.nrtc.net.net_config;
import com.netease.nrtc.net.rtc_parameter;
import com.netease.nrtc.net.user_info;
import com.netease.nrtc.rec.RecordManager;
import com.netease.nrtc.rec.impl.RecEngine;
import com.netease.nrtc.sdk.common.AudioFrame;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.utility.DeviceUtils2;
import com.netease.nrtc.utility.HandlerHolder;
import com.netease.nrtc.utility.NativeVersion;
import com.netease.nrtc.utility.OrientationListener;
import com.netease.nrtc.utility.ReceiverUtils;
import com.netease.nrtc.utility.UrlUtils;
import com.netease.nrtc.utility.control.AudioRateControl;
import com.netease.nrtc.utility.control.Bitrate;
import com.netease.nrtc.utility.network.ConnectivityMonitor;
import com.netease.nrtc.utility.event.EventListener;
import com.netease.nrtc.utility.network.EventDispatcher;
import com.netease.nrtc.utility.network.NetworkTypeDetector.NetworkUtils;
import com.netease.nrtc.utility.rotation.RotationUtils;
import com.netease.nrtc.video.VideoChannelManager;
import com.netease.nrtc.video.VideoSessionManager;
import com.netease.nrtc.video.codec.VideoHardwareDecoderHelper;
import com.netease.nrtc.video.codec.VideoHardwareEncoderHelper;
import com.netease.nrtc.video.engine.AspectRatioSelector;
import com.netease.nrtc.video.engine.PreviewSize;
import com.netease.nrtc.video.engine.PreviewSizeProvider;
import com.netease.nrtc.video.engine.ReceiveStats;
import com.netease.nrtc.video.engine.VideoEngine;
import com.netease.nrtc.video.engine.VideoEventListener;
import com.netease.nrtc.video.engine.VideoLevelHelper;
import com.netease.nrtc.video.gl.EglBase10;
import com.netease.nrtc.video.gl.EglBase14;
import com.netease.nrtc.video.receiver.VideoReceiver;
import com.netease.nrtc.video.render.IVideoRender;
import com.netease.nrtc.video.sender.VideoChannel;
import com.netease.nrtc.voice.AudioConfigStats;
import com.netease.nrtc.voice.AudioHandlerStats;
import com.netease.nrtc.voice.AudioJitterStats;
import com.netease.nrtc.voice.AudioMixing;
import com.netease.nrtc.voice.AudioReceiverStats;
import com.netease.nrtc.voice.AudioStats;
import com.netease.nrtc.voice.VoiceEngineNative;
import com.netease.nrtc.voice.VoiceEventListener;
import com.netease.nrtc.voice.VoiceEngine;
import com.netease.nrtc.voice.codecs.CodecInstance;
import com.netease.nrtc.voice.device.AudioDeviceUtil;
import com.netease.nrtc.voice.device.AudioRecorder;
import com.netease.nrtc.voice.device.audio.AudioDevice;
import com.netease.nrtc.voice.device.manager.AudioDeviceParams;
import com.netease.nrtc.voice.device.manager.AudioFocusListener;
import com.netease.nrtc.voice.device.manager.BluetoothManager;
import com.netease.nrtc.voice.device.manager.CallProximityManager;
import com.netease.nrtc.voice.helper.VoiceCodecHelper;
import com.netease.yunxin.base.annotation.Privilege;
import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import javax.microedition.khronos.egl.EGLContext;
import org.json.JSONObject;

/**
 * 音视频引擎的总实现类
 */
public final class RtcEngineImpl extends IRtcEngine implements RtcSignalling.SignallingListener, EngineCallback, NetConnection.NetCallback,
        RecordManager.RecordListener,
        RecordManager.RecListener, ConnectivityMonitor.ConnectivityListener,
        EventListener, VideoEventListener, VoiceEventListener, AudioDevice.AudioDeviceListener{
    /**
     * Static, so shared by every instance. Its only read in this class is onVideoEncoded, where a
     * value below 34 allows a forced key frame at most once per second outside multi mode.
     */
    private static volatile int instanceCount;

    private String appKey;
    /**
     * Reusable output buffer for onReportSpeaker. It is reallocated only when null or shorter than
     * the report, and the same array is handed to the posted event.
     */
    private long[] userIds;
    private int[] userFlags;

    //network module
    NetConnection netClient;
    //core module
    private RtcSignalling callStateMachine;
    //video module
    private VideoEngine videoEngine;

    private IRtcEventHandler eventHandler; // 事件回调
    private RtcConfig config; // 配置信息
    private final String clientId;
    private Map<Long, RtcUser> users;

    private int channelType;
    private int callType;
    private int role;
    private int audioScenario;
    private int videoScenario;
    private boolean autoSubscribe;
    private int reconnectCount;
    int maxReconnectCount = 3;

    /**
     * Handler on the main looper. Every EventTask, the idle check and the clock-tick and
     * jitter-reset tasks are posted here, so app callbacks always arrive on the main thread.
     */
    private Handler handler;
    /**
     * Held only while the Wi-Fi link is connecting or connected when updateWakeLocks(true) runs,
     * and released and dropped by updateWakeLocks(false) in dispose.
     */
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;
    /**
     * Becomes true once initLocalRecording has started the recorder. Nothing shown resets it, so
     * later calls return true at once without creating a new folder.
     */
    private boolean recording;
    private RecordManager recorder; // 音视频录制引擎
    /**
     * Engine lifecycle. It starts at 1; joinChannel moves it 1→2, then to 3 on success or back to
     * 1 on failure; leaveChannel moves it 3→4, then to 1. Most callbacks and runtime parameter
     * changes act only while it is 3.
     */
    AtomicInteger state = new AtomicInteger(1);
    /**
     * Filled from the audioMinKeepMode compat key in joinChannel, default 3. It is passed as the
     * eighth argument of netClient.configure.
     */
    int callState = 3; // 呼叫状态
    /**
     * True from the first onCallEstablished until leaveChannel. Incoming packets, sync signalling
     * and role and mute changes are applied to the media path only while it is set.
     */
    private AtomicBoolean active = new AtomicBoolean(false);
    /**
     * Holds the result of netClient.connect in joinChannel and is cleared by leaveChannel.
     * Together with `destroyed` it feeds canRetryJoin.
     */
    private AtomicBoolean joinSucceeded = new AtomicBoolean(false);
    /**
     * Set from netClient.isReady() by updateNetworkReady and cleared by leaveChannel. When it and
     * joinSucceeded are both true, canRetryJoin refuses, and while it is true onDisconnectServer
     * posts no event to the app.
     */
    private AtomicBoolean destroyed =new AtomicBoolean(false);
    /**
     * Counts relogin attempts in onDisconnectServer. Retries happen only while the pre-increment
     * value is 0 or 1, so at most two per session; leaveChannel resets it.
     */
    private AtomicInteger pendingCount = new AtomicInteger(0);
    private AtomicInteger networkType = new AtomicInteger(-1);

    //voice module
    private VoiceEngine voiceEngine;
    private AudioDevice audioDevice;
    private OrientationListener orientationListener;

    /**
     * Despite the name, this holds the last rotation in degrees pushed to the video engine by
     * onOrientationChanged. Starting at -1 guarantees the first computed rotation always differs
     * and is applied.
     */
    private int lastError = -1;
    private String channelCommandUrl = "https://roomserver.example/v1/sdk/command/rooms";
    /**
     * Set by onP2PState and reported through recordMessageOption in each statistics poll.
     */
    private boolean p2pConnected = false;
    private boolean relayEnabled = false;
    /**
     * Last auth result code from onConnectedServer. It also goes into the session statistics
     * message.
     */
    private int connectState;
    /**
     * Last public IP reported by the auth result. onPublicIpChange compares against it, so the
     * empty start value makes any non-empty reported IP count as a change.
     */
    private String publicIp = "";
    //monitor module
    private final MonitorHolder monitor;

    /**
     * Updated on every audio packet while callMode is 2. idleCheckTask compares it with the
     * current time to detect 5 s of silence.
     */
    private volatile long lastActiveTime = 0;
    int audioProfile = 1;
    int videoProfile = 1;
    private volatile long rxBytes;
    private volatile int rxVideoFrame;
    private volatile float rxLossRate;

    private int xlogLevel = 1;
    private int serverLogLevel = 2;
    int audioQuality = 3;
    /**
     * The constructor sets it to 0. It selects the video level through
     * VideoLevelHelper.mapLevelToCodec in joinChannel, startVideoPreview, startVideoSend and the
     * key_video_quality parameter.
     */
    int videoQuality = 3;
    int videoEncodeMode = 1;
    /**
     * Pushed to the video engine as its auto-rotate flag in joinChannel and whenever
     * key_video_rotate_in_rending is set.
     */
    boolean videoRotateInRendering = false;
    private int retryCount = 0;
    private long lastRetryTime = 0L;
    boolean released = false;
    /**
     * Guards idleCheckScheduled, which onAudioPacket reads and writes from the network callback
     * thread.
     */
    final Object lock = new Object();
    private LongSparseArray<user_info> userInfos = new LongSparseArray<>();

    private long lastRequestTime = 0L;
    private long lastSyncTime = 0L;
    private int lastQuality = -1;

    private boolean audioMuted;
    private boolean videoMuted;
    private boolean speakerEnabled;
    private boolean localAudioEnabled;
    private boolean localVideoEnabled;
    private boolean multiMode; // 多人模式
    /**
     * Upper bound on the level chosen when key_video_quality is set: the target size comes from
     * min(maxVideoResolution, mapped level). The constructor sets it to 11.
     */
    private int maxVideoResolution;
    private int videoFrameRate;
    private boolean bypassRtmpEnabled;
    private int multiModeUserRole; // 多人模式下用户的角色 1观众
    /**
     * Used as a video level, not a rate, in startVideoSend. There it is lowered to the level
     * mapped from videoQuality and turned into a preview size.
     */
    private int frameRateLimit;
    /**
     * -1 until key_video_max_bitrate is set. Reported with each statistics poll alongside the last
     * requested bitrate.
     */
    private int maxVideoBitrate;
    private boolean highProfileEnabled;
    private String liveUrl; // 直播地址
    private int captureOrientation;
    private RtcLiveCompositingLayout compositingLayout;
    boolean liveMode;
    private boolean firstVideo;
    private boolean firstAudio;
    private boolean previewStarted;
    private boolean captureStarted;
    private int videoWidth;
    private int videoHeight;
    private int connectionTypeMiddle;

    /**
     * Runs on `handler`. While audio packets keep refreshing lastActiveTime it re-posts itself
     * every 5 s; once 5 s pass without one it calls switchToMusicMode. That call itself returns
     * early unless the engine is running and audio is not already in music mode (2). leaveChannel
     * cancels it.
     */
    private Runnable idleCheckTask = new Runnable() {
        @Override
        public final void run() {
            // After 5 s without activity run the idle action, else check again later
            if (SystemClock.elapsedRealtime() - lastActiveTime > 5000L) {
                switchToMusicMode();
                return;
            }
            HandlerUtils.postDelayed(handler, this, 5000L);
        }
    };
    /**
     * Captured by switchToVoipMode before it forces platform modes and restored by
     * switchToMusicMode. If music mode is entered before any voip switch they are null, and
     * applyParameter ignores null values, so the current modes stay.
     */
    private String savedAecMode;
    private String savedNsMode;
    private String savedAgcMode;
    /**
     * These stats holders are reused on every poll. The StatsSink methods reset their fields to
     * sentinels before each native fill, so values from a failed fill never leak into the next
     * report.
     */
    private AudioJitterStats audioJitterStats = new AudioJitterStats();
    private AudioReceiverStats audioReceiverStats = new AudioReceiverStats();
    private AudioConfigStats audioConfigStats = new AudioConfigStats();
    private AudioHandlerStats audioHandlerStats = new AudioHandlerStats();
    private AudioStats audioStats = new AudioStats();
    /**
     * Snapshot of the event handler taken when the task is built. run() skips dispatch when it was
     * null, so tasks created after dispose cleared eventHandler do nothing.
     */
    abstract static class EventTask implements Runnable {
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
    private int pendingSessions;
    /**
     * Besides remote peers this also holds the local user: onCallEstablished puts config.userId
     * in. Most loops over it therefore skip the local id explicitly.
     */
    private Map<Long, PeerSession> remoteUsers; // 用户列表，key:uid
    /**
     * Video quality strategy from setVideoQualityStrategy. It is passed as the first argument of
     * netClient.configure and handed to the monitor's QoS placeholder.
     */
    int audioDefaultMode = 2;
    int qosGrayScaleType4 = 3;
    int qosGrayScaleType3 = 3;
    int qosGrayScaleType1 = 1;
    /**
     * Last round-trip time copied from the tx stats in fillSessionStats. onRequestKeyFrame smooths
     * it to throttle forced key frames.
     */
    private int rtt = 0;
    /**
     * bitrate, fps and volume hold the last non-negative request from onRequestChangeVideoBitrate;
     * volume receives the proportion argument. bitrate and fps are reported in each statistics
     * poll.
     */
    private volatile long bitrate;
    private volatile int fps;
    private volatile float volume;

    boolean audioHighQuality;

    /**
     * Bridge the MonitorHolder polls for data. It reports activity through `active`, forwards
     * session stats as app events, and fills per-session and per-peer metrics from the network,
     * voice and video engines.
     */
    private final MonitorHolder.StatsSink statsListener = new MonitorHolder.StatsSink() {
        @Override
        public boolean isActive() {
            return active.get();
        }

        @Override
        public void onSessionStats(final SessionStats stats) {
            // Only state 0 pushes the encoded video bitrate back to the network layer, and it
            // happens before the event is posted.
            final int state = stats.sessionState;
            if (state == 0) {
                netClient.setVideoEncodedBitrate((int) stats.txVideoEncodedBitrate);
            }
            // States 0 and 2 become onSessionStats and state 1 becomes onLeaveChannel. Any other
            // state is dropped.
            postEvent(handler, new EventTask(eventHandler) {
                @Override
                void dispatch(IRtcEventHandler handler) {
                    switch (state) {
                        case 0:
                        case 2: {
                            handler.onSessionStats(stats);
                            break;
                        }
                        case 1: {
                            handler.onLeaveChannel(stats);
                            break;
                        }
                        default:
                            break;
                    }
                }
            });
        }

        @Override
        public void applyQosStrategy(QosStrategy.Placeholder placeholder) {
            int strategy = audioDefaultMode;
            placeholder.setStrategy(strategy);
        }

        @Override
        public void fillSessionStats(SessionStatistic.DistributionRecorder recorder) {
            // Called once per poll. It refreshes the audio config, handler and timing stats, then
            // records one large chain of tx metrics. After that it records rx metrics for each
            // remote peer that has network, jitter and video receive stats all available.
            final NetSessionInfo info = netClient.getSessionInfo();
            final NetTxStats stats = netClient.getTxStats();
            if (voiceEngine != null) {
                // reset audio related statistics
                audioConfigStats.apmAecDelay = -1;
                audioConfigStats.apmAecNonlinear = -1F;
                audioConfigStats.apmAecType = -1;
                audioConfigStats.jitterType = -1;
                audioConfigStats.apmAecCompressLevel = -1;
                audioConfigStats.apmNsType = -1;
                audioConfigStats.apmNsLevel = -1;
                audioConfigStats.apmAgcType = -1;

                audioHandlerStats.maxSentEnergy = -1;
                audioHandlerStats.maxCapturedEnergy = -1;
                audioHandlerStats.maxPlayoutEnergy = -1;

                audioStats.collectInterval = 0;
                audioStats.playbackInterval = 0;

                // These calls refill the reset holders. When voiceEngine is null the holders are
                // not reset either and keep their previous values.
                voiceEngine.getAudioConfigStats(audioConfigStats);
                voiceEngine.getAudioHandlerStats(audioHandlerStats);
                voiceEngine.getAudioStats(audioStats);
            }
            // Saved for onRequestKeyFrame's smoothed RTT as well as recorded below.
            rtt = stats.rtt;
            PreviewSize capability = videoEngine.getRealCapability();
            videoEngine.getCameraCapability();
            recorder.recordAudioTxTotalKBitrate(stats.audioSendBitrateKbps).recordVideoTxTotalKBitrate(stats.videoSendBitrateKbps)
                    .recordTxTotalKBitrate(
                            stats.audioSendBitrateKbps,
                            stats.videoSendBitrateKbps,
                            stats.uplinkBandwidthKbps,
                            (int) stats.videoDelayNewBitrate,
                            (int) stats.videoRttAndLostNewBitrate,
                            (int) stats.paddingSendBitrateKbps,
                            stats.videoRedundancyRate,
                            stats.videoFrameKMin,
                            stats.videoDropFrameNum,
                            stats.videoIFrameNum
                    )
                    .recordVideoFrameRate(videoFrameRate, fps)
                    .recordVideoMaxBitrate(maxVideoBitrate, bitrate)
                    .recordVideoClientSetQuality(videoQuality)
                    .recordVideoSenderResolution(capability.width, capability.height, capability.fps)
                    .recordAudioExposureLevel(audioHandlerStats.maxSentEnergy)
                    .recordAudioRedRate(stats.aRedRate)
                    .recordAudioCaptureVolume(audioHandlerStats.maxCapturedEnergy)
                    .recordAudioPlaybackVolume(audioHandlerStats.maxPlayoutEnergy)
                    .recordVideoHasLongJump(stats.videoLongJumpFlag)
                    .recordVersionOther(stats.otherVersion)
                    .recordBweFrameDelay(stats.bweNetDelayMax, stats.bweNetDelayMin)
                    .recordBweQualityAdjustThr(stats.bweThresholdAdjustMax, stats.bweThresholdAdjustMin)
                    .recordVideoIKbpsSec(stats.videoIFrameK)
                    .recordVideoIFrameNumAve(stats.videoIFrameN)
                    .recordVideoPKbpsSec(stats.videoPFrameK)
                    .recordVideoPFrameNumAve(stats.videoPFrameN)
                    .recordAudioKBpsSec(stats.audioK)
                    .recordAudioMNumAve(stats.audioN)
                    .recordAudioCollectInterval(audioStats.collectInterval, audioStats.playbackInterval) // note this method must be called once only for each polling
                    .recordLostDistribution(stats.lostDistribution)
                    .recordTimestamp(netClient.getSessionStartTime(), netClient.getSessionEndTime())
                    .recordVideoTxRtt(stats.rtt)
                    .recordVideoTxJitter(stats.jitter)
                    .recordVideoTxAudioLostRate(stats.audioLostRate)
                    .recordVideoTxVideoLostRate(stats.videoLostRate)
                    .recordServerIp(info.turnIp, info.proxyIp)
                    .recordMessageOption(bypassRtmpEnabled && multiMode, multiMode, config.channel,
                            audioConfigStats.jitterType,
                            qosGrayScaleType1, qosGrayScaleType3, qosGrayScaleType4,
                            config.userId,
                            connectState, bypassRtmpEnabled && multiMode ? liveUrl : "", p2pConnected)
                    .recordAudioConfigStats(audioConfigStats);
            // Includes every key of remoteUsers except the local user. Peers missing any of the
            // three stats sources are skipped for this poll.
            for (Long key : remoteUsers.keySet()) {
                long peerId = key;
                if (peerId == config.userId)
                    continue;
                NetRxStats rxStats = netClient.getRxStats(peerId);
                VideoJitterStats jbStats = netClient.getVideoJitterStats(peerId);
                ReceiveStats receiveStats = videoEngine.getReceiveStatistics(peerId);
                if (rxStats == null || jbStats == null || receiveStats == null)
                    continue;
                // 下面为所有有效流填充数据
                recorder.recordAudioRxTotalKBitrate(peerId, rxStats.audioRcvBytes, rxStats.videoRcvBytes)
                        .recordMaxVideoFrameInterval(peerId, (int) jbStats.maxDecodeInterval)
                        .recordDistribution(peerId, rxStats.networkReorderDistribution)
                        .recordVideoResolutionAndFps(peerId, receiveStats.width, receiveStats.height, receiveStats.fps)
                        .recordDiffLowAndHigh(peerId, (int) jbStats.videoRenderDiffTimeOverHighLevelRation, (int) jbStats.videoRenderDiffTimeOverLowLevelRation)
                        .recordRxTotalKbitsRateAndLossRate(
                                peerId,
                                -1, -1,
                                rxStats.videoFrameNetDelayMax,
                                rxStats.videoFrameNetDelayMin,
                                rxStats.videoFrameRecoverRatio,
                                (int) rxStats.videoRedundancyRate,
                                rxStats.videoFrameKMin,
                                rxStats.videoNotRecoverGapMax,
                                rxStats.videoIFrameBeforRecoverSuccessMax,
                                rxStats.videoLossRate,
                                rxStats.audioLossRate
                        );
            }
        }

        @Override
        public int getMixedChannels(long[] outChannels) {
            // Returns 0 channels when the voice engine is gone; otherwise the native engine fills
            // outChannels.
            return voiceEngine != null ? voiceEngine.getMixedChannels(outChannels) : 0;
        }

        @Override
        public AudioJitterStats getJitterStats(long channelId) {
            // Zeroed first so a successful fill starts clean. A failed or impossible fill returns
            // null instead of the shared object.
            audioJitterStats.normalPacketCount = 0;
            audioJitterStats.plcPacketCount = 0;
            audioJitterStats.gapPacketCount = 0;
            audioJitterStats.freezeSessionRate = 0;
            audioJitterStats.outdatePacketCount = 0;
            boolean result = voiceEngine != null && voiceEngine.getJitterStatistics(channelId, audioJitterStats);
            return result ? audioJitterStats : null;
        }

        @Override
        public AudioReceiverStats getReceiverStats(long channelId) {
            // Same reset-then-fill contract as getJitterStats: null means the voice engine is
            // absent or the fill failed.
            audioReceiverStats.jbBlank = 0;
            audioReceiverStats.jbBuffering = 0;
            audioReceiverStats.jbBufferEmpty = 0;
            audioReceiverStats.jbBufferDelay = 0;
            audioReceiverStats.jbPrefetch = 0;
            audioReceiverStats.jbCng = 0;
            audioReceiverStats.jbFec = 0;
            audioReceiverStats.jbEffLevel = 0;
            audioReceiverStats.jbNormal = 0;
            audioReceiverStats.jbPlc = 0;
            audioReceiverStats.jbFrameListEffSize = 0;
            audioReceiverStats.jbFrameListSize = 0;
            audioReceiverStats.jbMiss = 0;
            boolean result = voiceEngine != null && voiceEngine.getAudioReceiverStats(channelId, audioReceiverStats);
            return result ? audioReceiverStats : null;
        }

        @Override
        public ReceiveStats getVideoStats(long channelId) {
            return videoEngine != null ? videoEngine.getReceiveStatistics(channelId) : null;
        }

        @Override
        public void forEachPeer(com.netease.nrtc.base.function.PeerCallback action) {
            // Hands each peer id except the local one to the callback.
            for (Long peerId : remoteUsers.keySet()) {
                long id = peerId;
                if (id == config.userId)
                    continue;
                action.onPeer(id);
            }
        }
    };

    private final String appKey2; // app key
    private OrientationListener executor; // 方向监听
    private int audioCodec2;

    private String logDir; // 日志目录

    // 录制
    private boolean serverAudioRecord;
    private boolean serverVideoRecord;
    private boolean serverSingleRecord;
    private boolean serverLiveRecord;

    /**
     * Channel profile, one of 0, 1 or 2 as validated by setChannelProfile, which also mirrors it
     * into EngineGlobals.channelProfile. It is read by isMusicMode, the audio idle check and the
     * network configure call.
     */
    volatile int callMode = 0; // 通话类型
    private boolean audioCallProximity; // 是否使用距离传感器控制屏幕灭屏
    private boolean muteLocalVideo;
    private boolean audioMuteLocal;
    private boolean audioDtxEnable;
    private boolean defaultFrontCamera;
    private boolean videoFpsReported;
    private int defaultRotation;
    private int deviceRotationFixedOffset;
    private int fixedCropRatio;

    /**
     * Base URL for setAsMainArea. The constructor replaces it when RtcServerAddresses supplies a
     * valid room server.
     */
    private String roomCommandUrl = "https://roomserver.example/v1/sdk/command/rooms";

    /**
     * The network library is loaded before the engine library. The native version code must then
     * equal the Java-side build code, otherwise an Error aborts construction.
     */
    private static void loadNativeLibs() {
        NativeLibLoader.load("nrtc_network");
        NativeLibLoader.load("nrtc_engine");

        int nativeCode = IRtcEngine.versionCode();
        if (nativeCode == NativeVersion.buildVersionCode()) {
            Log.d("RtcEngineImpl", "check nrtc_engine.so ok");
        } else {
            throw new Error("native lib version wrong!!!");
        }
    }

    /**
     * Creates an engine instance.
     *
     * @param context  context
     * @param appKey   app key
     * @param handler  event callback
     * @param logDir   log directory
     * @param servers  optional server addresses
     */
    public RtcEngineImpl(Context context, String appKey, IRtcEventHandler handler, String logDir, RtcServerAddresses servers) {
        // api level must higher than 16
        if (!ApiLevel.isAtLeast(16)) {
            throw new RuntimeException("Require sdk level 16 or higher!");
        }

        // Argument checks run before any native library is loaded, so a bad call fails without
        // side effects.
        Preconditions.checkArgument(context != null, "Context is null!");
        Preconditions.checkArgument(handler != null, "Handler is null!");
        Preconditions.checkArgument(StringUtils.isNotEmpty(logDir), "Log dir is empty!");
        Preconditions.checkArgument(StringUtils.isNotEmpty(appKey), "App key is empty!");

        // Native libraries must be loaded and the globals set before the tracing and DeviceUtils2
        // calls below, which read EngineGlobals.appContext.
        loadNativeLibs();
        EngineGlobals.appContext = context.getApplicationContext();
        EngineGlobals.appKey = appKey;
        EngineGlobals.sdkEnableGpl = false;
        EngineGlobals.createTime = SystemClock.elapsedRealtime();
        EngineGlobals.callMode = callMode;
        // All app callbacks are delivered through this main-looper handler.
        this.handler = new Handler(Looper.getMainLooper());
        this.eventHandler = handler;
        this.logDir = logDir;
        this.appKey2 = appKey;

        // init logger
        Trace.initialize();
        // With the two literal strings unequal, the expression reduces to this: level 1 only when
        // the app is both debuggable and privileged, level 3 otherwise.
        Trace.setTraceFilter(!DeviceUtils2.isDebuggable(EngineGlobals.appContext) && !"rel".equals("dev")
                || !DeviceUtils2.isPrivileged(EngineGlobals.appContext) ? 3 : 1);
        if (!StringUtils.isEmpty(this.logDir)) {
            File dir = new File(this.logDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            Trace.setTraceFile(new File(this.logDir, "nrtc_engine.log").getAbsolutePath(), false);
        }
        DeviceUtils2.initialize(EngineGlobals.appContext);

        // log related device and app information
        Context appContext = EngineGlobals.appContext;
        Preconditions.checkNotNull(appContext);
        PowerManager powerService = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        // The battery-optimization whitelist exists from API 23. The result is only logged.
        if (ApiLevel.isAtLeast(23) && powerService != null) {
            if (!powerService.isIgnoringBatteryOptimizations(appContext.getPackageName())) {
                Trace.warn("NRTC", "app is not on the device's power whitelist, please refer to https://goo.gl/FE5SeB");
            } else {
                Trace.info("NRTC", "app is on the device's power whitelist");
            }
        }
        Trace.info("NRTC", "SDK: {ver:" + IRtcEngine.versionName() + "." + IRtcEngine.versionCode()
                + ", rev:" + IRtcEngine.buildRevision() + ", branch:" + IRtcEngine.buildBranch()
                + ", date:" + IRtcEngine.buildDate() + ", server:" + IRtcEngine.serverEnv()
                + ", host:" + IRtcEngine.buildHost() + ", type:" + IRtcEngine.buildType() + "}");
        Trace.info("NRTC", "Submodules: {network:7b2bf6589, nmc-research:31289b6df, third_party:rev_unknown}");
        // Any failure while reading package or build info only logs an unknown host; construction
        // continues.
        try {
            PackageInfo packageInfo = EngineGlobals.appContext.getPackageManager()
                    .getPackageInfo(EngineGlobals.appContext.getPackageName(), 0);
            String packageName = packageInfo.packageName;
            String versionName = packageInfo.versionName;
            int versionCode = packageInfo.versionCode;
            int targetSdkVersion = packageInfo.applicationInfo.targetSdkVersion;
            String[] abis;
            // Build.SUPPORTED_ABIS exists from API 21; older devices report the single CPU_ABI.
            if (ApiLevel.isAtLeast(21)) {
                abis = Build.SUPPORTED_ABIS;
            } else {
                abis = new String[]{Build.CPU_ABI};
            }
            StringBuilder abiInfo = new StringBuilder();
            abiInfo.append("SUPPORTED_ABIS:");
            if (abis != null) {
                abiInfo.append(Arrays.toString(abis));
            }
            StringBuilder appInfo = new StringBuilder("App: {packageName:[").append(packageName).append("], version:")
                    .append(versionName).append(", build:").append(versionCode).append(", targetSdkVer:")
                    .append(targetSdkVersion).append(", debuggable:")
                    .append(DeviceUtils2.isDebuggable(EngineGlobals.appContext)).append(", largeheap:");
            Context heapContext = EngineGlobals.appContext;
            Preconditions.checkNotNull(heapContext);
            // 0x100000: ApplicationInfo.FLAG_LARGE_HEAP
            Trace.info("NRTC", appInfo.append((heapContext.getApplicationInfo().flags & 0x100000) != 0).append("}").toString());
            Trace.info("NRTC", "Device: {MANUFACTURER:" + Build.MANUFACTURER + ", MODEL:" + Build.MODEL
                    + ", BOARD:" + Build.BOARD + ", VERSION.SDK_INT:" + Build.VERSION.SDK_INT
                    + ", " + abiInfo.toString() + ", DISPLAY:" + Build.DISPLAY + "}");
        } catch (Exception e) {
            Trace.error("NRTC", "Host: {Unknown}");
        }

        // init some global params
        serverAudioRecord = false;
        serverVideoRecord = false;
        serverSingleRecord = false;
        audioCallProximity = true;
        videoRotateInRendering = true;
        defaultFrontCamera = true;
        videoQuality = 0;
        multiModeUserRole = 1;
        multiMode = false;
        videoFpsReported = false;
        defaultRotation = 0;
        deviceRotationFixedOffset = 0;
        bypassRtmpEnabled = false;
        liveUrl = null;
        videoFrameRate = 15;
        compositingLayout = null;
        audioHighQuality = false;
        muteLocalVideo = false;
        audioMuteLocal = false;
        audioDtxEnable = true;
        serverLiveRecord = false;
        captureOrientation = 0;
        fixedCropRatio = 0;
        maxVideoBitrate = -1;
        maxVideoResolution = 11;

        active.set(false);
        remoteUsers = new ConcurrentHashMap<>();
        // New flag objects are installed, so hardware encoder and decoder choices made through an
        // earlier engine instance do not carry over.
        VideoLevelHelper.hardwareDecoderFlag = new AtomicBoolean(false);
        VideoLevelHelper.hardwareEncoderFlag = new AtomicBoolean(false);
        VideoHardwareDecoderHelper.init();
        VideoHardwareEncoderHelper.init();
        // The network connection reports back to this object through NetCallback.
        netClient = new NetConnection(this);

        // init all
        voiceEngine = new VoiceEngine(EngineGlobals.appContext, this, this);
        videoEngine = new VideoEngine(EngineGlobals.appContext, this, this);
        recorder = new RecEngine();

        // Native initialization failures throw, so a constructed instance always has a working
        // network and voice engine.
        if (!Preconditions.checkSuccess(netClient.init(), "RtcEngineImpl", "net#init")) {
            throw new RuntimeException("net engine init error");
        }
        if (!Preconditions.checkSuccess(voiceEngine.engineNative.acquire(true), "RtcEngineImpl", "voe#create")) {
            throw new RuntimeException("voe create error");
        }
        // The video engine is only marked created here; its real setup happens later inside
        // VideoEngine.
        if (videoEngine != null) {
            VideoEngine engine = videoEngine;
            Trace.info("VideoEngine", "create");
            engine.created.set(true);
            Preconditions.checkSuccess(true, "RtcEngineImpl", "vie#create");
        }

        callStateMachine = new RtcSignalling(this);
        // Registers this object for the global event dispatcher; dispose removes it again.
        EventDispatcher.getInstance().addListener(this);

        // Wake and Wi-Fi locks are held for the whole life of the instance and released only in
        // dispose.
        updateWakeLocks(true);
        audioDevice = AudioDevice.create(EngineGlobals.appContext);

        // Orientation events arrive on the main handler. The sensor listener itself is registered
        // only by enableVideo and disabled by disableVideo or dispose.
        executor = new OrientationListener(context, this.handler) {
            @Override
            public final void onOrientationChanged(int orientation) {
                handleOrientationChanged(orientation);
            }
        };

        // Built-in defaults. Each one is replaced only when the matching server address in
        // `servers` passes UrlUtils.isValid.
        String compatServerUrl = "https://lbs.example/cc/nrtc/v2";
        String remoteStorageUrl = "http://statistic.example/statistic/realtime/sdkinfo";
        if (servers != null) {
            Trace.info("RtcEngineImpl", servers.toString());
            if (UrlUtils.isValid(servers.roomServer)) {
                roomCommandUrl = servers.roomServer;
            }
            if (UrlUtils.isValid(servers.statisticsServer)) {
                remoteStorageUrl = servers.statisticsServer;
            }
            if (UrlUtils.isValid(servers.functionServer)) {
                EventMonitor.setServerUrl(servers.functionServer);
            }
            if (UrlUtils.isValid(servers.compatServer)) {
                compatServerUrl = servers.compatServer;
            }
        }
        // Compatibility config and the statistics monitor are created last; the monitor pulls its
        // data through statsListener.
        CompatManager.init(EngineGlobals.appContext, compatServerUrl);
        monitor = new MonitorHolder(appKey, remoteStorageUrl, statsListener);
    }

    /**
     * acquire=true takes a high-performance Wi-Fi lock and a partial wake lock, and false releases
     * both. Without the wake-lock permission it does nothing.
     */
    private void updateWakeLocks(boolean acquire) {
        if (!PermissionUtils.hasWakeLockPermission(EngineGlobals.appContext)) {
            return;
        }

        // high performance wifi lock
        Trace.info("RtcEngineImpl", (acquire ? "acquire" : "release") + " high performance wifi lock");
        if (acquire) {
            WifiManager wifiManager = (WifiManager) EngineGlobals.appContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                        "com.netease.nrtc.wifilock");
                // Non-reference-counted, so one release frees the lock however many acquires
                // happened.
                wifiLock.setReferenceCounted(false);
                if (!wifiLock.isHeld()) {
                    WifiInfo wlanInfo = wifiManager.getConnectionInfo();
                    if (wlanInfo != null) {
                        NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(wlanInfo.getSupplicantState());
                        // The Wi-Fi lock is taken only while the supplicant is obtaining an
                        // address or connected; otherwise no Wi-Fi lock is held.
                        if (detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR || detailedState == NetworkInfo.DetailedState.CONNECTED) {
                            wifiLock.acquire();
                        }
                    }
                }
            }
        } else if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
            wifiLock = null;
        }

        // partial wake lock
        Trace.info("RtcEngineImpl", (acquire ? "acquire" : "release") + " partial wake lock");
        if (acquire) {
            PowerManager powerManager = (PowerManager) EngineGlobals.appContext.getSystemService(Context.POWER_SERVICE);
            // The wake lock object is created once and reused; only release nulls it.
            if (wakeLock == null && powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.netease.nrtc..wakelock");
                wakeLock.setReferenceCounted(false);
            }
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } else if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * True for a multi-mode audience (role 1). Such users are refused local sending, mixing and
     * muting.
     */
    private boolean isMultiModeUser() {
        return multiMode && multiModeUserRole == 1;
    }

    @Override
    public final synchronized RtcParameters getParameters(RtcParameters parameters) {
        RtcParameters rtcParams = new RtcParameters();
        List<String> readables = new ArrayList<>();
        Privilege privilege = DeviceUtils2.isPrivileged(EngineGlobals.appContext) ? Privilege.PROTECTED : Privilege.PUBLIC;
        if (parameters == null) {
            readables.addAll(RtcParameters.getReadableKeys(privilege));
        } else {
            readables.addAll(RtcParameters.getReadableKeys(parameters.keys(), privilege));
        }
        for (String key : readables) {
            Object value;
            switch (key) {
                case "key_video_encoder_mode":
                    // While running, the encoder mode reflects what the sender actually uses.
                    // Before that it reflects the configured preference.
                    if (state.get() == 3) {
                        Trace.info("VideoEngine", "is using hw encoder?");
                        boolean encoder = videoEngine.isCreated() && videoEngine.videoSender.isUsingHardwareEncoder();
                        value = encoder ? "media_codec_hardware" :
                                "media_codec_software";
                    } else {
                        // Preference is rebuilt from two flags. Unsupported hardware gives
                        // software; the hardware flag gives hardware; auto mode gives auto;
                        // anything else gives software.
                        if (VideoHardwareEncoderHelper.isSupported()) {
                            if (VideoLevelHelper.hardwareEncoderFlag.get()) {
                                value = "media_codec_hardware";
                            } else if (VideoHardwareEncoderHelper.isAutoMode()) {
                                value = "media_codec_auto";
                            } else {
                                value = "media_codec_software";
                            }
                        } else {
                            value = "media_codec_software";
                        }
                    }
                    break;
                case "key_video_decoder_mode":
                    // The live decoder is reported only for one-to-one calls, taken from the first
                    // non-local user. Multi mode and idle states report the configured preference
                    // like the encoder branch.
                    if (state.get() == 3 && !multiMode) {
                        long remoteUserId = getRemoteUserId();
                        Trace.info("VideoEngine", "is using hw decoder:" + remoteUserId);
                        boolean decoder = videoEngine.isCreated()
                                && videoEngine.videoReceiver.isUsingHardwareDecoder(remoteUserId);
                        value = decoder ? "media_codec_hardware" :
                                "media_codec_software";
                    } else {
                        if (VideoHardwareDecoderHelper.isSupported()) {
                            if (VideoLevelHelper.hardwareDecoderFlag.get()) {
                                value = "media_codec_hardware";
                            } else if (VideoHardwareDecoderHelper.isAutoMode()) {
                                value = "media_codec_auto";
                            } else {
                                value = "media_codec_software";
                            }
                        } else {
                            value = "media_codec_software";
                        }
                    }
                    break;
                case "key_video_supported_hw_encoder":
                    value = VideoHardwareEncoderHelper.isSupported();
                    break;
                case "key_video_supported_hw_decoder":
                    value = VideoHardwareDecoderHelper.isSupported();
                    break;
                case "key_audio_effect_acoustic_echo_canceler":
                    value = getEchoCancelerMode();
                    break;
                case "key_audio_effect_noise_suppressor":
                    value = getNoiseSuppressorMode();
                    break;
                case "key_audio_effect_automatic_gain_control":
                    value = getGainControlMode();
                    break;
                case "key_server_audio_record":
                    value = serverAudioRecord;
                    break;
                case "key_server_video_record":
                    value = serverVideoRecord;
                    break;
                case "key_server_single_record":
                    value = serverSingleRecord;
                    break;
                case "key_audio_call_proximity":
                    value = audioCallProximity;
                    break;
                case "key_video_quality":
                    final PreviewSize capability = videoEngine.getRealCapability();
                    // While capturing, the level is derived from the real capture resolution, so
                    // it can differ from the value that was set.
                    value = videoEngine.isCapturing() ?
                            VideoLevelHelper.getLevelForResolution(capability.width, capability.height) :
                            videoQuality;
                    break;
                case "key_video_rotate_in_rending":
                    value = videoRotateInRendering;
                    break;
                case "key_video_default_front_camera":
                    value = defaultFrontCamera;
                    break;
                case "key_audio_mute_local_stream":
                    value = audioMuteLocal;
                    break;
                case "key_video_mute_local_stream":
                    value = muteLocalVideo;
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
                    value = defaultRotation;
                    break;
                case "key_device_rotation_fixed_offset":
                    value = deviceRotationFixedOffset;
                    break;
                case "key_video_max_bitrate":
                    value = maxVideoBitrate;
                    break;
                case "key_session_live_mode":
                    value = isBypassRtmpActive();
                    break;
                case "key_session_live_url":
                    value = liveUrl;
                    break;
                case "key_video_frame_rate":
                    final PreviewSize captureSize = videoEngine.getRealCapability();
                    // While capturing, the real capture frame rate is returned instead of the
                    // configured one.
                    value = videoEngine.isCapturing() ?
                            captureSize.frameRate :
                            videoFrameRate;
                    break;
                case "key_video_frame_filter":
                    Trace.info("VideoEngine", "frame filter?");
                    boolean filterEnabled = videoEngine.isCreated() && videoEngine.videoSender.isFrameFilterEnabled();
                    value = filterEnabled;
                    break;
                case "key_video_frame_filter_format":
                    Trace.info("VideoEngine", "frame filter format?");
                    int format = !videoEngine.isCreated() ? 13 : videoEngine.videoSender.getFrameFilterFormat();
                    value = format;
                    break;
                case "key_audio_frame_filter":
                    boolean audioFilterEnabled = voiceEngine.frameFilterEnabled.get();
                    value = audioFilterEnabled;
                    break;
                case "key_audio_report_speaker":
                    boolean reportSpeaker = false;
                    // The native voice engine is used only if it can be acquired; otherwise false
                    // is reported.
                    if (voiceEngine.engineNative.acquire(false)) {
                        VoiceEngineNative nativeEngine = voiceEngine.engineNative;
                        reportSpeaker = nativeEngine.isReportSpeakerEnabled(nativeEngine.handle);
                        voiceEngine.engineNative.release();
                    }
                    value = reportSpeaker;
                    break;
                case "key_session_live_compositing_layout":
                    value = compositingLayout;
                    break;
                case "key_os_category":
                    value = EngineGlobals.osCategory;
                    break;
                case "key_audio_high_quality":
                    value = audioHighQuality;
                    break;
                case "key_audio_dtx_enable":
                    value = audioDtxEnable;
                    break;
                case "key_server_live_record":
                    value = serverLiveRecord;
                    break;
                case "key_video_capture_orientation":
                    value = captureOrientation;
                    break;
                case "key_video_fixed_crop_ratio":
                    value = fixedCropRatio;
                    break;
                case "key_video_local_preview_mirror":
                    Trace.info("VideoEngine", "is front camera preview mirror?");
                    value = videoEngine.isCreated() && videoEngine.videoSender.isPreviewMirror();
                    break;
                case "key_video_transport_mirror":
                    Trace.info("VideoEngine", "is front camera transport mirror?");
                    value = videoEngine.isCreated() && videoEngine.videoSender.isTransportMirror();
                    break;
                case "key_audio_external_capture":
                    value = voiceEngine.isReady();
                    break;
                case "key_sdk_enable_gpl":
                    value = EngineGlobals.sdkEnableGpl;
                    break;
                default:
                    // Unknown keys yield null, which removes them from the result below.
                    Trace.error("RtcEngineImpl", "get parameter [" + key.toUpperCase() + "] unsupported!");
                    value = null;
            }
            if (value != null) {
                try {
                    rtcParams.setObject(key, value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                rtcParams.removeParameters(key);
            }
        }
        return rtcParams;
    }
    private String workDir;
    private int[] qualityLevels;
    private int networkQuality;
    private int minBitrate;
    private int bitrateLimit;
    /**
     * audioRecvMode and audioSendMode are passed to every voice createChannel call; joinChannel
     * can replace audioSendMode from the audioJitterType compat key.
     */
    private int audioRecvMode = 1;
    private int audioSendMode = 2;
    int audioStreamType = 3;

    @Override
    public final synchronized void setParameters(RtcParameters parameters) {
        Preconditions.checkArgument(parameters != null, "parameters is null");
        Set<String> _keys = parameters.keys();
        if (_keys.size() == 0) {
            return;
        }
        String[] keys = new String[_keys.size()];
        Object[] values = new Object[_keys.size()];
        Privilege p = DeviceUtils2.isSystemApp(EngineGlobals.context) ? Privilege.PROTECTED : Privilege.PUBLIC;
        int i = 0;
        for (String key : _keys) {
            if (!RtcParameters.checkPrivilege(key, p)) {
                throw new IllegalArgumentException("check parameter [" + key.toUpperCase() + "] privilege failed!");
            }
            if (!RtcParameters.writeSupported(key)) {
                throw new IllegalArgumentException("check parameter [" + key.toUpperCase() + "] access mode failed!");
            }
            // While running, only keys marked runtime-supported may be written.
            if (state.get() == 3 && !RtcParameters.runtimeSupported(key)) {
                throw new IllegalArgumentException("parameter [" + key.toUpperCase() + "] unsupported runtime!");
            }
            keys[i] = key;
            values[i] = parameters.getObject(key);
            i++;
        }
        for (i = 0; i < keys.length; i++) {
            applyParameter(keys[i], values[i]);
        }
    }

    /**
     * Reported AEC mode from two flags. VAD off gives disable; VAD on with echo cancel gives sdk
     * priority; VAD on without echo cancel gives platform priority.
     */
    private static String getEchoCancelerMode() {
        String mode;
        if (VoiceCodecHelper.isVadEnabled()) {
            if (VoiceCodecHelper.isEchoCancelEnabled()) {
                mode = "audio_effect_mode_sdk_builtin_priority";
            } else {
                mode = "audio_effect_mode_platform_builtin_priority";
            }
        } else {
            mode = "audio_effect_mode_disable";
        }
        return mode;
    }

    /**
     * Reported noise suppressor mode from the high-pass-filter and noise-suppress flags. Off gives
     * disable; both on give sdk priority; high-pass only gives platform priority.
     */
    private static String getNoiseSuppressorMode() {
        String mode;
        if (VoiceCodecHelper.isHighPassFilterEnabled()) {
            if (VoiceCodecHelper.isNoiseSuppressEnabled()) {
                mode = "audio_effect_mode_sdk_builtin_priority";
            } else {
                mode = "audio_effect_mode_platform_builtin_priority";
            }
        } else {
            mode = "audio_effect_mode_disable";
        }
        return mode;
    }

    /**
     * Reported gain control mode from the DTX and AGC flags. DTX off gives disable; both on give
     * sdk priority; DTX only gives platform priority.
     */
    private static String getGainControlMode() {
        String mode;
        if (VoiceCodecHelper.isDtxEnabled()) {
            if (VoiceCodecHelper.isAgcEnabled()) {
                mode = "audio_effect_mode_sdk_builtin_priority";
            } else {
                mode = "audio_effect_mode_platform_builtin_priority";
            }
        } else {
            mode = "audio_effect_mode_disable";
        }
        return mode;
    }

    /**
     * Logs the change, ignores null values, then dispatches on the key. Values are cast to the
     * type each key expects, so a wrong type throws ClassCastException. Keys that touch a running
     * session check state 3 themselves; the rest only store a field or a global flag.
     */
    private void applyParameter(String key, Object value) {
        switch (key) {
            case "key_session_live_url":
                Trace.info("RtcEngineImpl", "set parameter: [" + key.toUpperCase() + ", "
                        + (StringUtils.isEmpty((String) value) ? "null" : "url") + "]");
                break;
            default:
                Trace.info("RtcEngineImpl", "set parameter: [" + key.toUpperCase() + ", " + value + "]");
                break;
        }
        if (value == null) {
            Trace.info("RtcEngineImpl", "ignore parameter: [" + key.toUpperCase() + "]");
            return;
        }
        switch (key) {
            case "key_video_encoder_mode": {
                String mode = (String) value;
                // Hardware sets the flag and enables hardware. Auto clears the flag but keeps
                // hardware enabled. Software clears both. getParameters rebuilds the mode from
                // this flag plus isAutoMode.
                switch (mode) {
                    case "media_codec_software":
                        EventMonitor.log(EventMonitor.videoEncoderMode, 1);
                        VideoLevelHelper.hardwareEncoderFlag.set(false);
                        VideoLevelHelper.setHardwareEncoderEnabled(false);
                        break;
                    case "media_codec_hardware":
                        EventMonitor.log(EventMonitor.videoEncoderMode, 2);
                        VideoLevelHelper.hardwareEncoderFlag.set(true);
                        VideoLevelHelper.setHardwareEncoderEnabled(true);
                        break;
                    case "media_codec_auto":
                        EventMonitor.log(EventMonitor.videoEncoderMode, 0);
                        VideoLevelHelper.hardwareEncoderFlag.set(false);
                        VideoLevelHelper.setHardwareEncoderEnabled(true);
                        break;
                    default:
                        break;
                }
                // A running session rebuilds its codec at once; true selects the encoder side,
                // false the decoder side below.
                if (state.get() == 3) {
                    videoEngine.refreshVideoCodec(true);
                }
                break;
            }
            case "key_video_decoder_mode": {
                String mode = (String) value;
                switch (mode) {
                    case "media_codec_software":
                        EventMonitor.log(EventMonitor.videoDecoderMode, 1);
                        VideoLevelHelper.hardwareDecoderFlag.set(false);
                        VideoLevelHelper.setHardwareDecoderEnabled(false);
                        break;
                    case "media_codec_hardware":
                        EventMonitor.log(EventMonitor.videoDecoderMode, 2);
                        VideoLevelHelper.hardwareDecoderFlag.set(true);
                        VideoLevelHelper.setHardwareDecoderEnabled(true);
                        break;
                    case "media_codec_auto":
                        EventMonitor.log(EventMonitor.videoDecoderMode, 0);
                        VideoLevelHelper.hardwareDecoderFlag.set(false);
                        VideoLevelHelper.setHardwareDecoderEnabled(true);
                        break;
                    default:
                        break;
                }
                if (state.get() == 3) {
                    videoEngine.refreshVideoCodec(false);
                }
                break;
            }
            case "key_server_audio_record":
                serverAudioRecord = (boolean) value;
                if (serverAudioRecord) {
                    EventMonitor.mark(EventMonitor.audioServerRecord);
                }
                break;
            case "key_server_video_record":
                serverVideoRecord = (boolean) value;
                if (serverVideoRecord) {
                    EventMonitor.mark(EventMonitor.videoServerRecord);
                }
                break;
            case "key_server_single_record":
                serverSingleRecord = (boolean) value;
                if (serverSingleRecord) {
                    EventMonitor.mark(EventMonitor.singleServerRecord);
                }
                break;
            case "key_audio_call_proximity":
                audioCallProximity = (boolean) value;
                break;
            case "key_video_quality":
                videoQuality = (int) value;
                // Applied immediately only if a valid capture size was requested. Example: the
                // device level is mapped through videoQuality, capped by maxVideoResolution, and
                // turned into a preview size, while the requested frame rate is kept.
                PreviewSize size = videoEngine.getRequestedCapability();
                if (size.isValid()) {
                    int hwLevel = VideoLevelHelper.getLevelForDevice(EngineGlobals.context, multiMode);
                    int codecLevel = VideoLevelHelper.mapLevelToCodec(videoQuality, hwLevel);
                    PreviewSize targetSize = PreviewSizeProvider.sizeForLevel(Math.min(maxVideoResolution, codecLevel));
                    videoEngine.setVideoProfile(targetSize.width, targetSize.height, size.frameRate);
                }
                // The logged value swaps 5 and 6 and passes every other quality unchanged.
                int delta = videoQuality;
                switch (delta) {
                    case 5: delta = 6; break;
                    case 6: delta = 5; break;
                    default: break;
                }
                EventMonitor.log(EventMonitor.videoQuality, delta);
                break;
            case "key_video_rotate_in_rending":
                videoRotateInRendering = (boolean) value;
                videoEngine.setVideoAutoRotate(videoRotateInRendering);
                if (videoRotateInRendering) {
                    EventMonitor.mark(EventMonitor.videoRotateInRendering);
                }
                break;
            case "key_video_default_front_camera":
                defaultFrontCamera = (boolean) value;
                if (!defaultFrontCamera) {
                    EventMonitor.mark(EventMonitor.defaultFrontCamera);
                }
                break;
            case "key_audio_mute_local_stream":
                audioMuteLocal = (boolean) value;
                muteLocalAudioStream(audioMuteLocal);
                if (audioMuteLocal) {
                    EventMonitor.mark(EventMonitor.audioMuteLocal);
                }
                break;
            case "key_video_mute_local_stream":
                muteLocalVideo = (boolean) value;
                muteLocalVideoStream(muteLocalVideo);
                break;
            case "key_session_multi_mode_user_role":
                int role = (int) value;
                // Before running the role is just stored for the next session. While running,
                // setRole applies it and refuses outside multi mode.
                if (state.get() != 3) {
                    multiModeUserRole = role;
                } else {
                    setRole(role);
                }
                break;
            case "key_session_multi_mode":
                multiMode = (boolean) value;
                break;
            case "key_video_fps_reported":
                videoFpsReported = (boolean) value;
                break;
            case "key_video_max_bitrate":
                maxVideoBitrate = (int) value;
                // While running, a new max bitrate also makes applyCallTimeout push the call
                // timeout again.
                if (state.get() == 3) {
                    applyCallTimeout();
                }
                EventMonitor.log(EventMonitor.maxVideoBitrate, maxVideoBitrate);
                break;
            case "key_audio_effect_acoustic_echo_canceler":
                String modeAEC = (String) value;
                // Disable only clears VAD and leaves the echo-cancel flag as it was.
                switch (modeAEC) {
                    case "audio_effect_mode_sdk_builtin_priority":
                        EventMonitor.log(EventMonitor.aecMode, 1);
                        VoiceCodecHelper.setVadEnabled(true);
                        VoiceCodecHelper.setEchoCancelEnabled(true);
                        break;
                    case "audio_effect_mode_platform_builtin_priority":
                        EventMonitor.log(EventMonitor.aecMode, 2);
                        VoiceCodecHelper.setVadEnabled(true);
                        VoiceCodecHelper.setEchoCancelEnabled(false);
                        break;
                    case "audio_effect_mode_disable":
                        EventMonitor.log(EventMonitor.aecMode, 0);
                        VoiceCodecHelper.setVadEnabled(false);
                        break;
                    default:
                        break;
                }
                break;
            case "key_audio_effect_noise_suppressor":
                String modeNS = (String) value;
                // Disable only clears the high-pass filter and leaves the AGC flag untouched.
                switch (modeNS) {
                    case "audio_effect_mode_sdk_builtin_priority":
                        EventMonitor.log(EventMonitor.nsMode, 1);
                        VoiceCodecHelper.setHighPassFilterEnabled(true);
                        VoiceCodecHelper.setAgcEnabled(true);
                        break;
                    case "audio_effect_mode_platform_builtin_priority":
                        EventMonitor.log(EventMonitor.nsMode, 2);
                        VoiceCodecHelper.setHighPassFilterEnabled(true);
                        VoiceCodecHelper.setAgcEnabled(false);
                        break;
                    case "audio_effect_mode_disable":
                        EventMonitor.log(EventMonitor.nsMode, 0);
                        VoiceCodecHelper.setHighPassFilterEnabled(false);
                        break;
                    default:
                        break;
                }
                break;
            case "key_audio_effect_automatic_gain_control":
                String modeAGC = (String) value;
                // Disable only clears DTX and leaves the noise-suppress flag untouched.
                switch (modeAGC) {
                    case "audio_effect_mode_sdk_builtin_priority":
                        EventMonitor.log(EventMonitor.agcMode, 1);
                        VoiceCodecHelper.setDtxEnabled(true);
                        VoiceCodecHelper.setNoiseSuppressEnabled(true);
                        break;
                    case "audio_effect_mode_platform_builtin_priority":
                        EventMonitor.log(EventMonitor.agcMode, 2);
                        VoiceCodecHelper.setDtxEnabled(true);
                        VoiceCodecHelper.setNoiseSuppressEnabled(false);
                        break;
                    case "audio_effect_mode_disable":
                        EventMonitor.log(EventMonitor.agcMode, 0);
                        VoiceCodecHelper.setDtxEnabled(false);
                        break;
                    default:
                        break;
                }
                break;
            case "key_device_default_rotation":
                // The rotation is converted to an orientation constant for the video engine at
                // once, running or not.
                defaultRotation = (int) value;
                videoEngine.setDeviceOrientation(RotationUtils.toOrientation(defaultRotation));
                break;
            case "key_device_rotation_fixed_offset":
                deviceRotationFixedOffset = (int) value;
                break;
            case "key_session_live_mode":
                bypassRtmpEnabled = (boolean) value;
                break;
            case "key_session_live_url":
                liveUrl = (String) value;
                // While running the URL goes straight to the network layer; otherwise
                // createNetConfig picks it up at the next join.
                if (state.get() == 3) {
                    netClient.setLiveUrl(liveUrl);
                }
                break;
            case "key_video_frame_rate":
                videoFrameRate = (int)value;
                // Only the frame rate changes; the requested width and height are kept.
                size = videoEngine.getRequestedCapability();
                if(size.isValid()) {
                    videoEngine.setVideoProfile(size.width, size.height, videoFrameRate);
                }
                // Logged in steps of 5 fps: 15 logs 4, 24 logs 5.
                EventMonitor.log(EventMonitor.videoFrameRate, videoFrameRate / 5 + 1);
                break;
            case "key_compatibility_config_server":
                String serverUrl = (String) value;
                EventMonitor.mark(EventMonitor.compatConfig);
                CompatManager.registerRemoteCompat(EngineGlobals.context, serverUrl);
                break;
            case "key_compatibility_config_local":
                String localJson = (String) value;
                EventMonitor.mark(EventMonitor.compatConfig);
                CompatManager.registerLocalCompat(localJson);
                break;
            case "key_video_frame_filter": {
                boolean frameFilter = (boolean) value;
                Trace.info("VideoEngine", "set frame filter: " + frameFilter);
                // Applied only when the video engine is initialized. Otherwise the value is not
                // stored anywhere and is lost.
                if (videoEngine.isInitialized()) {
                    videoEngine.videoSession.setFrameFilter(frameFilter);
                }
                break;
            }
            case "key_video_frame_filter_format": {
                int format = (int) value;
                Trace.info("VideoEngine", "set frame filter format:" + format);
                if (videoEngine.isInitialized()) {
                    videoEngine.videoSession.setFrameFilterFormat(format);
                }
                break;
            }
            case "key_audio_frame_filter": {
                boolean frameFilter = (boolean) value;
                Trace.info("VoiceEngine", "frame filter -> " + frameFilter);
                voiceEngine.frameFilterEnabled.set(frameFilter);
                break;
            }
            case "key_audio_report_speaker": {
                boolean reportSpeaker = (boolean) value;
                // These native calls run only if the voice engine lock can be taken without
                // waiting; otherwise the change is silently skipped.
                if (voiceEngine.nativeEngine.tryLock(false)) {
                    VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
                    nativeEngine.setReportSpeaker(nativeEngine.nativeHandle, reportSpeaker);
                    voiceEngine.nativeEngine.unlock();
                }
                break;
            }
            case "key_session_live_compositing_layout":
                this.compositingLayout = (RtcLiveCompositingLayout) value;
                break;
            case "key_os_category": {
                // The global is stored even when the native update is skipped.
                EngineGlobals.osCategory = (int) value;
                int osCategory = EngineGlobals.osCategory;
                if (voiceEngine.nativeEngine.tryLock(false)) {
                    VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
                    nativeEngine.setOsCategory(nativeEngine.nativeHandle, osCategory);
                    voiceEngine.nativeEngine.unlock();
                }
                break;
            }
            case "key_audio_high_quality":
                audioHighQuality = (boolean) value;
                EventMonitor.mark(EventMonitor.audioHighQuality);
                break;
            case "key_audio_dtx_enable": {
                this.audioDtxEnable = (boolean) value;
                boolean dtx = this.audioDtxEnable;
                if (voiceEngine.nativeEngine.tryLock(false)) {
                    VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
                    nativeEngine.setDtx(nativeEngine.nativeHandle, dtx);
                    voiceEngine.nativeEngine.unlock();
                }
                EventMonitor.mark(EventMonitor.audioDtxEnable);
                break;
            }
            case "key_server_live_record":
                serverLiveRecord = (boolean) value;
                break;
            case "key_video_capture_orientation":
                captureOrientation = (int) value;
                // Stored value and orientation are kept even when the video session is not
                // initialized.
                int orientation = RotationUtils.toOrientation(captureOrientation);
                Trace.info("VideoEngine", "set capture orientation:" + orientation);
                if (videoEngine.isInitialized()) {
                    videoEngine.videoSession.setCaptureOrientation(orientation);
                }
                // Orientations 0 and 2 log as 2, orientations 1 and 3 log as 1, and other values
                // are not logged.
                switch (captureOrientation) {
                    case 0:
                    case 2:
                        EventMonitor.log(EventMonitor.captureOrientation, 2);
                        break;
                    case 3:
                    case 1:
                        EventMonitor.log(EventMonitor.captureOrientation, 1);
                        break;
                    default:
                        break;
                }
                break;
            case "key_video_fixed_crop_ratio":
                fixedCropRatio = (int) value;
                videoEngine.setFixedCropRatio(fixedCropRatio);
                EventMonitor.log(EventMonitor.fixedCropRatio, fixedCropRatio);
                break;
            case "key_video_local_preview_mirror": {
                EventMonitor.mark(EventMonitor.localPreviewMirror);
                boolean mirror = (boolean) value;
                Trace.info("VideoEngine", "set front camera preview mirror:" + mirror);
                if (videoEngine.isInitialized()) {
                    videoEngine.videoSession.setPreviewMirror(mirror);
                }
                break;
            }
            case "key_video_transport_mirror": {
                EventMonitor.mark(EventMonitor.transportMirror);
                boolean mirror = (boolean) value;
                Trace.info("VideoEngine", "set front camera transport mirror:" + mirror);
                if (videoEngine.isInitialized()) {
                    videoEngine.videoSession.setTransportMirror(mirror);
                }
                break;
            }
            case "key_audio_adjust_playback_signal_volume": {
                int signalVolume = (int) value;
                if (voiceEngine.nativeEngine.tryLock(false)) {
                    VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
                    nativeEngine.adjustPlaybackSignalVolume(nativeEngine.nativeHandle, signalVolume);
                    voiceEngine.nativeEngine.unlock();
                }
                break;
            }
            case "key_audio_external_capture":
                voiceEngine.setReady((boolean) value);
                break;
            case "key_sdk_feature_statistics":
                // Expects a Pair whose first element names the feature. Both parts are turned into
                // strings with String.valueOf, so null elements become "null".
                Pair<?, ?> feat = (Pair<?, ?>) value;
                String featureKey = String.valueOf(feat.first);
                String featureExt = String.valueOf(feat.second);
                Trace.info("RtcEngineImpl", "external requesting feature, key:" + featureKey + ", ext:" + featureExt);
                switch (featureKey) {
                    case "feature_statistics_call_control":
                        EventMonitor.mark(EventMonitor.featureCallControl);
                        break;
                    case "feature_statistics_keep_calling":
                        EventMonitor.mark(EventMonitor.featureKeepCalling);
                        break;
                    default:
                        Trace.error("RtcEngineImpl", "Unknown requesting feature!");
                        break;
                }
                break;
            case "key_sdk_enable_gpl":
                EngineGlobals.gplEnabled = (boolean) value;
                break;
            default:
                Trace.warn("RtcEngineImpl", "set parameter [" + key.toUpperCase() + "] unsupported!");
                break;
        }
    }

    private static final String TAG = "RtcEngineImpl";
    private boolean videoEnabled = false; // 是否进行视频通信

    private int audioPayloadType;
    private int channelCount;
    private int maxVideoLevel;
    private int deviceLevel;
    private int videoLevel;
    boolean musicQosRollback = false;
    /**
     * Users announced before the call became active. onCallEstablished replays them through
     * onUserJoin and then clears the list.
     */
    private LongSparseArray<user_info> pendingUsers = new LongSparseArray<>();

    @Override
    public final synchronized int dispose() {
        Trace.info(TAG, "dispose");
        if (state.get() == 3) {
            Trace.warn(TAG, "dispose warning: need leave channel!");
            leaveChannel();
        }
        netClient.release();

        VoiceEngine voice = this.voiceEngine;
        Trace.info("VoiceEngine", "dispose start");
        if (voice.sender != null) {
            voice.sender.dispose();
            Trace.info("VoiceEngine", "dispose sender done.");
        }
        voice.nativeEngine.release();
        Trace.info("VoiceEngine", "dispose engine done.");

        VideoEngine video;
        // compareAndSet makes the video teardown run at most once even if dispose is called again.
        if ((video = this.videoEngine).initialized.compareAndSet(true, false)) {
            Trace.info("VideoEngine", "vie dispose start");
            video.controller.dispose();
            VideoChannelManager channelManager = video.channelManager;
            try {
                // Channels are released under the channel manager's write lock, which the finally
                // block releases even if a release throws.
                channelManager.lock.writeLock().lock();
                for (int i = 0; i < channelManager.channels.size(); i++) {
                    VideoChannel channel;
                    if ((channel = (VideoChannel) channelManager.channels.valueAt(i)) != null) {
                        channel.release();
                    }
                }
                channelManager.channels.clear();
                channelManager.resources.release();
            } finally {
                channelManager.lock.writeLock().unlock();
            }
            video.controller = null;
            video.channelManager = null;
            Trace.info("VideoEngine", "vie dispose done");
        }
        monitor.stop();
        callStateMachine.shutdown();
        audioDevice.release();

        EventDispatcher.getInstance().unregister(this);

        updateWakeLocks(false);
        this.voiceEngine = null;
        this.videoEngine = null;
        callStateMachine = null;
        audioDevice = null;
        recorder = null;
        executor.stop();
        executor = null;
        // With eventHandler null, EventTasks built from now on skip dispatch.
        eventHandler = null;
        Trace.info(TAG, "dispose done");
        Trace.flush();

        HandlerHolder holder = HandlerHolder.getInstance();
        if (holder.handler != null) {
            // quitSafely exists from API 18 and lets already-due messages finish; older devices
            // quit at once.
            if (ApiLevel.isAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
                holder.handler.getLooper().quitSafely();
            } else {
                holder.handler.getLooper().quit();
            }
            holder.handler = null;
        }
        HandlerHolder.instance = null;
        CompatManager.clear();
        EventMonitor.reset();
        return 0;
    }

    @Override
    public final int setChannelProfile(int profile) {
        Trace.info(TAG, "setChannelProfile " + profile);

        if (profile != 0 && profile != 1 && profile != 2) {
            Trace.error(TAG, "setVideoQualityStrategy error: profile is illegality");
            return -400;
        }
        EventMonitor.record(EventMonitor.CHANNEL_PROFILE, profile + 1);
        if (state.get() == 3) {
            Trace.info(TAG, "set channel profile error, rtc is running.");
            return -500;
        }
        callMode = profile;
        EngineGlobals.channelProfile = callMode;
        return 0;
    }

    @Override
    public final int setVideoQualityStrategy(int strategy) {
        Trace.info(TAG, "setVideoQualityStrategy :" + strategy);
        EventMonitor.record(EventMonitor.VIDEO_QUALITY_STRATEGY, strategy);
        audioDefaultMode = strategy;
        if (netClient != null) {
            netClient.configure(audioDefaultMode, audioProfile, convertConnectionType(NetworkUtils.getNetworkType(EngineGlobals.context)),
                    callMode, audioHighQuality, qosGrayScaleType1, qosGrayScaleType4, callState, musicQosRollback);
        }
        return 0;
    }

    @Override
    public final synchronized int startVideoPreview() {
        Trace.info(TAG, "start video preview");

        EventMonitor.record(EventMonitor.VIDEO_PREVIEW);

        if (!videoEnabled) {
            Trace.error(TAG, "start video preview error: video is not enable!!");
            return -500;
        }
        VideoEngine video = this.videoEngine;
        Trace.info("VideoEngine", "is using external video capturer?");
        if (!(video.isReady() && video.controller.isExternalCapturer())) {
            if (!PermissionUtils.hasCameraPermission(EngineGlobals.context)) {
                Trace.error(TAG, "no camera permission!");
                return -700;
            }
            if (Camera.getNumberOfCameras() <= 0) {
                Trace.error(TAG, "no video capture device");
                return -700;
            }
        }
        PreviewSize previewSize;
        if (active.get()) {
            previewSize = PreviewSizeProvider.getPreviewSize(videoLevel);
        } else {
            previewSize = PreviewSizeProvider.getPreviewSize(VideoLevelHelper.mapLevelToCodec(videoQuality,
                    VideoLevelHelper.getLevelForDevice(EngineGlobals.context, multiMode)));
        }
        VideoEngine previewEngine = this.videoEngine;
        Trace.info("VideoEngine", "start preview");
        if (previewEngine.isReady()) {
            previewEngine.controller.startPreview(defaultFrontCamera, previewSize.width, previewSize.height, videoFrameRate);
        }
        // Rendering starts even when the controller was not ready and no preview was started.
        videoEngine.startRendering(0L);
        return 0;
    }

    @Override
    public final synchronized int setupVideoCapturer(IVideoCapturer iVideoCapturer) {
        Trace.info(TAG, "setupVideoCapturer");
        VideoEngine video = this.videoEngine;
        Trace.info("VideoEngine", "setup video capturer");
        // -501 until the video controller is ready.
        if (!video.isReady()) {
            return -501;
        }
        return video.controller.setupCapturer(iVideoCapturer);
    }

    @Override
    public final synchronized int stopVideoPreview() {
        Trace.info(TAG, "stop video preview");
        // Rendering stops before the camera preview, the reverse of startVideoPreview.
        videoEngine.stopRendering(0L);
        VideoEngine video = this.videoEngine;
        Trace.info("VideoEngine", "stop preview");
        if (video.isReady()) {
            video.controller.stopPreview();
        }
        return 0;
    }

    @Override
    public final synchronized int joinChannel(RtcConfig config, long timestamp) {
        monitor.session.startTime = timestamp;
        Trace.info(TAG, "joinChannel");
        ArgChecks.checkNotNull(config, "join channel error [config is null]");
        // The compareAndSet lets only one join proceed from the stopped state.
        if (!state.compareAndSet(1, 2)) {
            Trace.error(TAG, "joinChannel error (status not stop)");
            return -1;
        }
        CompatManager.applyGrayRelease(config.grayReleased, EngineGlobals.channelProfile);
        boolean ok = voiceEngine.init(audioHighQuality);
        if (!ok) {
            Trace.error(TAG, "joinChannel error (voe init error)");
            state.set(1);
            return -2;
        }
        pendingUsers.clear();
        lastRequestTime = 0L;
        remoteUsers.clear();
        lastActiveTime = 0L;
        // -1 means no audio send mode has been chosen yet; startVoiceSend sets 1 or 2.
        audioMode.set(-1);

        if (config.userId <= 0L) {
            throw new IllegalArgumentException("RtcConfig invalid [id]");
        }
        if (config.turn == null || config.turn.size() == 0) {
            throw new IllegalArgumentException("RtcConfig invalid [turn]");
        }
        if (config.channel == 0L) {
            throw new IllegalArgumentException("RtcConfig invalid [channel]");
        }
        // Accepted userType values are exactly 0, 1, 2, 3, 101 and 201.
        if (config.userType != 201 && config.userType != 101 && config.userType != 1 && config.userType != 0
                && config.userType != 2 && config.userType != 3) {
            throw new IllegalArgumentException("RtcConfig invalid [userType]");
        }
        if (config.encryptToken == null) {
            throw new IllegalArgumentException("RtcConfig invalid [encryptToken]");
        }
        if (config.encrypt_type != 1 && config.encrypt_type != 2 && config.encrypt_type != 0) {
            throw new IllegalArgumentException("RtcConfig invalid [encrypt_type]");
        }
        Trace.info("Config", "appkey source:" + config.appKeyChannel + ", userId:" + config.userId
                + ", userType:" + config.userType + ", remote_user_type:" + config.peerUserType);
        Trace.info("Config", "channel:" + config.channel);
        Trace.info("Config", "p2p:" + config.p2p + ", dTunnel:" + config.dTunnel);
        Trace.info("Config", "gpl:" + config.gpl + ", gray:" + config.grayReleased);

        this.config = config;
        audioDevice.setProximityEnabled(audioCallProximity);

        VideoEngine video = this.videoEngine;
        long userId = config.userId;
        Trace.info("VideoEngine", "set local channel :" + userId);
        if (video.isReady()) {
            video.localUserId = userId;
            video.controller.setLocalChannel(userId);
        }
        videoEngine.setVideoAutoRotate(videoRotateInRendering);

        // Worked path: videoLevel starts as the device level for the current mode and is remapped
        // through videoQuality. maxVideoLevel is then raised to at least that value.
        audioPayloadType = VoiceCodecHelper.selectPayloadType(multiMode);
        channelCount = 5;
        videoLevel = VideoLevelHelper.getLevelForDevice(EngineGlobals.context, multiMode);
        maxVideoLevel = VideoLevelHelper.getMaxLevel(multiMode);
        videoLevel = VideoLevelHelper.mapLevelToCodec(videoQuality, videoLevel);
        maxVideoLevel = Math.max(maxVideoLevel, videoLevel);
        highProfileEnabled = false;
        // With the literal strings unequal, the else branch runs and the GPL flag comes from
        // config.gpl alone.
        if ("rel".equals("dev")) {
            EngineGlobals.gplEnabled = EngineGlobals.gplEnabled || config.gpl;
        } else {
            EngineGlobals.gplEnabled = config.gpl;
        }

        if (CompatManager.isEnabled(ConfigKeys.videoInitBitrate)) {
            qosGrayScaleType1 = CompatManager.getInt(ConfigKeys.videoInitBitrate, qosGrayScaleType1);
        }
        Trace.info(TAG, "qos qosVideoInitBitrateMode -> " + qosGrayScaleType1);

        if (CompatManager.isEnabled(ConfigKeys.musicQosRollback)) {
            // The rollback flag is true only when the compat value is 0; the default 1 leaves it
            // false.
            musicQosRollback = CompatManager.getInt(ConfigKeys.musicQosRollback, 1) == 0;
        }
        Trace.info(TAG, "qos qosMusicQosRollback -> " + musicQosRollback);

        if (CompatManager.isEnabled(ConfigKeys.videoTurnOff)) {
            qosGrayScaleType4 = CompatManager.getInt(ConfigKeys.videoTurnOff, 3);
        }
        Trace.info(TAG, "qos qosTurnOffVideo -> " + qosGrayScaleType4);
        if (CompatManager.isEnabled(ConfigKeys.audioMinKeepMode)) {
            callState = CompatManager.getInt(ConfigKeys.audioMinKeepMode, 3);
        }
        Trace.info(TAG, "qos qosMinKeepAudioMode -> " + callState);
        if (CompatManager.isEnabled(ConfigKeys.audioJitterType)) {
            audioSendMode = CompatManager.getInt(ConfigKeys.audioJitterType, 2);
        }
        Trace.info(TAG, "jitter audio type -> " + audioSendMode);

        EngineGlobals.userId = config.userId;

        MonitorHolder sessionMonitor;
        // Adds a collector for this session and stamps the join time under the monitor lock.
        synchronized ((sessionMonitor = monitor).lock) {
            MonitorHolder.StatsDispatcher dispatcher = sessionMonitor.dispatcher;
            SessionStats stats = sessionMonitor.sessionStats;
            dispatcher.add(stats.new Collector());
            sessionMonitor.statsList.add(sessionMonitor.sessionStats);
            sessionMonitor.session.joinTime = SystemClock.elapsedRealtime();
        }

        net_config netConfig = createNetConfig();
        // joinSucceeded is false whenever state was 1, so canRetryJoin holds and the connect
        // always runs here.
        if (canRetryJoin()) {
            joinSucceeded.set(netClient.connect(netConfig));
        }
        // Runs even when the connect failed, using the network type at this moment.
        netClient.configure(audioDefaultMode, audioProfile, convertConnectionType(NetworkUtils.getNetworkType(EngineGlobals.context)),
                callMode, audioHighQuality, qosGrayScaleType1, qosGrayScaleType4, callState, musicQosRollback);
        applyCallTimeout();
        boolean joined = joinSucceeded.get();

        if (joined) {
            state.set(3);
        } else {
            state.set(1);
        }

        if (joined) {
            MonitorHolder statsMonitor;
            synchronized ((statsMonitor = monitor).lock) {
                // The stats thread is created once per monitor lifetime, and its first poll runs 2
                // s after the join.
                if (statsMonitor.statsTask == null) {
                    HandlerThread thread;
                    (thread = new HandlerThread("nrtc_monitor")).start();
                    statsMonitor.statsHandler = new Handler(thread.getLooper());
                    statsMonitor.statsTask = new StatsTask(statsMonitor);
                    statsMonitor.statsHandler.postDelayed(statsMonitor.statsTask, 2000L);
                    Trace.info("StatisticsMonitor", "start session stats");
                }
            }
            Trace.info("StatisticsMonitor", "Statistics monitor started");
            callStateMachine.start();

            // The connectivity monitor is seeded with the current network type for both probes
            // before it is registered.
            ConnectivityMonitor connectivityMonitor = ConnectivityMonitor.getInstance();
            Context context = EngineGlobals.context;
            connectivityMonitor.networkType = NetworkUtils.getNetworkType(context);
            connectivityMonitor.primaryProbe.setNetworkType(connectivityMonitor.networkType);
            connectivityMonitor.secondaryProbe.setNetworkType(connectivityMonitor.networkType);
            EventDispatcher.getInstance().register(connectivityMonitor);
            ConnectivityMonitor.getInstance().enableListener(this, true);

            EventDispatcher networkDispatcher = EventDispatcher.getInstance();
            Trace.info("NetworkMonitor", "start network monitoring");
            networkDispatcher.setEnabled(true);

            ProcessForegroundMonitor foregroundMonitor;
            (foregroundMonitor = ProcessForegroundMonitor.getInstance()).stopped = false;
            foregroundMonitor.scheduleCheck();
            // Exactly one session kind is recorded: bypass live, else multi mode, else a
            // one-to-one call.
            if (isBypassRtmpActive()) {
                EventMonitor.record(EventMonitor.LIVE_COMPOSITING, compositingLayout == null ? 0 : compositingLayout.mode + 1);
            } else if (multiMode) {
                EventMonitor.record(EventMonitor.MULTI_MODE);

            } else {
                EventMonitor.record(EventMonitor.VIDEO_CALL);
            }

        }

        Trace.info(TAG, "joinChannel (" + (joined ? "ok" : "failed") + ")");
        if (joined) {
            return 0;
        }
        return -5;
    }

    @Override
    public final synchronized int leaveChannel() {
        Trace.info(TAG, "leaveChannel");

        joinSucceeded.set(false);
        destroyed.set(false);
        pendingCount.set(0);

        if (!state.compareAndSet(3, 4)) {
            Trace.error(TAG, "leaveChannel error (status not running)");
            return -1;
        }
        active.set(false);
        DelayedRunner.cancel(handler, idleCheckTask);

        monitor.stop();
        audioDevice.release();

        callStateMachine.shutdown();

        ConnectivityMonitor.getInstance().enableListener(this, false);
        ConnectivityMonitor connectivityMonitor;
        // Listeners are cleared under their lock before the singleton reference is dropped.
        synchronized ((connectivityMonitor = ConnectivityMonitor.getInstance()).listenerLock) {
            connectivityMonitor.listeners.clear();
        }
        EventDispatcher.getInstance().unregister(connectivityMonitor);
        ConnectivityMonitor.instance = null;

        EventDispatcher networkDispatcher = EventDispatcher.getInstance();
        Trace.info("NetworkMonitor", "start network monitoring");
        networkDispatcher.setEnabled(false);

        ProcessForegroundMonitor foregroundMonitor = ProcessForegroundMonitor.getInstance();
        Handler holderHandler;
        if ((holderHandler = HandlerHolder.getInstance().handler) != null) {
            // The foreground check task lives on the shared HandlerHolder looper, so it must be
            // removed there.
            holderHandler.removeCallbacks(foregroundMonitor.checkTask);
        }
        foregroundMonitor.records.clear();

        // -1 addresses every user in remoteUsers.
        stopVideoSend();
        stopVideoRendering(-1L);
        stopVideoReceive2(-1L);
        deleteVideoChannel(-1L);

        stopVoiceSend();

        Trace.info(TAG, "stopAllVoicePlayout");
        VoiceEngine voice;
        // Playout stops for all channels with one native call, only if the native engine can be
        // acquired.
        if (voiceEngine != null && (voice = voiceEngine).nativeEngine.acquire(false)) {
            VoiceEngineNative nativeEngine = voice.nativeEngine;
            nativeEngine.stopPlayout(nativeEngine.nativeHandle);
            voice.nativeEngine.release();
        }

        stopVoiceReceiving(-1L);
        deleteVoiceChannel(-1L);

        recorder.stop();
        // Aggregated receive statistics are sent to the network layer before state goes back to 1.
        VoiceRxStatistics statistics = monitor.getRxStatistics();
        netClient.reportStatistics(statistics.freezeSessionRate, statistics.gapPacketCount, statistics.outOfDatePacketCount);
        state.set(1);

        Trace.info(TAG, "leaveChannel done");
        return 0;
    }

    // -1 unset, 1 voip, 2 music
    private AtomicInteger audioMode = new AtomicInteger(-1);

    /**
     * Restores the echo, noise and gain modes saved by switchToVoipMode, reinitializes voice and
     * switches sending to mode 2. Does nothing unless running and not already in music mode.
     */
    private synchronized void switchToMusicMode() {
        Trace.info(TAG, "switch audio to music mode");

        if (state.get() != 3)
            return;
        if (audioMode.get() == 2)
            return;

        applyParameter("key_audio_effect_acoustic_echo_canceler", savedAecMode);
        applyParameter("key_audio_effect_noise_suppressor", savedNsMode);
        applyParameter("key_audio_effect_automatic_gain_control", savedAgcMode);

        voiceEngine.init(audioHighQuality);
        voiceEngine.changeSendMode(2);
        audioMode.set(2);
        Trace.info(TAG, "switch audio to music mode done ");
    }

    /**
     * Saves the current echo, noise and gain modes, forces all three to platform priority,
     * reinitializes voice and switches sending to mode 1. The early return when already in voip
     * mode keeps a second call from overwriting the saved modes with the forced ones.
     */
    final synchronized void switchToVoipMode() {
        Trace.info(TAG, "switch audio to voip mode");

        if (state.get() != 3)
            return;
        if (audioMode.get() == 1)
            return;

        savedAecMode = getEchoCancelerMode();
        savedNsMode = getNoiseSuppressorMode();
        savedAgcMode = getGainControlMode();

        applyParameter("key_audio_effect_acoustic_echo_canceler", "audio_effect_mode_platform_builtin_priority");
        applyParameter("key_audio_effect_noise_suppressor", "audio_effect_mode_platform_builtin_priority");
        applyParameter("key_audio_effect_automatic_gain_control", "audio_effect_mode_platform_builtin_priority");

        voiceEngine.init(audioHighQuality);
        voiceEngine.changeSendMode(1);
        audioMode.set(1);
        Trace.info(TAG, "switch audio to voip mode done ");
    }

    /**
     * A rejoin is refused only when the join succeeded and the network layer reported ready.
     */
    private boolean canRetryJoin() {
        if (joinSucceeded.get() && destroyed.get()) {
            return false;
        }
        return true;
    }

    /**
     * Only while running and allowed by canRetryJoin; stores whether the network layer is ready.
     */
    private void updateNetworkReady() {
        if (state.get() == 3 && canRetryJoin()) {
            destroyed.set(netClient.isReady());
        }
    }
    private RecordManager recordManager;
    private boolean recordStarted;

    int connectStatus = 2;

    /**
     * Copied into net_config.log_path; an empty or null value is sent as an empty string.
     */
    private String logPath;

    private int videoParameter;
    private int videoResolution;
    /**
     * Set from the negotiated audio parameter in onCallEstablished and used by startVoiceSend to
     * pick the codec identity.
     */
    private int audioCodec;

    private int audioParameter;
    /**
     * Separate from audioHighQuality. This flag selects full-band audio in startVoiceSend, decides
     * isMusicMode and fills audio_high_quality in the net config.
     */
    boolean highQualityAudio;

    /**
     * Translates the RtcConfig and engine state into the native net_config: proxies, TURN groups,
     * ids, network proxy, logging, media parameters, encryption, network thresholds, carrier,
     * screen ratio, recording and live options.
     */
    private net_config createNetConfig() {
        net_config config = new net_config();
        config.checkproxy = 0;
        config.client_type = this.config.userType;
        config.peer_client_type = this.config.peerUserType;
        config.app_key_source = this.config.appKeyChannel;
        String proxyServer;
        // A compat proxy replaces the configured list. Otherwise non-empty entries are joined with
        // commas, and an empty result becomes null.
        if (CompatManager.isEnabled(ConfigKeys.proxyServer)) {
            proxyServer = (String) CompatManager.getObject(ConfigKeys.proxyServer);
        } else {
            StringBuilder proxyBuilder = new StringBuilder();
            if (this.config.proxy != null) {
                for (String s : this.config.proxy) {
                    if (StringUtils.isEmpty(s)) {
                        continue;
                    }
                    if (proxyBuilder.length() > 0) {
                        proxyBuilder.append(",");
                    }
                    proxyBuilder.append(s);
                }
            }
            proxyServer = proxyBuilder.toString();
        }
        config.proxyip = StringUtils.isEmpty(proxyServer) ? null : proxyServer;
        // A compat TURN server replaces the whole TURN list on the caller's RtcConfig with a
        // single one-entry group.
        if (CompatManager.isEnabled(ConfigKeys.turnServer)) {
            List<List<String>> turnList = new ArrayList<>();
            List<String> singleList = new ArrayList<>();
            singleList.add((String) CompatManager.getObject(ConfigKeys.turnServer));
            turnList.add(singleList);
            this.config.turn = turnList;
        }
        // Groups are joined with '#' and addresses within a group with ','. Example:
        // [["a","b"],["c"]] gives "a,b#c". A leading group of only empty addresses adds nothing,
        // so [[""],["c"]] gives "c".
        StringBuilder turnBuilder = new StringBuilder();
        for (List<String> group : this.config.turn) {
            if (turnBuilder.length() > 0) {
                turnBuilder.append("#");
            }
            StringBuilder builder = new StringBuilder();
            for (String addr : group) {
                if (StringUtils.isEmpty(addr)) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append(addr);
            }
            turnBuilder.append(builder.toString());
        }
        config.turnip = turnBuilder.toString();
        // Proxy checking is switched on only when a proxy list exists.
        if (!StringUtils.isEmpty(config.proxyip)) {
            config.checkproxy = 1;
        }
        config.id = this.config.userId + "";
        config.channel = this.config.channel + "";
        config.checkp2p = this.config.p2p ? 1 : 0;
        config.double_tunnel = this.config.dTunnel;
        if (this.config.networkProxy != null) {
            config.use_net_proxy = true;
            config.net_proxy_scheme = this.config.networkProxy.scheme;
            config.net_proxy_username = this.config.networkProxy.userName;
            config.net_proxy_password = this.config.networkProxy.userPassword;
            config.net_proxy_address = this.config.networkProxy.host + ":" + this.config.networkProxy.port;
        }
        config.checkpull = 0;
        if (StringUtils.isEmpty(logPath)) {
            config.log_path = "";
        } else {
            config.log_path = logPath;
        }
        config.client_name = "nrtc_net";
        // With the literal strings unequal, level 7 is used only when the app is debuggable and
        // may write logs, otherwise 6.
        if (!DeviceUtils2.isDebuggable(EngineGlobals.context) && !"rel".equals("dev")
                || !DeviceUtils2.isLogWritable(EngineGlobals.context)) {
            config.log_level = 6;
        } else {
            config.log_level = 7;
        }
        config.video_parameter = videoParameter;
        config.video_resolution = videoResolution;
        config.audio_parameter = audioParameter;
        // Voip mode 2 when video is enabled, else 1.
        config.voip_mode = videoEnabled ? 2 : 1;
        config.is_audience = isAudience();
        config.encrypt_token = this.config.encryptToken;
        config.encrypt_type = this.config.encrypt_type;
        config.net_type = convertConnectionType(NetworkUtils.getNetworkType(EngineGlobals.context));
        config.bandwidth_threshold = ConnectivityMonitor.getInstance().netThresholds.bandwidth;
        config.packetloss_threshold = ConnectivityMonitor.getInstance().netThresholds.packetLoss;
        config.codec_rate_max_threshold = ConnectivityMonitor.getInstance().getAudioProfile().maxRate / 1000;
        config.codec_rate_min_threshold = ConnectivityMonitor.getInstance().getAudioProfile().minRate / 1000;
        config.rate_down_weight = ConnectivityMonitor.getInstance().audioRate.rateDownWeight;
        config.rate_up_weight = ConnectivityMonitor.getInstance().audioRate.rateUpWeight;
        config.rtt_max_threshold = ConnectivityMonitor.getInstance().netThresholds.rttMax;
        config.rtt_min_threshold = ConnectivityMonitor.getInstance().netThresholds.rttMin;
        config.isp_type = 255;
        TelephonyManager tm = (TelephonyManager) EngineGlobals.context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm != null ? tm.getSimOperator() : null;
        // Chinese carriers: MCC 460 followed by the numeric MNC
        if (StringUtils.isNotEmpty(operator) && operator.startsWith("460")) {
            // Example: operator "46001" gives "01", which parses to 1. Non-numeric codes keep the
            // default 255.
            String ispCode = operator.substring(3);
            if (StringUtils.isNumeric(ispCode)) {
                config.isp_type = Integer.parseInt(ispCode);
            }
        }
        config.os_type = EngineGlobals.osType;

        // The screen ratio index is sent only to native versions from 1011 on. It stays -1 when no
        // window manager is available.
        if (versionCode() >= 1011) {
            int index = -1;
            WindowManager wm = (WindowManager) EngineGlobals.context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                Point point = new Point();
                // getRealSize exists from API 17 and includes system decorations; older devices
                // report the usable size.
                if (ApiLevel.atLeast(17)) {
                    display.getRealSize(point);
                } else {
                    display.getSize(point);
                }
                int width = point.x;
                int height = point.y;
                Trace.info("RtcEngineImpl", "Display id " + display.getDisplayId() + ":" + width + "x" + height);
                index = AspectRatioSelector.closestRatioIndex(width, height);
            }
            config.screen_resolution = index;
        }
        config.support_audio_record = serverAudioRecord;
        config.support_video_record = serverVideoRecord;
        config.support_single_record_in_meeting = serverSingleRecord;
        config.multi_user = multiMode;
        // Marks this user as live host whenever a live URL is set, independent of the live-mode
        // flag.
        config.bypass_is_host = !StringUtils.isEmpty(liveUrl);
        config.support_bypass_rtmp = multiMode && bypassRtmpEnabled;
        config.bypass_rtmp_url = liveUrl;
        // Without a compositing layout the participant mode and layout fields keep their defaults.
        if (compositingLayout != null) {
            config.participant_mode = compositingLayout.mode;
            config.layout_string = compositingLayout.extraInfo;
        }

        config.support_live_record = serverLiveRecord;
        config.audio_high_quality = highQualityAudio;
        return config;
    }

    private boolean isBypassRtmpActive() {
        return multiMode && bypassRtmpEnabled;
    }

    /**
     * Does nothing for the local user. With -1 it creates and starts a receiving channel for each
     * remote user, then starts overall playout once. With one uid it does the same and starts only
     * that channel's playout.
     */
    private void startVoicePlayout(long uid) {
        Trace.info("RtcEngineImpl", "startVoicePlayout ->" + uid);
        if (config.userId != uid) {
            // -1 addresses every remote user
            if (uid == -1L) {
                for (Long id : remoteUsers.keySet()) {
                    long key = id;
                    if (key != config.userId) {
                        // A failing user is logged and skipped so the others still start; the
                        // single-user branch below has no such guard.
                        try {
                            voiceEngine.createChannel(key, audioSendMode, audioRecvMode);
                            voiceEngine.startReceiving(key);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (voiceEngine.nativeEngine.acquire(false)) {
                    VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
                    nativeEngine.startPlayout(nativeEngine.nativeHandle);
                    voiceEngine.nativeEngine.release();
                }
            } else {
                voiceEngine.createChannel(uid, audioSendMode, audioRecvMode);
                voiceEngine.startReceiving(uid);
                if (voiceEngine.nativeEngine.acquire(false)) {
                    voiceEngine.nativeEngine.startChannelPlayout(uid);
                    voiceEngine.nativeEngine.release();
                }
            }
        }
        Trace.info("RtcEngineImpl", "startVoicePlayout done");
    }

    /**
     * No-op for the local user. -1 stops receiving for every remote user, logging failures per
     * user.
     */
    private void stopVoiceReceiving(long uid) {
        Trace.info("RtcEngineImpl", "stopVoiceReceiving ->" + uid);
        if (config.userId != uid) {
            if (uid == -1L) {
                for (Long id : remoteUsers.keySet()) {
                    long key = id;
                    if (key != config.userId) {
                        try {
                            voiceEngine.stopReceiving(key);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                voiceEngine.stopReceiving(uid);
            }
        }
        Trace.info("RtcEngineImpl", "stopVoiceReceiving done");
    }

    /**
     * Also drops the monitor's stats for the user before the channel is deleted.
     */
    private void deleteVoiceChannel(long uid) {
        Trace.info("RtcEngineImpl", "deleteVoiceChannel ->" + uid);
        if (config.userId != uid) {
            if (uid == -1L) {
                for (Long id : remoteUsers.keySet()) {
                    long key = id;
                    if (key != config.userId) {
                        try {
                            monitor.removeUser(key);
                            voiceEngine.deleteChannel(key);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                monitor.removeUser(uid);
                voiceEngine.deleteChannel(uid);
            }
        }
        Trace.info("RtcEngineImpl", "deleteVoiceChannel done");
    }

    /**
     * No-op for the local user; -1 stops playout of each remote channel.
     */
    private void stopVoicePlayout(long uid) {
        Trace.info("RtcEngineImpl", "stopVoicePlayout ->" + uid);
        if (config.userId != uid) {
            if (uid == -1L) {
                for (Long id : remoteUsers.keySet()) {
                    long key = id;
                    if (key != config.userId) {
                        voiceEngine.stopPlayout(key);
                    }
                }
            } else {
                voiceEngine.stopPlayout(uid);
            }
        }
        Trace.info("RtcEngineImpl", "stopVoicePlayout done");
    }

    /**
     * Sets the audio bitrate range: full band 32000–48000, otherwise 12000–20000. The current
     * level's ratio of the maximum becomes the bitrate, floored at the minimum; for example a
     * product of 10000 against a 12000 floor becomes 12000. It then builds and applies the send
     * codec, applies local mute, picks the send mode and starts sending.
     */
    private boolean startVoiceSend() {
        Trace.info("RtcEngineImpl", "startVoiceSend");
        ConnectivityMonitor controller = ConnectivityMonitor.getInstance();
        boolean fullBand = highQualityAudio;
        boolean music = isMusicMode();
        Trace.info("Controller", "update audio codec mode, fullBand:" + fullBand + ", music:" + music);
        AudioRateControl rate = controller.audioRate;
        if (fullBand) {
            if (music) {
                rate.maxBitrate = 48000;
                rate.minBitrate = 32000;
            } else {
                rate.maxBitrate = 48000;
                rate.minBitrate = 32000;
            }
        } else {
            rate.maxBitrate = 20000;
            rate.minBitrate = 12000;
        }
        switch (rate.level) {
            case 10:
                rate.bitrate = Math.max((int) (AudioRateControl.RATIO_LEVEL_10 * rate.maxBitrate), rate.minBitrate);
                break;
            case 20:
                rate.bitrate = Math.max((int) (AudioRateControl.RATIO_LEVEL_20 * rate.maxBitrate), rate.minBitrate);
                break;
            case 30:
                rate.bitrate = Math.max((int) (AudioRateControl.RATIO_LEVEL_30 * rate.maxBitrate), rate.minBitrate);
                break;
            case 40:
                rate.bitrate = Math.max((int) (AudioRateControl.RATIO_LEVEL_40 * rate.maxBitrate), rate.minBitrate);
                break;
            case 50:
                rate.bitrate = Math.max((int) (AudioRateControl.RATIO_LEVEL_50 * rate.maxBitrate), rate.minBitrate);
                break;
            default:
                rate.bitrate = Math.max((int) (AudioRateControl.RATIO_DEFAULT * rate.maxBitrate), rate.minBitrate);
                break;
        }
        // Refreshes the connectivity controller so the new bitrate range takes effect before the
        // codec is built.
        controller.refresh(false, true, false);
        // A 60 ms frame duration is requested only in bypass live mode with the liveHdAudio60ms
        // compat flag; otherwise 0 is passed.
        CodecInstance codec = VoiceCodecHelper.createCodec(VoiceCodecHelper.identity(audioCodec),
                isBypassRtmpActive() ? CompatManager.getBoolean(ConfigKeys.liveHdAudio60ms) ? 60 : 0 : 0,
                ConnectivityMonitor.getInstance().getAudioProfile().frameSize,
                highQualityAudio,
                isMusicMode(),
                audioDtxEnable);
        if (voiceEngine.nativeEngine.acquire(false)) {
            VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
            nativeEngine.setSendCodec(nativeEngine.nativeHandle, codec.codecType, codec.sampleRate,
                    codec.packetSize, codec.channels, codec.bitrate, codec.dtxEnabled, codec.complexity,
                    codec.fecEnabled, codec.fullBand, codec.application, codec.packetLossRate);
            voiceEngine.nativeEngine.release();
        }
        voiceEngine.setMute(audioMuteLocal);
        // Music mode sends with mode 2, everything else with mode 1; the same value is stored for
        // the idle and mode-switch logic.
        audioMode.set(isMusicMode() ? 2 : 1);
        return Preconditions.checkResult(voiceEngine.startSend(audioMode.get()), "RtcEngineImpl", "voe#startSend");
    }

    /**
     * Needs full-band audio. Channel profile 1 is always music, profile 2 only in multi mode, and
     * other profiles never.
     */
    private boolean isMusicMode() {
        if (highQualityAudio) {
            if (callMode == 1) {
                return true;
            } else if (callMode == 2) {
                return this.multiMode;
            }
        }
        return false;
    }

    private void stopVoiceSend() {
        Preconditions.checkResult(voiceEngine.stopSend(), "RtcEngineImpl", "voe#stopSend");
    }

    /**
     * Reads the local entry that onCallEstablished puts into remoteUsers to pick the protocol
     * version. It applies crop, codec and capture profile, then starts sending unless local video
     * is muted.
     */
    private void startVideoSend() {
        Trace.info("RtcEngineImpl", "startVideoSend");
        if (!videoEnabled) {
            Trace.warn("RtcEngineImpl", "video unsupported！");
            return;
        }
        PeerSession peer = remoteUsers.get(this.config.userId);
        int protocolVer = toVideoProtocolVersion(peer.version);
        Trace.info("RtcEngineImpl", "local video protocol ver -> " + protocolVer);
        videoEngine.setProtocolVersion(config.userId, protocolVer);
        videoEngine.setFixedCropRatio(fixedCropRatio);
        videoEngine.setVideoCodecInfo(config.userId, bitrateLimit, highProfileEnabled);
        // frameRateLimit is treated as a level: it is lowered to the level mapped from
        // videoQuality and then turned into a capture size.
        frameRateLimit = Math.min(
                frameRateLimit, VideoLevelHelper.mapLevelToCodec(videoQuality, frameRateLimit));
        PreviewSize previewSize = PreviewSizeProvider.fromLevel(frameRateLimit);
        videoEngine.setVideoProfile(previewSize.width, previewSize.height, videoFrameRate);
        if (muteLocalVideo) {
            videoEngine.stopSending();
        } else {
            videoEngine.startSending();
        }
    }

    private boolean stopVideoSend() {
        Trace.info("RtcEngineImpl", "stopVideoSend");
        videoEngine.stopSending();
        Trace.info("RtcEngineImpl", "stopVideoSend done");
        return true;
    }

    /**
     * No-op returning false for the local uid. -1 sets up every entry in remoteUsers and one uid
     * sets up that user. Setup creates the channel with protocol version min(Netlib.version(),
     * peer version), applies codec info, starts receiving and rendering, and subscribes the
     * stream. An unknown uid still returns true.
     */
    private boolean startVideoReceive(long uid) {
        Trace.info("RtcEngineImpl", "startVideoReceive ->" + uid);
        boolean ret = false;
        if (config.userId != uid) {
            if (uid == -1L) {
                for (PeerSession peer : remoteUsers.values()) {
                    videoEngine.createChannel(peer.uid, toVideoProtocolVersion(Math.min(Netlib.version(), peer.version)));
                    videoEngine.setVideoCodecInfo(peer.uid, bitrateLimit, highProfileEnabled);
                    videoEngine.setProtocolVersion(peer.uid, toVideoProtocolVersion(Math.min(Netlib.version(), peer.version)));
                    videoEngine.startReceiving(peer.uid);
                    videoEngine.startRendering(peer.uid);
                    netClient.subscribeVideo(peer.uid);
                }
                ret = true;
            } else {
                PeerSession peer = remoteUsers.get(uid);
                if (peer != null) {
                    videoEngine.createChannel(peer.uid, toVideoProtocolVersion(Math.min(Netlib.version(), peer.version)));
                    videoEngine.setVideoCodecInfo(peer.uid, bitrateLimit, highProfileEnabled);
                    videoEngine.setProtocolVersion(peer.uid, toVideoProtocolVersion(Math.min(Netlib.version(), peer.version)));
                    videoEngine.startReceiving(peer.uid);
                    videoEngine.startRendering(peer.uid);
                    netClient.subscribeVideo(peer.uid);
                }
                ret = true;
            }
        }
        Trace.info("RtcEngineImpl", "startVideoReceive done");
        return ret;
    }

    /**
     * -1 destroys the channel of every entry in remoteUsers; unlike the voice helpers there is no
     * local-user check here.
     */
    private void deleteVideoChannel(long uid) {
        Trace.info("RtcEngineImpl", "deleteVideoChannel ->" + uid);
        if (uid == -1L) {
            for (PeerSession peer : remoteUsers.values()) {
                videoEngine.destroyChannel(peer.uid);
            }
        } else {
            videoEngine.destroyChannel(uid);
        }
        Trace.info("RtcEngineImpl", "deleteVideoChannel done");
    }

    private void stopVideoRendering(long uid) {
        Trace.info("RtcEngineImpl", "stopVideoRending(" + uid + ") start");
        if (uid == -1L) {
            for (PeerSession peer : remoteUsers.values()) {
                videoEngine.stopRendering(peer.uid);
            }
        } else {
            videoEngine.stopRendering(uid);
        }

        Trace.info("RtcEngineImpl", "stopVideoRending(" + uid + ") done");
    }

    /**
     * Unsubscribes from the network stream first, then stops the video receiver.
     */
    private void stopVideoReceive(long uid) {
        Trace.info("RtcEngineImpl", "stopVideoReceive(" + uid + ") start");
        if (uid == -1L) {
            for (PeerSession peer : remoteUsers.values()) {
                netClient.unsubscribeVideo(peer.uid);
                videoEngine.stopReceiving(peer.uid);
            }
        } else {
            netClient.unsubscribeVideo(uid);
            videoEngine.stopReceiving(uid);
        }

    }

    @Override
    public final synchronized int setupLocalVideoRenderer(IVideoRender render, int mode, boolean mirror) {
        Trace.info("RtcEngineImpl", "setupLocalVideoRenderer:" + (render == null ? "null" : Integer.toHexString(render.hashCode())) + ",render mode:" + mode + ", mirror:" + mirror);
        if (!videoEnabled) {
            Trace.info("RtcEngineImpl", "setup local video renderer error: video is not enabled!");
            return -1;
        }
        if (render != null && render.isAttachedToSession() && config != null && render.getAttachedSession() != config.userId) {
            throw new RuntimeException("the canvas already attached a user, reused need detach.");
        }
        Trace.info("VideoEngine", "setup local video renderer");
        return videoEngine.isInitialized() && videoEngine.localRenderer.setup(render, mirror, mode) ? 0 : -1;
    }

    @Override
    public final synchronized int setupRemoteVideoRenderer(IVideoRender render, long uid, int mode, boolean mirror) {
        Preconditions.checkArgument(uid != 0L, "uid can not be 0.");
        Trace.info("RtcEngineImpl", "setupRemoteVideoRenderer:" + (render == null ? "null" : Integer.toHexString(render.hashCode())) + ", uid:" + uid + ",render mode:" + mode + ", mirror:" + mirror);
        if (!videoEnabled) {
            Trace.info("RtcEngineImpl", "setup remote video renderer error: video is not enabled!");
            return -1;
        }
        if (render != null && render.isAttachedToSession() && render.getAttachedSession() != uid) {
            throw new RuntimeException("the canvas already attached a user, reused need detach.");
        }
        Trace.info("VideoEngine", "setup remote video renderer");
        return videoEngine.isInitialized() && videoEngine.remoteRenderers.setup(uid, render, mirror, mode) ? 0 : -1;
    }

    @Override
    public final synchronized int takeSnapshot(long uid) {
        EventMonitor.record(EventMonitor.SNAPSHOT);
        Trace.info("RtcEngineImpl", "takeSnapshot: " + uid);
        Trace.info("VideoEngine", "take snapshot:" + uid);
        boolean taken = videoEngine.isInitialized()
                && (uid == videoEngine.localUid
                        ? videoEngine.localRenderer.takeSnapshot()
                        : videoEngine.remoteRenderers.takeSnapshot(uid));
        return taken ? 0 : -1;
    }

    /**
     * 10 MiB, that is 10485760 bytes. Below it onLowStorageSpaceWarning stops all recordings.
     */
    private static final long MIN_STORAGE_SPACE = 10 * 1024 * 1024;
    private boolean pendingFlag = false;
    private int lastCode;

    @Override
    public final synchronized int setRole(int role) {
        Trace.info(TAG, "setRole: " + role);
        EventMonitor.record(EventMonitor.SET_ROLE);
        if (!multiMode) {
            Trace.info(TAG, "role only supported multi mode");
            return -2;
        }
        if (role == multiModeUserRole) { // 请求的角色和当前角色相同
            return 0;
        }
        multiModeUserRole = role;
        if (active.get()) { // 当前还在通话中
            if(netClient != null) {
                netClient.setAudience(role == 1);
            }
            if (multiModeUserRole == 1) {
                stopAVRecording(0L);
                stopAudioRecording();
                stopAudioMixing();
                stopVideoSend();
                stopVideoPreview();
                stopVoiceSend();
            } else {
                // A voice start failure is reported as a device event, and video preview and
                // sending still start.
                if (!startVoiceSend()) { // 开启麦克风
                    postEvent(handler, new EventTask(eventHandler) {
                        @Override
                        final void dispatch(IRtcEventHandler eventHandler) {
                            eventHandler.onDeviceEvent(3002, "start voice send error");
                        }
                    });
                }
                startVideoPreview();
                startVideoSend(); // 开始发送数据
            }
        }
        return 0;
    }

    @Override
    public final synchronized int getRole() {
        return multiModeUserRole;
    }


    @Override
    public final synchronized int enableVideo() {
        Trace.info(TAG, "enable video");
        if (!videoEnabled) { // 如果没有开启视频
            videoEnabled = true; // 开启视频
            if (state.get() == 3) {
                // 切换到视频模式
                Trace.info(TAG, "switchToVideoMode");
                audioDevice.setAudioMode(0);
                audioDevice.enableProximity(false);
                if (!isMultiModeUser()) {
                    startVideoSend();
                }
                startVideoReceive(-1L);
                netClient.setMediaType(videoEnabled ? 2 : 1);
                sendSyncState(RtcSignalling.SignallingCommand.SYNC_MODE, -1L);
                reportModeSwitch();
            }
        } else {
            Trace.info(TAG, "video is already enabled"); // 已经开启了视频
        }
        if (videoEnabled) { // 如果开启视频，启动方向监听
            OrientationListener listener = executor;
            // Under the listener lock the sensor is registered only once; devices without the
            // sensor just log.
            synchronized (listener.lock) {
                if (listener.sensor == null) {
                    Trace.error("WindowOrientationListener_J", "Cannot detect sensors. Not enabled");
                } else if (!listener.enabled) {
                    listener.sensorListener.reset();
                    listener.sensorManager.registerListener(listener.sensorListener, listener.sensor, listener.rate,
                            listener.handler);
                    listener.enabled = true;
                }
            }
        }
        Trace.info(TAG, "enable video : " + videoEnabled);
        if (videoEnabled) { // 开启视频成功
            return 0;
        }
        return -2;
    }

    @Override
    public final synchronized int disableVideo() {
        Trace.info(TAG, "disable video");
        if (videoEnabled) {
            videoEnabled = false; // 进行音频通话
            if (state.get() == 3) {
                // 切换到音频模式
                Trace.info(TAG, "switchToAudioMode");
                audioDevice.enableProximity(audioCallProximity);
                stopVideoSend();
                stopVideoPreview();
                stopVideoReceive2(-1L);
                netClient.setMediaType(videoEnabled ? 2 : 1);
                sendSyncState(RtcSignalling.SignallingCommand.SYNC_MODE, -1L);
                reportModeSwitch();
            }
        } else {
            Trace.info(TAG, "video is already disabled"); // 视频通话已经禁用了
        }
        if (!videoEnabled) {
            executor.disable(); // 停止方向监听
        }

        return !videoEnabled ? 0 : -1;
    }

    /**
     * Only one-to-one sessions count a mode switch.
     */
    private void reportModeSwitch() {
        if (!multiMode) {
            EventMonitor.record(EventMonitor.SWITCH_MODE);
        }
    }

    @Override
    public final synchronized int muteLocalVideoStream(boolean mute) {
        Trace.info(TAG, "muteLocalVideoStream: " + mute);
        if (isMultiModeUser()) {
            Trace.info(TAG, "audience, unsupported muteLocalVideoStream");
            return -1;
        }
        muteLocalVideo = mute;
        if (active.get()) {
            if (mute) {
                videoEngine.stopSending(); // 关闭视频发送
            } else {
                videoEngine.startSending(); // 开启视频发送
            }
            sendSyncState(RtcSignalling.SignallingCommand.SYNC_VIDEO_CAMERA, -1L); // 发送信令：视频是否启动，是否启动了摄像头
        }
        return 0;
    }


    @Override
    public final synchronized int muteRemoteVideoStream(long uid, boolean mute) {
        Trace.info(TAG, "muteRemoteVideoStream: " + uid + "#" + mute);
        if (mute) {
            if (!remoteVideoStreamMuted(uid)) { // 正在接收远端视频流时停止接收
                stopVideoReceive2(uid);
            }
        } else {
            if (remoteVideoStreamMuted(uid)) { // 当前未接收远端视频流
                startVideoReceive(uid); // 开启接收远端的视频流
            }
        }
        return 0;
    }

    @Override
    public final synchronized boolean localVideoStreamMuted() { // 是不是没有视频流在透传给远端
        return muteLocalVideo;
    }

    @Override
    public final synchronized boolean remoteVideoStreamMuted(long uid) { // 是否未接收该远端的视频流
        VideoEngine engine = videoEngine;
        Trace.info("VideoEngine", "receiving: " + uid + "?");
        return !(engine.isRunning() && engine.remoteChannels.isReceiving(uid));
    }


    @Override
    public final void setAsMainArea(long uid, IRtcRoomServerHandler handler){
        if (!bypassRtmpEnabled) {
            if (handler != null) {
                handler.onResult(300, "not in live mode");
            }
            Trace.error(TAG, "setAsMainArea not live mode ");
            return;
        }

        if (TextUtils.isEmpty(liveUrl)) {
            if (handler != null) {
                handler.onResult(301, "not anchor");
            }
            Trace.error(TAG, "setAsMainArea not anchor");
            return;
        }

        try {
            RoomCommand roomCommand = new RoomCommand();
            String url = roomCommandUrl;
            // The override is used only if it starts with http; otherwise RoomCommand keeps its
            // own url.
            if (!TextUtils.isEmpty(url) && (url.startsWith("http") || url.startsWith("https"))) {
                roomCommand.url = url;
            }
            final long cid = config.channel;
            String token = config.roomServerToken;
            final long suid = config.userId;

            final String urlCmd = String.format(Locale.US, "%s/%d", roomCommand.url, cid);
            Map<String, String> headers = new HashMap<>();
            headers.put("Token", token);
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("suid", suid);
            jsonBody.put("cid", cid);
            jsonBody.put("uid", uid);
            jsonBody.put("cmd", 10001); // 指令: 设置主区

            HttpRequest request = new HttpRequest(urlCmd, jsonBody.toString(), new RoomServerResponseCallback(roomCommand, handler));
            request.headers = headers; // 设置头
            request.timeoutMs = 3000; // 设置请求超时时间
            HttpRequestTask httpRequestTask = new HttpRequestTask(request);

            new Thread(httpRequestTask).start(); // 开启线程进行请求
        } catch (Exception e) {
            if (handler != null) {
                handler.onResult(400, e.getMessage());
            }
            Trace.error(TAG, e.getMessage());
        }
    }

    /**
     * Sent only during an active call. The state carries local mute, whether video is sending, and
     * mode 2 or 1. A positive receiver targets one user; otherwise every remote user except self.
     */
    private void sendSyncState(RtcSignalling.SignallingCommand command, long recver) {
        if (callStateMachine != null && active.get()) {
            RtcSignalling.SyncState state = new RtcSignalling.SyncState(localAudioStreamMuted(), videoEngine.isSending(), videoEnabled ? 2 : 1);
            List<Long> toAccIds;
            if (recver > 0) {
                toAccIds = new ArrayList<>();
                toAccIds.add(recver);
            } else {
                toAccIds = new ArrayList<>(remoteUsers.keySet());
                toAccIds.remove(Long.valueOf(config.userId)); // 去掉自己
            }
            callStateMachine.send(command, state, toAccIds);
        }
    }

    @Override
    public final synchronized int startAVRecording(long accId) { // 启动某个用户的录音录像
        EventMonitor.record(EventMonitor.START_AV_RECORDING);
        long userId = accId == config.userId ? 0 : accId;
        if (recorder != null && initLocalRecording() && recorder.startUserRecord(userId)) { // 启动某个用户的录音录像
            if (userId != 0) {
                startUserRecording(userId);
            } else if (videoEngine != null) {
                videoEngine.forceKeyFrame(); // 强制请求关键帧
            }
            return 0;
        }
        return -1;
    }

    @Override
    public final synchronized int stopAVRecording(long accId) {
        if (recorder == null || !recorder.stopUserRecord(accId == config.userId ? 0 : accId)) { // 停止录像
            return -1;
        }
        return 0;
    }

    @Override
    public final synchronized int startAudioRecording() {
        EventMonitor.record(EventMonitor.START_AUDIO_RECORDING);
        // Both checks must pass before the recorder starts audio-only recording.
        if (recorder == null || !initLocalRecording() || !recorder.startAudioRecord()) {
            return -1;
        }
        return 0;
    }

    @Override
    public final synchronized int stopAudioRecording() {
        if (recorder == null || !recorder.stopAudioRecord()) {
            return -1;
        }
        return 0;
    }


    /**
     * Creates "<external files>/record/<yyyyMMddHHmmss>" and starts the recorder there once.
     * Without storage permission or an external dir it stays false. An existing folder of that
     * name is deleted first; if mkdirs then fails, recording stays false.
     */
    private boolean initLocalRecording() {
        if (recording) {
            return true;
        }

        if (PermissionUtils.hasStorageWritePermission(EngineGlobals.context)) {
            if (EngineGlobals.context.getExternalFilesDir("record") == null) {
                Trace.error(TAG, "init local record error: can not find dir!");
                return recording;
            }
            File externalFilesDir = EngineGlobals.context.getExternalFilesDir("record");
            String recPathPrefix = null;
            if (externalFilesDir != null) {
                recPathPrefix = externalFilesDir.getAbsolutePath();
            }
            if (!StringUtils.isEmpty((CharSequence) recPathPrefix)) {
                String dateTag = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
                File recFolder = new File(recPathPrefix + "/" + dateTag);
                if (recFolder.exists()) {
                    recFolder.delete();
                }
                if (recFolder.mkdirs()) {
                    recording = recorder.startLocalRecording(this, this, recFolder.getAbsolutePath());

                }
            }
        } else {
            Trace.error(TAG, "init local record error: no permission!");
        }
        return recording;
    }

    @Override
    public final void onLowStorageSpaceWarning(final long availableSize) {
        Trace.error(TAG, "onLowStorageSpaceWarning ->" + availableSize);
        postEvent(handler, new EventTask(eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler eventHandler) {
                eventHandler.onLowStorageSpaceWarning(availableSize);
            }
        });

        if (availableSize < MIN_STORAGE_SPACE) { // 剩余存储空间不足
            recorder.stopAll(); // 停止录制
        }
    }


    @Override
    public final void onAVRecordingCompletion(final long accId, final String filePath) {
        Trace.info(TAG, "onAVRecordingCompletion ->" + accId);
        // Recorder id 0 is mapped back to the local account before the event is posted.
        final long id = (accId == 0 ? config.userId : accId); // 0是自己 其他是远端用户
        postEvent(handler, new EventTask(eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler eventHandler) {
                eventHandler.onAVRecordingCompletion(id, filePath);
            }
        });
    }

    @Override
    public final void onAudioRecordingCompletion(final String filePath) {
        Trace.info(TAG, "onAudioRecordingCompletion");
        postEvent(handler, new EventTask(eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler eventHandler) {
                eventHandler.onAudioRecordingCompletion(filePath);
            }
        });
    }


    @Override
    public final boolean registerAVRecording(long accId, long uid) {
        if (!voiceEngine.registerAVRecording(accId, uid)) { // 注册音频的录制
            return false;
        }
        if (bitrateLimit == 5) {
            // 注册视频的录制，失败时撤销音频的注册
            Trace.info("VideoEngine", "register av recording:" + accId);
            boolean registered;
            if (!videoEngine.isRunning()) {
                registered = false;
            } else if (accId == 0L) {
                registered = videoEngine.localChannel.registerAVRecording(uid);
            } else {
                registered = videoEngine.remoteChannels.registerAVRecording(accId, uid);
            }
            if (!registered) {
                voiceEngine.registerAVRecording(accId, 0L);
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean registerAudioRecording(long uid) {
        // The native recorder is told whether this user is multi-mode audience.
        boolean audience = multiMode && multiModeUserRole == 1;
        boolean registered = false;
        VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
        if (nativeEngine.lock(false)) { // 加锁后调用底层引擎
            registered = nativeEngine.registerAudioRecording(nativeEngine.nativeHandle, uid, audience);
            nativeEngine.unlock();
        }
        return registered;
    }


    /**
     * Only in bypass live mode. With more than one entry in remoteUsers, which includes self, the
     * frame rate is capped at 15; with one entry the configured rate is restored.
     */
    private void adjustVideoCapability() {
        if (isBypassRtmpActive()) { // rtmp 是否被激活
            PreviewSize cap = videoEngine.getRequestedCapability();
            if (remoteUsers.size() > 1) { // 多人时限制帧率
                if (cap.frameRate > 15) {
                    videoEngine.setVideoProfile(cap.width, cap.height, 15); // 设置视频的质量，15帧率
                }
            } else {
                videoEngine.setVideoProfile(cap.width, cap.height, videoFrameRate);
            }
        }
    }

    @Override
    public final synchronized int startPlayCapturedAudio() {
        Trace.info(TAG, "start play capture audio");
        if (voiceEngine == null) {
            Trace.error(TAG, "start play capture audio error, voe is null!");
            return -501;
        }
        EventMonitor.record(EventMonitor.START_PLAY_CAPTURED_AUDIO);
        int res = -1;
        VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
        if (nativeEngine.lock(false)) {
            res = nativeEngine.startPlayCapturedAudio(nativeEngine.nativeHandle);
            if (res == 0) {
                nativeEngine.startChannelPlayout(0L);
            }
            nativeEngine.unlock();
        }
        return res;
    }

    @Override
    public final synchronized int stopPlayCapturedAudio() {
        Trace.info(TAG, "stop play capture audio");
        if (voiceEngine == null) {
            Trace.error(TAG, "stop play capture audio error, voe is null!");
            return -501;
        }
        int res = -1;
        VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
        if (nativeEngine.lock(false)) {
            res = nativeEngine.stopPlayCapturedAudio(nativeEngine.nativeHandle);
            if (res == 0) {
                nativeEngine.stopChannelPlayout(0L);
            }
            nativeEngine.unlock();
        }
        return res;
    }

    @Override
    public final synchronized int setPlayCapturedAudioVolume(float volume) {
        Trace.info(TAG, "set play capture audio volume:" + volume);
        if (voiceEngine == null) {
            Trace.error(TAG, "set play capture audio volume error, voe is null!");
            return -501;
        }
        EventMonitor.record(EventMonitor.SET_PLAY_CAPTURED_AUDIO_VOLUME);
        // Volume is clamped to 0..1 before it reaches native code.
        volume = Math.max(Math.min(volume, 1), 0);
        int res = -1;
        VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
        if (nativeEngine.lock(false)) {
            res = nativeEngine.setPlayCapturedAudioVolume(nativeEngine.nativeHandle, volume);
            nativeEngine.unlock();
        }
        return res;
    }

    @Override
    public final synchronized int startAudioMixing(String filePath, boolean broadcastOnly, boolean needLoop, int mixCount, float spkRate) {
        EventMonitor.record(EventMonitor.START_AUDIO_MIXING);
        if (isMultiModeUser()) {
            Trace.info(TAG, "audience unsupported startAudioMixing");
            return -700;
        }
        if (voiceEngine == null) {
            Trace.error(TAG, "start audio mixing error, voe is null!");
            return -501;
        }
        if (StringUtils.isEmpty((CharSequence) filePath)) {
            Trace.error(TAG, "start audio mixing error, file path is empty!");
            return -400;
        }
        if (spkRate < 0) {
            spkRate = 0;
        }
        if (spkRate > 1) {
            spkRate = 1;
        }
        spkRate = Math.round(spkRate * 10f) / 10f;
        Trace.info(TAG, "start audio mixing (path:" + filePath
                + ",loop:" + broadcastOnly
                + ",replace:" + needLoop
                + ",cycle:" + mixCount
                + ",volume:" + spkRate + ")");
        int res = -1;
        VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
        if (nativeEngine.lock(false)) {
            res = nativeEngine.startAudioMixing(nativeEngine.nativeHandle, filePath, broadcastOnly, needLoop, mixCount, spkRate);
            if (res == 0) {
                nativeEngine.startChannelPlayout(0L);
                AudioMixing audioMixing = voiceEngine.audioMixing;
                audioMixing.reset();
                audioMixing.started = true;
            }
            nativeEngine.unlock();
        }
        return res;
    }

    @Override
    public final int setAudioMixingPlaybackVolume(float volume) {
        EventMonitor.record(EventMonitor.SET_AUDIO_MIXING_PLAYBACK_VOLUME);
        if (volume < 0) {
            volume = 0;
        }
        if (volume > 1) {
            volume = 1;
        }
        // Same clamp and one-decimal rounding as startAudioMixing.
        volume = Math.round(volume * 10f) / 10f;
        VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
        if (nativeEngine.lock(false)) {
            nativeEngine.setMixingStreamPlaybackVolume(nativeEngine.nativeHandle, volume);
            nativeEngine.unlock();
        }
        return -1;
    }

    @Override
    public final int setAudioMixingSendVolume(float volume) {
        EventMonitor.record(EventMonitor.SET_AUDIO_MIXING_SEND_VOLUME);
        if (volume < 0) {
            volume = 0;
        }
        if (volume > 1) {
            volume = 1;
        }
        volume = Math.round(volume * 10f) / 10f;
        VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
        if (nativeEngine.lock(false)) {
            nativeEngine.setMixingStreamSendVolume(nativeEngine.nativeHandle, volume);
            nativeEngine.unlock();
        }
        return -1;
    }

    @Override
    public final int seekAudioMixing(long timeOffset) {
        EventMonitor.record(EventMonitor.SEEK_AUDIO_MIXING);
        VoiceEngine engine = voiceEngine;
        int res = -1;
        if (!engine.audioMixing.started) { // 伴音未开始
            return -1;
        }
        VoiceEngineNative nativeEngine = engine.nativeEngine;
        if (nativeEngine.lock(false)) {
            res = nativeEngine.seekAudioMixing(nativeEngine.nativeHandle, timeOffset);
            nativeEngine.unlock();
        }
        return res;
    }


    @Override
    public final synchronized int stopAudioMixing() {
        if (isMultiModeUser()) {
            Trace.info(TAG, "audience unsupported stopAudioMixing");
            return -700;
        }
        if (voiceEngine == null) {
            Trace.error(TAG, "stop audio mixing error, voe is null!");
            return -501;
        }
        Trace.info(TAG, "stop audio mixing");
        int res = -1;
        VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
        if (nativeEngine.lock(false)) {
            res = nativeEngine.stopAudioMixing(nativeEngine.nativeHandle);
            if (res == 0) {
                nativeEngine.stopChannelPlayout(0L);
                voiceEngine.audioMixing.reset();
            }
            nativeEngine.unlock();
        }
        return res;
    }

    @Override
    public final synchronized int resumeAudioMixing() {
        if (voiceEngine == null) {
            Trace.error(TAG, "resume audio mixing error, voe is null!");
            return -501;
        }
        Trace.info(TAG, "resume audio mixing");
        VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
        if (nativeEngine.lock(false)) {
            nativeEngine.resumeAudioMixing(nativeEngine.nativeHandle);
            nativeEngine.unlock();
        }
        return 0;
    }

    @Override
    public final synchronized int pauseAudioMixing() {
        if (voiceEngine == null) {
            Trace.error(TAG, "pause audio mixing error, voe is null!");
            return -1;
        }
        Trace.info(TAG, "pause audio mixing");
        VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
        if (nativeEngine.lock(false)) {
            nativeEngine.pauseAudioMixing(nativeEngine.nativeHandle);
            nativeEngine.unlock();
        }
        return 0;
    }
    /**
     * Static, so shared by all instances: the lower of both sides' protocol versions from the last
     * established call.
     */
    private static volatile int protocolVersion;
    private int[] scaleFactor;
    private int videoCodec;
    private int encodeResolution;
    private int remoteDecodeResolution;
    private RtcSignalling signalling;
    /**
     * joinPending and reloginPending are consumed once each by compareAndSet in onConnectedServer;
     * reloginCount drives its retry and disconnect logic.
     */
    private AtomicBoolean joinPending = new AtomicBoolean(false);
    private AtomicBoolean reloginPending = new AtomicBoolean(false);
    private AtomicInteger reloginCount = new AtomicInteger(0);
    /**
     * Chooses the default audio device in onCallEstablished, 0 when true and 2 otherwise, and
     * keeps proximity off when true.
     */
    private boolean useEarpiece = false;
    private int jitterSize = 1;
    private boolean bMultiMode;
    /**
     * Call timeout in milliseconds; applyCallTimeout converts it to whole seconds.
     */
    private int callTimeout;

    @Override
    public final int updateSharedEGLContext(EGLContext sharedContext) {
        if (videoEngine == null) {
            Trace.e(TAG, "updateSharedEGL10Context error, vie is null");
            return -1;
        }
        Trace.i(TAG, "updateSharedEGL10Context:" + sharedContext);
        VideoEngine engine = this.videoEngine;
        Trace.i("VideoEngine", "update shared egl context");
        boolean updated;
        if (!engine.isInitialized()) {
            updated = false;
        } else {
            EglBase10.Context eglContext = null;
            if (sharedContext != null) {
                eglContext = new EglBase10.Context(sharedContext);
            }
            engine.capturer.setSharedContext(eglContext);
            engine.renderer.setSharedContext(eglContext);
            updated = true;
        }
        if (updated) {
            return 0;
        }
        return -2;
    }

    @Override
    public final int updateSharedEGLContext(android.opengl.EGLContext sharedContext) {
        if (videoEngine == null) {
            Trace.e(TAG, "updateSharedEGL14Context error, vie is null");
            return -1;
        }
        Trace.i(TAG, "updateSharedEGL14Context:" + sharedContext);
        VideoEngine engine = this.videoEngine;
        Trace.i("VideoEngine", "update shared egl context");
        boolean updated;
        if (!engine.isInitialized()) {
            updated = false;
        } else {
            EglBase14.Context eglContext = null;
            if (sharedContext != null) {
                eglContext = new EglBase14.Context(sharedContext);
            }
            engine.capturer.setSharedContext(eglContext);
            engine.renderer.setSharedContext(eglContext);
            updated = true;
        }
        if (updated) {
            return 0;
        }
        return -2;
    }

    @Override
    public final void onConnectedServer(final auth_result authResult) {
        boolean isJoin = this.joinPending.compareAndSet(true, false);
        boolean isRelogin = this.reloginPending.compareAndSet(true, false);
        this.connectState = authResult.code;
        if (StringUtils.isNotEmpty(authResult.publicIp)) {
            this.publicIp = authResult.publicIp;
        }
        switch (this.connectState) {

        case 200:
            ConnectTimes connectTimes = monitor.connectTimes;
            connectTimes.connectedTime = SystemClock.elapsedRealtime();
            connectTimes.connected = true;
            Trace.i(TAG, "onConnectedServer, signalElapsed->" + monitor.connectTimes.getSignalElapsed()
                    + ", connectElapsed->" + monitor.connectTimes.getConnectElapsed());
            break;

        case 101:
            monitor.onLoginTimeout();
            break;
        default:
            break;
        }

        if ((isJoin) || (isRelogin)) {
            Trace.i(TAG, "onConnectedServer->" + authResult.toString());

            if (this.state.get() != 3) {
                Trace.i(TAG, "status not running");
                return;
            }
            boolean legal = false;
            // High-quality audio survives only if it was requested, the server allows it and the
            // device supports it; any failure turns it off.
            if ((this.audioHighQuality) && (authResult.audioQualityLegal)) {
                VoiceEngine voice = this.voiceEngine;
                if (voice.nativeEngine.acquire(false)) {
                    VoiceEngineNative nativeEngine = voice.nativeEngine;
                    legal = nativeEngine.isDeviceHighQualityAudioSupported(nativeEngine.nativeHandle);
                    voice.nativeEngine.release();
                }
            }
            this.audioHighQuality = legal;
            if (isJoin) {
                // The join result is always delivered, whatever the code, through sendEvent rather
                // than postEvent.
                sendEvent(this.handler, new EventTask(this.eventHandler) {
                    void dispatch(IRtcEventHandler eventHandler) {
                        eventHandler.onJoinedChannel(authResult.code, authResult.audioFileName, authResult.videoFileName, RtcEngineImpl.this.monitor.connectTimes.getTotalTime());
                    }
                });
            } else if (this.connectState == 200) {

                this.reloginCount.set(0);
            } else {
                int count = this.reloginCount.get();
                // Example: a first relogin that timed out with count 1 bumps the count to 2 and
                // retries. A later failure with count 2 posts onDisconnectServer(1); a failure
                // with count 0 is reported as a join result.
                if ((this.connectState == 101) && (count == 1)) {
                    Trace.i(TAG, "relogin timeout, try again!");
                    this.reloginCount.incrementAndGet();
                    updateNetworkReady();
                    return;
                }
                if (count != 0) {
                    postEvent(this.handler, new EventTask(this.eventHandler) {
                        void dispatch(IRtcEventHandler handler) {
                            handler.onDisconnectServer(1);
                        }
                    });
                } else {
                    sendEvent(this.handler, new EventTask(this.eventHandler) {
                        void dispatch(IRtcEventHandler handler) {
                            handler.onJoinedChannel(authResult.code, authResult.audioFileName, authResult.videoFileName, RtcEngineImpl.this.monitor.connectTimes.getTotalTime());
                        }
                    });
                }
            }
            // In multi mode there is no peer negotiation, so local defaults fill an rtc_parameter
            // and onCallEstablished is called directly.
            if ((this.connectState == 200) && (this.bMultiMode)) {
                rtc_parameter parameter = new rtc_parameter();
                parameter.audio_parameter = VoiceCodecHelper.selectPayloadType(this.bMultiMode);
                parameter.video_parameter = 5;
                parameter.video_resolution = VideoLevelHelper.getMaxLevel(this.bMultiMode);
                parameter.my_protocal_version = Netlib.version();
                parameter.other_protocal_version = Netlib.version();
                parameter.other_screen_resolution = 0;
                parameter.other_net_type = toNetType(10);
                onCallEstablished(parameter);
            }
        }
    }

    /**
     * Milliseconds to seconds, e.g. 45000 → 45. Zero or negative sends -1.
     */
    private void applyCallTimeout() {
        int waitTimeout = -1;
        if (callTimeout > 0) {
            waitTimeout = callTimeout / 1000;
        }
        netClient.setCallTimeout(waitTimeout);
    }

    @Override
    public final synchronized void onCallEstablished(rtc_parameter parameter) {
        Trace.i(TAG, "onCallEstablished");
        Trace.i(TAG, parameter.toString());

        if (this.state.get() != 3) {
            Trace.i(TAG, "status not running");
            return;
        }
        if (this.active.compareAndSet(false, true)) {
            protocolVersion = Math.min(parameter.my_protocal_version, parameter.other_protocal_version);
            Trace.i(TAG, "my protocol version -> " + parameter.my_protocal_version);
            Trace.i(TAG, "remote protocol version -> " + parameter.other_protocal_version);
            PeerSession user = new PeerSession();
            user.uid = config.userId;
            user.netVersion = protocolVersion;

            remoteUsers.put(config.userId, user);
            MonitorHolder holder = this.monitor;
            long selfUid = config.userId;
            synchronized (holder.lock) {
                holder.localStats.uid = selfUid;
                holder.localStats.joinedTimestamp = SystemClock.elapsedRealtime();
            }
            this.audioCodec = parameter.audio_parameter;
            Trace.i(TAG, "audio codec index -> " + this.audioCodec);
            this.videoCodec = parameter.video_parameter;
            Trace.i(TAG, "video codec index -> " + this.videoCodec);
            Trace.i(TAG, "video other decode resolution index -> " + parameter.video_resolution);
            this.remoteDecodeResolution = parameter.video_resolution;

            // The encode resolution never exceeds what the peer can decode, e.g. local 5 and
            // remote 3 give 3.
            this.encodeResolution = Math.min(this.encodeResolution, this.remoteDecodeResolution);
            Trace.i(TAG, "video encode resolution index -> " + this.encodeResolution);
            this.jitterSize = netClient.getJitterSize();
            Trace.i(TAG, "jitter size -> " + this.jitterSize);
            // Protocol versions below 24 disable high-quality audio; from 39 on, one-to-one calls
            // use the high video profile.
            if (protocolVersion < 24) {
                Trace.i(TAG, "disable audio high quality");
                this.audioHighQuality = false;
            }
            if ((protocolVersion >= 39) && (!this.bMultiMode)) {
                Trace.i(TAG, "video use high profile!");
                this.highProfileEnabled = true;
            }
            // onCallEstablished is delivered with sendEvent, not postEvent.
            sendEvent(this.handler, new EventTask(this.eventHandler) {
                void dispatch(IRtcEventHandler handler) {
                    handler.onCallEstablished();
                }
            });

            AudioDevice audio = this.audioDevice;
            int defaultDevice = this.useEarpiece ? 0 : 2;
            isMusicMode();
            Preconditions.checkNotNull(Integer.valueOf(defaultDevice),
                    "RtcAudioDeviceManager start error, default audio device is null");
            Preconditions.checkNotNull(this, "RtcAudioDeviceManager start error, event callback is null");
            // Start the audio manager: save the system audio state, take audio focus and begin device tracking
            Trace.i("RtcAudioManager", "start");
            // The audio device setup below must run on the main thread and checks this first.
            ThreadUtils.checkIsOnMainThread();
            if (audio.state == AudioDevice.State.RUNNING) {
                Trace.e("RtcAudioManager", "AudioManager is already active");
            } else {
                Trace.d("RtcAudioManager", "AudioManager starts...");
                audio.listener = this;
                audio.state = AudioDevice.State.RUNNING;
                // The system audio mode, speakerphone and microphone state are saved before this
                // session changes them.
                audio.savedAudioMode = audio.audioManager.getMode();
                audio.savedSpeakerphoneOn = audio.audioManager.isSpeakerphoneOn();
                audio.savedMicrophoneMute = audio.audioManager.isMicrophoneMute();
                Trace.i("RtcAudioManager", "save system audio state[audio mode:"
                        + AudioDeviceUtil.modeToString(audio.savedAudioMode) + ", microphone mute:"
                        + audio.savedMicrophoneMute + ", speakerphone on:" + audio.savedSpeakerphoneOn + "]");
                audio.hasWiredHeadset = audio.audioManager.isWiredHeadsetOn();
                audio.audioFocusListener = AudioFocusListener.INSTANCE;
                int streamType = AudioDeviceParams.getStreamType();
                int audioSource = AudioDeviceParams.getAudioSource();
                // Result 1 is AudioManager.AUDIOFOCUS_REQUEST_GRANTED; the duration hint 2 is
                // AUDIOFOCUS_GAIN_TRANSIENT. A refusal is only logged.
                if (audio.audioManager.requestAudioFocus(audio.audioFocusListener, streamType, 2) == 1) {
                    Trace.i("RtcAudioManager",
                            "Audio focus request granted for " + AudioDeviceUtil.streamTypeToString(streamType));
                } else {
                    Trace.e("RtcAudioManager", "Audio focus request failed");
                }
                // Scene type 1 uses MODE_NORMAL (0), others MODE_IN_COMMUNICATION (3), and a
                // compat AUDIO_MODE entry overrides either.
                int audioMode = EngineGlobals.sceneType == 1 ? 0 : 3;
                if (CompatManager.contains(ConfigKeys.AUDIO_MODE)) {
                    audioMode = CompatManager.getInt(ConfigKeys.AUDIO_MODE, audioMode);
                    Trace.i("AudioDeviceCompat", "audio mode compat: " + audioMode);
                }
                Trace.i("RtcAudioManager", "set audio mode: " + AudioDeviceUtil.modeToString(audioMode));
                audio.audioManager.setMode(audioMode);
                AudioDevice.VolumeLogger volumeLogger = audio.volumeLogger;
                // Every 5 s after a 5 s delay the volume logger samples streams 2, 0 and 3, that
                // is ring, voice call and music.
                volumeLogger.timer = new Timer("VolumeLogger");
                volumeLogger.timer.schedule(volumeLogger.new LogVolumeTask(volumeLogger.audioManager.getStreamMaxVolume(2),
                        volumeLogger.audioManager.getStreamMaxVolume(0),
                        volumeLogger.audioManager.getStreamMaxVolume(3)), 5000L, 5000L);
                audio.setMicrophoneMute(false);
                // Selections are reset for this session, but an already configured default device
                // is kept.
                audio.selectedAudioDevice = -1;
                audio.userSelectedAudioDevice = -1;
                if (audio.defaultAudioDevice == -1) {
                    audio.defaultAudioDevice = defaultDevice;
                }
                audio.audioDevices.clear();

                // Bluetooth headset tracking
                BluetoothManager bluetooth = audio.bluetoothManager;
                ThreadUtils.checkIsOnMainThread();
                Trace.d("BluetoothManager", "start");
                // Bluetooth tracking starts only with permission, SCO available off call and an
                // uninitialized state; each failure just logs and skips Bluetooth.
                if (!PermissionUtils.hasBluetoothPermission(bluetooth.context)) {
                    Trace.e("BluetoothManager", "Missing permission android.permission.BLUETOOTH");
                } else if (!bluetooth.audioManager.isBluetoothScoAvailableOffCall()) {
                    Trace.e("BluetoothManager", "Bluetooth is not available off call");
                } else if (bluetooth.bluetoothState != BluetoothManager.State.UNINITIALIZED) {
                    Trace.e("BluetoothManager", "Invalid BT state");
                } else {
                    bluetooth.bluetoothHeadset = null;
                    bluetooth.bluetoothDevice = null;
                    bluetooth.scoConnectionAttempts = 0;
                    bluetooth.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetooth.bluetoothAdapter == null) {
                        Trace.e("BluetoothManager", "Bluetooth is not supported  on this hardware platform");
                    } else {
                        BluetoothManager.logBluetoothAdapterInfo(bluetooth.bluetoothAdapter);
                        // Profile 1 is BluetoothProfile.HEADSET. The state stays
                        // HEADSET_UNAVAILABLE until the profile service connects.
                        if (!bluetooth.bluetoothAdapter.getProfileProxy(bluetooth.context,
                                bluetooth.bluetoothServiceListener, 1)) {
                            Trace.e("BluetoothManager", "BluetoothAdapter.getProfileProxy(HEADSET) failed");
                        } else {
                            IntentFilter filter = new IntentFilter();
                            filter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
                            filter.addAction("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED");
                            filter.addAction("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
                            ReceiverUtils.registerReceiver(bluetooth.context, bluetooth.bluetoothHeadsetReceiver, filter);
                            Trace.d("BluetoothManager", "HEADSET profile state: "
                                    + BluetoothManager.stateToString(bluetooth.bluetoothAdapter.getProfileConnectionState(1)));
                            Trace.d("BluetoothManager", "Bluetooth proxy for headset profile has started");
                            bluetooth.bluetoothState = BluetoothManager.State.HEADSET_UNAVAILABLE;
                            Trace.d("BluetoothManager", "start done: BT state=" + bluetooth.bluetoothState);
                        }
                    }
                }
                // The device list is computed before the wired headset receiver starts delivering
                // plug events.
                audio.updateAudioDeviceState();
                ReceiverUtils.registerReceiver(audio.context, audio.wiredHeadsetReceiver,
                        new IntentFilter("android.intent.action.HEADSET_PLUG"));

                // Proximity tracking
                CallProximityManager proximity = audio.proximityManager;
                Trace.i("CallProximityManager", "start tracking");
                // The proximity listener is registered once with delay 3, SENSOR_DELAY_NORMAL. The
                // proximity lock and display listener are then activated.
                if (proximity.proximitySensor != null && !proximity.sensorRegistered) {
                    proximity.tracking = true;
                    Log.d("CallProximityManager", "Register sensor");
                    proximity.sensorManager.registerListener(proximity, proximity.proximitySensor, 3);
                    proximity.sensorRegistered = true;
                }
                if (!proximity.lockActive) {
                    proximity.proximityLock.setActive(true);
                    proximity.lockActive = true;
                }
                if (proximity.displayObserver != null) {
                    CallProximityManager.DisplayObserver observer = proximity.displayObserver;
                    observer.displayManager.registerDisplayListener(observer, null);
                }
                Trace.d("RtcAudioManager", "AudioManager started");
                AudioDevice.logAudioConfig(audioMode, streamType, audioSource);
                AudioDeviceUtil.logAudioState("RtcAudioManager");
            }
            // Proximity control is on only when the speaker is the default device and the option
            // is enabled.
            boolean audioCallSensor = !this.useEarpiece && this.audioCallProximity;
            this.audioDevice.setProximityEnabled(audioCallSensor);

            ConnectivityMonitor connectivityMonitor = ConnectivityMonitor.getInstance();
            int netLimit;
            // Multi mode has no limit. One-to-one maps the peer's network type, which uses the
            // codes of convertConnectionType: 1 → 40, 2 → 20, 11 → 50, 12 → 30, anything else 0.
            if (this.bMultiMode) {
                netLimit = 0;
            } else {
                switch (parameter.other_net_type) {
                    case 1:
                        netLimit = 40;
                        break;
                    case 2:
                        netLimit = 20;
                        break;
                    case 11:
                        netLimit = 50;
                        break;
                    case 12:
                        netLimit = 30;
                        break;
                    default:
                        netLimit = 0;
                        break;
                }
            }
            connectivityMonitor.setNetLimit(netLimit);
            // Audience users only receive; everyone else starts voice, then video sending, and a
            // voice failure is posted as device event 3002.
            if (isAudience()) {
                Trace.i(TAG, "role is audience");
            } else {
                if (!startVoiceSend()) {
                    postEvent(this.handler, new EventTask(this.eventHandler) {
                        void dispatch(IRtcEventHandler handler) {
                            handler.onDeviceEvent(3002, "start voice send error");
                        }
                    });
                }

                startVideoSend();
            }
            // Replay happens now that `active` is true, so onUserJoin processes these users
            // instead of queueing them again.
            int count = this.pendingUsers.size();

            for (int i = 0; i < count; i++) {
                long userID = this.pendingUsers.keyAt(i);
                onUserJoin(userID, this.pendingUsers.get(userID));
            }
            this.pendingUsers.clear();
        } else {
            Trace.i(TAG, "reConnecting");
        }
    }

    @Override
    public final void onP2PState(int p2pState) {
        Trace.i(TAG, "onP2PState->" + p2pState);
        this.p2pConnected = (p2pState == 4);
    }

    @Override
    public final synchronized void onUserJoin(final long userId, user_info userInfo) {
        Trace.i(TAG, "onUserJoin->" + userId + ", " + userInfo.toString());
        if (!this.active.get()) {
            this.pendingUsers.put(userId, userInfo);
            Trace.i(TAG, "pending user");
            return;
        }
        if (this.state.get() != 3) {
            Trace.i(TAG, "status not running");
            return;
        }
        // A rejoining user keeps its old PeerSession, so its stored versions and join type are not
        // updated.
        if (this.remoteUsers.containsKey(userId)) {

            videoEngine.stopRendering(userId);
            videoEngine.stopReceiving(userId);
            videoEngine.deleteChannel(userId);
            voiceEngine.stopPlayout(userId);
            voiceEngine.stopReceiving(userId);
            voiceEngine.deleteChannel(userId);
            if (this.signalling != null) {
                this.signalling.removeSyncState(userId);
            }
        } else {
            PeerSession user = new PeerSession();
            user.uid = userId;
            user.netVersion = userInfo.net_version;
            user.joinType = userInfo.join_type;
            this.remoteUsers.put(userId, user);
        }
        MonitorHolder holder = this.monitor;
        synchronized (holder.lock) {
            // Old stats are dropped and fresh receive-stat entries are created, stamped with one
            // shared join time.
            holder.removeUserStats(userId);
            long elapsedRealtime = SystemClock.elapsedRealtime();
            if (holder.voiceRxStats.get(userId) == null) {
                VoiceRxStatistics statistics = new VoiceRxStatistics();
                statistics.uid = userId;
                statistics.joinedTimestamp = elapsedRealtime;
                holder.voiceRxStats.put(userId, statistics);
            }
            if (holder.videoRxStats.get(userId) == null) {
                VideoRxStatistics statistics = new VideoRxStatistics();
                statistics.uid = userId;
                statistics.joinedTimestamp = elapsedRealtime;
                holder.videoRxStats.put(userId, statistics);
            }
        }
        startVoicePlayout(userId);
        startVideoReceive(userId);
        updateRemoteUsers();

        postEvent(this.handler, new EventTask(this.eventHandler) {
            void dispatch(IRtcEventHandler handler) {
                handler.onUserJoined(userId);
            }
        });

        syncUserStatus(RtcSignalling.SignallingCommand.SYNC_ALL_STATUS, userId);
    }

    @Override
    public final synchronized void onUserLeave(final long userId, final int reason) {
        Trace.i(TAG, "onUserLeave->" + userId + " #" + reason);
        if (this.state.get() != 3) {
            Trace.i(TAG, "status not running");
            return;
        }
        stopVoicePlayout(userId);
        stopVoiceReceiving(userId);

        deleteVoiceChannel(userId);
        stopVideoRendering(userId);
        stopVideoReceive2(userId);
        deleteVideoChannel(userId);
        this.remoteUsers.remove(Long.valueOf(userId));
        this.signalling.removeSyncState(userId);
        updateRemoteUsers();
        Trace.i(TAG, "user remained->" + this.remoteUsers.size());
        final RtcStats stats = this.monitor.removeUserStats(userId);
        postEvent(this.handler, new EventTask(this.eventHandler) {
            void dispatch(IRtcEventHandler handler) {
                handler.onUserLeave(userId, stats, reason);
            }
        });
    }

    @Override
    public final void onVideoPacket(final byte[] data, final long uid, final int timestamp, final int length) {
        if (!active.get()) {
            return;
        }
        if (videoEngine.isInitialized()) {
            VideoSessionManager sessionManager = videoEngine.sessionManager;
            try {
                sessionManager.lock.readLock().lock();
                VideoReceiver receiver = (VideoReceiver) sessionManager.receivers.get(uid);
                if (receiver != null) {
                    receiver.receivePacket(timestamp, data, length);
                }
            } finally {
                sessionManager.lock.readLock().unlock();
            }
        }
        SessionStatistic statistic = monitor.statistic;
        statistic.videoReceived.add(length);
        // 按用户统计接收的视频数据
        RateCounter counter = (RateCounter) statistic.videoReceivedPerUser.get(uid);
        if (counter == null) {
            counter = new RateCounter();
            statistic.videoReceivedPerUser.put(uid, counter);
        }
        counter.add(length);
    }

    @Override
    public final void onKeyFrameRequest() {
        if (!active.get()) {
            return;
        }
        videoEngine.forceKeyFrame();
    }

    @Override
    public final void onAudioPacket(byte[] data, long uid, int timestamp, int length, int flags) {
        if (!active.get()) {
            return;
        }
        // 仅在成功占用native引擎时投递数据
        if (voiceEngine.nativeEngine.acquire(false)) {
            VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
            nativeEngine.receivePacket(nativeEngine.nativeHandle, uid, data, 0, length, timestamp, flags);
            voiceEngine.nativeEngine.release();
        }
        SessionStatistic statistic = monitor.statistic;
        statistic.audioReceived.add(length);
        // 按用户统计接收的音频数据
        RateCounter counter = (RateCounter) statistic.audioReceivedPerUser.get(uid);
        if (counter == null) {
            counter = new RateCounter();
            statistic.audioReceivedPerUser.put(uid, counter);
        }
        counter.add(length);
        if (callMode != 2) {
            return;
        }
        // 记录最后一次活动时间
        lastActiveTime = SystemClock.elapsedRealtime();
        if (audioMode.get() == 2) {
            // 每5s扫描时间是否超时
            synchronized (lock) {
                // Checked and set under `lock` so only one idle check gets scheduled even with
                // concurrent packets.
                if (idleCheckScheduled) {
                    return;
                }
            }
            DelayedRunner.post(handler, new PostCheckTask(this));
            // Removing before re-posting keeps at most one pending copy of idleCheckTask.
            DelayedRunner.removeCallbacks(handler, idleCheckTask);
            DelayedRunner.postDelayed(handler, idleCheckTask, 5000L);

            synchronized (lock) {
                idleCheckScheduled = true;
            }
        }
    }

    @Override
    public final void onDisconnectServer(final int reason) {
        Trace.info("RtcEngineImpl", "onDisconnectServer:" + reason);
        if (state.get() != 3) {
            Trace.info("RtcEngineImpl", "status not running");
            return;
        }
        if (multiMode && reason == 1) {
            // getAndIncrement passes for 0 and 1 only, so the third disconnect no longer retries.
            if (canRetryJoin() && pendingCount.getAndIncrement() < 2) {
                Trace.info("RtcEngineImpl", "disconnect server, login again!");
                updateNetworkReady();
            }
        }
        if (!destroyed.get()) {
            postEvent(handler, new EventTask(eventHandler) {
                @Override
                final void dispatch(IRtcEventHandler handler) {
                    handler.onDisconnectServer(reason);
                }
            });
        }
    }

    @Override
    public final void onSelfLeave() {
        Trace.info("RtcEngineImpl", "onSelfLeave");
        monitor.updateStatus(1);
    }

    @Override
    public final void onPeerDisconnected() {
        Trace.info("RtcEngineImpl", "onPeerDisconnected");
    }

    @Override
    public final void onNetQualityChange(final long userId, final int quality, final NetTxStats stats) {
        Trace.info("RtcEngineImpl", "onNetQualityChange->" + quality);
        if (state.get() != 3) {
            Trace.info("RtcEngineImpl", "status not running");
            return;
        }

        final NetStats netStats = new NetStats();
        if (stats != null) {
            if (userId == config.userId) {
                if (voiceEngine.nativeEngine.acquire(false)) {
                    VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
                    nativeEngine.setPacketLossRate(nativeEngine.nativeHandle, stats.audioLostRate / 100.0f);
                    voiceEngine.nativeEngine.release();
                }
            }
            netStats.rtt = stats.rtt;
            netStats.audioLostRate = stats.audioLostRate;
            netStats.videoLostRate = stats.videoLostRate;
        }
        postEvent(handler, new EventTask(eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler handler) {
                handler.onNetworkQuality(userId, quality, netStats);
            }
        });
    }

    @Override
    public final void onRequestChangeVoiceBitrate(final int bitrate) {
        Trace.info("RtcEngineImpl", "onRequestChangeVoiceBitrate->" + bitrate + " kbps");
        if (state.get() != 3) {
            Trace.info("RtcEngineImpl", "status not running");
            return;
        }
        if (voiceEngine != null) {
            if (voiceEngine.nativeEngine.acquire(false)) {
                VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
                nativeEngine.setSendCodecRate(nativeEngine.nativeHandle, bitrate * 1000);
                voiceEngine.nativeEngine.release();
            }
        }
    }

    @Override
    public final void onPeerNetTypeChange(int netType) {
        Trace.info("RtcEngineImpl", "onPeerNetTypeChange->" + netType);
        if (state.get() != 3) {
            Trace.info("RtcEngineImpl", "status not running");
            return;
        }
        ConnectivityMonitor.getInstance().setPeerNetType(netType);
    }

    @Override
    public final void onProtocolIncompatible(final int version) {
        Trace.info("RtcEngineImpl", "onProtocolIncompatible->" + version);
        if (state.get() != 3) {
            Trace.info("RtcEngineImpl", "status not running");
            return;
        }
        postEvent(handler, new EventTask(eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler handler) {
                handler.onProtocolIncompatible(version);
            }
        });
    }

    @Override
    public final void onRequestChangeSendFrequency(int duration) {
        Trace.info("RtcEngineImpl", "onRequestChangeSendFrequency->" + duration);
        if (state.get() != 3) {
            Trace.info("RtcEngineImpl", "status not running");
            return;
        }
        if (voiceEngine != null) {
            if (!isBypassRtmpActive()) {
                int ret = -1;
                if (voiceEngine.nativeEngine.acquire(false)) {
                    VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
                    ret = nativeEngine.adjustPacketFixedSize(nativeEngine.nativeHandle, duration);
                    voiceEngine.nativeEngine.release();
                }
                Trace.info("RtcEngineImpl", "adjust packet length " + ret + "ms");
            }
        }
    }

    @Override
    public final void onRequestChangeVideoResolution(int width, int height) {
        if (state.get() != 3) {
            Trace.info("RtcEngineImpl", "status not running");
            return;
        }
        if (videoEngine.isSending()) {
            if (videoEngine.isInitialized()) {
                videoEngine.sender.setResolution(width, height);
            }
        }
    }

    @Override
    public final void onRequestChangeVideoBitrate(int bitrate, int fps, float proportion) {
        Trace.debug("RtcEngineImpl", "onRequestChangeVideoBitrate->" + bitrate + "kbps" + ", fps:" + fps + ", res:" + proportion);
        if (bitrate >= 0) {
            this.bitrate = bitrate;
            this.fps = fps;
            this.volume = proportion;
        }

        if (state.get() != 3) {
            return;
        }
        if (videoEngine.isSending()) {
            Trace.debug("VideoEngine", "set bitrate: " + bitrate * 1000 + "bps, fps:" + fps + ", scale:" + proportion);
            if (videoEngine.isInitialized()) {
                videoEngine.sender.setBitrate(bitrate * 1000, fps, proportion);
            }
        }
    }

    @Override
    public final void onCommandReceived(byte[] command, long fromUid) {
        if (command == null || callStateMachine == null) {
            return;
        }
        if (remoteUsers.containsKey(fromUid)) {
            callStateMachine.handleMessage(new String(command), fromUid);
        }
    }

    @Override
    public final void onLiveEvent(final int liveEvent) {
        Trace.info("RtcEngineImpl", "onLiveEvent:" + liveEvent);
        postEvent(handler, new EventTask(eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler handler) {
                handler.onLiveEvent(liveEvent);
            }
        });
    }

    @Override
    public final void onPublicIpChange(String ip, boolean force) {
        Trace.info("RtcEngineImpl", "onPublicIpChange:" + ip + "@" + force);
        if (force || !publicIp.equals(ip)) {
            updateNetworkReady();
        }
    }

    @Override
    public final void onAudioEncoded(byte[] data, int length, int timestamp) {
        if (netClient != null) {
            if (netClient.loggedIn.get()) {
                Netlib netlib = netClient.netlib;
                netlib.sendAudio(netlib.nativeHandle, data, length, timestamp);
            }
            monitor.statistic.audioSent.add(length);
        }
    }

    @Override
    public final void onVideoEncoded(byte[] data, int length, int timestamp) {
        if(netClient!=null){
            if(netClient.loggedIn.get()){
                Netlib netlib = netClient.netlib;
                netlib.sendVideo(netlib.nativeHandle,data,length,timestamp);
            }
            monitor.statistic.videoSent.add(length);
            if(lastIFrameTime==0){
                lastIFrameTime = SystemClock.elapsedRealtime();
                return;
            }
            long current =SystemClock.elapsedRealtime();
            if(current-lastIFrameTime>1_000&&instanceCount<34&&!multiMode){
                lastIFrameTime = current;
                videoEngine.forceKeyFrame();
                Trace.info("RtcEngineImpl","#S force_Iframe for old version!");
            }
        }
    }

    @Override
    public final synchronized int muteRemoteAudioStream(long userId, boolean mute) {
        if (userId == -1) {
            EventMonitor.report(EventMonitor.MUTE_ALL_REMOTE_AUDIO);
        }
        if (mute) {
            if (!remoteAudioStreamMuted(userId)) {
                stopPlaying(userId);
            }
        } else {
            if (userId != -1 && !remoteAudioStreamMuted(userId)) {
                return 0;
            }
            startPlaying(userId);
        }
        return 0;
    }

    @Override
    public final synchronized int muteLocalAudioStream(boolean mute) {
        if (isMultiModeUser()) {
            Trace.info("RtcEngineImpl", "audience unsupported muteLocalAudioStream");
            return -1;
        }
        EventMonitor.report(EventMonitor.MUTE_LOCAL_AUDIO);
        voiceEngine.setMute2(mute);
        this.audioMuteLocal = mute;
        if (active.get()) {
            sendCommand(RtcSignalling.SignallingCommand.SYNC_AUDIO_MUTE, -1);
        }
        return 0;
    }

    @Override
    public final synchronized boolean localAudioStreamMuted() {
        boolean muted = false;
        if (voiceEngine.nativeEngine.acquire(false)) {
            VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
            muted = nativeEngine.isMute(nativeEngine.nativeHandle);
            voiceEngine.nativeEngine.release();
        }
        return muted;
    }

    @Override
    public final synchronized boolean remoteAudioStreamMuted(long uid) {
        if (uid == -1) {
            for (long remoteUid : remoteUsers.keySet()) {
                if (remoteUid == config.userId) {
                    continue;
                }
                if (voiceEngine.isPlaying(remoteUid)) {
                    return false;
                }
            }
            return true;
        }
        return !voiceEngine.isPlaying(uid);
    }

    @Override
    public final synchronized boolean isSpeakerphoneOn() {
        AudioDevice audioDevice = this.audioDevice;
        DelayedRunner.checkThread();
        return audioDevice.route == 0;
    }

    @Override
    public final synchronized int setSpeakerphoneOn(boolean on) {
        audioDevice.setAudioRoute(on ? 0 : 2);
        EventMonitor.report(EventMonitor.SET_SPEAKERPHONE_ON);
        return 0;
    }

    @Override
    public final synchronized int setMicrophoneMute(boolean mute) {
        EventMonitor.report(EventMonitor.SET_MICROPHONE_MUTE);
        Trace.info("VoiceEngine", "setMicrophoneMute(" + mute + ")");
        return AudioRecorder.setMicrophoneMute2(mute);
    }

    @Override
    public final synchronized boolean isMicrophoneMute() {
        return AudioRecorder.isMicrophoneMute();
    }

    @Override
    public final int pushExternalAudioData(final byte[] data, final int numberOfSamples, final int bitsPerSample, final int sampleRate
            , final int channels, final boolean async) {
        EventMonitor.report(EventMonitor.PUSH_EXTERNAL_AUDIO_DATA);
        Preconditions.checkNotNull(data, "audio data is null");
        Preconditions.checkArgument(numberOfSamples << 1 <= data.length, "audio data samples illegality");
        if (!active.get()) {
            return -1;
        }
        if (voiceEngine == null) {
            return -2;
        }
        return voiceEngine.sendRecordedFrame(data, numberOfSamples, bitsPerSample, sampleRate, channels, async);
    }

    @Override
    public final void sendCommandMessage(String message, long accountId) {
        if (!active.get() || this.state.get() != 3 || netClient == null) {
            Trace.info("RtcEngineImpl", "can not send command");
            return;
        }
        if (netClient.loggedIn.get()) {
            byte[] bytes = message.getBytes(Charset.forName("UTF-8"));
            Netlib netlib = netClient.netlib;
            netlib.sendNotify(netlib.nativeHandle, bytes, bytes.length, accountId);
        } else {
            Trace.error("NetEngine", "set command error, not logined!");
        }
    }

    @Override
    public final void onMuteStatusChange(final long userId, boolean mute) {
        Trace.info("RtcEngineImpl", "onMuteStatusChange->" + userId + "#" + mute);
        postEvent(handler, new EventTask(eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler handler) {
                handler.onUserMuteAudio(userId, mute);
            }
        });
    }

    @Override
    public final void onCameraStatusChange(final long userId, final boolean off) {
        Trace.info("RtcEngineImpl", "onCameraStatusChange->" + userId + "#" + off);
        // The camera flag is negated before it reaches onUserMuteVideo.
        postEvent(handler, new EventTask(eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler handler) {
                handler.onUserMuteVideo(userId, !off);
            }
        });
    }

    @Override
    public final void onRtcModeChange(final long userId, final int mode) {
        Trace.info("RtcEngineImpl", "onRtcModeChange->" + userId + "#" + mode);
        // Mode 2 is reported as video enabled, the same mode value the sync state sends.
        postEvent(handler, new EventTask(eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler handler) {
                handler.onUserEnableVideo(userId, mode == 2);
            }
        });
    }

    @Override
    public final void onFirstVideoFrameAvailable(final long userId) {
        Trace.info("RtcEngineImpl", "onFirstVideoFrameAvailable->" + userId);
        postEvent(handler, new EventTask(eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler handler) {
                handler.onFirstVideoFrameAvailable(userId);
            }
        });
    }

    @Override
    public final void onVideoDeviceEvent(final long userId, final int error, final String errorString) {
        Trace.info("RtcEngineImpl", "onVideoDeviceEvent->" + userId + "#" + error + "#" + errorString);
        postEvent(handler, new EventTask(eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler handler) {
                handler.onDeviceEvent(convertConnectionType(error), errorString);
            }
        });
    }

    @Override
    public final void onClockTick(final long uid) {
        DelayedRunner.post(handler, new ClockTickTask(this, uid));
    }

    @Override
    public final void onVideoJitterReset(long uid) {
        DelayedRunner.post(handler, new ResetVideoJitterTask(this, uid));
    }

    @Override
    public final void onVideoFpsReported(final long peerId, final int fps) {
        // Forwarded only when key_video_fps_reported is enabled.
        if (videoFpsReported) {
            postEvent(handler, new EventTask(eventHandler) {
                @Override
                final void dispatch(IRtcEventHandler handler) {
                    handler.onVideoFpsReported(peerId, fps);
                }
            });
        }

    }

    @Override
    public final void onFirstFrameRendered(final long peerId) {
        Trace.info("RtcEngineImpl", "onFirstFrameRendered->" + peerId);
        postEvent(handler, new EventTask(eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler handler) {
                handler.onFirstVideoFrameRendered(peerId);
            }
        });
    }

    @Override
    public final void onFrameResolutionChanged(final long canvasId, final int videoWidth,
                                         final int videoHeight, final int rotation) {
        Trace.info("RtcEngineImpl", "onFrameResolutionChanged->" + canvasId
                + "#" + videoWidth + "x" + videoHeight
                + ":" + rotation);
        postEvent(handler, new EventTask(eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler handler) {
                handler.onVideoFrameResolutionChanged(canvasId, videoWidth, videoHeight, rotation);
            }
        });
    }

    @Override
    public final void onSnapshot(final long peerId, final boolean success, final String imagePath) {
        Trace.info("RtcEngineImpl", "onSnapshot->" + peerId + "#" + success);
        postEvent(handler, new EventTask(eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler handler) {
                handler.onTakeSnapshotResult(peerId, success, imagePath);
            }
        });
    }

    @Override
    public final void onVideoCapturerStarted(final boolean success) {
        postEvent(handler, new EventTask(eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler handler) {
                handler.onVideoCapturerStarted(success);
            }
        });
    }

    @Override
    public final void onVideoCapturerStopped() {
        postEvent(handler, new EventTask(eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler handler) {
                handler.onVideoCapturerStopped();
            }
        });
    }

    @Override
    public final void onVideoSenderCodecChanged(final int profile) {
        Trace.info("RtcEngineImpl", "onVideoSenderCodecChanged->" + profile);

        DelayedRunner.execute(new UpdateRoomTask(this, profile));
    }

    @Override
    public final boolean onFrameAvailable(VideoFrame frame, boolean consumed) {
        EventMonitor.report(EventMonitor.VIDEO_FRAME_FILTER);
        if (eventHandler == null) {
            return true;
        }
        return eventHandler.onVideoFrameFilter(frame, consumed);
    }

    private long lastKeyFrameTime = 0;
    private int avgRtt = -1;
    @Override
    public final void onRequestKeyFrame(long uid) {
        if(avgRtt==-1){
            avgRtt = rtt;
        }else{
            if(rtt<avgRtt){
                avgRtt = rtt;
            }else{
                avgRtt = (int)(rtt*0.1+avgRtt*0.9);
            }
        }
        if(lastKeyFrameTime == 0){
            lastKeyFrameTime = SystemClock.elapsedRealtime();
        }
        if(SystemClock.elapsedRealtime()-lastKeyFrameTime>Math.max(avgRtt,200)){
            Trace.info("RtcEngineImpl","#Drop #Process onRequestKeyFrame->"+uid+"mAvgRTT : "+avgRtt+"mRtt : "+rtt);
            videoEngine.forceKeyFrame();
            lastKeyFrameTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Set once an idle check has been scheduled from onAudioPacket; read and written under `lock`.
     */
    boolean idleCheckScheduled = false;

    private long lastIFrameTime = 0;

    @Override
    public final void updateBitrate(boolean sendAudio, boolean sendVideo, boolean recvVideo) {
        if (state.get() == 3) {
            int bitrate;
            if (sendAudio || sendVideo) {
                Bitrate bt = ConnectivityMonitor.getInstance().getAudioBitrate();
                netClient.setAudioBitrate(bt.maxBitrate / 1000, bt.minBitrate / 1000,  ConnectivityMonitor.getInstance().audio.mode, ConnectivityMonitor.getInstance().audio.quality);
                Trace.i("RtcEngineImpl", "onChange : audio bitrate -> " + bt.toString());
            }
            if (recvVideo) {
                Size mSrcCaptureSize = ConnectivityMonitor.getInstance().video.getCaptureSize();
                int mCaptureFps = ConnectivityMonitor.getInstance().video.captureFps;
                bitrate = this.netClient.updateVideoBitrate(mSrcCaptureSize.width, mSrcCaptureSize.height, mCaptureFps, convertConnectionType(NetworkUtils.getNetworkType(EngineGlobals.context)));
                ConnectivityMonitor monitor = ConnectivityMonitor.getInstance();
                int defaultBitrate = bitrate * 1000;
                Trace.i("Controller", "update video default bitrate:" + defaultBitrate + "bps");
                monitor.video.defaultBitrate = defaultBitrate;
                this.netClient.setVideoLevel(VideoLevelHelper.getLevelForResolution(mSrcCaptureSize.width, mSrcCaptureSize.height));
                Trace.i("RtcEngineImpl", "onChange : video bitrate -> " + bitrate);

            }
        }
    }

    /**
     * Maps detector network types to the codes the network layer uses: 10 and 20 → 2, 30 → 12, 40
     * → 1, 50 → 11, others 0.
     */
    static int convertConnectionType(int networkType) {
        switch (networkType) {
            case 10:
                return 2;
            case 20:
                return 2;
            case 30:
                return 12;
            case 40:
                return 1;
            case 50:
                return 11;
            default:
                return 0;
        }
    }

    @Override
    public final void onConnectionTypeChanged(final int networkType) {
        Trace.i("RtcEngineImpl", "onConnectionTypeChanged (" + networkType +")");
        postEvent(this.handler, new EventTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onConnectionTypeChanged(networkType);
            }
        });

        if (this.config != null && networkType != 70) {
            if (this.state.get() == 3) {
                this.netClient.setConnectionType(convertConnectionType(networkType));
            }
            updateNetworkReady();
        }
    }

    /**
     * Returns an arbitrary non-local user when several exist, since the concurrent map gives no
     * order, and 0 when none do.
     */
    private long getRemoteUserId() {
        for (Long userId: remoteUsers.keySet()) {
            long id = userId;
            if (id != config.userId)
                return id;
        }
        return 0;
    }

    @Override
    public final boolean filterAudioFrame(AudioFrame frame) {
        EventMonitor.count(EventMonitor.AUDIO_FRAME_FILTER);
        if (eventHandler != null && !eventHandler.onAudioFrameFilter(frame)) {
            return false;
        }
        return true;
    }

    @Override
    public final void onReportSpeaker(final int count, long[] users, int[] vols, final int type) {
        if (userIds == null || qualityLevels == null || userIds.length <  count) {
            userIds = new long[count];
            qualityLevels = new int[count];
        }
        for (int i = 0; i < count; ++i) {
            long uid = users[i];
            int vol = vols[i];
            if (uid == 0) {
                uid = config.userId;
            }
            userIds[i] = uid;
            qualityLevels[i] = vol;
        }
        postEvent(handler, new EventTask(eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onReportSpeaker(count, userIds, qualityLevels, type);
            }
        });
    }

    @Override
    public final void onAudioRouteChanged(final int route, Set<Integer> usages) {
        final Set<Integer> fUsages = usages;
        final int audioRouter = route;
        CompatManager.setCompatMode(audioRouter);
        if (voiceEngine != null) {
            VoiceEngineNative engineNative = voiceEngine.engineNative;
            if (engineNative.acquire(false)) {
                engineNative.notifyAudioRouter(engineNative.handle, audioRouter);
                voiceEngine.engineNative.release();
            }
        }
        postEvent(this.handler, new EventTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onAudioRouteChanged(audioRouter, fUsages);
            }
        });
    }

    /**
     * 12 → 1, 13 and above → 2, everything else 0.
     */
    private static int convertNetworkType(int networkType) {
        int type = 0;
        if (networkType == 12) {
            type = 1;
        } else if (networkType >= 13) {
            type = 2;
        }
        return type;
    }

    @Override
    public final void onAudioDeviceEvent(final int event, final String info) {
        Trace.i("RtcEngineImpl", "onAudioDeviceEvent->" + event + "#" +info);
        postEvent(handler, new EventTask(eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onDeviceEvent(convertDeviceEvent(event), info);
            }
        });
    }

    // Maps the device orientation (0..3) to degrees and pushes the combined rotation to the video engine
    private void onOrientationChanged(int orientation) {
        int degrees = 0;
        switch (orientation) {
            case 0:
                degrees = 0;
                break;
            case 1:
                degrees = 270;
                break;
            case 2:
                degrees = 180;
                break;
            case 3:
                degrees = 90;
                break;
            default:
                break;
        }
        int rotation;
        // Example: orientation 1 (270°) with a 180° fixed offset gives 450 % 360 = 90. The video
        // engine is updated only when the result differs from the last one.
        if ((rotation = (degrees + RotationUtils.getRotationDegrees(deviceRotationFixedOffset)) % 360) != lastError) {
            lastError = rotation;
            Trace.i("RtcEngineImpl", "orientationChanged -> " + lastError);
            if (videoEngine != null) {
                videoEngine.setRotation(lastError);
            }
        }
    }

    /**
     * Maps event codes 1–5 to 1001–1005 and 10, 11 to 1110, 1111; others to 0.
     */
    private static int convertVideoDeviceEvent(int event) {
        switch (event) {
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
     * Maps event codes 1–5 to 3001–3005; others to 0.
     */
    private static int convertDeviceEvent(int event) {
        switch (event) {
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
        }
        return 0;
    }

    @Override
    public final void onAudioMixingEvent(final int event) {
        Trace.i("RtcEngineImpl", "onAudioMixingEvent->" + event);
        this.postEvent(this.handler, new RtcEngineImpl.EventTask(this.eventHandler) {
            public void dispatch(IRtcEventHandler handler) {
                handler.onAudioMixingEvent(RtcEngineImpl.convertAudioMixingEvent(event));
            }
        });
    }

    @Override
    public final void onAudioMixingProgress(final AudioMixing mixing) {
        // Progress and duration are -1 when no mixing object is given.
        final long progress = mixing == null ? -1L : mixing.getCurrentMs();
        final long duration = mixing == null ? -1L : mixing.getDurationMs();
        this.postEvent(this.handler, new RtcEngineImpl.EventTask(this.eventHandler) {
            public void dispatch(IRtcEventHandler handler) {
                handler.onAudioMixingProgressUpdated(progress, duration);
            }
        });
    }

    /**
     * Events 1, 2 and 4 map to 3101, 3102 and 3104; others, including 3, become 0.
     */
    private static int convertAudioMixingEvent(int event) {
        int output;
        switch (event) {
            case 1:
                output = 3101;
                break;
            case 2:
                output = 3102;
                break;
            case 4:
                output = 3104;
                break;
            default:
                output = 0;
        }

        return output;
    }


    /**
     * Queues the task on the handler; a null handler drops it.
     */
    private static void postEvent(Handler handler, RtcEngineImpl.EventTask task) {
        if (handler != null) {
            DelayedRunner.post(handler, task);
        }
    }

    /**
     * Used for onJoinedChannel and onCallEstablished; goes through DelayedRunner.send instead of
     * post, and a null handler drops it.
     */
    private static void sendEvent(Handler handler, RtcEngineImpl.EventTask task) {
        if (handler != null) {
            DelayedRunner.send(handler, task);
        }
    }
}
