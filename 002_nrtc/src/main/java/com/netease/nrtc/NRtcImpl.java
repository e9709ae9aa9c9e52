/*
 * Bridges the application-facing NRtcEx API to an IRtcEngine and relays the engine's
 * IRtcEventHandler events to the application's NRtcCallback. Most API methods forward to the
 * engine and return -501 once it is gone after dispose. Joining takes two stages. joinChannel
 * moves the atomic join state from idle to joining, and requestJoinChannel builds the request
 * fields and queues a blocking HTTP fetch of channel info on the shared misc thread. The parsed
 * RtcConfig is posted to the main thread, where joinChannelEngine hands it to the engine only if
 * no newer join has started; fetch failures reach onError on the main thread instead.
 */
package com.netease.nrtc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.FileUtil;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.crypto.ChecksumUtil;
import com.netease.nrtc.base.http.HttpUtil;
import com.netease.nrtc.base.http.UrlEncoder;
import com.netease.nrtc.base.thread.ThreadUtils;
import com.netease.nrtc.engine.config.ConfigResponse;
import com.netease.nrtc.engine.rawapi.INetDetectEngine;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.IRtcRoomServerHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.engine.rawapi.RtcPrivatizationConfig;
import com.netease.nrtc.engine.rawapi.RtcServerAddresses;
import com.netease.nrtc.sdk.NRtc;
import com.netease.nrtc.sdk.NRtcCallback;
import com.netease.nrtc.sdk.NRtcCallbackEx;
import com.netease.nrtc.sdk.NRtcEx;
import com.netease.nrtc.sdk.NRtcNetworkProxy;
import com.netease.nrtc.sdk.NRtcParameters;
import com.netease.nrtc.sdk.NRtcRoomServerCallback;
import com.netease.nrtc.sdk.NRtcServerAddresses;
import com.netease.nrtc.sdk.common.AudioFrame;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.utility.AppUtils;
import com.netease.nrtc.utility.EnvironmentLogger;
import com.netease.nrtc.utility.MiscThreadHolder;
import com.netease.nrtc.utility.network.NetworkUtils;
import com.netease.nrtc.video.render.IVideoRender;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLContext;

/*
 * 面向应用层接口实现，桥接到 Engine 层
 */
public class NRtcImpl extends NRtcEx implements IRtcEventHandler {

    private static final String TAG = "NRtcImpl";

    // 默认的通道服务器
    private static String channelServerUrl = "https://nrtc.netease.im/nrtc/getChannelInfos.action";

    /**
     * Receives every relayed event; dispose clears it, after which events are dropped and the
     * frame filters return true.
     */
    private NRtcCallback callback;
    /**
     * Created once in the constructor and set to null by dispose; the forwarding methods check it
     * and most return -501 when it is null.
     */
    private IRtcEngine      engine;
    /**
     * Sent as the appkey query parameter, mixed into the checksum when no token is given, and
     * masked in release-build logs.
     */
    private String          appKey;
    private Context         context;

    /**
     * Numeric channel id from the fetched config; it is written on the misc thread during the
     * fetch and read when onJoinedChannel relays success, hence volatile.
     */
    private volatile long   channel;

    /**
     * Elapsed-realtime stamp taken at the start of each joinChannel call, even a rejected one, and
     * passed to the engine together with the config.
     */
    private long            joinStartTime;

    // 1 空闲，2 加入中，3 已加入，4 离开中
    private AtomicInteger   joinState;

    // Increases with every join request; a fetched config is used only by the latest request.
    private final AtomicInteger joinGeneration = new AtomicInteger();
    // Generation of the fetch running on the misc thread; accessed only on that thread.
    private int fetchGeneration;

    /**
     * Set through parameters; selects mode 2 instead of 1 in the channel request and gates the
     * live flag.
     */
    private boolean multiSessionMode = false;
    // 服务器录制
    private boolean serverAudioRecord = false;
    /**
     * The three record flags are ANDed with the server's record permission after each successful
     * fetch, so once a fetch clears them they stay false until parameters set them again.
     */
    private boolean serverVideoRecord = false;
    private boolean serverRecordSpeaker = false;

    // 大小流模式：仅在多方会议中生效
    private boolean liveMode = false;
    // p2p 开关
    private boolean p2pEnabled = true;

    /**
     * Copied into the RtcConfig only when the channel-info fetch succeeds, so it must be set
     * before joinChannel to affect that join.
     */
    private NRtcNetworkProxy networkProxy = null;

    /**
     * Main-looper handler that receives fetch results, fetch errors and main-area results; the
     * generation check on joinGeneration runs on this thread.
     */
    Handler mainHandler;

    /**
     * Validates context and callback, creates the engine, then resolves the channel server URL.
     * Because channelServerUrl is static, precedence across all instances is: built-in default,
     * then manifest metadata, then an http(s) channel server from the supplied or privatization
     * addresses, then any later key_session_private_server parameter.
     */
    public NRtcImpl(Context context, String appKey, String logDir, NRtcServerAddresses addresses, NRtcCallback cb) {
        Preconditions.check(context != null, "Context is null");
        Preconditions.check(cb != null, "Callback is null");

        joinState = new AtomicInteger(1);
        callback = cb;
        this.appKey = appKey;

        // Conversion uses the caller's context before the application context is stored; a null
        // result just skips the private-server overrides below.
        RtcServerAddresses conv = convertAddresses(addresses, context);

        this.context = context.getApplicationContext();
        // Must follow the assignment above, since resolveLogDir reads this.context for its
        // fallback directories.
        logDir = resolveLogDir(logDir);
        engine = IRtcEngine.create(this.context, appKey, this, logDir, conv);

        // 用于把回调转到主线程
        mainHandler = new Handler(Looper.getMainLooper());

        // Runs before the private-address check, so an http channel server in the address config
        // overrides the manifest value.
        loadServerFromMetadata();

        // 私有化服务器地址
        if (conv != null) {
            // Only values accepted by EnvironmentLogger.isHttpUrl replace the current server;
            // anything else leaves it in place.
            if (EnvironmentLogger.isHttpUrl(conv.channelServer)) {
                channelServerUrl = conv.channelServer;
            }
            if (EnvironmentLogger.isHttpUrl(conv.netDetectServer)) {
                INetDetectEngine.setCustomNetDetectServer(conv.netDetectServer);
            }
        }
    }

    /**
     * Copies the six server fields when the caller supplied addresses; otherwise it falls back to
     * RtcPrivatizationConfig, whose result may be null.
     */
    private RtcServerAddresses convertAddresses(NRtcServerAddresses addresses, Context ctx) {
        if (addresses != null) {
            RtcServerAddresses rtc = new RtcServerAddresses();
            rtc.channelServer = addresses.channelServer;
            rtc.compatServer = addresses.compatServer;
            rtc.functionServer = addresses.functionServer;
            rtc.netDetectServer = addresses.netDetectServer;
            rtc.roomServer = addresses.roomServer;
            rtc.statisticsServer = addresses.statisticsServer;
            return rtc;
        }
        return RtcPrivatizationConfig.getServerAddress(ctx);
    }

    /**
     * Prefers the caller's directory, created through FileUtil.ensureDir; any exception there is
     * swallowed and triggers the fallback. The fallback is the external files "log" directory,
     * unless it is unavailable or WRITE_EXTERNAL_STORAGE is denied, in which case the private app
     * directory "log" is used.
     */
    private String resolveLogDir(String logDir) {
        String ldir = null;
        if (StringUtils.isNotEmpty(logDir)) {
            try {
                File dir = new File(logDir);
                FileUtil.ensureDir(dir);
                ldir = dir.getAbsolutePath();
            } catch (Exception e) {
            }
        }

        if (StringUtils.isEmpty(ldir)) {
            File dir = context.getExternalFilesDir("log");
            if (dir == null
                    || PackageManager.PERMISSION_DENIED == context.getPackageManager().checkPermission(
                    "android.permission.WRITE_EXTERNAL_STORAGE", context.getPackageName())) {
                dir = context.getDir("log", Context.MODE_PRIVATE);
            }
            ldir = dir.getAbsolutePath();
        }
        return ldir;
    }

    /**
     * Reads the com.netease.nrtc.server manifest metadata entry; a non-empty value replaces the
     * static channel server URL. Any failure, such as the package not being found, is only logged.
     */
    private void loadServerFromMetadata() {
        try {
            PackageManager pkg = context.getPackageManager();
            ApplicationInfo app = pkg.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (app != null && app.metaData != null) {
                String server = app.metaData.getString("com.netease.nrtc.server");
                if (StringUtils.isNotEmpty(server)) {
                    channelServerUrl = server;
                }
            }
        } catch (Throwable e) {
            Trace.error(TAG, e.getMessage());
        }
    }

    // Set Channel Profile
    @Override
    public int setChannelProfile(int profile) {
        // Like the other forwarding methods, it returns -501 when the engine is absent and
        // otherwise the engine's own status.
        if (engine == null)
            return -501;
        return engine.setChannelProfile(profile);
    }

    // 设置视频质量策略
    @Override
    public int setVideoQualityStrategy(int strategy) {
        if (engine == null)
            return -501;
        return engine.setVideoQualityStrategy(strategy);
    }

    /*
     *  销毁引擎，释放所有资源
     */
    @SuppressLint("NewApi")
    @Override
    public int dispose() {
        // Returns the engine's dispose status, or 0 when already disposed. Clearing engine and
        // callback makes later API calls return -501 and silences relayed events; the join state
        // is left unchanged.
        int ret = 0;
        if (engine != null) {
            ret = engine.dispose();
        }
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
      return this.networkProxy;
    }

    @Override
    public void setParameters(NRtcParameters parameters) {
        // Local flags are extracted first because applyParameters strips the p2p and
        // private-server keys from the raw map, so the engine receives only the remaining keys.
        Preconditions.check(parameters != null, "parameters is null");
        applyParameters(parameters);
        if (engine != null) {
            engine.setParameters(parameters.getRawParameters());
        }
    }


    @Override
    public <T> void setParameter(NRtcParameters.Key<T> key, T value) {
        Preconditions.checkNotNull(key, "key is null");
        // A fresh single-key parameter set, so only this key is applied locally and forwarded.
        NRtcParameters parameters = new NRtcParameters();
        parameters.set(key, value);

        applyParameters(parameters);
        if (engine != null) {
            engine.setParameters(parameters.getRawParameters());
        }
    }

    /**
     * Updates only the fields whose keys are present and leaves the others unchanged. Session and
     * record keys stay in the map for the engine, while key_net_p2p and key_session_private_server
     * are consumed here and removed. Example: a set holding key_net_p2p=false and
     * key_session_live_mode=true sets p2pEnabled false and liveMode true, and the engine then
     * receives only the live-mode key.
     */
    private void applyParameters(NRtcParameters parameters) {
        RtcParameters rtcParameters = parameters.getRawParameters();
        if (rtcParameters.containsKey("key_session_multi_mode")) {
            multiSessionMode = parameters.getBoolean(NRtcParameters.KEY_SESSION_MULTI_MODE);
        }
        if (rtcParameters.containsKey("key_server_audio_record")) {
            serverAudioRecord = parameters.getBoolean(NRtcParameters.KEY_SERVER_AUDIO_RECORD);
        }
        if (rtcParameters.containsKey("key_server_video_record")) {
            serverVideoRecord = parameters.getBoolean(NRtcParameters.KEY_SERVER_VIDEO_RECORD);
        }
        if (rtcParameters.containsKey("key_server_record_speaker")) {
            serverRecordSpeaker = parameters.getBoolean(NRtcParameters.KEY_SERVER_RECORD_SPEAKER);
        }
        if (rtcParameters.containsKey("key_session_live_mode")) {
            liveMode = parameters.getBoolean(NRtcParameters.KEY_SESSION_LIVE_MODE);
        }
        if (rtcParameters.containsKey("key_net_p2p")) {
            p2pEnabled = rtcParameters.getBoolean("key_net_p2p");
            rtcParameters.removeParameters("key_net_p2p");
        }
        if (rtcParameters.containsKey("key_session_private_server")) {
            // Unlike the constructor, no http check applies here, and because the field is static
            // the URL changes for every instance.
            channelServerUrl = rtcParameters.getString("key_session_private_server");
            rtcParameters.removeParameters("key_session_private_server");
        }
    }

    @Override
    public NRtcParameters getParameters(NRtcParameters request) {
        // Wraps the engine's raw result; returns null once disposed, and a null request is passed
        // on as null.
        if (engine != null) {
            NRtcParameters ret = new NRtcParameters();
            ret.setRawParameters(engine.getParameters(request == null ? null : request.getRawParameters()));
            return ret;
        }

        return null;
    }

    @Override
    public <T> T getParameter(NRtcParameters.Key<T> key) {
        NRtcParameters request = new NRtcParameters();
        request.setRequestKey(key);
        NRtcParameters response = getParameters(request);
        // Null covers both a disposed engine and an engine response that lacks the key.
        return response == null || !response.containsKey(key) ? null : response.get(key);
    }


    /*
     *  启用视频
     */
    @Override
    public int enableVideo() {
        if (engine == null)
            return -501;
        return engine.enableVideo();
    }

    /*
     *  禁用视频
     */
    @Override
    public int disableVideo() {
        if (engine == null)
            return -501;
        return engine.disableVideo();
    }

    /**
     * 启用本地预览
     */
    @Override
    public int startVideoPreview() {
        if (engine == null)
            return -501;
        return engine.startVideoPreview();
    }

    /**
     * 使用第三方采集视频
     */
    @Override
    public int setupVideoCapturer(IVideoCapturer capturer) {
        if (engine == null)
            return -501;
        return engine.setupVideoCapturer(capturer);
    }

    /**
     * Join a channel，加入成功后断开前不需要重复加入
     *
     * @param token 鉴权 token，为空时使用 checksum
     * @param name 通道名
     * @param uid 用户 id
     * @return call status
     */
    @Override
    public int joinChannel(String token, String name, long uid) {
        // Stamped before validation so the engine measures from the API call. Returns -400 for an
        // empty name or uid 0, and -500 unless the state is idle (1). A 0 result only means the
        // fetch was queued; the outcome arrives later via onJoinedChannel or onError.
        joinStartTime = SystemClock.elapsedRealtime();

        if (StringUtils.isEmpty(name)) {
            Trace.error(TAG, "joinChannel error: channel name is empty!");
            return -400;
        }

        if (uid == 0) {
            Trace.error(TAG, "joinChannel error: uid == 0!");
            return -400;
        }

        // Atomic idle-to-joining transition; of two concurrent calls only one can pass, and the
        // other gets -500.
        if (!joinState.compareAndSet(1, 2)) {
            return -500;
        }
        return requestJoinChannel(token, name, uid);
    }

    /**
     * 停止本地预览
     */
    @Override
    public int stopVideoPreview() {
        if (engine == null)
            return -501;
        return engine.stopVideoPreview();
    }

    /**
     * Leave the channel
     *
     * @return call status
     */
    @Override
    public int leaveChannel() {
        // Calls the engine only from the joined state (3) and returns 0 then. The state is reset
        // to idle in every case, so leaving while a fetch is in flight returns -500 but lets a new
        // join begin; the generation check later discards the old fetch's config.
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

    /*
     * 设置角色
     */
    @Override
    public int setRole(int role) {
        if (engine == null)
            return -501;
        return engine.setRole(role);
    }

    /*
     * 当前角色
     */
    @Override
    public int getRole() {
        // Reports 0 when no engine exists.
        int repo = 0;
        if (engine != null) {
            repo = engine.getRole();
        }
        return repo;
    }

    /**
     * 禁音/取消禁音本地用户语音
     */
    @Override
    public int muteLocalAudioStream(boolean mute) {
        if (engine == null) {
            return -501;
        }
        return engine.muteLocalAudioStream(mute);
    }

    /**
     * 获取当前是否被禁音
     */
    @Override
    public boolean localAudioStreamMuted() {
        // Reports false rather than an error when no engine exists; the other boolean queries
        // behave the same way.
        return engine != null && engine.localAudioStreamMuted();
    }

    /**
     * 限制/取限制某个远端用户发言
     */
    @Override
    public int muteRemoteAudioStream(long uid, boolean mute) {
        if (engine == null) {
            return -501;
        }
        return engine.muteRemoteAudioStream(uid, mute);
    }

    /**
     * 限制/取限制全局用户发言，uid 为 -1 表示全部
     */
    @Override
    public int muteAllRemoteAudioStream(boolean mute) {
        return muteRemoteAudioStream(-1L, mute);
    }

    /**
     * 获取某个远端用户是否被限制发言
     */
    @Override
    public boolean remoteAudioStreamMuted(long uid) {
        return engine != null && engine.remoteAudioStreamMuted(uid);
    }

    /**
     * 获取是否全局被限制发言
     */
    @Override
    public boolean allRemoteAudioStreamMuted() {
        return remoteAudioStreamMuted(-1L);
    }

    /**
     * 切换到扬声器播放/听筒
     */
    @Override
    public int setSpeaker(boolean enabled) {
        if (engine == null)
            return -501;
        // A 0 from the engine is confirmed by reading the speakerphone state back; if it differs
        // from the request, -1 is returned instead of 0.
        int ret = engine.setSpeakerphoneOn(enabled);
        if (ret == 0) {
            ret = speakerEnabled() == enabled ? 0 : -1;
        }
        return ret;
    }

    /**
     * 获取是否切换到扬声器播放/听筒
     */
    @Override
    public boolean speakerEnabled() {
        return engine != null && engine.isSpeakerphoneOn();
    }

    /**
     * 设置本地静音
     */
    @Override
    public int setMicrophoneMute(boolean mute) {
        if (engine == null) {
            return -501;
        }
        int ret = engine.setMicrophoneMute(mute);
        return ret;
    }

    @Override
    public boolean isMicrophoneMute() {
        return engine != null && engine.isMicrophoneMute();
    }

    /**
     * 开启本地视频渲染
     */
    @Override
    public int setupLocalVideoRenderer(IVideoRender render, int type, boolean mirror) {
        if (engine == null) {
            return -501;
        }
        return engine.setupLocalVideoRenderer(render, type, mirror);
    }

    /**
     * 开启远端视频渲染
     */
    @Override
    public int setupRemoteVideoRenderer(IVideoRender render, long uid, int type, boolean mirror) {
        if (engine == null) {
            return -501;
        }
        return engine.setupRemoteVideoRenderer(render, uid, type, mirror);
    }

    /**
     * 是否推送本地的视频数据
     */
    @Override
    public int muteLocalVideoStream(boolean mute) {
        if (engine == null) {
            return -501;
        }
        return engine.muteLocalVideoStream(mute);
    }

    /**
     * 获取推送数据状态
     */
    @Override
    public boolean localVideoStreamMuted() {
        return engine != null && engine.localVideoStreamMuted();
    }

    /**
     * 是否拉取对应用户的视频数据
     */
    @Override
    public int muteRemoteVideoStream(long uid, boolean mute) {
        if (engine == null) {
            return -501;
        }
        return engine.muteRemoteVideoStream(uid, mute);
    }

    /**
     * 获取是否拉取视频的状态
     */
    @Override
    public boolean remoteVideoStreamMuted(long uid) {
        return engine != null && engine.remoteVideoStreamMuted(uid);
    }

    /**
     * 设置主画面
     */
    @Override
    public void setAsMainArea(long uid, NRtcRoomServerCallback statusCallback) {
        // Without an engine the status callback runs synchronously on the caller's thread with
        // -501; otherwise the engine's result is posted to the main thread.
        if (engine == null) {
            if (statusCallback != null) {
                statusCallback.onResult(-501, "mEngine == null");
            }
            return;
        }
        engine.setAsMainArea(uid, new IRtcRoomServerHandler() {
            @Override
            public void onResult(int statusCode, String msg) {
                if (mainHandler != null) {
                    // 回调需要转到主线程执行
                    mainHandler.post(() -> {
                        if (statusCallback != null) {
                            statusCallback.onResult(statusCode, msg);
                        }
                    });
                }
            }
        });
    }

    @Override
    public int startAVRecording(long uid) {
        if (engine == null) {
            return -501;
        }
        return engine.startAVRecording(uid);
    }

    @Override
    public int stopAVRecording(long uid) {
        if (engine == null) {
            return -501;
        }
        return engine.stopAVRecording(uid);
    }

    @Override
    public int startAudioRecording() {
        if (engine == null) {
            return -501;
        }
        return engine.startAudioRecording();
    }

    @Override
    public int stopAudioRecording() {
        if (engine == null) {
            return -501;
        }
        return engine.stopAudioRecording();
    }

    @Override
    public int takeSnapshot(long uid) {
        if (engine == null) {
            return -501;
        }
        return engine.takeSnapshot(uid);
    }

    @Override
    public int startAudioMixing(String path, boolean loopback, boolean replace, int cycles, float volume) {
        if (engine == null) {
            return -501;
        }
        return engine.startAudioMixing(path, loopback, replace, cycles, volume);
    }

    @Override
    public int setAudioMixingPlaybackVolume(float volume) {
        if (engine == null) {
            return -501;
        }
        return engine.setAudioMixingPlaybackVolume(volume);
    }

    @Override
    public int setAudioMixingSendVolume(float volume) {
        if (engine == null) {
            return -501;
        }
        return engine.setAudioMixingSendVolume(volume);
    }

    @Override
    public int seekAudioMixing(long timestampMillis) {
        if (engine == null) {
            return -501;
        }
        return engine.seekAudioMixing(timestampMillis);
    }

    @Override
    public int stopAudioMixing() {
        if (engine == null) {
            return -501;
        }
        return engine.stopAudioMixing();
    }

    @Override
    public int resumeAudioMixing() {
        if (engine == null) {
            return -501;
        }
        return engine.resumeAudioMixing();
    }

    @Override
    public int pauseAudioMixing() {
        if (engine == null) {
            return -501;
        }
        return engine.pauseAudioMixing();
    }

    @Override
    public int updateSharedEGLContext(EGLContext eglContext) {
        if (engine == null) {
            return -501;
        }
        return engine.updateSharedEGLContext(eglContext);
    }

    @Override
    public int updateSharedEGLContext(android.opengl.EGLContext eglContext) {
        if (engine == null) {
            return -501;
        }
        return engine.updateSharedEGLContext(eglContext);
    }

    @Override
    public int setExternalAudioSource(boolean enabled) {
        if (engine == null) {
            return -501;
        }
        return engine.setExternalAudioSource(enabled);
    }

    @Override
    public int pushExternalAudioData(byte[] data, int offset, int count, int sampleRateInHz, int sampleCount, boolean playbackFlag) {
        if (engine == null) {
            return -501;
        }
        // Arguments pass through unchanged; no range checks on offset or count are made here.
        return engine.pushExternalAudioData(data, offset, count, sampleRateInHz, sampleCount, playbackFlag);
    }

    @Override
    public int startPlayCapturedAudio() {
        if (engine == null) {
            return -501;
        }
        return engine.startPlayCapturedAudio();
    }

    @Override
    public int stopPlayCapturedAudio() {
        if (engine == null) {
            return -501;
        }
        return engine.stopPlayCapturedAudio();
    }

    @Override
    public int setPlayCapturedAudioVolume(float volume) {
        if (engine == null) {
            return -501;
        }
        return engine.setPlayCapturedAudioVolume(volume);
    }

    @Override
    public int setExternalAudioMixingStream(boolean sendEnabled, boolean sendMixed, boolean playback) {
        if (engine == null) {
            return -501;
        }
        return engine.setExternalAudioMixingStream(sendEnabled, sendMixed, playback);
    }

    @Override
    public int pushExternalAudioMixingStream(byte[] data, int offset, int count, int samplerateInHz) {
        if (engine == null) {
            return -501;
        }
        return engine.pushExternalAudioMixingStream(data, offset, count, samplerateInHz);
    }

    /**
     * Joins key, uid and curtime with dots before hashing via ChecksumUtil; for example, key
     * "abc", uid 42 and curtime 1000 give the input "abc.42.1000". curtime is in seconds, matching
     * the curtime query parameter.
     */
    private String buildChecksum(String key, long uid, long curtime) {
        String sum = key + '.' + uid + '.' + curtime;
        return ChecksumUtil.checksum(sum);
    }

    /**
     * Collects request fields in a HashMap, so their order in the log and in the query is
     * unspecified. secureType depends only on whether the token is empty, matching buildQuery,
     * which substitutes a checksum in that case.
     */
    private int requestJoinChannel(String token, String channel, long uid) {
        Map<String, String> other = new HashMap<>();

        // 用户uid
        other.put("uid", uid + "");

        // 会议通道名
        other.put("channelName", channel);

        other.put("osType", "2");

        int secure = 0;
        if (StringUtils.isEmpty(token)) {
            secure = 2;
        } else {
            secure = 1;
        }
        // 1 代表 token 方式，2 代表 checksum 方式
        other.put("secureType", secure + "");

        // 版本号
        other.put("version", NRtc.version().versionName + "." + NRtc.version().versionCode);

        // 网络类型
        switch (NetworkUtils.getNetworkLevel(context)) {
            // Network levels map to netType as 20 to 4, 30 to 3, 40 to 2, 50 to 1, 10 to 5 and 0
            // to 0; any other level leaves netType out of the request.
            case 20:
                other.put("netType", "4");
                break;
            case 30:
                other.put("netType", "3");
                break;
            case 40:
                other.put("netType", "2");
                break;
            case 50:
                other.put("netType", "1");
                break;
            case 10:
                other.put("netType", "5");
                break;
            case 0:
                other.put("netType", "0");
                break;
            default:
                break;
        }

        // 多方通话模式
        if (multiSessionMode) {
            other.put("mode", "2");
        } else {
            other.put("mode", "1");
        }

        // 大小流模式
        if (multiSessionMode && liveMode)
            other.put("live", "1");
        else
            other.put("live", "0");

        // webrtc 固定为 1
        other.put("webrtc", String.valueOf(1));

        // Builds a one-line log of the request. Debuggable apps log the full app key; otherwise
        // only its first and last three characters show, so "abcdef123" logs as "abc***123".
        StringBuilder merge = new StringBuilder();
        merge.append("{ ");
        if (AppUtils.isDebuggable(context)) {
            merge.append("appkey:").append(appKey).append(' ');
        } else {
            merge.append("appkey:").append(appKey.substring(0, 3)).append("***")
                    .append(appKey.substring(appKey.length() - 3)).append(' ');
        }
        for (Map.Entry<String, String> entry : other.entrySet()) {
            merge.append(entry.getKey()).append(':').append(entry.getValue()).append(' ');
        }
        merge.append('}');
        Trace.info(TAG, merge.toString());

        // 在后台线程请求通道信息
        final int generation = joinGeneration.incrementAndGet();
        // The generation is taken before queuing, so any later join makes this fetch's config
        // stale. The task stores it in fetchGeneration on the misc thread; since tasks on that
        // handler run one at a time, postJoinConfig reads this task's value. Example: join A takes
        // 1, then leave, then join B takes 2; when A's config reaches the main thread it sees 2
        // and is dropped.
        Runnable task = () -> {
            fetchGeneration = generation;
            fetchChannelInfoWithAppKey(uid, token, other);
        };
        // Runs on the shared misc thread so the blocking HTTP fetch does not occupy the calling
        // thread.
        ThreadUtils.runOnHandler(MiscThreadHolder.getInstance().getHandler(), task);

        return 0;
    }

    /**
     * Performs the blocking channel-info request, then either applies the config or reports error
     * type 1 with a sub-code: -1 when encoding fails, -2 when no response arrived, the HTTP status
     * when it is not 200, -3 when parsing throws, or the config's own code when it is not 200. The
     * do/while(false) lets each failure break straight to the error report.
     */
    private void fetchChannelInfo(String key, long uid, String token, Map<String, String> other) {
        String body = buildQuery(key, uid, token, other);
        try {
            body = UrlEncoder.encode(body, "UTF-8");
        } catch (Exception e) {
            body = null;
            Trace.error(TAG, e.getMessage());
        }

        int errCode = 0;
        int errSubCode = 0;
        String errMsg = "";
        do {
            if (!StringUtils.isEmpty(body)) {
                HttpUtil.HttpResult result = null;
                int retryCount = 3;
                // Up to three attempts, each with a 5000 ms timeout, stopping at the first 200.
                // Trace: retryCount 3 becomes 2 on the first try; a 500 reply retries with 1 left;
                // a 200 then ends the loop after two requests. After three failures the last
                // result is kept for the checks below.
                while ((result == null || result.code != 200) && (retryCount-- > 0)) {
                    Trace.info(TAG, "request rtc info.");
                    result = HttpUtil.getWithTimeout(channelServerUrl + '?' + body, 5000);
                }

                if (result == null) {
                    errCode = 1;
                    errSubCode = -2;
                    errMsg = "http response is null";
                    break;
                } else {
                    if (result.code != 200) {
                        errCode = 1;
                        errSubCode = result.code;
                        errMsg = "http failed ->" + result.code;
                        break;
                    }
                }

                ConfigResponse response = null;
                String err = "";
                try {
                    response = new ConfigResponse(result.content);
                } catch (Exception e) {
                    response = null;
                    err = e.getMessage();
                }

                if (response == null) {
                    errCode = 1;
                    errSubCode = -3;
                    errMsg = "parse config failed " + err;
                } else {
                    if (response.getCode() != 200) {
                        errCode = 1;
                        errSubCode = response.getCode();
                        errMsg = "get config ->" + response.getCode() + " # " + response.getMessage();
                    } else {
                        RtcConfig rtcConfig = response.getConfig();
                        // Written before the main-thread generation check, so a stale fetch still
                        // updates this id.
                        channel = rtcConfig.channel;
                        // The caller's uid and fixed type and encryption values overwrite whatever
                        // the server config carried.
                        rtcConfig.userId = uid;
                        rtcConfig.userType = 3;
                        rtcConfig.peerUserType = 3;
                        rtcConfig.encrypt_type = 0;
                        // Each requested record flag survives only if the server allows recording;
                        // the result is stored back into the fields and pushed to the engine.
                        serverAudioRecord = serverAudioRecord && response.isRecordEnabled();
                        serverVideoRecord = serverVideoRecord && response.isRecordEnabled();
                        serverRecordSpeaker = serverRecordSpeaker && response.isRecordEnabled();
                        RtcParameters parameters = new RtcParameters();
                        parameters.setObject("key_server_audio_record", serverAudioRecord);
                        parameters.setObject("key_server_video_record", serverVideoRecord);
                        parameters.setObject("key_server_record_speaker", serverRecordSpeaker);

                        // The server's p2p setting is overridden only when a parameter disabled
                        // p2p and the app counts as internal; enabling p2p never changes the
                        // config.
                        if (!p2pEnabled && AppUtils.isInternalApp(context)) {
                            rtcConfig.p2p = p2pEnabled;
                        }
                        // Proxy settings are copied field by field into the engine's config type.
                        if (networkProxy != null) {
                          RtcConfig.NetworkProxy proxy = new RtcConfig.NetworkProxy();
                          proxy.scheme = networkProxy.scheme;
                          proxy.userName = networkProxy.userName;
                          proxy.userPassword = networkProxy.userPassword;
                          proxy.host = networkProxy.host;
                          proxy.port = networkProxy.port;
                          rtcConfig.networkProxy = proxy;
                        }
                        // Read once into a local so the null check and the call use the same
                        // reference even if dispose runs on another thread meanwhile.
                        IRtcEngine currentEngine = engine;
                        if (currentEngine != null)
                            currentEngine.setParameters(parameters);
                        postJoinConfig(rtcConfig);
                    }
                }
            } else {
                errCode = 1;
                errSubCode = -1;
                errMsg = "encode query failed";
            }
        } while (false);

        // Errors are posted to the main thread without a generation check, so a failed stale fetch
        // is still reported.
        if (errCode != 0) {
            Trace.error(TAG, "joint channel error {" + errMsg + "}");
            if (mainHandler != null) {
                final int type = errCode;
                final int subCode = errSubCode;
                mainHandler.post(() -> reportError(type, subCode));
            }
        }
    }

    /**
     * Must be called inside the fetch task on the misc thread, where fetchGeneration still holds
     * that task's generation; the main-thread comparison then drops the config if joinGeneration
     * has moved on.
     */
    private void postJoinConfig(RtcConfig config) {
        final int generation = fetchGeneration;
        ThreadUtils.runOnHandler(mainHandler, () -> {
            if (generation == joinGeneration.get()) {
                joinChannelEngine(config);
            }
        });
    }

    /**
     * Uses the token as the checksum parameter, or computes one from key, uid and the current
     * second when the token is empty. The remaining fields are appended as key=value pairs, and
     * the log shows only the token's first and last two characters.
     */
    private String buildQuery(String key, long uid, String token, Map<String, String> other) {
        long curtime = System.currentTimeMillis() / 1000;
        if (StringUtils.isEmpty(token)) {
            token = buildChecksum(key, uid, curtime);
        }

        StringBuilder body = new StringBuilder();
        body.append("appkey=").append(key).append('&').append("checksum=").append(token).append('&')
                .append("curtime=").append(curtime);
        for (Map.Entry<String, String> entry : other.entrySet()) {
            body.append('&').append(entry.getKey()).append('=').append(entry.getValue());
        }

        Trace.info(TAG, "curtime->" + curtime + ", sum->"
                + token.substring(0, 2) + "***" + token.substring(token.length() - 2, token.length()));
        return body.toString();
    }

    /**
     * Types used in this class: 1 for channel-info fetch failures, 2 for a non-200 join result,
     * and 3 for engine join and server-connection errors.
     */
    private void notifyError(int type, int errCode) {
        if (callback != null) {
            Trace.error(TAG, "onError(" + type + "#" + errCode + ")");
            callback.onError(type, errCode);
        }
    }

    @Override
    public void onJoinedChannel(int errCode, String channel, String name, int elapsed) {
        // Only 200 counts as success; other codes become error type 2. On success, the numeric id
        // saved from the fetched config is passed first, followed by the engine's name and then
        // its channel string.
        if (errCode != 200) {
            notifyError(2, errCode);
        } else {
            if (callback != null) {
                callback.onJoinedChannel(this.channel, name, channel, elapsed);
            }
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
        // Relays like this call the callback directly on the thread the engine reports from, with
        // no main-thread hop, and drop the event when no callback is set.
        if (callback != null) {
            callback.onUserJoined(uid);
        }
    }

    @Override
    public void onUserLeave(long uid, RtcStats rtcStats, int reason) {
        if (callback != null) {
            callback.onUserLeft(uid, rtcStats, reason);
        }
    }

    @Override
    public void onProtocolIncompatible(int status) {
        // Status 0 maps to 11002; any other status maps to 11003.
        notifyError(3, status == 0 ? 11002 : 11003);
    }

    @Override
    public void onDisconnectServer(int reason) {
        // Reason 2 maps to 11004 and 3 to 11005; 1 and every unknown reason map to 11001.
        switch (reason) {
            case 1:
            default:
                notifyError(3, 11001);
                break;
            case 2:
                notifyError(3, 11004);
                break;
            case 3:
                notifyError(3, 11005);
                break;
        }
    }

    @Override
    public void onNetworkQuality(long uid, int txQuality, NetStats netStats) {
        if (callback != null) {
            callback.onNetworkQuality(uid, txQuality, netStats);
        }
    }

    @Override
    public void onCallEstablished() {
        if (callback != null) {
            callback.onCallEstablished();
        }
    }

    @Override
    public void onDeviceEvent(int code, String desc) {
        if (callback != null)
            callback.onDeviceEvent(code, desc);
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
    public void onVideoCapturerStarted(boolean result) {
        if (callback != null) {
            callback.onVideoCapturerStarted(result);
        }
    }

    @Override
    public void onVideoCapturerStopped() {
        if (callback != null) {
            callback.onVideoCapturerStopped();
        }
    }

    @Override
    public void onVideoFrameResolutionChanged(long uid, int width, int height, int rotate) {
        if (callback != null) {
            callback.onVideoFrameResolutionChanged(uid, width, height, rotate);
        }
    }

    @Override
    public void onUserMuteAudio(long uid, boolean muted) {
        if (null != callback)
            callback.onUserMuteAudio(uid, muted);
    }

    @Override
    public void onUserMuteVideo(long uid, boolean muted) {
        if (null != callback)
            callback.onUserMuteVideo(uid, muted);
    }

    @Override
    public void onUserEnableVideo(long uid, boolean enabled) {
        if (null != callback)
            callback.onUserEnableVideo(uid, enabled);
    }

    @Override
    public void onAVRecordingCompletion(long sessionId, String recordFilePath) {
        // Extended events reach only callbacks that implement NRtcCallbackEx. This one is dropped
        // silently otherwise, while the audio-recording, low-storage and snapshot variants log an
        // error.
        NRtcCallbackEx callbackEx = getCallbackEx();
        if (callbackEx != null) {
            callbackEx.onAVRecordingCompletion(sessionId, recordFilePath);
        }
    }

    @Override
    public void onAudioRecordingCompletion(String filePath) {
        NRtcCallbackEx callbackEx = getCallbackEx();
        if (callbackEx != null) {
            callbackEx.onAudioRecordingCompletion(filePath);
        } else {
            Trace.error(TAG, "onAudioRecordingCompletion: Unable to find a callback");
        }
    }

    @Override
    public void onLowStorageSpaceWarning(long availableSize) {
        NRtcCallbackEx callbackEx = getCallbackEx();
        if (callbackEx != null) {
            callbackEx.onLowStorageSpaceWarning(availableSize);
        } else {
            Trace.error(TAG, "onLowStorageSpaceWarning: Unable to find a callback");
        }
    }

    @Override
    public void onFirstVideoFrameAvailable(long uid) {
        if (null != callback) {
            callback.onFirstVideoFrameAvailable(uid);
        }
    }

    @Override
    public void onConnectionTypeChanged(int type) {
        if (callback != null) {
            callback.onConnectionTypeChanged(type);
        }
    }

    @Override
    public void onTakeSnapshotResult(long sessionId, boolean successful, String path) {
        NRtcCallbackEx callbackEx = getCallbackEx();
        if (callbackEx != null) {
            callbackEx.onTakeSnapshotResult(sessionId, successful, path);
        } else {
            Trace.error(TAG, "onTakeSnapshotResult: Unable to find a callback");
        }
    }

    @Override
    public boolean onVideoFrameFilter(VideoFrame vf, boolean preview) {
        // With no callback the filter returns true; otherwise the callback's answer is returned.
        return callback == null || callback.onVideoFrameFilter(vf, preview);
    }

    @Override
    public boolean onAudioFrameFilter(AudioFrame audioFrame) {
        return callback == null || callback.onAudioFrameFilter(audioFrame);
    }

    @Override
    public void onAudioDeviceChanged(int device, Set<Integer> availableDevices) {
        // The set of available devices is not forwarded; only the current device reaches the
        // callback.
        if (callback != null) {
            callback.onAudioDeviceChanged(device);
        }
    }

    @Override
    public void onReportSpeaker(int size, long[] uids, int[] volumes, int totalVolume) {
        if (callback != null) {
            callback.onReportSpeaker(size, uids, volumes, totalVolume);
        }
    }

    @Override
    public void onAudioMixingEvent(int errorCode) {
        if (callback != null) {
            // Mixing events are delivered through onDeviceEvent with a short text from
            // audioMixingMessage.
            callback.onDeviceEvent(errorCode, audioMixingMessage(errorCode));
        }
    }

    @Override
    public void onAudioMixingProgressUpdated(long current, long total) {
        if (callback != null) {
            callback.onAudioMixingProgressUpdated(current, total);
        }
    }

    @Override
    public void onSessionStats(SessionStats sessionStats) {
        if(callback != null)
        {
            callback.onSessionStats(sessionStats);
        }
    }

    @Override
    public void onLiveEvent(int event) {
        if (callback != null) {
            callback.onLiveEvent(event);
        }
    }

    /**
     * Only 3102 and 3104 have text; any other code gives an empty message.
     */
    private static String audioMixingMessage(int errorCode) {
        switch (errorCode) {
            case 3102:
                return "audio mixing error";
            case 3104:
                return "audio mixing finished";
        }
        return "";
    }

    private NRtcCallbackEx getCallbackEx() {
        // Null when no callback is set or when it is a plain NRtcCallback.
        return (callback != null && callback instanceof NRtcCallbackEx) ? (NRtcCallbackEx) callback : null;
    }

    /**
     * Runs on the main thread with a current-generation config. The engine is called only in the
     * joining state (2), and the state then becomes joined (3) whatever the engine returns, so
     * leaveChannel can reach the engine. If the engine is gone, the state is no longer 2 (for
     * example, leaveChannel ran during the fetch), or the engine returns non-zero, error 3/-10 is
     * reported.
     */
    final void joinChannelEngine(RtcConfig config) {
        boolean success = false;
        if (engine != null && joinState.get() == 2) {
            if (engine.joinChannel(config, joinStartTime) == 0) {
                success = true;
            }
            joinState.set(3);
        }
        if (!success) {
            Trace.error(TAG, "joint channel return false ");
            notifyError(3, -10);
        }
    }

    /**
     * Target of the main-thread post that reports fetch failures.
     */
    final void reportError(int type, int errCode) {
        notifyError(type, errCode);
    }

    /**
     * Supplies the stored app key for the fetch; the checksum argument carries the caller's token,
     * which may be empty.
     */
    final void fetchChannelInfoWithAppKey(long accid, String checksum, Map<String, String> other) {
        fetchChannelInfo(appKey, accid, checksum, other);
    }

}
