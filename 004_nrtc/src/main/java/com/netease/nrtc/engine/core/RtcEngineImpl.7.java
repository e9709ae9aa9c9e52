package com.netease.nrtc.engine.core;

import android.os.Handler;
import android.text.TextUtils;

import com.netease.nrtc.base.PermissionUtils;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.http.HttpRequest;
import com.netease.nrtc.base.http.HttpRequestTask;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.IRtcRoomServerHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.monitor.EventMonitor;
import com.netease.nrtc.monitor.MonitorHolder;
import com.netease.nrtc.net.NetConnection;
import com.netease.nrtc.rec.RecordManager;
import com.netease.nrtc.utility.OrientationListener;
import com.netease.nrtc.utility.connectivity.ConnectivityMonitor;
import com.netease.nrtc.utility.event.EventListener;
import com.netease.nrtc.video.engine.PreviewSize;
import com.netease.nrtc.video.engine.VideoEngine;
import com.netease.nrtc.video.engine.VideoEventListener;
import com.netease.nrtc.voice.AudioMixing;
import com.netease.nrtc.voice.VoiceEngine;
import com.netease.nrtc.voice.VoiceEngineNative;
import com.netease.nrtc.voice.VoiceEventListener;
import com.netease.nrtc.voice.device.impl.AudioDevice;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Central engine: implements the public API and receives callbacks from signalling, network,
 * recording, connectivity, video, voice and the audio device. Most public API methods are
 * synchronized on this instance.
 */
public final class RtcEngineImpl extends IRtcEngine implements RtcSignalling.SignallingListener, EngineCallback,
        NetConnection.NetCallback, RecordManager.RecordListener, RecordManager.RecListener, ConnectivityMonitor.ConnectivityListener, EventListener,
        VideoEventListener, VoiceEventListener, AudioDevice.AudioDeviceListener {
    /**
     * 10 MiB, which is 10,485,760 bytes. Below this, onLowStorageSpaceWarning stops every
     * recording.
     */
    private static final long MIN_STORAGE_SPACE = 10 * 1024 * 1024;
    private IRtcEventHandler eventHandler;
    private boolean recording;

    /**
     * enableVideo and disableVideo apply mode switches only while this is 3.
     */
    AtomicInteger state = new AtomicInteger(1);
    private AtomicBoolean active = new AtomicBoolean(false);

    private OrientationListener executor; // 方向监听
    private Handler handler;
    private boolean videoEnabled = false; // 是否进行视频通信
    private boolean pendingFlag = false;
    private int lastCode;

    int audioDefaultMode = 2; // 默认的声音模式
    private AtomicInteger audioMode = new AtomicInteger(-1);
    private boolean audioCallProximity; // 是否使用距离传感器控制屏幕灭屏

    private Map<Long, PeerSession> remoteUsers; // 用户列表，key:uid
    private long[] userIds;

    private static final String TAG = "RtcEngineImpl";

    private String publicIp = "";
    boolean audioHighQuality;
    private final MonitorHolder monitor;
    private int[] qualityLevels;
    volatile int callMode = 0; // 通话类型

    private volatile long bitrate; // 比特率

    int callState = 3; // 呼叫状态
    private boolean multiMode; // 多模式

    private int multiModeUserRole; // 多人模式下用户的角色 1观众

    private RtcSignalling callStateMachine;
    private AudioDevice audioDevice;
    private VideoEngine videoEngine;
    private VoiceEngine voiceEngine;
    NetConnection netClient;
    private RecordManager recorder;

    private int bitrateLimit;
    private int videoFrameRate;
    private String roomCommandUrl = "https://roomserver.example/v1/sdk/command/rooms";

    private boolean bypassRtmpEnabled;
    private String liveUrl;

    private boolean muteLocalVideo;

    private RtcConfig config;
    private String appKey;

    @Override
    public final synchronized int setRole(int role) {
        Trace.info(TAG, "setRole: " + role);
        EventMonitor.record(EventMonitor.SET_ROLE);
        if (!multiMode) {
            Trace.info(TAG, "role only supported multi mode");
            return -2;
        }
        // Same role: nothing changes, not even the net client.
        if (role == multiModeUserRole) { // 请求的角色和当前角色相同
            return 0;
        }
        multiModeUserRole = role;
        // Outside an active call only the stored role changes; media and the net client are left
        // untouched.
        if (active.get()) { // 当前还在通话中
            if(netClient != null) {
                netClient.setAudience(role == 1);
            }
            // Role 1: recordings and mixing are stopped before video and voice sending.
            if (multiModeUserRole == 1) {
                stopAVRecording(0L);
                stopAudioRecording();
                stopAudioMixing();
                stopVideoSend();
                stopVideoPreview();
                stopVoiceSend();
            } else {
                // A voice send failure is only reported as device event 3002. Video preview and
                // send still start, and setRole still returns 0.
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
            // Set before the switch below, so setMediaType and the sync state built in
            // sendSyncState both report media type 2.
            videoEnabled = true; // 开启视频
            // Devices and network are switched only while state is 3; otherwise only videoEnabled
            // changes.
            if (state.get() == 3) {
                // 切换到视频模式
                Trace.info(TAG, "switchToVideoMode");
                audioDevice.setAudioMode(0);
                audioDevice.enableProximity(false);
                // Users for whom isMultiModeUser is true don't send video, but still receive it.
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
        // Orientation listening starts under the listener's lock. The enabled flag keeps the
        // sensor from being registered twice, and a device without the sensor only logs.
        if (videoEnabled) { // 如果开启视频，启动方向监听
            OrientationListener listener = executor;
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
            // Cleared first, so setMediaType and the sync message both report media type 1.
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
        // The flag is always stored; the video engine and peers are told only while active.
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
        // Toggles only when the current receive state differs, so repeated calls do nothing, and
        // the result is always 0.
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
        // Reports muted for every uid while the video engine is not running.
        return !(engine.isRunning() && engine.remoteChannels.isReceiving(uid));
    }


    @Override
    public final void setAsMainArea(long uid, IRtcRoomServerHandler handler){
        // Result codes: 300 when bypass RTMP is off, 301 when there is no live URL, 400 when
        // building the request throws.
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
            // Only a URL starting with "http" replaces the url that roomCommand starts with.
            if (!TextUtils.isEmpty(url) && (url.startsWith("http") || url.startsWith("https"))) {
                roomCommand.url = url;
            }
            final long cid = config.channel;
            String token = config.roomServerToken;
            final long suid = config.userId;

            // The channel id is appended as a path segment, e.g. channel 12345 gives
            // ".../rooms/12345".
            final String urlCmd = String.format(Locale.getDefault(), "%s/%d", roomCommand.url, cid);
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

            // Sent on a new thread so the caller is not blocked. The result goes to handler
            // through RoomServerResponseCallback.
            new Thread(httpRequestTask).start(); // 开启线程进行请求
        } catch (Exception e) {
            if (handler != null) {
                handler.onResult(400, e.getMessage());
            }
            Trace.error(TAG, e.getMessage());
        }
    }

    private void sendSyncState(RtcSignalling.SignallingCommand command, long recver) {
        // Nothing is sent without a signalling state machine or outside an active call.
        if (callStateMachine != null && active.get()) {
            RtcSignalling.SyncState state = new RtcSignalling.SyncState(localAudioStreamMuted(), videoEngine.isSending(), videoEnabled ? 2 : 1);
            List<Long> toAccIds;
            // A positive recver targets one user; zero or a negative value targets every known
            // user except oneself.
            if (recver > 0) {
                toAccIds = new ArrayList<>();
                toAccIds.add(recver);
            } else {
                toAccIds = new ArrayList<>(remoteUsers.keySet());
                // The boxed Long makes this remove the own user id by value, not by list index.
                toAccIds.remove(Long.valueOf(config.userId)); // 去掉自己
            }
            callStateMachine.send(command, state, toAccIds);
        }
    }

    @Override
    public final synchronized int startAVRecording(long accId) { // 启动某个用户的录音录像
        EventMonitor.record(EventMonitor.START_AV_RECORDING);
        // The recorder addresses the local user as 0; any other id is a remote user.
        long userId = accId == config.userId ? 0 : accId;
        if (recorder != null && initLocalRecording() && recorder.startUserRecord(userId)) { // 启动某个用户的录音录像
            if (userId != 0) {
                startUserRecording(userId);
            } else if (videoEngine != null) {
                // A local recording asks for a key frame so the file can start from a complete
                // picture.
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


    private boolean initLocalRecording() {
        // Once local recording has started, later requests reuse it without checking permission
        // again or creating a new folder.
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
                // The folder name has second resolution, so two starts within the same second map
                // to the same folder.
                String dateTag = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
                File recFolder = new File(recPathPrefix + "/" + dateTag);
                // File.delete removes only an empty directory. If a non-empty folder with this
                // name remains, mkdirs returns false and recording stays false.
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

        // The warning is forwarded on every call, but recordings stop only under
        // MIN_STORAGE_SPACE. For example, 8 MiB left stops them, while 12 MiB only warns.
        if (availableSize < MIN_STORAGE_SPACE) { // 剩余存储空间不足
            recorder.stopAll(); // 停止录制
        }
    }


    @Override
    public final void onAVRecordingCompletion(final long accId, final String filePath) {
        Trace.info(TAG, "onAVRecordingCompletion ->" + accId);
        // Inverse of the mapping in startAVRecording: the recorder reports the local user as 0,
        // and listeners get the real own user id.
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
        // Video recording is registered only when bitrateLimit is 5; otherwise the audio
        // registration alone counts as success.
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
            // Video registration failed, so the audio registration made above is undone by
            // registering again with uid 0. Audio and video are registered together or not at all.
            if (!registered) {
                voiceEngine.registerAVRecording(accId, 0L);
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean registerAudioRecording(long uid) {
        // Audience means role 1 in multi mode, and the flag is passed to the native engine.
        // Returns false when the native lock can't be taken.
        boolean audience = multiMode && multiModeUserRole == 1;
        boolean registered = false;
        VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
        if (nativeEngine.lock(false)) { // 加锁后调用底层引擎
            registered = nativeEngine.registerAudioRecording(nativeEngine.nativeHandle, uid, audience);
            nativeEngine.unlock();
        }
        return registered;
    }


    private void adjustVideoCapability() {
        if (isBypassRtmpActive()) { // rtmp 是否被激活
            PreviewSize cap = videoEngine.getRequestedCapability();
            // With more than one entry in remoteUsers, the bypass stream is capped at 15 fps, e.g.
            // a 30 fps request becomes 15 and a lower rate is left alone. With one entry or none,
            // videoFrameRate is restored.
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
        // Returns -501 without a voice engine and -1 when the native lock is not taken; otherwise
        // it returns the native result.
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
        // Clamps to [0, 1], e.g. 1.5 becomes 1 and -0.2 becomes 0.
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
        // Error codes: -700 for a multi-mode user, -501 without a voice engine, -400 for an empty
        // path.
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
        // Rounds to one decimal after clamping to [0, 1], e.g. 0.46 becomes 0.5 and 1.7 becomes
        // 1.0.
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
                // On success, channel 0 playout starts and the mixing state is marked started,
                // which seekAudioMixing requires.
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
        // Same clamp and one-decimal rounding as startAudioMixing, e.g. 0.34 becomes 0.3.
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
        // Seeking is refused until startAudioMixing has succeeded and set started.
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
     * Holds the handler given at creation. A null handler makes run do nothing, so posted events
     * are dropped when no handler is set.
     */
    abstract static class EventTask implements Runnable {

        private IRtcEventHandler handler;

        public EventTask(IRtcEventHandler handler) {
            this.handler = handler;
        }

        abstract void dispatch(IRtcEventHandler eventHandler);

        @Override
        public void run() {
            if (handler == null) {
                return;
            }

            dispatch(handler);
        }
    }

}
