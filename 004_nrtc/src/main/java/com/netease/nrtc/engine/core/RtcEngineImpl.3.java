package com.netease.nrtc.engine.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.netease.nrtc.base.ApiLevel;
import com.netease.nrtc.base.NativeLibLoader;
import com.netease.nrtc.base.PermissionUtils;
import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.yunxin.base.annotation.Privilege;
import com.netease.nrtc.compat2.CompatManager;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcLiveCompositingLayout;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.engine.rawapi.RtcServerAddresses;
import com.netease.nrtc.monitor.EventMonitor;
import com.netease.nrtc.monitor.MonitorHolder;
import com.netease.nrtc.net.NetConnection;
import com.netease.nrtc.rec.RecordManager;
import com.netease.nrtc.rec.impl.RecEngine;
import com.netease.nrtc.utility.DeviceUtils2;
import com.netease.nrtc.utility.NativeVersion;
import com.netease.nrtc.utility.OrientationListener;
import com.netease.nrtc.utility.UrlUtils;
import com.netease.nrtc.utility.connectivity.ConnectivityMonitor;
import com.netease.nrtc.utility.event.EventDispatcher;
import com.netease.nrtc.utility.event.EventListener;
import com.netease.nrtc.video.codec.VideoHardwareDecoderHelper;
import com.netease.nrtc.video.codec.VideoHardwareEncoderHelper;
import com.netease.nrtc.video.engine.PreviewSize;
import com.netease.nrtc.video.engine.VideoEngine;
import com.netease.nrtc.video.engine.VideoEventListener;
import com.netease.nrtc.video.engine.VideoLevelHelper;
import com.netease.nrtc.voice.VoiceEngineNative;
import com.netease.nrtc.voice.VoiceEventListener;
import com.netease.nrtc.voice.VoiceEngine;
import com.netease.nrtc.voice.device.audio.AudioDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class RtcEngineImpl extends IRtcEngine implements RtcSignalling.SignallingListener,
        EngineCallback, NetConnection.NetCallback, RecordManager.RecordListener, RecordManager.RecListener,
        ConnectivityMonitor.ConnectivityListener, EventListener, VideoEventListener, VoiceEventListener,
        AudioDevice.AudioDeviceListener {
    private final String appKey2; // app key
    private boolean multiMode; // 多人模式
    private int multiModeUserRole; // 多人模式下用户角色

    private static volatile int instanceCount;
    private IRtcEventHandler eventHandler; // 事件回调
    private Map<Long, PeerSession> remoteUsers; // 远端用户

    private RtcSignalling callStateMachine; // 当前呼叫状态
    private RtcConfig config; // 配置信息

    // 声音引擎
    private VoiceEngine voiceEngine;
    // 视频引擎
    private VideoEngine videoEngine;

    NetConnection netClient; // 网络引擎
    private RecordManager recorder; // 音视频录制引擎
    AtomicInteger state = new AtomicInteger(1); // 引擎状态
    private Handler handler;
    private OrientationListener executor;
    private int audioCodec2;
    private int maxVideoResolution;
    private AudioDevice audioDevice;

    private String logDir; // 日志目录

    // 录制
    private boolean serverAudioRecord;
    private boolean serverVideoRecord;
    private boolean serverSingleRecord;
    private boolean serverLiveRecord;

    // 音频
    volatile int callMode = 0;
    int audioDefaultMode = 2;
    private boolean audioCallProximity;
    int callState = 3;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;
    private boolean bypassRtmpEnabled;
    private String liveUrl; // 直播地址
    private RtcLiveCompositingLayout compositingLayout;
    boolean audioHighQuality;
    private boolean muteLocalVideo;
    private boolean audioMuteLocal;
    private boolean audioDtxEnable;

    // 视频
    private boolean videoRotateInRendering;
    private boolean defaultFrontCamera;
    private int videoQuality;
    private boolean videoFpsReported;
    private int defaultRotation;
    private int deviceRotationFixedOffset;
    private int videoFrameRate;
    private int captureOrientation;
    private int fixedCropRatio;
    private int maxVideoBitrate;

    private String roomCommandUrl = "https://roomserver.example/v1/sdk/command/rooms";

    private final MonitorHolder monitor;

    private AtomicBoolean active = new AtomicBoolean(false);

    private static void loadNativeLibs() {
        NativeLibLoader.load("nrtc_network");
        NativeLibLoader.load("nrtc_engine");

        int nativeCode = IRtcEngine.versionCode();
        // The Java side and the loaded native library must report the same version code. A
        // mismatch throws Error rather than an Exception, so ordinary catch (Exception) blocks in
        // callers will not swallow it.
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

        Preconditions.checkArgument(context != null, "Context is null!");
        Preconditions.checkArgument(handler != null, "Handler is null!");
        Preconditions.checkArgument(StringUtils.isNotEmpty(logDir), "Log dir is empty!");
        Preconditions.checkArgument(StringUtils.isNotEmpty(appKey), "App key is empty!");

        // The native libraries must be loaded and version-checked before any native call below,
        // such as net init or voice create.
        loadNativeLibs();
        // EngineGlobals is static. Every new instance overwrites the context, app key, create time
        // and call mode seen by all code that reads them, including any earlier instance.
        EngineGlobals.appContext = context.getApplicationContext();
        EngineGlobals.appKey = appKey;
        EngineGlobals.sdkEnableGpl = false;
        EngineGlobals.createTime = SystemClock.elapsedRealtime();
        // callMode is always 0 at this point, so the global call mode is reset to 0 on each
        // construction.
        EngineGlobals.callMode = callMode;
        // Callbacks that need the main thread, such as orientation changes, are posted through
        // this main-looper handler.
        this.handler = new Handler(Looper.getMainLooper());
        this.eventHandler = handler;
        this.logDir = logDir;
        this.appKey2 = appKey;

        // init logger
        Trace.initialize();
        // The first clause reduces to "not debuggable", so the filter is 1 only when the app is
        // both debuggable and privileged. In every other case it is 3.
        Trace.setTraceFilter(!DeviceUtils2.isDebuggable(EngineGlobals.appContext) && !"rel".equals("dev")
                || !DeviceUtils2.isPrivileged(EngineGlobals.appContext) ? 3 : 1);
        if (!StringUtils.isEmpty(this.logDir)) {
            // The log directory is created if missing, so the trace file below can be opened
            // inside it.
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
        // Any failure while collecting package or device details is logged as an unknown host, and
        // construction continues.
        try {
            PackageInfo packageInfo = EngineGlobals.appContext.getPackageManager()
                    .getPackageInfo(EngineGlobals.appContext.getPackageName(), 0);
            String packageName = packageInfo.packageName;
            String versionName = packageInfo.versionName;
            int versionCode = packageInfo.versionCode;
            int targetSdkVersion = packageInfo.applicationInfo.targetSdkVersion;
            String[] abis;
            // SUPPORTED_ABIS exists only from API 21. Older devices report just the primary
            // CPU_ABI.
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

        // The engine starts inactive on every construction.
        active.set(false);
        // ConcurrentHashMap rejects null keys and null values, so remote users can never be stored
        // under null.
        remoteUsers = new ConcurrentHashMap<>();
        // Fresh flag objects replace the static ones, which resets both hardware codec flags to
        // false. Any earlier instance that kept a reference to the old objects will no longer see
        // changes.
        VideoLevelHelper.hardwareDecoderFlag = new AtomicBoolean(false);
        VideoLevelHelper.hardwareEncoderFlag = new AtomicBoolean(false);
        VideoHardwareDecoderHelper.init();
        VideoHardwareEncoderHelper.init();
        netClient = new NetConnection(this);

        // init all
        voiceEngine = new VoiceEngine(EngineGlobals.appContext, this, this);
        videoEngine = new VideoEngine(EngineGlobals.appContext, this, this);
        recorder = new RecEngine();

        // Failure here throws after the globals and logger are already set up, but before the wake
        // locks or the audio device are acquired.
        if (!Preconditions.checkSuccess(netClient.init(), "RtcEngineImpl", "net#init")) {
            throw new RuntimeException("net engine init error");
        }
        // The true form is used only here and is logged as the voice engine create step.
        // getParameters uses acquire(false) paired with release.
        if (!Preconditions.checkSuccess(voiceEngine.engineNative.acquire(true), "RtcEngineImpl", "voe#create")) {
            throw new RuntimeException("voe create error");
        }
        if (videoEngine != null) {
            VideoEngine engine = videoEngine;
            Trace.info("VideoEngine", "create");
            // The isCreated() checks in getParameters depend on this flag. Until it is set, video
            // queries fall back to defaults (false, or 13 for the filter format).
            engine.created.set(true);
            Preconditions.checkSuccess(true, "RtcEngineImpl", "vie#create");
        }

        callStateMachine = new RtcSignalling(this);
        EventDispatcher.getInstance().addListener(this);

        // Both locks are acquired during construction, so they are held from engine creation, not
        // only during calls.
        updateWakeLocks(true);
        audioDevice = AudioDevice.create(EngineGlobals.appContext);

        // Orientation changes are forwarded to handleOrientationChanged on the main-looper
        // handler.
        executor = new OrientationListener(context, this.handler) {
            @Override
            public final void onOrientationChanged(int orientation) {
                handleOrientationChanged(orientation);
            }
        };

        // These defaults are replaced only by URLs that pass UrlUtils.isValid. An invalid or null
        // entry keeps the default and produces no error.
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
                // The function server has no local default. When no valid URL is given,
                // EventMonitor keeps whatever server URL it already had.
                EventMonitor.setServerUrl(servers.functionServer);
            }
            if (UrlUtils.isValid(servers.compatServer)) {
                compatServerUrl = servers.compatServer;
            }
        }
        // This must run after the overrides above so that CompatManager receives the chosen compat
        // URL.
        CompatManager.init(EngineGlobals.appContext, compatServerUrl);
        // The monitor is final and is assigned last, using the statistics URL chosen above.
        monitor = new MonitorHolder(appKey, remoteStorageUrl, statsListener);
    }

    private void updateWakeLocks(boolean acquire) {
        // Without the wake-lock permission, this method neither acquires nor releases either lock.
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
                // With reference counting off, one release frees the lock however many times
                // acquire ran. That is why a single release in the else branch is enough.
                wifiLock.setReferenceCounted(false);
                if (!wifiLock.isHeld()) {
                    WifiInfo wlanInfo = wifiManager.getConnectionInfo();
                    if (wlanInfo != null) {
                        NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(wlanInfo.getSupplicantState());
                        // The wifi lock is taken only while the link is obtaining an IP or is
                        // connected. Otherwise nothing is held, and a later release call finds
                        // nothing to release.
                        if (detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR || detailedState == NetworkInfo.DetailedState.CONNECTED) {
                            wifiLock.acquire();
                        }
                    }
                }
            }
        } else if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
            // The field is cleared after release, so the next acquire builds a new lock.
            wifiLock = null;
        }

        // partial wake lock
        Trace.info("RtcEngineImpl", (acquire ? "acquire" : "release") + " partial wake lock");
        if (acquire) {
            PowerManager powerManager = (PowerManager) EngineGlobals.appContext.getSystemService(Context.POWER_SERVICE);
            // The wake lock is created once and then reused by later acquire calls until a release
            // clears it.
            if (wakeLock == null && powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.netease.nrtc..wakelock");
                wakeLock.setReferenceCounted(false);
            }
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } else if (wakeLock != null && wakeLock.isHeld()) {
            // Only a held lock is released and cleared. A lock that exists but is not held stays
            // in the field.
            wakeLock.release();
            wakeLock = null;
        }
    }

    private boolean isMultiModeUser() {
        // This is true only in multi mode with role 1. The role defaults to 1, so enabling multi
        // mode alone makes this true.
        return multiMode && multiModeUserRole == 1;
    }

    @Override
    public final synchronized RtcParameters getParameters(RtcParameters parameters) {
        // A new object is always returned. The argument only selects which keys to read; its
        // values are never used.
        RtcParameters rtcParams = new RtcParameters();
        List<String> readables = new ArrayList<>();
        Privilege privilege = DeviceUtils2.isPrivileged(EngineGlobals.appContext) ? Privilege.PROTECTED : Privilege.PUBLIC;
        // A null argument means every key readable at the caller's privilege level. Keys outside
        // that level are dropped before the loop runs.
        if (parameters == null) {
            readables.addAll(RtcParameters.getReadableKeys(privilege));
        } else {
            readables.addAll(RtcParameters.getReadableKeys(parameters.keys(), privilege));
        }
        for (String key : readables) {
            Object value;
            switch (key) {
                case "key_video_encoder_mode":
                    // In state 3 the answer comes from the live sender. In any other state it
                    // comes from the configured flags, where the hardware flag takes precedence
                    // over auto mode.
                    if (state.get() == 3) {
                        Trace.info("VideoEngine", "is using hw encoder?");
                        boolean encoder = videoEngine.isCreated() && videoEngine.videoSender.isUsingHardwareEncoder();
                        value = encoder ? "media_codec_hardware" :
                                "media_codec_software";
                    } else {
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
                    // The live decoder is queried only in state 3 and outside multi mode, because
                    // the check is made for a single remote user id. Multi mode falls back to the
                    // configured flags.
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
                    // While capturing, the reported level is derived from the real capture size.
                    // Otherwise the last configured quality is returned.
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
                    // While capturing, this reports the real capture frame rate. Otherwise it
                    // reports the configured rate, which defaults to 15.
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
                    // The non-creating acquire is released only if it succeeded. If the native
                    // engine is unavailable, the value reported is false.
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
                    // An unsupported key is logged and then removed from the result, just like a
                    // null value.
                    Trace.error("RtcEngineImpl", "get parameter [" + key.toUpperCase() + "] unsupported!");
                    value = null;
            }
            // A null value removes the key rather than storing null. For example, liveUrl and
            // compositingLayout start as null, so those keys are absent until they are set.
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

    /**
     * The handler is captured when the task is built. A null handler makes run a no-op instead of
     * throwing.
     */
    abstract static class EventTask implements Runnable {
        private IRtcEventHandler handler;

        public EventTask(IRtcEventHandler handler) {
            this.handler = handler;
        }

        abstract void dispatch(IRtcEventHandler handler);

        @Override
        public void run() {
            if (handler != null)
                dispatch(handler);
        }
    }
}
