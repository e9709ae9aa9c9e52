package com.netease.nrtc.engine.core;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.LongSparseArray;

import com.netease.nrtc.base.ApiLevel;
import com.netease.nrtc.base.ArgChecks;
import com.netease.nrtc.base.PermissionUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.task.DelayedRunner;
import com.netease.nrtc.compat2.CompatManager;
import com.netease.nrtc.compat2.ConfigKeys;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcLiveCompositingLayout;
import com.netease.nrtc.engine.rawapi.VoiceRxStatistics;
import com.netease.nrtc.monitor.EventMonitor;
import com.netease.nrtc.monitor.MonitorHolder;
import com.netease.nrtc.monitor.ProcessForegroundMonitor;
import com.netease.nrtc.monitor.StatsTask;
import com.netease.nrtc.monitor.statistics.SessionStats;
import com.netease.nrtc.net.NetConnection;
import com.netease.nrtc.net.net_config;
import com.netease.nrtc.net.user_info;
import com.netease.nrtc.rec.RecordManager;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.utility.HandlerHolder;
import com.netease.nrtc.utility.OrientationListener;
import com.netease.nrtc.utility.connectivity.ConnectivityMonitor;
import com.netease.nrtc.utility.network.EventDispatcher;
import com.netease.nrtc.utility.network.EventListener;
import com.netease.nrtc.utility.network.NetworkUtils;
import com.netease.nrtc.video.VideoChannelManager;
import com.netease.nrtc.video.sender.VideoChannel;
import com.netease.nrtc.video.engine.PreviewSize;
import com.netease.nrtc.video.engine.PreviewSizeProvider;
import com.netease.nrtc.video.engine.VideoEngine;
import com.netease.nrtc.video.engine.VideoEventListener;
import com.netease.nrtc.video.engine.VideoLevelHelper;
import com.netease.nrtc.voice.VoiceEngine;
import com.netease.nrtc.voice.VoiceEngineNative;
import com.netease.nrtc.voice.VoiceEventListener;
import com.netease.nrtc.voice.helper.VoiceCodecHelper;
import com.netease.nrtc.voice.device.audio.AudioDevice;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Engine facade that owns the net, voice, video, audio-device and monitor parts for one call, and
 * drives them through join, leave and dispose. State 1 is the only state joinChannel accepts; a
 * successful join moves it to 3, and leaveChannel returns it to 1 by way of 4.
 */
public final class RtcEngineImpl extends IRtcEngine implements RtcSignalling.SignallingListener,
        EngineCallback, NetConnection.NetCallback, RecordManager.RecordListener, RecordManager.RecListener,
        ConnectivityMonitor.ConnectivityListener, EventListener, VideoEventListener,
        VoiceEventListener, AudioDevice.AudioDeviceListener {
    private static final String TAG = "RtcEngineImpl";

    private IRtcEventHandler eventHandler;

    private final String appKey2;
    private String appKey;
    volatile int callMode = 0;

    private Map<Long, RemoteUser> remoteUsers;

    NetConnection netClient;
    private RecordManager recorder;
    private VoiceEngine voiceEngine;
    private VideoEngine videoEngine;
    private AudioDevice audioDevice;

    private RtcConfig config;
    private final MonitorHolder monitor;
    private RtcSignalling callStateMachine;
    private Handler handler;
    private OrientationListener executor;

    private int lastError = -1;

    /**
     * Read with compareAndSet so join and leave each start only from the state they expect.
     */
    AtomicInteger state = new AtomicInteger(1);
    private AtomicBoolean active = new AtomicBoolean(false);
    private AtomicBoolean joinSucceeded = new AtomicBoolean(false);
    private AtomicBoolean destroyed = new AtomicBoolean(false);
    private AtomicInteger pendingCount = new AtomicInteger(0);

    private boolean recording;
    private boolean videoEnabled = false;
    private long[] userIds;

    private int audioPayloadType;
    private int channelCount;
    private int maxVideoLevel;
    private int deviceLevel;
    private boolean highProfileEnabled;
    private int videoLevel;

    /**
     * These defaults are sent to netClient.configure on every join and strategy change;
     * joinChannel may replace some of them with CompatManager values first.
     */
    int audioDefaultMode = 2;
    int audioProfile = 1;
    private int audioSendMode = 2;
    int qosGrayScaleType4 = 3;
    int callState = 3;
    int qosGrayScaleType1 = 1;
    boolean musicQosRollback = false;
    final Object lock = new Object();
    private LongSparseArray<user_info> pendingUsers = new LongSparseArray();
    private long lastRequestTime = 0L;
    private boolean audioCallProximity;
    private boolean videoRotateInRendering;
    private boolean defaultFrontCamera;
    private int videoQuality;
    private boolean multiMode;
    private int videoFrameRate;
    private RtcLiveCompositingLayout compositingLayout;
    boolean audioHighQuality;

    private static volatile int instanceCount;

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
        // The compareAndSet makes the video teardown run at most once, even if dispose is reached
        // twice.
        if ((video = this.videoEngine).initialized.compareAndSet(true, false)) {
            Trace.info("VideoEngine", "vie dispose start");
            video.controller.dispose();
            VideoChannelManager channelManager = video.channelManager;
            try {
                // The write lock keeps other users of the channel map out while every channel is
                // released and the map is cleared.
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
        eventHandler = null;
        Trace.info(TAG, "dispose done");
        Trace.flush();

        // The shared handler thread, CompatManager and EventMonitor are static, so they are
        // cleared here to avoid passing them on to a later engine instance.
        HandlerHolder holder = HandlerHolder.getInstance();
        if (holder.handler != null) {
            // quitSafely exists only from API 18 (JELLY_BEAN_MR2); older devices fall back to
            // quit.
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

        // Only profiles 0, 1 and 2 are accepted. The value is recorded as profile + 1, so profile
        // 0 is logged as 1.
        if (profile != 0 && profile != 1 && profile != 2) {
            Trace.error(TAG, "setVideoQualityStrategy error: profile is illegality");
            return -400;
        }
        EventMonitor.record(EventMonitor.CHANNEL_PROFILE, profile + 1);
        // The profile is recorded but not applied while a call is running; it takes effect on the
        // next join.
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
        // No range check is done here. If a connection already exists, the new mode is pushed to
        // it at once; otherwise it is used at the next join.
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
        // The camera permission and device checks are skipped only when the video engine is ready
        // and an external capturer is set up.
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
        // While active, the preview uses the level already in use. Otherwise the level is worked
        // out from the quality setting and the device's capability.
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
        videoEngine.startRendering(0L);
        return 0;
    }

    @Override
    public final synchronized int setupVideoCapturer(IVideoCapturer iVideoCapturer) {
        Trace.info(TAG, "setupVideoCapturer");
        VideoEngine video = this.videoEngine;
        Trace.info("VideoEngine", "setup video capturer");
        if (!video.isReady()) {
            return -501;
        }
        return video.controller.setupCapturer(iVideoCapturer);
    }

    @Override
    public final synchronized int stopVideoPreview() {
        Trace.info(TAG, "stop video preview");
        // Rendering on channel 0 is stopped before the capturer preview.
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
        // The start time is stored before any check, so it is overwritten even when the join is
        // refused.
        monitor.session.startTime = timestamp;
        Trace.info(TAG, "joinChannel");
        ArgChecks.checkNotNull(config, "join channel error [config is null]");
        // A concurrent or repeated join fails here with -1 unless the state is 1.
        if (!state.compareAndSet(1, 2)) {
            Trace.error(TAG, "joinChannel error (status not stop)");
            return -1;
        }
        CompatManager.applyGrayRelease(config.grayReleased, EngineGlobals.channelProfile);
        boolean ok = voiceEngine.init(audioHighQuality);
        if (!ok) {
            Trace.error(TAG, "joinChannel error (voe init error)");
            return -2;
        }
        // Per-call state is cleared before the config is checked, so nothing from the previous
        // call carries over.
        pendingUsers.clear();
        lastRequestTime = 0L;
        remoteUsers.clear();
        lastActiveTime = 0L;
        audioMode.set(-1);

        // A config that breaks any of these rules throws IllegalArgumentException rather than
        // returning an error code.
        if (config.userId <= 0L) {
            throw new IllegalArgumentException("RtcConfig invalid [id]");
        }
        if (config.turn == null || config.turn.size() == 0) {
            throw new IllegalArgumentException("RtcConfig invalid [turn]");
        }
        if (config.channel == 0L) {
            throw new IllegalArgumentException("RtcConfig invalid [channel]");
        }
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

        audioPayloadType = VoiceCodecHelper.selectPayloadType(multiMode);
        channelCount = 5;
        videoLevel = VideoLevelHelper.getLevelForDevice(EngineGlobals.context, multiMode);
        maxVideoLevel = VideoLevelHelper.getMaxLevel(multiMode);
        videoLevel = VideoLevelHelper.mapLevelToCodec(videoQuality, videoLevel);
        // The maximum level is never lower than the chosen level. For example, a max of 3 and a
        // mapped level of 4 give 4.
        maxVideoLevel = Math.max(maxVideoLevel, videoLevel);
        highProfileEnabled = false;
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
            // Rollback is turned on only when the configured value is exactly 0; the default of 1
            // leaves it off.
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
        synchronized ((sessionMonitor = monitor).lock) {
            MonitorHolder.StatsDispatcher dispatcher = sessionMonitor.dispatcher;
            SessionStats stats = sessionMonitor.sessionStats;
            dispatcher.add(stats.new Collector());
            sessionMonitor.statsList.add(sessionMonitor.sessionStats);
            sessionMonitor.session.joinTime = SystemClock.elapsedRealtime();
        }

        net_config netConfig = createNetConfig();
        // Connect is skipped once an earlier connect succeeded and the client was then reported
        // ready. In that case joinSucceeded keeps its earlier value.
        if (canRetryJoin()) {
            joinSucceeded.set(netClient.connect(netConfig));
        }
        netClient.configure(audioDefaultMode, audioProfile, convertConnectionType(NetworkUtils.getNetworkType(EngineGlobals.context)),
                callMode, audioHighQuality, qosGrayScaleType1, qosGrayScaleType4, callState, musicQosRollback);
        applyCallTimeout();
        boolean joined = joinSucceeded.get();

        // On failure the state goes back to 1, so a later join can try again.
        if (joined) {
            state.set(3);
        } else {
            state.set(1);
        }

        if (joined) {
            MonitorHolder statsMonitor;
            synchronized ((statsMonitor = monitor).lock) {
                // Only one stats thread and task are created per monitor. The first stats run
                // comes 2000 ms after the join.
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

            ConnectivityMonitor connectivityMonitor = ConnectivityMonitor.getInstance();
            Context context = EngineGlobals.context;
            // The current network type is stored in the monitor and both probes before the monitor
            // is registered, so the first events compare against the right type.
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
            // The event recorded is based on the call type: live compositing first, then multi
            // mode, then a plain video call.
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

        // These flags are reset even when the state check below fails.
        joinSucceeded.set(false);
        destroyed.set(false);
        pendingCount.set(0);

        // This fails with -1 unless a call is running, so a second leave does nothing more.
        if (!state.compareAndSet(3, 4)) {
            Trace.error(TAG, "leaveChannel error (status not running)");
            return -1;
        }
        active.set(false);
        // The idle task is cancelled early so that it cannot switch audio mode while the call is
        // being torn down.
        DelayedRunner.cancel(handler, idleCheckTask);

        monitor.stop();
        audioDevice.release();

        callStateMachine.shutdown();

        ConnectivityMonitor.getInstance().enableListener(this, false);
        ConnectivityMonitor connectivityMonitor;
        synchronized ((connectivityMonitor = ConnectivityMonitor.getInstance()).listenerLock) {
            connectivityMonitor.listeners.clear();
        }
        EventDispatcher.getInstance().unregister(connectivityMonitor);
        // The shared instance reference is dropped after its listeners are cleared and it is
        // unregistered.
        ConnectivityMonitor.instance = null;

        EventDispatcher networkDispatcher = EventDispatcher.getInstance();
        Trace.info("NetworkMonitor", "start network monitoring");
        networkDispatcher.setEnabled(false);

        ProcessForegroundMonitor foregroundMonitor = ProcessForegroundMonitor.getInstance();
        Handler holderHandler;
        if ((holderHandler = HandlerHolder.getInstance().handler) != null) {
            holderHandler.removeCallbacks(foregroundMonitor.checkTask);
        }
        foregroundMonitor.records.clear();

        // Video is shut down in this order: send, then rendering, then receive, then channel
        // deletion. Voice follows the same send, playout, receive and delete order.
        stopVideoSend();
        stopVideoRendering(-1L);
        stopVideoReceive2(-1L);
        deleteVideoChannel(-1L);

        stopVoiceSend();

        Trace.info(TAG, "stopAllVoicePlayout");
        VoiceEngine voice;
        // Playout is stopped only if the native engine can be acquired, and it is released again
        // straight after.
        if (voiceEngine != null && (voice = voiceEngine).nativeEngine.acquire(false)) {
            VoiceEngineNative nativeEngine = voice.nativeEngine;
            nativeEngine.stopPlayout(nativeEngine.nativeHandle);
            voice.nativeEngine.release();
        }

        stopVoiceReceiving(-1L);
        deleteVoiceChannel(-1L);

        recorder.stop();
        VoiceRxStatistics statistics = monitor.getRxStatistics();
        // Receive statistics are reported after all media has stopped, so they cover the whole
        // call.
        netClient.reportStatistics(statistics.freezeSessionRate, statistics.gapPacketCount, statistics.outOfDatePacketCount);
        // The state goes back to 1 only after every step above, which makes the engine joinable
        // again.
        state.set(1);

        Trace.info(TAG, "leaveChannel done");
        return 0;
    }

    /**
     * Runs a callback against the handler captured when the task was built; if that handler was
     * null, run does nothing.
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

    // -1 unset, 1 voip, 2 music
    private AtomicInteger audioMode = new AtomicInteger(-1);

    /**
     * Switches to music mode once more than 5000 ms have passed since the last activity; otherwise
     * it checks again in 5000 ms. For example, activity at 10000 and a check at 14000 reschedules,
     * while a check at 15001 switches.
     */
    private Runnable idleCheckTask = new Runnable() {
        @Override
        public final void run() {
            if (SystemClock.elapsedRealtime() - lastActiveTime > 5000L) {
                switchToMusicMode();
            } else {
                DelayedRunner.postDelayed(handler, this, 5000L);
            }
        }
    };

    private volatile long lastActiveTime = 0L;
    private String savedAecMode;
    private String savedNsMode;
    private String savedAgcMode;

    /**
     * This restores the echo, noise and gain modes saved by switchToVoipMode. It does nothing
     * unless a call is running, or if music mode is already set.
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

        // The voice engine is set up again before the send mode changes, so the restored effect
        // settings are used.
        voiceEngine.init(audioHighQuality);
        voiceEngine.changeSendMode(2);
        audioMode.set(2);
        Trace.info(TAG, "switch audio to music mode done ");
    }

    final synchronized void switchToVoipMode() {
        Trace.info(TAG, "switch audio to voip mode");

        if (state.get() != 3)
            return;
        if (audioMode.get() == 1)
            return;

        // The current modes must be saved before the builtin modes below overwrite them. Otherwise
        // music mode would restore the builtin values.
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

    private boolean canRetryJoin() {
        // Retrying is refused only when a connect has succeeded and the client was later reported
        // ready.
        if (joinSucceeded.get() && destroyed.get()) {
            return false;
        }
        return true;
    }

    private void updateNetworkReady() {
        // Readiness is tracked only while a call is running. Once it becomes true after a
        // successful connect, canRetryJoin turns false and the flag stops being updated.
        if (state.get() == 3 && canRetryJoin()) {
            destroyed.set(netClient.isReady());
        }
    }

}
