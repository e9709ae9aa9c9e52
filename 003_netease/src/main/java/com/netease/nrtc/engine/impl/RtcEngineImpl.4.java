package com.netease.nrtc.engine.impl;

import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.util.LongSparseArray;
import android.view.Display;
import android.view.WindowManager;

import com.netease.nrtc.base.DeviceUtils2;
import com.netease.nrtc.base.HandlerUtils;
import com.netease.nrtc.base.PermissionUtils;
import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.crypto.Md5Utils;
import com.netease.nrtc.config.AccountInfo;
import com.netease.nrtc.config.ConfigKey;
import com.netease.nrtc.config.ConfigStore;
import com.netease.nrtc.debug.LocalVideoDevice;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcLiveCompositingLayout;
import com.netease.nrtc.engine.rawapi.VoiceRxStatistics;
import com.netease.nrtc.internal.ClientSocks5Info;
import com.netease.nrtc.internal.LoginExtraConfig;
import com.netease.nrtc.internal.NEMediaEngine;
import com.netease.nrtc.internal.NEMediaEngineConfig;
import com.netease.nrtc.internal.NEMediaEngineSink;
import com.netease.nrtc.internal.PeopleJoinInfo;
import com.netease.nrtc.internal.RemoteSubscribeLocalInfo;
import com.netease.nrtc.monitor.CameraMonitor;
import com.netease.nrtc.monitor.ForegroundMonitor;
import com.netease.nrtc.monitor.StatisticsMonitor;
import com.netease.nrtc.profile.ProfileManager;
import com.netease.nrtc.rec.LocalRecorder;
import com.netease.nrtc.reporter.BaseReporter;
import com.netease.nrtc.reporter.audiodump.AudioDumpReporter;
import com.netease.nrtc.reporter.batch.ReportScheduler;
import com.netease.nrtc.reporter.crash.CrashHandler;
import com.netease.nrtc.sdk.common.EglContextWrapper;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.utility.CrashCatchPrefs;
import com.netease.nrtc.utility.DeviceEnvUtils;
import com.netease.nrtc.utility.NetworkWatcher;
import com.netease.nrtc.utility.PerfTimer;
import com.netease.nrtc.utility.SharedMiscThread;
import com.netease.nrtc.utility.ThreadStrategyProvider;
import com.netease.nrtc.utility.ThreadStrategyProvider.ThreadStrategy;
import com.netease.nrtc.utility.network.NetworkChangeMonitor;
import com.netease.nrtc.utility.telephony.CallStateMonitor;
import com.netease.nrtc.utility.telephony.NetworkTypeDetector;
import com.netease.nrtc.utility.trace.TraceConfigurator;
import com.netease.nrtc.video.EncodeStatsUpdater;
import com.netease.nrtc.video.codecpolicy.ReceiverConfig;
import com.netease.nrtc.video.codecpolicy.ResolutionUtils;
import com.netease.nrtc.video.codecpolicy.VideoCodecPolicy;
import com.netease.nrtc.video.codecpolicy.VideoEngine;
import com.netease.nrtc.video.codecpolicy.VideoFormat;
import com.netease.nrtc.voice.AudioEventListener;
import com.netease.nrtc.voice.VoiceEngine;
import com.netease.nrtc.voice.codec.AudioCodecPolicy;
import com.netease.nrtc.voice.device.compat.AudioDeviceController;
import com.netease.nrtc.voice.effect.AudioEffectLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RtcEngineImpl extends IRtcEngine implements AudioFrameHandler, NEMediaEngineSink,
        LocalRecorder.RecordListener, LocalRecorder.AvRecordController, NetworkChangeMonitor.NetworkChangeListener,
        CallStateMonitor.CallStateListener, ReceiverConfig, AudioEventListener, AudioDeviceController.StateListener {
    private static final String TAG = "RtcEngineImpl";


    private String logDir;
    private IRtcEventHandler eventHandler;
    private Map<Long, PeerSession> peerSessions;


    private RtcConfig config;
    private TraceConfigurator networkMonitor2;
    private NetworkWatcher networkMonitor;
    private final StatisticsMonitor monitor;
    private Handler mainHandler;
    private int audioRole2 = 2;

    private EncodeStatsUpdater videoCapturer;

    private boolean videoEnabled = false;
    private EngineState engineState = new EngineState();
    private LocalVideoDevice debugHelper;

    private NEMediaEngine mediaEngine;
    private VoiceEngine audioProcessor;
    private VideoEngine videoEngine;
    private LocalRecorder recorder;
    private AudioDeviceController audioDevice;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;
    private AudioEffectLoader audioEffectLoader;


    /**
     * Channel state as the code moves it: joinChannel goes 1 to 2, then to 3 when login succeeds
     * or back to 1 when it fails; leaveChannelInternal goes 3 to 4, then back to 1. Other methods
     * treat 3 as "in a channel".
     */
    private AtomicInteger engineState2 = new AtomicInteger(1);
    private AtomicBoolean connected = new AtomicBoolean(false);
    private AtomicBoolean joined = new AtomicBoolean(false);
    private AtomicBoolean destroyed = new AtomicBoolean(false);
    private AtomicInteger callCounter = new AtomicInteger(0);
    private AtomicBoolean released = new AtomicBoolean(false);

    private int audioCodec2;
    private int pendingFlag;
    private int audioCodec;  //语音编码器
    private int bweMode = 1;
    private int mediaMode = 2;
    private int simulcastModel = 1;
    private boolean autoPublishEnabled;
    private ThreadStrategyProvider connectionHelper = new ThreadStrategyProvider();


    private int recvLimit;
    private EglContextWrapper eglContext;
    private LongSparseArray<PeopleJoinInfo> peopleJoinInfos = new LongSparseArray<PeopleJoinInfo>();
    private Map<Long, RemoteSubscription> subscriptions = new ConcurrentHashMap<Long, RemoteSubscription>(6);

    private volatile int audioRole = 0; //外部设定
    private int audioJbMode = 2;
    private int roleMode = 1;

    private boolean serverAudioRecord;
    private boolean serverVideoRecord;
    private boolean serverRecordSpeaker;
    private int serverRecordMode;
    private boolean multiMode;
    private boolean liveMode;
    private int videoQuality;
    private String anchorId;

    private int videoFrameRate;
    private RtcLiveCompositingLayout compositingLayout;
    private boolean audioHighQuality;
    private boolean serverLiveRecord;
    private int audioCaptureFlag;
    private String encryptKey;

    private boolean netlibVideoLoopback;
    private boolean aecEnabled;

    private int maxResolutionIndex;
    private boolean fastDispose;

    private final List<RemoteSubscribeLocalInfo> localInfos =
            new ArrayList<>(3);


    /**
     * The handler is fixed when the task is built, so a task built with a null handler runs as a
     * no-op instead of throwing.
     */
    private abstract static class HandlerTask implements Runnable {
        private IRtcEventHandler handler;

        public HandlerTask(IRtcEventHandler handler) {
            this.handler = handler;
        }

        abstract void dispatch(IRtcEventHandler handler);

        @Override
        public void run() {
            final IRtcEventHandler h = handler;
            if (h != null) {
                dispatch(h);
            }
        }
    }


    /**
     * After this returns, audioProcessor, videoEngine, recorder, networkMonitor and eventHandler
     * are null, so any later engine call that uses them throws a NullPointerException.
     */
    @Override
    public synchronized int dispose() throws IllegalStateException {
        final boolean fast = fastDispose;
        Trace.logInfo(TAG, "dispose start");
        PerfTimer t = new PerfTimer("FastDispose", "rtc#dispose#fast=" + fast);
        // A running channel is left first, so its teardown still finds the media engine, voice
        // engine and monitors alive.
        if (engineState2.get() == 3) {
            Trace.logWarn(TAG, "dispose warning: need leave channel!");
            leaveChannelInternal(connectionHelper.getStrategy(!fast));
            t.mark("rtc#leaveChannel");
        }
        if (eglContext != null) {
            eglContext.release();
        }
        t.mark("2");
        audioEffectLoader.release();
        ForegroundMonitor.getInstance().stop();

        t.mark("3");
        mediaEngine.dispose();

        t.mark("4");
        audioProcessor.dispose();

        t.mark("5");

        videoEngine.stop(connectionHelper.getStrategy(!fast));
        t.mark("6");
        if (monitor != null) monitor.stop();
        if (videoCapturer != null) videoCapturer.stop();

        t.mark("7");
        audioDevice.stop();
        audioDevice.setEnabled(true);
        CallStateMonitor.getInstance().unregister(this);
        setLocks(false);
        ProfileManager.getTracker().stop();
        t.mark("8");
        audioProcessor = null;
        videoEngine = null;
        recorder = null;
        networkMonitor.stop();
        networkMonitor = null;
        eventHandler = null;
        SharedMiscThread.disposeAll();
        t.mark("9");
        // ConfigStore is reset only after the shared misc threads are disposed.
        ConfigStore.reset();
        t.mark("10");
        networkMonitor2.release();
        CameraMonitor.stop();
        // Channel 0 is reported when no config was ever applied.
        AudioDumpReporter.reportAudioDump(EngineGlobals.appContext, createAudioDumpDir(logDir), config != null ? config.channel : 0);
        t.mark("11");
        CrashHandler.dispose();
        ReportScheduler.getInstance().stop();
        t.mark("12");
        t.dump();
        Trace.logInfo(TAG, "dispose done");
        // Trace is released last so every log line above is still written.
        Trace.release();
        return 0;
    }

    @Override
    public int setChannelProfile(int i) {
        Trace.logInfo(TAG, "setChannelProfile " + i);
        // Only profiles 0 and 1 are accepted; the value is reported as i + 1, so 0 becomes 1 and 1
        // becomes 2.
        if (i != 0 && i != 1) {
            Trace.logError(TAG, "setVideoQualityStrategy error: profile is illegality");
            return -400;
        }
        CameraMonitor.report(CameraMonitor.CHANNEL_PROFILE, i + 1);
        if (engineState2.get() == 3) {
            Trace.logInfo(TAG, "set channel profile error, rtc is running.");
            return -500;
        }
        // The value is also copied into EngineGlobals.errorCount, which joinChannel passes to
        // ConfigStore.setGrayConfig.
        this.audioRole = i;
        EngineGlobals.errorCount = audioRole;
        return 0;
    }

    @Override
    public int setVideoQualityStrategy(int i) {

        // While in a channel the strategy can change only when simulcastModel is 0.
        if (engineState2.get() == 3 && simulcastModel != 0) {
            Trace.logWarn(TAG, "can not change strategy , rtc is running and not single stream");
            return -500;
        }
        Trace.logInfo(TAG, "setVideoQualityStrategy :" + i);
        CameraMonitor.report(CameraMonitor.VIDEO_STRATEGY, i);

        // Setting the current value again returns 0 without pushing a new media config.
        if (audioJbMode == i) return 0;
        this.audioJbMode = i;
        pushMediaConfig();
        return 0;
    }

    private void initDefaultCodecs() {
        audioCodec = AudioCodecPolicy.getDefaultCodec(multiMode);
        pendingFlag = VideoCodecPolicy.getDefaultCodec(multiMode);
        Trace.logInfo(TAG, "default audio codec=" + audioCodec + ", video codec=" + pendingFlag);
        autoPublishEnabled = false;
    }

    private int getDecodeResolution() {
        final int encodeLevel = VideoCodecPolicy.getEncodeLevel(EngineGlobals.appContext, multiMode);
        final int decodeLevel = VideoCodecPolicy.getMaxLevel(multiMode);
        Trace.logInfo(TAG, "default video encode res=" + encodeLevel + ", video decode res=" + decodeLevel);
        // The decode level is the larger of the default decode level and the user-remapped encode
        // level. For example, decode 3 and remapped encode 5 give 5, which privilegeResolution may
        // still change.
        final int encodeLevel2 = VideoCodecPolicy.remapLevel(videoQuality, encodeLevel);
        final int level = Math.max(decodeLevel, encodeLevel2);
        Trace.logInfo(TAG, "user setting video encode res=" + encodeLevel2 + ", video decode res=" + level);
        final int level2 = engineState.privilegeResolution(level);
        Trace.logInfo(TAG, "privilege video decode res=" + level2);
        return level2;
    }

    private void setExtraInfo(String info) {
        anchorId = info;
        if (engineState2.get() == 3) {
            // Outside a running channel the value is only stored; buildMediaEngineConfig reads it
            // at the next login.
            mediaEngine.setLiveUrl(anchorId);
        }
    }


    @Override
    public synchronized int startVideoPreview() {
        Trace.logInfo(TAG, "start video preview");
        CameraMonitor.report(CameraMonitor.PREVIEW_START);
        if (!videoEnabled) {
            Trace.logError(TAG, "start video preview error: video is not enable!!");
            return -500;
        }
        // Permission and camera-count checks run only when nothing is capturing yet. A capturer
        // that is already running skips them.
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
        // Id 0 is the render that stopVideoPreview stops.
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


        // The uid goes to the audio stats before the state check, so a rejected join still changes
        // it.
        if (monitor != null) {
            monitor.getAudioStats().setUid(uid);
        }

        Trace.logInfo(TAG, "joinChannel");
        Preconditions.checkNotNull(cfg, "join channel error [config is null]");
        if (!engineState2.compareAndSet(1, 2)) {
            Trace.logError(TAG, "joinChannel error (status not stop) , status = " + engineState2.get());
            return -1;
        }
        // The time is appended straight after the user id with no separator. Channel 5, user 7 and
        // time 1000 hash "5:71000".
        BaseReporter.setSessionId(Md5Utils.md5(cfg.channel + ":" + cfg.userId + System.currentTimeMillis()));

        ConfigStore.setGrayConfig(cfg.grayReleased, EngineGlobals.errorCount);
        TraceConfig traceConfig = cfg.logTrace;
        if (traceConfig != null && traceConfig.isEnabled()) {
            networkMonitor2.configure(traceConfig);
        }

        audioProcessor.setRecordVolumeLevel(ConfigStore.get(ConfigKey.RECORD_VOLUME_LEVEL, 0));
        audioProcessor.setPlayoutVolumeLevel(ConfigStore.get(ConfigKey.PLAYOUT_VOLUME_LEVEL, 0));
        // Voice capture must start before the sessions are cleared and the config is applied; on
        // failure the join stops here with -2.
        if (!audioProcessor.setCaptureEnabled(audioHighQuality)) {
            Trace.logError(TAG, "joinChannel error (voe init error)");
            return -2;
        }
        clearSessions();
        applyConfig(cfg);

        if (monitor != null) monitor.startSession();
        boolean ok = login();
        if (ok) {
            engineState2.set(3);
        } else {
            engineState2.set(1);
        }
        // Network, call-state and profile monitors are registered only after a successful login;
        // leaveChannelInternal stops them.
        if (ok) {
            if (monitor != null) monitor.start();
            NetworkChangeMonitor.getInstance().init(EngineGlobals.appContext);
            NetworkChangeMonitor.getInstance().setListening(this, true);
            CallStateMonitor.getInstance().register(EngineGlobals.appContext);
            ProfileManager.getTracker().init();
            if (!ProfileManager.getTracker().isNoop()) {
                ProfileManager.getSetter().setChannel(String.valueOf(cfg.channel));
                ProfileManager.getSetter().setNetlibVideoLoopback(netlibVideoLoopback);
                ProfileManager.getSetter().setDebugDevice(EngineGlobals.debugDeviceEnabled);
                AccountInfo ac = ConfigStore.getAccountInfo();
                ProfileManager.getSetter().setAccount(ac != null ? ac.getAccountId() : "");
                ProfileManager.getTracker().start();
            }
            if (isCompositeLive()) {
                CameraMonitor.report(CameraMonitor.LIVE_COMPOSITE, compositingLayout == null ? 0 : compositingLayout.mode + 1
                );
            } else if (isVideoCall()) {
                CameraMonitor.report(CameraMonitor.VIDEO_CALL);
            } else {
                CameraMonitor.report(CameraMonitor.VOICE_CALL);
            }
        }
        // The crash-catch preference is written whether login succeeded or failed.
        boolean crashCatchEnabled = ConfigStore.get(ConfigKey.CRASH_CATCH_ENABLED, false);
        CrashCatchPrefs.setCrashCatchEnabled(EngineGlobals.appContext, crashCatchEnabled);
        Trace.logInfo(TAG, "enableCrashCatch from config: " + crashCatchEnabled);
        Trace.logInfo(TAG, "joinChannel (" + (ok ? "ok" : "failed") + ")");
        return ok ? 0 : -5;
    }

    @Override
    public int leaveChannel() {
        return leaveChannelInternal(connectionHelper.getStrategy(true));
    }


    private synchronized int leaveChannelInternal(ThreadStrategy  working) {
        Trace.logInfo(TAG, "leaveChannel worker=" + working.getName());
        PerfTimer perf = new PerfTimer("FastDispose", "rtc#leaveChannel#fast=" + working.getName());
        perf.mark("leaveChannel start");

        // These flags are cleared before the state check, so they are reset even when the call
        // returns -1.
        joined.set(false);
        destroyed.set(false);
        released.set(false);
        callCounter.set(0);

        if (!engineState2.compareAndSet(3, 4)) {
            Trace.logError(TAG, "leaveChannel error (status not running)");
            return -1;
        }
        // getAndSet reports the APM and network stats at most once per connection.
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
        // Video stops before voice. For the stop and delete calls below, -1 means every stream.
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
        recorder.stop();
        audioDevice.stop();
        perf.mark("10");
        // Logout carries the best voice receive stats; without a monitor it sends zeros.
        if (monitor != null) {
            VoiceRxStatistics vrs = monitor.getBestVoiceStats();
            configureMediaEngine(vrs.freezeSessionRate, vrs.gapPacketCount, vrs.outOfDatePacketCount);
            perf.mark("11");
        } else {
            configureMediaEngine(0, 0, 0);
            perf.mark("12");
        }
        // The state returns to 1 only after logout, so a new join cannot start while this one is
        // still tearing down.
        engineState2.set(1);
        BaseReporter.setSessionId(null);
        updateQosStrategy(true);
        debugHelper.release();
        perf.mark("13");
        perf.dump();
        return 0;
    }

    private void stopRemoteStreams() {
        if (config != null) {
            for (PeerSession p : peerSessions.values()) {
                // The local user's render is kept; it belongs to the preview.
                if (p.userId == config.userId) continue;
                videoEngine.stopRender(p.userId);
            }
        } else {
            // Without a config the local user cannot be told apart, so every render is stopped.
            stopVideoRendering(-1);
        }
    }

    private boolean login() {
        // Login runs unless both joined and destroyed are already true. joined takes the login
        // result, and that result is what this method returns.
        if (needLogin()) {
            joined.set(mediaEngine.login(buildMediaEngineConfig(), buildLoginExtraConfig()));
        }
        reportMediaState();
        if (mediaEngine != null) {
            // Bitrate RTT thresholds: 64/32 when audio is being sent, 48/32 for high-quality
            // audio, otherwise 20/8.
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

    private boolean needLogin() {
        // False only when both flags are set.
        return !joined.get() || !destroyed.get();
    }

    private boolean tryRelogin() {
        if (engineState2.get() == 3) {
            if (needLogin()) {
                // Each relogin attempt increments callCounter. destroyed takes the relogin result,
                // and that result is returned.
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

    private void configureMediaEngine(int freezeSessionRate, int gapCount, int gapStateCount) {
        if (mediaEngine != null) {
            mediaEngine.logout(freezeSessionRate, gapCount, gapStateCount);
        }
    }

    private NEMediaEngineConfig buildMediaEngineConfig() {
        String proxy;
        // A ProxyAddrs entry in ConfigStore replaces config.proxy. Otherwise non-empty entries are
        // joined with commas, for example ["a", "", "b"] gives "a,b".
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
        // The override replaces config.turn itself with one single-address group, and the
        // replacement stays in config.
        if (ConfigStore.has(ConfigKey.TURN_ADDRS)) {
            config.turn = new ArrayList<List<String>>();
            List<String> array = new ArrayList<String>();
            array.add((String) ConfigStore.getValue(ConfigKey.TURN_ADDRS));
            config.turn.add(array);
        }

        StringBuilder sb = new StringBuilder();

        // config.turn must be non-null here unless the override above ran. Groups are separated by
        // "#" and addresses within a group by ",", so [[a, b], [c]] gives "a,b#c".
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
            // Any other prefix or a non-numeric remainder leaves carrier at 0. For example,
            // "46001" gives 1.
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
        // Level 1 is used only for a debuggable or dev build that is also the SDK package; every
        // other case uses 3.
        int level = debuggable && DeviceEnvUtils.isSdkPackage(EngineGlobals.appContext) ? 1 : 3;
        c.setLogLevel(level);
        c.setVideoParameter(pendingFlag);//视频的编码器配置
        c.setVideoResolution(getDecodeResolution());
        c.setAudioParameter(audioCodec);//语音的配置
        c.setVoipMode(videoEnabled);
        c.setAudience(isMultiModeActive());
        c.setEncryptToken(new String(config.encryptToken));
        c.setEncryptType(config.encrypt_type);
        c.setNetType(NetworkTypeDetector.getNetworkType(EngineGlobals.appContext));
        c.setIspType(carrier);
        c.setOsType(EngineGlobals.clientType);
        // The screen resolution is sent only when versionCode() is at least 1011.
        if (versionCode() >= 1011) {
            c.setScreenResolution(getDisplayResolution());
        }
        c.setSupportAudioRecord(serverAudioRecord);
        c.setSupportVideoRecord(serverVideoRecord);
        c.setRecordType(serverRecordMode);
        c.setHostSpeaker(serverRecordSpeaker);
        c.setMeetingMode(multiMode);
        // A non-empty anchorId marks this client as the bypass host; the same string is sent as
        // the RTMP URL.
        c.setBypassIsHost(!StringUtils.isEmpty(anchorId));
        // RTMP bypass is requested only in multi mode with live mode on.
        c.setSupportBypassRtmp(multiMode && liveMode);
        c.setBypassRtmpUrl(anchorId);
        if (compositingLayout != null) {
            c.setParticipantMode(compositingLayout.mode);
            c.setLayoutString(compositingLayout.extraInfo);
        }
        c.setSupportBypassRtmpRecord(serverLiveRecord);
        c.setAudioSampleRate(audioHighQuality);
        c.setAudioJitterBufferType(mediaMode);
        c.setLogCallback(false);
        c.setTurnIp(sb.toString());
        c.setProxyIp(proxy);
        c.setNewQos(bweMode == 1);
        c.setLowEnergy(EngineGlobals.videoEnabled);
        c.setLowMemory(EngineGlobals.videoEnabled);
        int audio20 = ConfigStore.get(ConfigKey.AUDIO_STUCK_20MS, 80);
        int audio60 = ConfigStore.get(ConfigKey.AUDIO_STUCK_60MS, 120);
        int video = ConfigStore.get(ConfigKey.VIDEO_STUCK, 400);
        c.setAudioStuck20msThreshold(audio20);
        c.setAudioStuck60msThreshold(audio60);
        c.setVideoStuckThreshold(video);
        c.setAvSyncMode(ConfigStore.get(ConfigKey.AV_SYNC_MODE, 1));
        c.setVideoLoopback(netlibVideoLoopback);
        c.setAudioLoopback(aecEnabled);
        c.setPublishFallbackOption(audioRole2);
        c.setReproxyAddrs(config.reproxy);
        return c;
    }

    private LoginExtraConfig buildLoginExtraConfig() {
        LoginExtraConfig loginExtraConfig = new LoginExtraConfig();
        // The encrypt type comes from audioCaptureFlag, as the code stands.
        loginExtraConfig.setEncryptType(audioCaptureFlag);
        loginExtraConfig.setEncryptKey(encryptKey);
        Trace.logDebug(TAG, "encrypt , type : " + loginExtraConfig.getEncryptType());
        return loginExtraConfig;
    }

    /**
     * Composite live needs multi mode and live mode together. joinChannel checks it before
     * isVideoCall, so composite live takes the first report branch.
     */
    private boolean isCompositeLive() {
        return isVideoCall() && liveMode;
    }

    private boolean isVideoCall() {
        return multiMode;
    }

    private int getDisplayResolution() {
        // Returns -1 when no WindowManager is available.
        WindowManager wm = (WindowManager) EngineGlobals.appContext.getSystemService("window");
        if (wm != null) {
            final Display d = wm.getDefaultDisplay();
            final Point size = new Point();
            // From API 17 getRealSize includes system decorations such as the navigation bar;
            // older devices fall back to getSize, which excludes them.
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
        Trace.logInfo(TAG, "startVoicePlayout ->"+userId);
        // Requests for the local user are ignored.
        if (config.userId != userId) {
            // -1 means every peer except the local user. One peer's failure is caught so the rest
            // still start, and the dump starts only on this path.
            if (userId == -1) {
                for (long uid : peerSessions.keySet()) {
                    if (uid != config.userId) {
                        try {
                            audioProcessor.seekMixing(uid);
                            audioProcessor.setPlayoutVolume(uid);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                audioProcessor.startDump();
            } else {
                audioProcessor.seekMixing(userId);
                audioProcessor.setPlayoutVolume(userId);
                // Effect playback starts only when a single user is named.
                audioProcessor.startEffectPlayback(userId);
            }
        }

        Trace.logInfo(TAG, "startVoicePlayout done");
    }


}
