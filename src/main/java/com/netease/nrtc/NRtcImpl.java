/*
 * Implements the public real-time API by forwarding most calls to an IRtcEngine and relaying the
 * engine's IRtcEventHandler events to the app's NRtcCallback; after dispose the engine and
 * callback are null, so calls return an error code and events are dropped. Joining has two stages:
 * joinChannel checks arguments and moves joinState from 1 to 2, and startJoin posts a
 * ChannelInfoRequest to the room misc thread. There fetchChannelInfo fetches and parses the
 * channel config over HTTP with retries, and scheduleJoin hands it back to the main looper, where
 * joinEngine calls the engine and sets state 3. The static channelInfoUrl is shared by all
 * instances and can be replaced by the constructor's addresses, a manifest entry or a parameter.
 * Multi mode, live mode, server recording and p2p are held in fields and folded into the request
 * or the fetched config.
 */
package com.netease.nrtc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.netease.nrtc.base.FileUtils;
import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.crypto.Md5Utils;
import com.netease.nrtc.base.http.HttpClient;
import com.netease.nrtc.base.http.UrlEncoder;
import com.netease.nrtc.device.DeviceUtils;
import com.netease.nrtc.base.HandlerUtils.BackgroundExecutor;
import com.netease.nrtc.debug.DebugEventBridge;
import com.netease.nrtc.debug.NRtcDebugBridge;
import com.netease.nrtc.debug.NoOpDebugBridge;
import com.netease.nrtc.engine.impl.EngineGlobals;
import com.netease.nrtc.engine.impl.RoomConfigParser;
import com.netease.nrtc.engine.rawapi.EngineConfig;
import com.netease.nrtc.engine.rawapi.INetDetectEngine;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcCode;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcNetworkProxy;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.engine.rawapi.RtcPrivatizationConfig;
import com.netease.nrtc.engine.rawapi.RtcServerAddresses;
import com.netease.nrtc.reporter.feedback.FeedbackReporter;
import com.netease.nrtc.sdk.NRtc;
import com.netease.nrtc.sdk.NRtcCallback;
import com.netease.nrtc.sdk.NRtcCallbackEx;
import com.netease.nrtc.sdk.NRtcEx;
import com.netease.nrtc.sdk.NRtcNetworkProxy;
import com.netease.nrtc.sdk.NRtcParameters;
import com.netease.nrtc.sdk.NRtcRoomServerCallback;
import com.netease.nrtc.sdk.NRtcServerAddresses;
import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.sdk.audio.IPlayAudioCallBack;
import com.netease.nrtc.sdk.audio.IRemoteAudioCallBack;
import com.netease.nrtc.sdk.common.VideoFilterParameter;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.utility.DeviceEnvUtils;
import com.netease.nrtc.utility.NrtcMiscUtils;
import com.netease.nrtc.utility.SharedMiscThread;
import com.netease.nrtc.utility.network.NetworkTypeDetector;
import com.netease.nrtc.video.render.IVideoRender;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLContext;

public class NRtcImpl extends NRtcEx implements IRtcEventHandler {

    private static final String TAG = "NRtcImpl";

    /**
     * Static, so one value is shared by every instance; the constructor (manifest entry, then an
     * http channelServer address) and the key_session_private_server parameter overwrite it, and
     * buildUrl reads it again on each request attempt.
     */
    private static String channelInfoUrl = "https://nrtc.netease.im/nrtc/getChannelInfos.action";
    private String appKey;
    /**
     * Set through applyParameters; sessionMultiMode and liveMode are copied into each
     * ChannelInfoRequest at startJoin, so a later change only affects the next join.
     */
    private boolean sessionMultiMode = false;
    /**
     * The three server-recording flags are ANDed with the fetched config's record flag and the
     * result is stored back, so a config with recording off leaves them false until the app sets
     * them again.
     */
    private boolean serverAudioRecord = false;
    private boolean serverVideoRecord = false;
    private boolean serverRecordSpeaker = false;
    private boolean liveMode = false;
    /**
     * Only a false value is ever applied to the config, and only when DeviceEnvUtils.isSdkPackage
     * holds; otherwise the fetched config keeps its own p2p setting.
     */
    private boolean p2pEnabled = true;

    /**
     * Set to null by dispose; the forwarding methods test it before each call.
     */
    private IRtcEngine engine;
    /**
     * Set to null by dispose, after which engine events are no longer passed to the app.
     */
    private NRtcCallback callback;
    private Context appContext;
    /**
     * Main-looper handler; the fetched config's join and fetch errors are posted here from the
     * room thread.
     */
    private Handler mainHandler;

    /**
     * Read only when a config has been fetched, so a proxy set after that point reaches the next
     * join, not the current one.
     */
    private NRtcNetworkProxy networkProxy = null;

    private String logPath;
    /**
     * Written by fetchChannelInfo on the room thread and read by onJoinedChannel and rate on other
     * threads, hence volatile; it stays 0 until a config is fetched.
     */
    private volatile long channelId;

    // status check
    private AtomicInteger joinState;
    // The latest join's request; a fetched config is used only by that join.
    private volatile ChannelInfoRequest joinRequest;
    /**
     * Taken with elapsedRealtime at the start of joinChannel and handed to engine.joinChannel by
     * joinEngine.
     */
    private long joinStartTime;
    private NRtcDebugBridge debugBridge;

    /**
     * Requires a non-null context and callback; a failed check is logged and rethrown as a plain
     * Exception with only the message, and engineConfig must be non-null because it is read
     * directly.
     */
    public NRtcImpl(Context context, String appKey, String logPath, NRtcCallback callback, com.netease.nrtc.sdk.EngineConfig engineConfig) throws Exception {
        try {
            Preconditions.checkArgument(context != null, "Context is null");
            Preconditions.checkArgument(callback != null, "Callback is null");
        } catch (Exception e) {
            Log.e("NRtcImpl", "exception -> " + e);
            throw new Exception(e.getMessage());
        }

        // A dev build gets a DebugEventBridge and any other build a NoOpDebugBridge; the same
        // bridge is put in the static EngineGlobals.debugBridge, which the newest instance
        // overwrites.
        this.debugBridge = DeviceEnvUtils.isDevBuild()
            ? new DebugEventBridge()
            : new NoOpDebugBridge();
        EngineGlobals.debugBridge = debugBridge;

        // Join state starts at 1, the only state from which joinChannel proceeds.
        this.joinState = new AtomicInteger(1);
        this.callback = callback;
        this.appKey = appKey;
        // Must be assigned before resolveLogDir runs, since its fallback directories are taken
        // from appContext.
        this.appContext = context.getApplicationContext();
        this.logPath = resolveLogDir(logPath);
        // The app's addresses reach the engine as RtcServerAddresses.
        RtcServerAddresses addresses = convertAddresses(engineConfig.getServerAddresses(), appContext);
        // The engine is given this object as its event handler, so the engine's events come back
        // through the IRtcEventHandler methods below.
        this.engine = IRtcEngine.create(appContext, this.appKey, this.logPath, new EngineConfig.Builder()
                .osType(engineConfig.getOsType()).lowEnergy(engineConfig.isLowEnergy())
                .serverAddresses(addresses).build(), this);
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Runs after the engine is built; a non-empty manifest value replaces the static URL, and
        // the address check below may replace it again, so app-given addresses win over the
        // manifest.
        readServerFromMetaData();

        if (addresses != null) {
            // Only a value accepted by isHttpUrl replaces the URL or the net-detect server; any
            // other value leaves them as they were.
            if (NrtcMiscUtils.isHttpUrl(addresses.channelServer)) {
                channelInfoUrl = addresses.channelServer;
            }
            if (NrtcMiscUtils.isHttpUrl(addresses.netDetectServer)) {
                INetDetectEngine.setCustomNetDetectServer(addresses.netDetectServer);
            }
            // Passed on as given, with no http check and even when empty.
            LoginConfigFetcher.setRejoinUrl(addresses.reLoginConfigServer);
        }
    }

    // Without addresses from the app, the privatization config's addresses are used.
    private static RtcServerAddresses convertAddresses(NRtcServerAddresses addresses, Context context) {
        if (addresses == null) {
            return RtcPrivatizationConfig.getServerAddress(context);
        }
        // Field-by-field copy; a field added to both address classes must also be copied here or
        // the engine never receives it.
        RtcServerAddresses serverAddresses = new RtcServerAddresses();
        serverAddresses.channelServer = addresses.channelServer;
        serverAddresses.compatServer = addresses.compatServer;
        serverAddresses.functionServer = addresses.functionServer;
        serverAddresses.netDetectServer = addresses.netDetectServer;
        serverAddresses.roomServer = addresses.roomServer;
        serverAddresses.statisticsServer = addresses.statisticsServer;
        serverAddresses.nosLbsServer = addresses.nosLbsServer;
        serverAddresses.nosDefaultUploadSever = addresses.nosDefaultUploadSever;
        serverAddresses.nosTokenServer = addresses.nosTokenServer;
        serverAddresses.reLoginConfigServer = addresses.reLoginConfigServer;
        serverAddresses.eventReportServer = addresses.eventReportServer;
        return serverAddresses;
    }

    /**
     * Returns the absolute path of the requested directory when it can be created; otherwise a
     * "log" directory, the app's external files one when it exists and WRITE_EXTERNAL_STORAGE is
     * granted, else the private one from getDir. An exception while creating the requested
     * directory is swallowed and leads to the fallback.
     */
    private String resolveLogDir(String requestPath) {
        String resolvedPath = null;
        if (StringUtils.isNotEmpty(requestPath)) {
            try {
                File dir = new File(requestPath);
                FileUtils.ensureDirectory(dir);
                resolvedPath = dir.getAbsolutePath();
            } catch (Exception e) {
                // ignore
            }
        }
        if (StringUtils.isEmpty(resolvedPath)) {
            File externalDir = appContext.getExternalFilesDir("log");
            if (externalDir != null) {
                PackageManager pm = appContext.getPackageManager();
                // -1 is PackageManager.PERMISSION_DENIED, so without the storage permission the
                // private directory is used instead.
                if (-1 == pm.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, appContext.getPackageName())) {
                    // no permission for sdcard
                    externalDir = appContext.getDir("log", Context.MODE_PRIVATE);
                }
            } else {
                // getExternalFilesDir returns null when shared storage is unavailable, so the
                // private directory is the only choice here.
                externalDir = appContext.getDir("log", Context.MODE_PRIVATE);
            }
            resolvedPath = externalDir.getAbsolutePath();
        }
        return resolvedPath;
    }

    /**
     * 读取AndroidManifest中配置的服务器地址
     */
    private void readServerFromMetaData() {
        // Any failure while reading the manifest is caught as Throwable and logged, leaving
        // channelInfoUrl unchanged.
        try {
            ApplicationInfo appInfo = appContext.getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(),
                            PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                String addr = appInfo.metaData.getString("com.netease.nrtc.server");
                if (StringUtils.isNotEmpty(addr)) {
                    channelInfoUrl = addr;
                }
            }
        } catch (Throwable e) {
            Trace.logError(TAG, e.getMessage());
        }
    }

    @Override
    public int setChannelProfile(int profile) {
        // Like most forwarding methods, returns RtcCode.ERR_UNINITIALIZED after dispose instead of
        // touching the null engine.
        if (engine == null) {
            return RtcCode.ERR_UNINITIALIZED;
        }
        return engine.setChannelProfile(profile);
    }

    @Override
    public int setVideoQualityStrategy(int strategy) {
        if (engine == null) {
            return RtcCode.ERR_UNINITIALIZED;
        }
        return engine.setVideoQualityStrategy(strategy);
    }

    /**
     * Returns the engine's dispose result, or 0 if already disposed; a second call only clears the
     * debug listeners again. Afterwards forwarding methods return their not-initialized codes and
     * engine events reach no app callback.
     */
    @SuppressLint("NewApi")
    @Override
    public int dispose() throws IllegalStateException {
        int ret = 0;
        if (engine != null) {
            ret = engine.dispose();
        }
        debugBridge.clearListeners();
        engine = null;
        callback = null;
        return ret;
    }

    @Override
    public void setNetworkProxy(NRtcNetworkProxy proxy) {
        this.networkProxy = proxy;
    }

    @Override
    public NRtcNetworkProxy getNetworkProxy() {
        return networkProxy;
    }

    /**
     * applyParameters runs first so the keys this class handles are captured, with the p2p and
     * private-server keys taken out, before the raw set goes to the engine; with no engine the
     * values are still stored here for the next join.
     */
    @Override
    public void setParameters(NRtcParameters rtcParams) throws IllegalArgumentException {
        Preconditions.checkArgument(rtcParams != null, "parameters is null");
        applyParameters(rtcParams);
        if (engine != null) {
            engine.setParameters(rtcParams.getRawParameters());
        }
    }

    /**
     * Wraps the one key in a fresh NRtcParameters and takes the same path as setParameters;
     * checkNotNull rejects a null key, while a null value is passed on.
     */
    @Override
    public <T> void setParameter(NRtcParameters.Key<T> key, T value) throws IllegalArgumentException {
        Preconditions.checkNotNull(key, "key is null");
        NRtcParameters rtcParams = new NRtcParameters();
        rtcParams.set(key, value);
        applyParameters(rtcParams);
        if (engine != null) {
            engine.setParameters(rtcParams.getRawParameters());
        }
    }

    /**
     * Only keys present in the set are touched, so a partial set leaves the other fields as they
     * were.
     */
    private void applyParameters(NRtcParameters rtcParams) {
        // ----------------------------------------------- 由NRtcImpl处理的
        RtcParameters rawParams = rtcParams.getRawParameters();
        // The multi-mode, live-mode and three recording keys are stored here and left in the raw
        // set as well.
        if (rawParams.containsKey("key_session_multi_mode")) {
            this.sessionMultiMode = rtcParams.getBoolean(NRtcParameters.KEY_SESSION_MULTI_MODE);
        }

        if (rawParams.containsKey("key_server_audio_record")) {
            this.serverAudioRecord = rtcParams.getBoolean(NRtcParameters.KEY_SERVER_AUDIO_RECORD);
        }

        if (rawParams.containsKey("key_server_video_record")) {
            this.serverVideoRecord = rtcParams.getBoolean(NRtcParameters.KEY_SERVER_VIDEO_RECORD);
        }

        if (rawParams.containsKey("key_server_record_speaker")) {
            this.serverRecordSpeaker = rtcParams.getBoolean(NRtcParameters.KEY_SERVER_RECORD_SPEAKER);
        }

        if (rawParams.containsKey("key_session_live_mode")) {
            this.liveMode = rtcParams.getBoolean(NRtcParameters.KEY_SESSION_LIVE_MODE);
        }

        if (rawParams.containsKey("key_net_p2p")) {
            // Taken out of the raw set after being stored; fetchChannelInfo applies it to the
            // fetched config.
            this.p2pEnabled = rawParams.getBoolean("key_net_p2p");
            rawParams.removeParameters("key_net_p2p");
        }

        if (rawParams.containsKey("key_session_private_server")) {
            // Taken as given, without the isHttpUrl check the constructor applies, and it changes
            // the URL for every instance.
            channelInfoUrl = rawParams.getString("key_session_private_server");
            rawParams.removeParameters("key_session_private_server");
        }
    }

    /**
     * Returns null after dispose; a null request is passed to the engine as null.
     */
    @Override
    public NRtcParameters getParameters(NRtcParameters reqRtcParams) {
        NRtcParameters rtcParams = null;
        if (engine != null) {
            rtcParams = new NRtcParameters();
            RtcParameters reqParams = (reqRtcParams == null ? null : reqRtcParams.getRawParameters());
            RtcParameters rawParams = engine.getParameters(reqParams);
            rtcParams.setRawParameters(rawParams);
        }
        return rtcParams;
    }

    /**
     * Builds a request naming one key and returns its value, or null after dispose or when the
     * engine's answer lacks the key; the unchecked cast relies on the engine storing a value of
     * the key's type.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getParameter(NRtcParameters.Key<T> requestKey) {
        T result = null;
        NRtcParameters rtcParams = new NRtcParameters();
        rtcParams.setRequestKey(requestKey);
        rtcParams = getParameters(rtcParams);
        if (rtcParams != null && rtcParams.containsKey(requestKey)) {
            result = rtcParams.get(requestKey);
        }
        return result;
    }

    @Override
    public int enableVideo() {
        if (engine == null) {
            return RtcCode.ERR_UNINITIALIZED;
        }
        return engine.enableVideo();
    }

    @Override
    public int disableVideo() {
        if (engine == null) {
            return RtcCode.ERR_UNINITIALIZED;
        }
        return engine.disableVideo();
    }

    @Override
    public int startVideoPreview() {
        if (engine == null) {
            return RtcCode.ERR_UNINITIALIZED;
        }
        return engine.startVideoPreview();
    }

    @Override
    public int setupVideoCapturer(IVideoCapturer capturer) {
        if (engine == null) {
            return RtcCode.ERR_UNINITIALIZED;
        }
        return engine.setupVideoCapturer(capturer);
    }

    /**
     * A 0 result only means the request was queued; the join outcome comes later through
     * onJoinedChannel or onError. An empty name or uid 0 gives ILLEGAL_ARGUMENT, and any state but
     * 1, such as a second call before leaveChannel, gives ILLEGAL_STATUS.
     */
    @Override
    public int joinChannel(String token, String name, long uid) {
        Trace.logInfo(TAG, "joinChannel, name = " + name + ", uid = " + uid);
        // Recorded before validation, so a rejected call still overwrites the start time of a join
        // in progress.
        this.joinStartTime = SystemClock.elapsedRealtime();
        if (StringUtils.isEmpty(name)) {
            Trace.logError(TAG, "joinChannel error: channel name is empty!");
            return RtcCode.ILLEGAL_ARGUMENT;
        }
        if (uid == 0) {
            Trace.logError(TAG, "joinChannel error: uid == 0!");
            return RtcCode.ILLEGAL_ARGUMENT;
        }
        // The compare-and-set lets only one of two racing calls start a join; the other gets
        // ILLEGAL_STATUS.
        if (!joinState.compareAndSet(1, 2)) {
            Trace.logError(TAG, "joinChannel error: statue illegal!");
            return RtcCode.ILLEGAL_STATUS;
        }
        return startJoin(token, name, uid);
    }

    @Override
    public int stopVideoPreview() {
        if (engine == null) {
            return RtcCode.ERR_UNINITIALIZED;
        }
        return engine.stopVideoPreview();
    }

    /**
     * Only state 3, set by joinEngine, leads to engine.leaveChannel and a 0 result; any other
     * state, or a disposed engine, returns -500. The state goes back to 1 in every case, and a
     * join still waiting for its config is not stopped here, though joinEngine only calls the
     * engine in state 2.
     */
    @Override
    public int leaveChannel() {
        int ret = -500;
        if (joinState.compareAndSet(3, 4)) {
            if (engine != null) {
                engine.leaveChannel();
                ret = 0;
            }
        }
        joinState.set(1);
        return ret;
    }

    @Override
    public int setRole(int role) {
        if (engine == null) {
            return RtcCode.ERR_UNINITIALIZED;
        }
        return engine.setRole(role);
    }

    @Override
    public int getRole() {
        int role = 0;
        if (engine != null) {
            role = engine.getRole();
        }
        return role;
    }

    @Override
    public int muteLocalAudioStream(boolean mute) {
        if (engine == null) {
            return RtcCode.ERR_UNINITIALIZED;
        }
        return engine.muteLocalAudioStream(mute);
    }

    @Override
    public boolean localAudioStreamMuted() {
        return engine == null ? false : engine.localAudioStreamMuted();
    }

    @Override
    public int muteRemoteAudioStream(long uid, boolean mute) {
        if (engine == null) {
            return RtcCode.ERR_UNINITIALIZED;
        }
        return engine.muteRemoteAudioStream(uid, mute);
    }

    @Override
    public int muteAllRemoteAudioStream(boolean mute) {
        // Uses uid -1L, the same uid allRemoteAudioStreamMuted queries, so the two stay paired.
        return muteRemoteAudioStream(-1L, mute);
    }

    @Override
    public boolean remoteAudioStreamMuted(long uid) {
        return engine == null ? false : engine.remoteAudioStreamMuted(uid);
    }

    @Override
    public boolean allRemoteAudioStreamMuted() {
        return remoteAudioStreamMuted(-1L);
    }

    @Override
    public void selectAudioDevice(int device) {
        if (engine != null) {
            engine.selectAudioDevice(device);
        }
    }

    /**
     * After the engine reports 0, the speakerphone state is read back; for example
     * setSpeaker(true) with a 0 result but isSpeakerphoneOn false returns -1.
     */
    @Override
    public int setSpeaker(boolean on) {
        if (engine == null) {
            return RtcCode.ERR_UNINITIALIZED;
        }
        int ret = engine.setSpeakerphoneOn(on);
        if (ret == 0) {
            ret = (speakerEnabled() == on ? 0 : -1);
        }
        return ret;
    }

    @Override
    public boolean speakerEnabled() {
        return engine == null ? false : engine.isSpeakerphoneOn();
    }

    @Override
    public int setMicrophoneMute(boolean muted) {
        if (engine == null) {
            return RtcCode.ERR_UNINITIALIZED;
        }
        return engine.setMicrophoneMute(muted);
    }

    @Override
    public boolean isMicrophoneMute() {
        return engine == null ? false : engine.isMicrophoneMute();
    }

    @Override
    public int setupLocalVideoRenderer(IVideoRender render, int zOrder, boolean mirror) {
        if (engine == null) {
            return RtcCode.ERR_UNINITIALIZED;
        }
        return engine.setupLocalVideoRenderer(render, zOrder, mirror);
    }

    @Override
    public int setupRemoteVideoRenderer(IVideoRender render, long uid, int zOrder, boolean mirror) {
        if (engine == null) {
            return RtcCode.ERR_UNINITIALIZED;
        }
        return engine.setupRemoteVideoRenderer(render, uid, zOrder, mirror);
    }

    @Override
    public int muteLocalVideoStream(boolean mute) {
        if (engine == null) {
            return RtcCode.ERR_UNINITIALIZED;
        }
        return engine.muteLocalVideoStream(mute);
    }

    @Override
    public boolean localVideoStreamMuted() {
        return engine == null ? false : engine.localVideoStreamMuted();
    }

    @Override
    public int muteRemoteVideoStream(long uid, boolean mute) {
        if (engine == null) {
            return RtcCode.ERR_UNINITIALIZED;
        }
        return engine.muteRemoteVideoStream(uid, mute);
    }

    @Override
    public boolean remoteVideoStreamMuted(long uid) {
        return engine == null ? false : engine.remoteVideoStreamMuted(uid);
    }

    /**
     * After dispose the caller's callback gets -501 at once on the calling thread; otherwise the
     * engine gets a MainAreaCallback holding this object and the caller's callback.
     */
    @Override
    public void setAsMainArea(long uid, NRtcRoomServerCallback callback) {
        if (engine == null) {
            if (callback != null) {
                callback.onResult(-501, "mEngine == null");
            }
        } else {
            engine.setAsMainArea(uid, new MainAreaCallback(this, callback));
        }
    }

    @Override
    public boolean registerRemoteAudioCallBack(long uid, IRemoteAudioCallBack remoteIACB) {
        return engine == null ? false : engine.registerRemoteAudioCallBack(uid, remoteIACB);
    }

    @Override
    public boolean registerPlayAudioCallBack(IPlayAudioCallBack playAudioCallBack) {
        return engine == null ? false : engine.registerPlayAudioCallBack(playAudioCallBack);
    }

    @Override
    public int getConnectStatus() {
        // -501 here and in the recording, mixing and effect methods is the same code setAsMainArea
        // reports with the message mEngine == null.
        return engine == null ? -501 : engine.getConnectStatus();
    }

    @Override
    public int switchCommunicateMode(int mode) {
        return engine == null ? -501 : engine.switchCommunicateMode(mode);
    }

    @Override
    public void rate(int totalRate, String reason) {
        // Uses the channel id of the last fetched config, 0 if none was fetched, and the resolved
        // log directory; it works even after dispose.
        FeedbackReporter.feedback(appContext, this.channelId, logPath, totalRate, reason);
    }

    /**
     * Returns -1 after dispose, as the publish and subscribe methods below do, rather than -501 or
     * ERR_UNINITIALIZED.
     */
    @Override
    public int setAutoPublish(boolean autoPublishVideo, boolean autoPublishAudio) {
        if (engine == null) {
            return -1;
        }
        return engine.setAutoPublish(autoPublishVideo, autoPublishAudio);
    }

    @Override
    public boolean isAutoPublishVideo() {
        return engine == null ? false : engine.isAutoPublishVideo();
    }

    @Override
    public int publishVideo() {
        return engine == null ? -1 : engine.publishVideo();
    }

    @Override
    public int unpublishVideo() {
        return engine == null ? -1 : engine.unpublishVideo();
    }

    @Override
    public boolean isAutoSubscribeVideo() {
        return engine == null ? false : engine.isAutoSubscribeVideo();
    }

    @Override
    public boolean isAutoSubscribeAudio() {
        return engine == null ? false : engine.isAutoSubscribeAudio();
    }

    @Override
    public int setLocalVideoSimulcastModel(int model) {
        return engine == null ? -1 : engine.setLocalVideoSimulcastModel(model);
    }

    @Override
    public int subscribeVideo(long uid, int resolution) {
        return engine == null ? -1 : engine.subscribeVideo(uid, resolution);
    }

    @Override
    public int unsubscribeVideo(long uid) {
        return engine == null ? -1 : engine.unsubscribeVideo(uid);
    }

    @Override
    public int subscribeActiveAudio() {
        return engine == null ? -1 : engine.subscribeActiveAudio();
    }

    @Override
    public int unsubscribeActiveAudio() {
        return engine == null ? -1 : engine.unsubscribeActiveAudio();
    }

    @Override
    public int setPublishFallbackOption(int option) {
        return engine == null ? -1 : engine.setPublishFallbackOption(option);
    }

    @Override
    public int startAVRecording(long uid) {
        return engine == null
                ? -501
                : engine.startAVRecording(uid);
    }

    @Override
    public int stopAVRecording(long uid) {
        return engine == null
                ? -501
                : engine.stopAVRecording(uid);
    }

    @Override
    public int startAudioRecording() {
        return engine == null
                ? -501
                : engine.startAudioRecording();
    }

    @Override
    public int startAudioRecording(int sampleRate) {
        return engine == null
                ? -501
                : engine.startAudioRecording(sampleRate);
    }

    @Override
    public int stopAudioRecording() {
        return engine == null
                ? -501
                : engine.stopAudioRecording();
    }

    @Override
    public int takeSnapshot(long uid) {
        return engine == null
            ? -501
            : engine.takeSnapshot(uid);
    }

    @Override
    public int startAudioMixing(String filepath, boolean loopback, boolean replace, int cycles, float volume) {
        return engine == null
                ? -501
                : engine.startAudioMixing(filepath, loopback, replace, cycles, volume);
    }

    @Override
    public int setAudioMixingPlaybackVolume(float volume) {
        return engine == null
                ? -501
                : engine.setAudioMixingPlaybackVolume(volume);
    }

    @Override
    public int setAudioMixingSendVolume(float volume) {
        return engine == null
                ? -501
                : engine.setAudioMixingSendVolume(volume);
    }

    @Override
    public int seekAudioMixing(long pos) {
        return engine == null
                ? -501
                : engine.seekAudioMixing(pos);
    }

    @Override
    public int stopAudioMixing() {
        return engine == null
                ? -501
                : engine.stopAudioMixing();
    }

    @Override
    public int resumeAudioMixing() {
        return engine == null
                ? -501
                : engine.resumeAudioMixing();
    }

    @Override
    public int pauseAudioMixing() {
        return engine == null
                ? -501
                : engine.pauseAudioMixing();
    }

    @Override
    public int updateSharedEGLContext(EGLContext sharedEGLContext) {
        return engine == null
                ? -501
                : engine.updateSharedEGLContext(sharedEGLContext);
    }

    @Override
    public int updateSharedEGLContext(android.opengl.EGLContext sharedEGLContext) {
        return engine == null
            ? -501
            : engine.updateSharedEGLContext(sharedEGLContext);
    }

    @Override
    public int setExternalAudioSource(boolean enabled) {
        return engine == null
            ? -501
            : engine.setExternalAudioSource(enabled);
    }

    @Override
    public int pushExternalAudioData(byte[] data, int sampleRate, int channels, int sourceId, int bytesPerSample, boolean isOverSeas) throws NullPointerException, IllegalArgumentException {
        return engine == null
            ? -501
            : engine.pushExternalAudioData(data, sampleRate, channels, sourceId, bytesPerSample, isOverSeas);
    }

    @Override
    public int startPlayCapturedAudio() {
        return engine == null
            ? -501
            : engine.startPlayCapturedAudio();
    }

    @Override
    public int stopPlayCapturedAudio() {
        return engine == null
            ? -501
            : engine.stopPlayCapturedAudio();
    }

    @Override
    public int setPlayCapturedAudioVolume(float volume) {
        return engine == null
            ? -501
            : engine.setPlayCapturedAudioVolume(volume);
    }

    @Override
    public int setExternalAudioMixingStream(boolean enabled, boolean needPlay, boolean needPush) {
        return engine == null
            ? -501
            : engine.setExternalAudioMixingStream(enabled, needPlay, needPush);
    }

    @Override
    public int pushExternalAudioMixingStream(byte[] data, int sampleRate, int channels, int bytesPerSample) {
        return engine == null
            ? -501
            : engine.pushExternalAudioMixingStream(data, sampleRate, channels, bytesPerSample);
    }

    @Override
    public NRtcDebugBridge getDebugBridge() {
        return debugBridge;
    }

    @Override
    public void preloadAudioEffect(final int effectId, final String filepath) {
        // With no return value, a call after dispose is dropped without any error reaching the
        // app.
        if (engine != null) {
            engine.preloadAudioEffect(effectId, filepath);
        }
    }

    @Override
    public int playAudioEffect(final int effectId, int loopCount, boolean sendRemote, float volume) {
        return engine == null
            ? -501
            : engine.playAudioEffect(effectId, loopCount, sendRemote, volume);
    }

    @Override
    public int stopPlayAudioEffect(int effectId) {
        return engine == null
            ? -501
            : engine.stopPlayAudioEffect(effectId);
    }

    // ////////////////////////////////////
    // -- ----------- 调用服务器获取config ----------
    // ////////////////////////////////////

    private int startJoin(String token, String channelName, long uid) {
        // The token is the first constructor argument, which ChannelInfoRequest keeps as
        // appSecret, and the channel name the second; the request is stored as joinRequest before
        // posting, so scheduleJoin can tell this join's config from an older one.
        ChannelInfoRequest req = new ChannelInfoRequest(token, channelName, uid, this.appKey, sessionMultiMode, liveMode);
        joinRequest = req;
        Handler handler = SharedMiscThread.getRoomMisc().getHandler();
        // Posted as a JoinRequestTask to the room misc thread's handler, away from the caller's
        // thread.
        BackgroundExecutor.post(handler, new JoinRequestTask(this, req));
        return 0;
    }

    /**
     * Blocks its thread through up to four HTTP attempts and the sleeps between them, so it must
     * not run on the main thread. On success it completes the RtcConfig and passes it to
     * scheduleJoin; on failure it posts a ReportErrorTask with type 1 and code -1 (no URL), -2 (no
     * response), the HTTP status, -3 (unparsable body) or the config's own result code.
     */
    private void fetchChannelInfo(ChannelInfoRequest req) {
        Trace.logInfo(TAG, "request with req");
        HttpClient.HttpResponse response = null;

        boolean requestFailed = false;
        String failedReason = "";
        int errCode = 0;
        // Starts at -1 so the first pass raises it to 0 and sends without waiting.
        int requestTimes = -1;
        // up to four attempts with growing delays until the server answers 200
        do {
            if (response == null || response.statusCode != 200) {
                // Attempts are numbered 0 to 3; after the fourth failure the loop exits keeping
                // the last response. The wait is 0 before attempt 0 and 400 times 2 to the attempt
                // number after, so 800, 1600 and 3200 ms before attempts 1, 2 and 3.
                if (requestTimes == 3) {
                    break;
                }
                requestTimes++;
                int sleepTime = (requestTimes == 0 ? 0 : 400);
                sleepTime = sleepTime * (int) Math.pow(2, requestTimes);
                Trace.logInfo(TAG, "request rtc info delay: " + sleepTime);
                if (sleepTime > 0) {
                    try {
                        // An interrupt only cuts the wait short; the attempt still runs.
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                break;
            }
            // Rebuilt on each attempt, so curtime and any computed checksum are fresh every time
            // and a changed channelInfoUrl takes effect on the next attempt.
            String url = req.buildUrl(appContext);
            if (TextUtils.isEmpty(url)) {
                requestFailed = true;
                errCode = -1;
                failedReason = "encode query failed";
                break;
            }
            // 5000 is passed as the per-request timeout; a non-200 or null response sends the loop
            // back to the retry check.
            response = HttpClient.get(url, 5000);
        } while (true);

        // A URL failure has already set its code and reason; the other branches classify the last
        // response.
        if (requestFailed) {
            // have error
        } else if (response == null) {
            requestFailed = true;
            errCode = -2;
            failedReason = "http response is null";
        } else if (response.statusCode != 200) {
            requestFailed = true;
            errCode = response.statusCode;
            failedReason = "http failed ->" + response.statusCode;
        } else {
            RoomConfigParser config = null;
            String parseExp = "";
            try {
                // A parse exception leaves config null and its message goes into the failure
                // reason.
                config = new RoomConfigParser(response.body);
            } catch (Exception e) {
                parseExp = e.getMessage();
                // ignore
            }
            if (config == null) {
                requestFailed = true;
                errCode = -3;
                failedReason = "parse config failed " + parseExp;
            } else if (config.getResultCode() != 200) {
                requestFailed = true;
                errCode = config.getResultCode();
                failedReason = "get config ->" + config.getResultCode() + " # " + config.getResultDesc();
            } else {
                RtcConfig rtcCfg = config.getConfig();

                // channelId comes from the server config, and onJoinedChannel and rate report this
                // value.
                channelId = rtcCfg.channel;
                // The user id is the caller's uid, and the user types and encrypt_type get the
                // same fixed values on each successful fetch.
                rtcCfg.userId = req.uid;
                rtcCfg.userType = 3;
                rtcCfg.peerUserType = 3;
                rtcCfg.encrypt_type = 0;

                // Example: serverAudioRecord true with isRecordEnabled false stores false, and
                // that false is what the engine receives.
                serverAudioRecord = serverAudioRecord && config.isRecordEnabled();
                serverVideoRecord = serverVideoRecord && config.isRecordEnabled();
                serverRecordSpeaker = serverRecordSpeaker && config.isRecordEnabled();
                RtcParameters rtcParams = new RtcParameters();
                rtcParams.setObject("key_server_audio_record", serverAudioRecord);
                rtcParams.setObject("key_server_video_record", serverVideoRecord);
                rtcParams.setObject("key_server_record_speaker", serverRecordSpeaker);

                // Only a disabled p2p setting is written into the config.
                if (!p2pEnabled && DeviceEnvUtils.isSdkPackage(appContext)) {
                    rtcCfg.p2p = p2pEnabled;
                }

                // 网络代理设置
                if (networkProxy != null) {
                    // The app's proxy is copied field by field into the engine's own
                    // RtcNetworkProxy type.
                    RtcNetworkProxy proxy = new RtcNetworkProxy();
                    proxy.scheme = networkProxy.scheme;
                    proxy.userName = networkProxy.userName;
                    proxy.userPassword = networkProxy.userPassword;
                    proxy.host = networkProxy.host;
                    proxy.port = networkProxy.port;
                    rtcCfg.networkProxy = proxy;
                }

                // engine is read once into a local so the null check and the call use the same
                // reference even if dispose clears the field on another thread.
                IRtcEngine currentEngine = engine;
                if (currentEngine != null) {
                    // The recording flags are set on the engine before the join is posted.
                    currentEngine.setParameters(rtcParams);
                }
                // success call
                scheduleJoin(req, rtcCfg);
            }
        }

        if (requestFailed) {
            Trace.logError(TAG, "joint channel error {" + failedReason + "}");
            if (mainHandler != null) {
                // Posted to the main looper, like the join itself, instead of being reported from
                // the room thread.
                mainHandler.post(new ReportErrorTask(this, 1, errCode));
            }
        }
    }

    /**
     * The JoinEngineTask is built now but runs on the main looper only if req is still joinRequest
     * at that time. The test compares references, so even a newer request for the same channel and
     * uid supersedes this one.
     */
    private void scheduleJoin(ChannelInfoRequest req, RtcConfig config) {
        JoinEngineTask task = new JoinEngineTask(this, config);
        BackgroundExecutor.post(mainHandler, () -> {
            // A join left and made again meanwhile drops the older join's config.
            if (req == joinRequest) {
                task.run();
            }
        });
    }

    /**
     * After dispose the error is dropped and not logged.
     */
    private void notifyError(int errorType, int errorCode) {
        if (callback != null) {
            Trace.logError(TAG, "onError(" + errorType + "#" + errorCode + ")");
            callback.onError(errorType, errorCode);
        }
    }

    @Override
    public void onJoinedChannel(int code, String sid, String module, int elapsed) {
        // Any code other than 200 becomes onError with type 2 and that code; success reports the
        // channelId from the fetched config, passing module before sid, the reverse of this
        // method's order.
        if (code != 200) {
            notifyError(2, code);
        } else if (callback != null) {
            callback.onJoinedChannel(channelId, module, sid, elapsed);
        }
    }

    @Override
    public void onLeaveChannel(SessionStats stats) {
        if (callback != null) {
            callback.onLeftChannel(stats);
        }
    }

    @Override
    public void onUserJoined(long uid) {
        if (callback != null) {
            callback.onUserJoined(uid);
        }
    }

    @Override
    public void onUserLeave(long uid, RtcStats stats, int rtcEvent) {
        if (callback != null) {
            callback.onUserLeft(uid, stats, rtcEvent);
        }
    }

    @Override
    public void onProtocolIncompatible(int status) {
        // Status 0 maps to 11002 and any other to 11003, both as error type 3.
        notifyError(3, status == 0 ? 11002 : 11003);
    }

    @Override
    public void onDisconnectServer(int reason) {
        // Reasons 1, 2 and 3 map to 11001, 11004 and 11005; any other reason also gets 11001, all
        // as error type 3.
        switch (reason) {
            case 1:
                notifyError(3, 11001);
                break;
            case 2:
                notifyError(3, 11004);
                break;
            case 3:
                notifyError(3, 11005);
                break;
            default:
                notifyError(3, 11001);
                break;
        }
    }

    @Override
    public void onNetworkQuality(long uid, int quality, NetStats stats) {
        if (callback != null) {
            callback.onNetworkQuality(uid, quality, stats);
        }
    }

    @Override
    public void onCallEstablished() {
        if (callback != null) {
            callback.onCallEstablished();
        }
    }

    /**
     * The engine asks for fresh login addresses: the rejoin server's answer goes back to its
     * login. A failed fetch leaves the engine's config as it is.
     */
    @Override
    public void onReloginCallback(int code, RtcConfig newLoginConfig) {
        LoginConfigFetcher.getInstance().fetchConfig(appKey, newLoginConfig, (resultCode, config) -> {
            // engine is checked when the result callback runs, since dispose may have cleared it
            // by then; the code given by the engine is not used.
            if (resultCode == 200 && engine != null) {
                engine.setNewLoginConfig(config);
            }
        });
    }

    @Override
    public void onDeviceEvent(int code, String desc) {
        if (callback != null) {
            callback.onDeviceEvent(code, desc);
        }
    }

    @Override
    public void onVideoFpsReported(long uid, int fps) {
        if (callback != null) {
            callback.onVideoFpsReported(uid, fps);
        }
    }

    @Override
    public void onFirstVideoFrameRendered(long uid) {
        if (callback != null) {
            callback.onFirstVideoFrameRendered(uid);
        }
    }

    @Override
    public void onVideoCapturerStarted(boolean success) {
        if (callback != null) {
            callback.onVideoCapturerStarted(success);
        }
    }

    @Override
    public void onVideoCapturerStopped() {
        if (callback != null) {
            callback.onVideoCapturerStopped();
        }
    }

    @Override
    public void onVideoFrameResolutionChanged(long uid, int width, int height, int rotationDegree) {
        if (callback != null) {
            callback.onVideoFrameResolutionChanged(uid, width, height, rotationDegree);
        }
    }

    @Override
    public void onUserMuteAudio(long uid, boolean audioMuted) {
        if (callback != null) {
            callback.onUserMuteAudio(uid, audioMuted);
        }
    }

    @Override
    public void onUserMuteVideo(long uid, boolean videoMuted) {
        if (callback != null) {
            callback.onUserMuteVideo(uid, videoMuted);
        }
    }

    @Override
    public void onUserEnableVideo(long uid, boolean videoEnabled) {
        if (callback != null) {
            callback.onUserEnableVideo(uid, videoEnabled);
        }
    }

    @Override
    public void onAVRecordingStart(long uid, String videoPath) {
        // Recording, snapshot and low-storage events reach only a callback implementing
        // NRtcCallbackEx; for others they are dropped, some with an error log.
        NRtcCallbackEx callbackEx = getCallbackEx();

        if (callbackEx != null) {
            callbackEx.onAVRecordingStart(uid, videoPath);
        }
    }

    @Override
    public void onAudioRecordingStart(String path) {
        NRtcCallbackEx callbackEx = getCallbackEx();

        if (callbackEx != null) {
            callbackEx.onAudioRecordingStart(path);
        }
    }

    @Override
    public void onAVRecordingCompletion(long uid, String videoPath) {
        NRtcCallbackEx callbackEx = getCallbackEx();

        if (callbackEx != null) {
            callbackEx.onAVRecordingCompletion(uid, videoPath);
        }
    }

    @Override
    public void onAudioRecordingCompletion(String path) {
        NRtcCallbackEx callbackEx = getCallbackEx();

        if (callbackEx != null) {
            callbackEx.onAudioRecordingCompletion(path);
        } else {
            Trace.logError(TAG, "onAudioRecordingCompletion: Unable to find a callback");
        }
    }

    @Override
    public void onAudioMixingEvent(int event) {
        if (callback != null) {
            // Mixing events go out as device events, with text from mixingEventMessage.
            callback.onDeviceEvent(event, NRtcImpl.mixingEventMessage(event));
        }
    }

    @Override
    public void onAudioMixingProgressUpdated(long position, long total) {
        if (callback != null) {
            callback.onAudioMixingProgressUpdated(position, total);
        }
    }

    @Override
    public void onAudioEffectPreload(int effectId, int errorCode) {
        if (callback != null) {
            callback.onAudioEffectPreload(effectId, errorCode);
        }
    }

    @Override
    public void onAudioEffectPlayEvent(int effectId, int errorCode) {
        if (callback != null) {
            callback.onAudioEffectPlayEvent(effectId, errorCode);
        }
    }

    @Override
    public void onLowStorageSpaceWarning(long availSize) {
        NRtcCallbackEx callbackEx = getCallbackEx();

        if (callbackEx != null) {
            callbackEx.onLowStorageSpaceWarning(availSize);
        } else {
            Trace.logError(TAG, "onLowStorageSpaceWarning: Unable to find a callback");
        }
    }

    @Override
    public void onFirstVideoFrameAvailable(long uid) {
        if (callback != null) {
            callback.onFirstVideoFrameAvailable(uid);
        }
    }

    @Override
    public void onConnectionTypeChanged(int newConnectionType) {
        if (callback != null) {
            callback.onConnectionTypeChanged(newConnectionType);
        }
    }

    @Override
    public void onTakeSnapshotResult(long uid, boolean success, String filePath) {
        NRtcCallbackEx callbackEx = getCallbackEx();

        if (callbackEx != null) {
            callbackEx.onTakeSnapshotResult(uid, success, filePath);
        } else {
            Trace.logError(TAG, "onTakeSnapshotResult: Unable to find a callback");
        }
    }

    @Override
    public boolean onVideoFrameFilter(VideoFrame frame, VideoFrame[] outFrame, VideoFilterParameter parameter) {
        // Returns false after dispose, as the other video filter does.
        return callback == null ? false : callback.onVideoFrameFilter(frame, outFrame, parameter);
    }

    @Override
    public boolean onVideoFrameFilter(com.netease.nrtc.sdk.common.VideoFrame srcFrame, boolean maybeDualInput) {
        return callback == null ? false : callback.onVideoFrameFilter(srcFrame, maybeDualInput);
    }

    @Override
    public boolean onAudioFrameFilter(AudioFrame frame) {
        // Returns true after dispose, unlike the two video filters, which return false.
        return callback == null ? true : callback.onAudioFrameFilter(frame);
    }

    @Override
    public void onAudioDeviceChanged(int device, Set<Integer> availableDevices, boolean infoChanged) {
        if (callback != null) {
            callback.onAudioDeviceChanged(device, availableDevices, infoChanged);
        }
    }

    @Override
    public void onReportSpeaker(int effect, long[] uids, int[] volumes, int extra) {
        if (callback != null) {
            callback.onReportSpeaker(effect, uids, volumes, extra);
        }
    }

    @Override
    public void onSessionStats(SessionStats stats) {
        if (callback != null) {
            callback.onSessionStats(stats);
        }
    }

    @Override
    public void onLiveEvent(int event) {
        if (callback != null) {
            callback.onLiveEvent(event);
        }
    }

    @Override
    public void onPublishVideoResult(int reason) {
        if (callback != null) {
            callback.onPublishVideoResult(reason);
        }
    }

    @Override
    public void onUnpublishVideoResult(int reason) {
        if (callback != null) {
            callback.onUnpublishVideoResult(reason);
        }
    }

    @Override
    public void onSubscribeVideoResult(long uid, int resolution, int reason) {
        if (callback != null) {
            callback.onSubscribeVideoResult(uid, resolution, reason);
        }
    }

    @Override
    public void onUnsubscribeVideoResult(long uid, int resolution, int reason) {
        if (callback != null) {
            callback.onUnsubscribeVideoResult(uid, resolution, reason);
        }
    }

    @Override
    public void onRemotePublishVideo(long uid, int[] resolutions) {
        if (callback != null) {
            callback.onRemotePublishVideo(uid, resolutions);
        }
    }

    @Override
    public void onRemoteUnpublishVideo(long uid) {
        if (callback != null) {
            callback.onRemoteUnpublishVideo(uid);
        }
    }

    @Override
    public void onSubscribeAudioResult(int reason) {
        if (callback != null) {
            callback.onSubscribeAudioResult(reason);
        }
    }

    @Override
    public void onUnsubscribeAudioResult(int reason) {
        if (callback != null) {
            callback.onUnsubscribeAudioResult(reason);
        }
    }

    /**
     * Only 3102 and 3104 have text; any other event gets an empty message.
     */
    private static String mixingEventMessage(int event) {
        switch (event) {
            case 3102:
                return "audio mixing error";
            case 3104:
                return "audio mixing finished";
            default:
                return "";
        }
    }

    /**
     * Returns the callback only when it implements NRtcCallbackEx, else null, which also covers a
     * disposed instance.
     */
    private NRtcCallbackEx getCallbackEx() {
        NRtcCallbackEx callbackEx = null;

        if (callback != null && callback instanceof NRtcCallbackEx) {
            callbackEx = (NRtcCallbackEx) callback;
        }

        return callbackEx;
    }

    /**
     * Calls the engine only while joinState is 2. State 3 is set whenever the engine was called,
     * even on a non-zero result, so leaveChannel will still call engine.leaveChannel. A missing
     * engine, another state (such as 1 after a leave) or a non-zero result reports error type 3
     * with code -10.
     */
    final void joinEngine(RtcConfig config) {
        boolean ret = false;
        if (engine != null && joinState.get() == 2) {
            ret = (0 == engine.joinChannel(config, this.joinStartTime));
            joinState.set(3);
        }
        if (!ret) {
            Trace.logError(TAG, "joint channel return false , status = " + joinState.get());
            notifyError(3, -10);
        }
    }

    final void reportError(int errorType, int errorCode) {
        notifyError(errorType, errorCode);
    }

    /**
     * Entry to the blocking fetch; it must be run off the main thread.
     */
    final void runJoinRequest(ChannelInfoRequest req) {
        fetchChannelInfo(req);
    }

    /**
     * Moves a room-server result to the main looper; with no handler the result is dropped.
     * deliverRoomResult is the static step that invokes a non-null callback.
     */
    final void postRoomResult(NRtcRoomServerCallback callback, int resultCode, String resultDesc) {
        if (mainHandler != null) {
            mainHandler.post(new RoomResultTask(callback, resultCode, resultDesc));
        }
    }

    final static void deliverRoomResult(NRtcRoomServerCallback callback, int resultCode, String resultDesc) {
        if (callback != null) {
            callback.onResult(resultCode, resultDesc);
        }
    }

    /**
     * Fixed inputs of one join; buildUrl turns them into the channel-info request URL and is
     * called again for each attempt.
     */
    static class ChannelInfoRequest {

        private final long uid;
        private final String channelName;
        private final String appSecret;
        private final String appKey;
        private final boolean sessionMode;
        private final boolean liveMode;

        /**
         * The first argument is kept as appSecret and the second as channelName; startJoin passes
         * the token and the channel name in that order.
         */
        ChannelInfoRequest(String name, String cid, long uid, String appKey, boolean sessionMode, boolean liveMode) {
            this.uid = uid;
            this.channelName = cid;
            this.appSecret = name;
            this.appKey = appKey;
            this.sessionMode = sessionMode;
            this.liveMode = liveMode;
        }

        /**
         * Builds the query parameters and logs them, with the app key masked unless the app is
         * debuggable.
         */
        private Map<String, String> buildQueryParams(Context context) {
            // A HashMap, so the order of parameters in the query and the log is not fixed.
            Map<String, String> params = new HashMap<String, String>();

            params.put("uid", uid + "");
            params.put("channelName", channelName);
            params.put("osType", "2");
            // An empty appSecret selects 2 and buildQueryString then sends a computed checksum; a
            // token selects 1 and is itself sent as the checksum.
            params.put("secureType", (StringUtils.isEmpty(appSecret)
                    ? 2
                    : 1
            ) + "");
            params.put("version", NRtc.version().versionName + "." + NRtc.version().versionCode);

            int net = NetworkTypeDetector.getNetworkType(context);
            // Maps the detector's codes 0, 10, 20, 30, 40 and 50 to netType 0, 5, 4, 3, 2 and 1;
            // any other code leaves netType out of the query.
            switch (net) {
                case 0:
                    params.put("netType", "0");
                    break;
                case 10:
                    params.put("netType", "5");
                    break;
                case 20:
                    params.put("netType", "4");
                    break;
                case 30:
                    params.put("netType", "3");
                    break;
                case 40:
                    params.put("netType", "2");
                    break;
                case 50:
                    params.put("netType", "1");
                    break;
                default:
                    break;
            }

            if (sessionMode) {
                params.put("mode", "2");
            } else {
                params.put("mode", "1");
            }

            // live is 1 only in multi mode with live mode on; live mode alone still sends 0.
            if (sessionMode && liveMode) {
                params.put("live", "1");
            } else {
                params.put("live", "0");
            }

            params.put("webrtc", String.valueOf(1));
            params.put("deviceid", DeviceUtils.getDeviceId(context));
            params.put("pkgName", context.getPackageName());

            StringBuilder logger = new StringBuilder("{ ");
            if (DeviceEnvUtils.isDebuggable(context)) {
                logger.append("appkey:").append(appKey).append(" ");
            } else {
                // Keeps the first and last three characters, so an app key abcdef123456 is logged
                // as abc***456.
                logger.append("appkey:").append(appKey.substring(0, 3)).append("***")
                        .append(appKey.substring(appKey.length() - 3)).append(" ");
            }
            for (Map.Entry<String, String> entry : params.entrySet()) {
                logger.append(entry.getKey()).append(":").append(entry.getValue()).append(" ");
            }
            logger.append("}");
            Trace.logInfo(TAG, logger.toString());

            return params;
        }

        /**
         * curtime is the current time in seconds. With no token the checksum is the MD5 of
         * appKey.uid.curtime, e.g. appKey k, uid 42 and curtime 1000 hash the text k.42.1000.
         * appkey, checksum and curtime come first, then the map's entries.
         */
        private String buildQueryString(String appKey, long uid, String appSecret, Map<String, String> params) {
            long timeMillis = System.currentTimeMillis() / 1000;
            if (StringUtils.isEmpty(appSecret)) {
                appSecret = computeChecksum(appKey, uid, timeMillis);
            }
            StringBuilder builder = new StringBuilder();
            builder.append("appkey=").append(appKey)
                    .append("&checksum=").append(appSecret)
                    .append("&curtime=").append(timeMillis);
            for (Map.Entry<String, String> param : params.entrySet()) {
                builder.append('&').append(param.getKey()).append('=').append(param.getValue());
            }
            // Only the first two and last two characters of the checksum are logged.
            Trace.logInfo(TAG, "curtime->" + timeMillis + ", sum->" + appSecret.substring(0, 2) + "***" + appSecret.substring(appSecret.length() - 2, appSecret.length()));
            return builder.toString();
        }

        /**
         * The parts are joined with dots in this order; any change in order or separator changes
         * the hash.
         */
        private String computeChecksum(String appKey, long uid, long timeMills) {
            StringBuilder builder = new StringBuilder();
            builder.append(appKey).append('.').append(uid).append('.').append(timeMills);
            return Md5Utils.md5(builder.toString());
        }

        /**
         * Encodes the whole query string with UrlEncoder and appends it to the static URL; if
         * encoding throws or gives an empty string it returns null, which fetchChannelInfo reports
         * as code -1.
         */
        String buildUrl(Context context) {
            Map<String, String> params = buildQueryParams(context);
            String query = buildQueryString(appKey, uid, appSecret, params);
            String finalQuery = null;
            try {
                finalQuery = UrlEncoder.encode(query, "UTF-8");
            } catch (Exception e) {
                Trace.logError(TAG, e.getMessage());
                // ignore
            }
            if (StringUtils.isEmpty(finalQuery)) {
                return null;
            }
            return channelInfoUrl + "?" + finalQuery;
        }
    }


}
