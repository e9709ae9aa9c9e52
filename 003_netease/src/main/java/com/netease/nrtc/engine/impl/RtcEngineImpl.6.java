package com.netease.nrtc.engine.impl;

import android.net.wifi.WifiManager;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.SystemClock;
import android.util.LongSparseArray;
import android.util.SparseArray;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.thread.EngineThread;
import com.netease.nrtc.debug.LocalVideoDevice;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcAudioCodec;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.internal.ConnectInfo;
import com.netease.nrtc.internal.EngineCodeMapper;
import com.netease.nrtc.internal.LoginResInfo;
import com.netease.nrtc.internal.NEMediaEngine;
import com.netease.nrtc.internal.NEMediaEngineSink;
import com.netease.nrtc.internal.PeopleJoinInfo;
import com.netease.nrtc.internal.RemoteSubscribeLocalInfo;
import com.netease.nrtc.internal.SessionInfo;
import com.netease.nrtc.monitor.CameraMonitor;
import com.netease.nrtc.monitor.StatisticsMonitor;
import com.netease.nrtc.monitor.statistics.StreamStats;
import com.netease.nrtc.rec.LocalRecorder;
import com.netease.nrtc.reporter.batch.ReportEvent;
import com.netease.nrtc.reporter.batch.ReportScheduler;
import com.netease.nrtc.reporter.login.LoginReportInfo;
import com.netease.nrtc.reporter.login.LoginReporter;
import com.netease.nrtc.reporter.netdetect.TimeoutReporter;
import com.netease.nrtc.sdk.common.EglContextWrapper;
import com.netease.nrtc.utility.NetworkMonitor;
import com.netease.nrtc.utility.ThreadStrategyProvider;
import com.netease.nrtc.utility.event.EngineEventCenter;
import com.netease.nrtc.utility.network.NetworkChangeNotifier;
import com.netease.nrtc.utility.network.NetworkTypeDetector;
import com.netease.nrtc.video.EncodeStatsUpdater;
import com.netease.nrtc.video.codecpolicy.ReceiverConfig;
import com.netease.nrtc.video.codecpolicy.VideoCodecPolicy;
import com.netease.nrtc.video.codecpolicy.VideoEngine;
import com.netease.nrtc.video.codecpolicy.VideoFormat;
import com.netease.nrtc.voice.AudioEventListener;
import com.netease.nrtc.voice.VoiceEngine;
import com.netease.nrtc.voice.config.AudioDeviceConfig;
import com.netease.nrtc.voice.device.compat.AudioDeviceController;
import com.netease.nrtc.voice.effect.AudioEffectLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RtcEngineImpl extends IRtcEngine implements AudioFrameHandler, NEMediaEngineSink,
        LocalRecorder.RecordListener, LocalRecorder.AvRecordController, EngineEventCenter.Listener,
        NetworkChangeNotifier.Observer, ReceiverConfig, AudioEventListener, AudioDeviceController.StateListener {
    private static final String TAG = "RtcEngineImpl";
    /**
     * Minimum negotiated protocol version for the high-profile video path.
     */
    private static final int CODEC_V3_MIN_VERSION = 39;
    /**
     * Minimum negotiated protocol version for audio high quality.
     */
    private static final int AUDIO_HIGH_QUALITY_MIN_VERSION = 24;

    private RtcConfig config;
    private Handler mainHandler;
    private volatile int audioRole = 0;
    private int audioJbMode = 2;
    private int roleMode = 1;
    private volatile SparseArray<StreamStats> statisticsMap = new SparseArray<>(3);
    private int qosGrayType1 = 1;
    private int qosGrayType2 = 2;
    private int qosGrayType3 = 3;
    private int qosGrayType4 = 3;
    private int arqMode = 2;
    private int bweMode = 1;
    private LongSparseArray<PeopleJoinInfo> peopleJoinInfos = new LongSparseArray<>();
    private Map<Long, PeerSession> remoteUsers;
    private Map<Long, PeerSession> lowEnergyPeers;
    private IRtcEventHandler eventHandler;
    private NEMediaEngine mediaEngine;
    private VoiceEngine audioProcessor;
    private AudioDeviceController audioDevice;
    private AudioEffectLoader audioEffectLoader;
    private VideoEngine videoEngine;
    private EngineHelper engineHelper = new EngineHelper();
    private EglContextWrapper eglContext;
    private ThreadStrategyProvider connectionHelper = new ThreadStrategyProvider();
    private volatile boolean audioSubscribed;
    private volatile boolean joined2;
    private int audioFocusType;
    private EncodeStatsUpdater videoCapturer;
    private LocalVideoDevice debugHelper;

    private boolean audioCallProximity;
    private boolean serverAudioRecord;
    private boolean serverVideoRecord;
    private boolean serverRecordSpeaker;
    private int serverRecordMode;
    private int videoFrameRate;
    private boolean multiMode;
    private Map<Long, RemoteSubscription> localSessions = new ConcurrentHashMap<>(6);
    private final List<RemoteSubscribeLocalInfo> remoteSubscribeInfos = new ArrayList<>(3);
    private boolean audioHighQuality;
    private int maxResolutionIndex;
    private int audioCodec2;
    private int audioSpecialCodec;
    private int maxBitrate;
    private int pendingFlag;
    private int recvLimit;
    /**
     * Holds the negotiated protocol version and is shared by all instances.
     */
    private static volatile int engineCount;
    private WifiManager.WifiLock wifiLock;

    //流的发布订阅配置
    private boolean autoPublish = true;
    private boolean autoSubscribe = true;

    private int simulcastModel = 1;
    private int highResCount = 1;
    private int lowResCount = 1;

    /**
     * The handlers treat 3 as the running state and ignore events otherwise.
     */
    private AtomicInteger engineState2 = new AtomicInteger(1);
    private AtomicBoolean connected = new AtomicBoolean(false);
    private AtomicBoolean joined = new AtomicBoolean(false);
    private AtomicBoolean destroyed = new AtomicBoolean(false);
    private AtomicInteger callCounter = new AtomicInteger(0);
    private AtomicBoolean released = new AtomicBoolean(false);
    private int connectState;
    private String publicIp = "";
    private NetworkMonitor networkMonitor;
    private final StatisticsMonitor monitor;
    private boolean needsRefresh = false;
    private int recvLimit2;
    private AtomicInteger lastDeviceId = new AtomicInteger(-1);
    private String logDir;
    private boolean videoEnabled = false;

    // Delivers a callback to the event handler, skipped when no handler is set.
    private static abstract class HandlerTask implements Runnable {
        private IRtcEventHandler handler;

        public HandlerTask(IRtcEventHandler handler) {
            this.handler = handler;
        }

        abstract void dispatch(IRtcEventHandler handler);

        @Override
        public void run() {
            if (this.handler != null) {
                dispatch(this.handler);
            }
        }
    }

    @Override
    public synchronized int startPlayCapturedAudio() {
        Trace.logInfo(TAG, "start play capture audio");
        if (audioProcessor == null) {
            Trace.logError(TAG, "start play capture audio error, voe is null!");
            return -501;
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
            return -501;
        }
        ReportScheduler.getInstance().addItem(new ReportEvent(ReportScheduler.START_EAR_BACK, false));
        return audioProcessor.stopPlayCapturedAudio();
    }

    @Override
    public synchronized int setPlayCapturedAudioVolume(float volume) {
        Trace.logInfo(TAG, "set play capture audio volume:" + volume);
        if (audioProcessor == null) {
            Trace.logError(TAG, "set play capture audio volume error, voe is null!");
            return -501;
        }
        CameraMonitor.record(CameraMonitor.PLAY_CAPTURED_AUDIO_VOLUME);
        // Volume is clamped to [0,1] before being passed on, e.g. 1.5 becomes 1.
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
            return -501;
        }
        if (StringUtils.isEmpty(filePath)) {
            Trace.logError(TAG, "start audio mixing error, file path is empty!");
            return -400;
        }
        float playback = playbackRatio;
        if (playback < 0) {
            playback = 0;
        }
        if (playback > 1) {
            playback = 1;
        }
        // Clamped to [0,1], then rounded to tenths, e.g. 0.46 becomes round(4.6)/10 = 0.5 and 0.44
        // becomes 0.4.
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
        // Same clamping and tenth rounding as startAudioMixing, e.g. 1.3 becomes 1.0.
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
        // Same clamping and tenth rounding as the playback volume.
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
            return -501;
        }
        Trace.logInfo(TAG, "stop audio mixing");
        return audioProcessor.stopAudioMixing();
    }

    @Override
    public synchronized int resumeAudioMixing() {
        if (audioProcessor == null) {
            Trace.logError(TAG, "resume audio mixing error, voe is null!");
            return -501;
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
        // Effects clamp the send volume to [0,1] but do not round it to tenths the way mixing
        // volumes do.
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
        // A false enable turns off both the source and the sink, whatever send and render say.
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

    @Override
    public synchronized int updateSharedEGLContext(final javax.microedition.khronos.egl.EGLContext context) {
        if (videoEngine == null) {
            Trace.logError(TAG, "updateSharedEGL10Context error, vie is null");
            return -1;
        }
        Trace.logInfo(TAG, "updateSharedEGL10Context:" + context + " default EglContext: "
                + (eglContext != null ? eglContext.getEglContext() : null));
        // The wrapper's own context is released only when a different context is supplied. Passing
        // the same context keeps it.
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
        // Same release rule as the EGL10 overload.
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

    private void reportConnection() {
        if (config == null) {
            return;
        }
        // Nothing is reported before a config exists.
        new TimeoutReporter(EngineGlobals.appContext, config, buildMediaEngineConfig(), logDir).report();
    }

    private void reportMediaState() {
        pushMediaConfig();
        pushNetworkStats();
    }

    private void pushMediaConfig() {
        if (mediaEngine != null) {
            mediaEngine.updateConfig(audioJbMode,
                    roleMode,
                    NetworkTypeDetector.getNetworkType(EngineGlobals.appContext),
                    audioRole,
                    audioHighQuality,
                    qosGrayType1,
                    qosGrayType4,
                    qosGrayType3,
                    needsRefresh, arqMode, videoFrameRate);
        }
    }

    private void pushNetworkStats() {
        // Kilobits are derived from the field, e.g. 800000 gives 800. A zero or negative field
        // sends -1, and the current bitrate is always sent as -1.
        int maxBitrate = -1, currentBitrate = -1;
        if (this.maxBitrate > 0) {
            maxBitrate = this.maxBitrate / 1000;
        }
        mediaEngine.setBitrate(maxBitrate, currentBitrate);
    }

    @Override
    public void onLogin(final LoginResInfo loginRes) {
        // Engine callbacks are posted to the engine thread, so the handlers run there in order and
        // not on the caller's thread.
        EngineThread.post(new LoginResultTask(this, loginRes));
    }

    @Override
    public void onReLogin(LoginResInfo reloginRes) {
        EngineThread.post(new LoginInfoTask(this, reloginRes));
    }

    private void onLoginResult(final LoginResInfo loginRes) {
        if (mediaEngine != null) {
            mediaEngine.setConnected(loginRes.getCode() == 200L);
        }
        // compareAndSet both reads and clears each flag, so a pending join or relogin is consumed
        // by exactly one login reply. Only the first reply after a join is reported through
        // reportLogin.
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

        // -1 stands in for the offset when there is no monitor.
        final int signalOffset = monitor == null ? -1 : monitor.getAudioStats().getSignalOffset();

        if (joinState || reLogin) {
            Trace.logInfo(TAG, "onConnectedServer->" + loginRes.toString() + " , reconnected = " + reLogin);
            // Nothing past this point runs unless engineState2 is 3. The early return also skips
            // onLoginSuccess at the end.
            if (engineState2.get() != 3) {
                Trace.logInfo(TAG, "status not running");
                return;
            }

            // High quality stays on only if it was requested, the server allows it and the voice
            // engine supports it.
            audioHighQuality = audioHighQuality && loginRes.isHighQualityAllowed() && audioProcessor.isHighQualitySupported();
            if (connectState == 200) {
                // A successful login clears the released flag and the retry counter, so later
                // disconnects get a fresh two relogin attempts.
                released.set(false);
                callCounter.set(0);
            } else if (connectState == 101) {
                // With code 101 and the released flag set, a successful relogin returns early.
                // That skips the join callback and onLoginSuccess, because the next login reply
                // will handle them.
                if (released.get()) {
                    Trace.logInfo(TAG, "relogin from pending reconnect!");
                    if (tryRelogin()) {
                        Trace.logInfo(TAG, "pending consumed, relogining!");
                        return;
                    }
                }
            }

            if (joinState) {
                postEvent(mainHandler, new HandlerTask(eventHandler) {
                    @Override
                    void dispatch(IRtcEventHandler handler) {
                        handler.onJoinedChannel((int) loginRes.getCode(), loginRes.getAudioRecordFile(),
                                loginRes.getVideoRecordFile(), signalOffset);
                    }
                });
                if (connectState == 101) {
                    reportConnection();
                }
            } else if (connectState == 101) {
                // callCounter is not increased here. It is shared with the disconnect path, and
                // once it reaches 2 the failed relogin is reported as disconnect reason 1.
                if (callCounter.get() < 2) {
                    Trace.logInfo(TAG, "relogin timeout, try again!");
                    tryRelogin();
                } else {
                    postEventSync(mainHandler, new HandlerTask(eventHandler) {
                        @Override
                        void dispatch(IRtcEventHandler handler) {
                            handler.onDisconnectServer(1);
                        }
                    });
                    reportConnection();
                }
            } else if (connectState != 200) {
                postEvent(mainHandler, new HandlerTask(eventHandler) {
                    @Override
                    void dispatch(IRtcEventHandler handler) {
                        handler.onJoinedChannel((int) loginRes.getCode(), loginRes.getAudioRecordFile(),
                                loginRes.getVideoRecordFile(), signalOffset);
                    }
                });
            }
            // In multi mode a connect info is built locally and fed through onConnected, which
            // posts it to the engine thread.
            if (connectState == 200 && multiMode) {
                // feed a locally built connect info
                sendLocalConnectInfo();
            }
        }

        // This runs for every login reply that gets past the early returns. onLoginSuccess itself
        // acts only on code 200.
        onLoginSuccess(loginRes);
    }

    private void onReLoginResult(LoginResInfo reloginRes) {
        Trace.logInfo(TAG, "re login call back , result = " + (reloginRes == null ? "null" : reloginRes.getCode()));
        onLoginSuccess(reloginRes);
    }

    private void onLoginSuccess(LoginResInfo loginRes) {
        if (loginRes != null && loginRes.getCode() == 200L) {
            updateQosStrategy(false);
            int videoPublish = -1001, audioSubscribe = -1001;
            // Video is published only when not an audience member, video is enabled, and either
            // auto publish or joined2 is set. -1001 marks a step that was not attempted.
            if (!isMultiModeActive() && videoEnabled && (autoPublish || joined2)) {
                videoPublish = publishVideoInner();
            }
            // Audio subscription follows either auto subscribe or an earlier subscribe request.
            if (autoSubscribe || audioSubscribed) {
                audioSubscribe = subscribeActiveAudioInner();
            }
            Trace.logInfo(TAG, -300000L, "after login , pub result = " + videoPublish + ", sub audio = " + audioSubscribe +
                    ", auto pub = " + autoPublish + ", auto sub = " + autoSubscribe + ", pre pub = " + joined2 +
                    ", pre sub = " + audioSubscribed);

            // debugHelper must be set before a successful login reaches this point.
            debugHelper.prepare(this, multiMode, simulcastModel, highResCount, lowResCount);
        }
    }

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
            // Without a media engine, the session id comes from a freshly obtained SessionInfo.
            sessionInfo = SessionInfo.obtain();
        }
        info.setSessionId(sessionInfo.getSessionId());
        info.setBweMode(bweMode);
        info.setResultCode((int) loginRes.getCode());
        new LoginReporter(EngineGlobals.appContext, info).report();
    }

    private void sendLocalConnectInfo() {
        ConnectInfo connectInfo = new ConnectInfo();
        int audioCodec = AudioDeviceConfig.getAudioCodec(multiMode);
        connectInfo.setAudioCodec(audioCodec);
        int videoCodec = VideoCodecPolicy.getVideoCodec(multiMode);
        int resolution = VideoCodecPolicy.getVideoResolution(multiMode);
        connectInfo.setVideoCodec((long) videoCodec);
        connectInfo.setVideoResolution((long) resolution);
        connectInfo.setLocalProtocolVersion(NEMediaEngine.getProtocolVersion());
        connectInfo.setRemoteProtocolVersion(NEMediaEngine.getProtocolVersion());
        connectInfo.setStatus(0);
        connectInfo.setMode(EngineCodeMapper.encode(10));

        // This posts to the engine thread, so handleConnected runs later and not inline.
        onConnected(connectInfo);
    }

    @Override
    public void onConnected(final ConnectInfo connectInfo) {
        EngineThread.post(new ConnectInfoTask(this, connectInfo));
    }

    private synchronized void handleConnected(final ConnectInfo connectInfo) {
        Trace.logInfo(TAG, "onConnected");
        Trace.logInfo(TAG, connectInfo.toString());

        if (engineState2.get() != 3) {
            Trace.logInfo(TAG, "status not running");
            return;
        }

        // Only the first connect info after connecting does the setup below. Later ones just log,
        // so codecs, devices and the call-established callback are set up once per connection.
        if (connected.compareAndSet(false, true)) {
            // The negotiated version is the lower of the two sides, e.g. local 40 and remote 30
            // give 30. That disables the high-profile path (needs 39) but keeps audio high quality
            // (needs 24). The field is static, so every instance shares the last value.
            engineCount = (int) Math.min(connectInfo.getLocalProtocolVersion(), connectInfo.getRemoteProtocolVersion());
            Trace.logInfo(TAG, "my protocol version -> " + connectInfo.getLocalProtocolVersion());
            Trace.logInfo(TAG, "remote protocol version -> " + connectInfo.getRemoteProtocolVersion());

            PeerSession user = new PeerSession();
            user.uid = config.userId;
            user.protocolVersion = engineCount;
            remoteUsers.put(config.userId, user);

            if (monitor != null) {
                monitor.addLocalUser(config.userId);
            }

            int audio;
            audio = AudioDeviceConfig.getAudioCodec(multiMode);
            if (audioSpecialCodec != -1) {
                Trace.logError(TAG, "has special audio codec = " + audioSpecialCodec);
                audio = audioSpecialCodec;
            }
            // If the chosen codec is unsupported, the encoder falls back to codec 4.
            audioCodec2 = mostFrequentDigit((int) connectInfo.getAudioCodec(), audio);
            if (!RtcAudioCodec.isSupported(audioCodec2)) {
                Trace.logError(TAG, "confirm audio codec not supported(" + audioCodec2 + ")");
                audioCodec2 = 4;
            }
            Trace.logInfo(TAG, "audio codec for encoder = " + audioCodec2);

            recvLimit2 = (int) connectInfo.getVideoCodec();
            Trace.logInfo(TAG, "video codec index -> " + recvLimit2);
            Trace.logInfo(TAG, "video other decode resolution index -> " + connectInfo.getVideoResolution());
            maxResolutionIndex = (int) connectInfo.getVideoResolution();
            Trace.logInfo(TAG, "video encode resolution max = " + maxResolutionIndex);

            // Peers on a protocol below 24 force audio high quality off, even if login allowed it.
            if (engineCount < AUDIO_HIGH_QUALITY_MIN_VERSION) {
                Trace.logInfo(TAG, "disable audio high quality");
                audioHighQuality = false;
            }

            boolean highProfile = (engineCount >= CODEC_V3_MIN_VERSION && !multiMode);
            if (highProfile) {
                Trace.logInfo(TAG, "video use high profile!");
            }

            postEvent(mainHandler, new HandlerTask(eventHandler) {
                @Override
                void dispatch(IRtcEventHandler handler) {
                    Trace.logInfo(TAG, "notify onCallEstablished");
                    handler.onCallEstablished();
                }
            });

            // The device start mode and proximity sensing depend on whether video is enabled.
            // Proximity is only switched on for audio-only calls.
            audioDevice.start(videoEnabled ? 0 : 2, audioCallProximity, audioFocusType, this);

            audioDevice.setProximityEnabled(!videoEnabled && audioCallProximity);
            // Multi mode always uses event mode 0; otherwise the mode comes from the connect info.
            EngineEventCenter.getInstance().setMode(multiMode ? 0 :
                    EngineCodeMapper.decode(connectInfo.getMode()));

            if (isMultiModeActive()) {
                Trace.logInfo(TAG, "role is audience");
            } else {
                // A voice send failure is reported as device event 3002, but video sending is
                // still started.
                if (!startVoiceSend()) {
                    postEventSync(mainHandler, new HandlerTask(eventHandler) {
                        @Override
                        void dispatch(IRtcEventHandler handler) {
                            handler.onDeviceEvent(3002, "start voice send error");
                        }
                    });
                }
                startVideoSend();
            }

            // Peers that joined before the connection are replayed now. onPeopleJoined posts back
            // to the engine thread, so they are handled after this method, once connected is true
            // and they are no longer buffered.
            int count = peopleJoinInfos.size();
            for (int i = 0; i < count; i++) {
                long uid = peopleJoinInfos.keyAt(i);
                onPeopleJoined(uid, peopleJoinInfos.get(uid));
            }
            // Clearing after the loop is fine because every entry was already read and posted.
            peopleJoinInfos.clear();

            if (videoCapturer != null) {
                videoCapturer.start();
            }
        } else {
            Trace.logInfo(TAG, "reConnecting");
        }
    }

    @Override
    public void onServerDisconnected(final int reason) {
        EngineThread.post(new ReportStatusTask(this, reason));
    }

    private void handleServerDisconnect(final int reason) {
        Trace.logInfo(TAG, "onDisconnectServer:" + reason);
        if (engineState2.get() != 3) {
            Trace.logInfo(TAG, "status not running");
            return;
        }
        // A relogin is tried only for a video call with reason 1 that needs a login.
        // getAndIncrement allows counts 0 and 1, so at most two tries until a 200 login resets the
        // counter.
        if (isVideoCall() && reason == 1 && needLogin() && callCounter.getAndIncrement() < 2) {
            Trace.logInfo(TAG, "disconnect server, login again!");
            tryRelogin();
        }

        // Reason 3 leaves the channel; the disconnect callback below still fires unless the
        // destroyed flag is set.
        if (reason == 3) {
            leaveChannelInternal(connectionHelper.getStrategy(true));
        }

        // The callback is skipped while the destroyed flag is set. That flag is the same one
        // onLoginResult consumes as its relogin marker.
        if (!destroyed.get()) {
            postEventSync(mainHandler, new HandlerTask(eventHandler) {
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

    private synchronized void handlePeerJoined(final long uid, final PeopleJoinInfo info) {
        Trace.logInfo(TAG, "onUserJoin->" + uid + ", " + info.toString());
        // Joins that arrive before the connection are buffered by uid. A repeated uid keeps only
        // its latest info.
        if (!connected.get()) {
            peopleJoinInfos.put(uid, info);
            Trace.logInfo(TAG, "pending user");
            return;
        }
        if (engineState2.get() != 3) {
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
            // Peers reporting power mode 0 are also tracked in lowEnergyPeers.
            if (user.powerMode == 0) {
                lowEnergyPeers.put(uid, user);
                Trace.logInfo(TAG, "user " + uid + " is low energy!");
            }
        } else {
            // For a uid already known, the existing session is kept unchanged and only the video
            // and audio bindings are rebuilt.
            videoEngine.releaseRemoteView(uid);
            videoEngine.unbindRemoteUser(uid);
            videoEngine.bindRemoteUser(uid);

            audioProcessor.unbindRemoteUser(uid);
            audioProcessor.bindRemoteUser(uid);
            audioProcessor.resumeRemoteUser(uid);
        }

        if (monitor != null) {
            monitor.addRemoteUser(uid);
        }

        syncRemoteAudioState(uid);
        syncRemoteVideoState(uid);

        applyVideoSettings();

        postEventSync(mainHandler, new HandlerTask(eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onUserJoined(uid);
            }
        });
    }

    private void applyVideoSettings() {
        if (isCompositeLive()) {
            VideoFormat main = videoEngine.getMainVideoFormat();
            VideoFormat aux = videoEngine.getAuxVideoFormat();

            // remoteUsers also holds the local user added on connect, so more than one entry means
            // at least one peer. Then the frame rate is capped at 15; alone, the configured rate
            // is restored.
            if (remoteUsers.size() > 1) {
                if (main.frameRate > 15) {
                    videoEngine.setVideoFormats(main.width, main.height, aux.width, aux.height, 15);
                }
            } else {
                videoEngine.setVideoFormats(main.width, main.height, aux.width, aux.height, videoFrameRate);
            }
        }
    }
}
