package com.netease.nrtc.engine.impl;
import android.os.Handler;
import android.text.TextUtils;

import com.netease.nrtc.base.PermissionUtils;
import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.config.ConfigKey;
import com.netease.nrtc.config.ConfigStore;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.IRtcRoomServerHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.internal.NEMediaEngine;
import com.netease.nrtc.internal.NEMediaEngineSink;
import com.netease.nrtc.internal.RemoteSubscribeLocalInfo;
import com.netease.nrtc.monitor.CameraMonitor;
import com.netease.nrtc.monitor.StatisticsMonitor;
import com.netease.nrtc.rec.LocalRecorder;
import com.netease.nrtc.utility.NetworkMonitor;
import com.netease.nrtc.utility.ThreadStrategyProvider;
import com.netease.nrtc.utility.audio.AudioPolicy;
import com.netease.nrtc.utility.network.NetworkObserver;
import com.netease.nrtc.utility.stats.StatsReporter;
import com.netease.nrtc.video.codecpolicy.ReceiverConfig;
import com.netease.nrtc.video.codecpolicy.VideoEngine;
import com.netease.nrtc.video.render.IVideoRender;
import com.netease.nrtc.voice.AudioEventListener;
import com.netease.nrtc.voice.VoiceEngine;
import com.netease.nrtc.voice.codec.AudioCodecSettings;
import com.netease.nrtc.voice.config.AudioDeviceConfig;
import com.netease.nrtc.voice.device.compat.AudioDeviceController;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Public API methods are synchronized on this instance. Callbacks from the recorder, audio and
 * stats layers are forwarded to eventHandler on mainHandler.
 */
public class RtcEngineImpl extends IRtcEngine implements AudioFrameHandler, NEMediaEngineSink,
        LocalRecorder.RecordListener, LocalRecorder.AvRecordController, AudioPolicy.Listener,
        StatsReporter.Callback, ReceiverConfig, AudioEventListener,
        AudioDeviceController.StateListener {

    private static volatile int engineCount;

    private IRtcEventHandler eventHandler;
    private EngineState engineState = new EngineState();
    private RtcConfig config;
    private NEMediaEngine mediaEngine;
    private Map<Long, PeerSession> remoteUsers;
    private NetworkMonitor networkMonitor;
    private NetworkObserver networkMonitor2;
    private VoiceEngine audioProcessor;
    private VideoEngine videoEngine;
    private AudioDeviceController audioDevice;
    private LocalRecorder recorder;
    private Handler mainHandler;
    private boolean videoEnabled = false;
    private boolean audioSpeakerReport;
    private boolean audioMuted;
    private boolean audioCallProximity;
    private final StatisticsMonitor monitor;
    private ThreadStrategyProvider connectionHelper = new ThreadStrategyProvider();
    private boolean channelVideoFlag;
    /**
     * Starts at 1; the value 3 gates mode switches and auto publish.
     */
    private AtomicInteger engineState2 = new AtomicInteger(1);
    private AtomicBoolean connected = new AtomicBoolean(false);
    private AtomicBoolean busy = new AtomicBoolean(false);
    private AtomicInteger pendingCount = new AtomicInteger(0);
    private AtomicBoolean paused = new AtomicBoolean(false);
    private int selectedIndex = -1;
    private int sessionMode;
    private String sessionTag = "";
    private AtomicInteger lastDeviceId = new AtomicInteger(-1);
    private int audioJbMode = 2;
    private int streamMode = 1;
    private boolean restarted = false;
    private Map<Long, RemoteSubscription> localSessions = new ConcurrentHashMap<>(6);
    private final List<RemoteSubscribeLocalInfo> subscribeLocalInfos = new ArrayList<>(3);
    private boolean autoPublish = true;
    private boolean autoSubscribe = true;
    private boolean audioHighQuality;
    private int fixedCropRatio;

    /**
     * The handler is captured when the task is created, and dispatch is skipped when it is null,
     * so callers need not check eventHandler themselves.
     */
    private abstract static class HandlerTask implements Runnable {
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

    private boolean peerToPeer = false;
    private int audioCodec2;
    private int recvLimit;

    private int audioRecordFormat;

    /**
     * A uid of -1 means every uid in remoteUsers except the local one, and passing the local uid
     * does nothing. In the loop, an exception for one uid is caught so the remaining uids are
     * still processed; with a single uid, the exception reaches the caller.
     */
    private void stopVoiceReceiving(long l ){
        Trace.logInfo("RtcEngineImpl", "stopVoiceReceiving ->" + l);
        if (this.config.userId != l) { // 屏蔽自己
            if (l == -1) {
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
                this.audioProcessor.stopReceiving(l);
            }
        }

        Trace.logInfo("RtcEngineImpl", "stopVoiceReceiving done");
    }
    /**
     * Receive stats for a uid are collected before its audio channel is deleted, so they are read
     * while the channel still exists.
     */
    private void deleteVoiceChannel(long l ){
        Trace.logInfo("RtcEngineImpl", "deleteVoiceChannel ->" + l);
        if (this.config.userId != l) { // 屏蔽自己
            if (l == -1) {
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
                    monitor.collectAudioRxStats(l);
                }
                this.audioProcessor.deleteChannel(l);
            }
        }

        Trace.logInfo("RtcEngineImpl", "deleteVoiceChannel done");
    }
    /**
     * Same uid rules as stopVoiceReceiving, but the loop has no per-uid catch, so an exception
     * ends the loop.
     */
    private void stopVoicePlayout(long l ) {
        Trace.logInfo("RtcEngineImpl", "stopVoicePlayout ->" + l);
        if (this.config.userId != l) { // 屏蔽自己
            if (l == -1) {
                for (Long k : this.remoteUsers.keySet()) {
                    long uid = k;
                    if (uid == this.config.userId) {
                        continue;
                    }
                    this.audioProcessor.stopPlayout(uid);
                }
            } else {
                this.audioProcessor.stopPlayout(l);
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
    private volatile int audioRole = 0;

    private boolean startVoiceSend() {
        Trace.logInfo("RtcEngineImpl", "startVoiceSend");
        AudioPolicy.getInstance().configure(this.audioHighQuality, this.isAudioSending());
        // The extra codec parameter is 60 only for composite live with COMPOSITE_LIVE_AUDIO set,
        // and 0 otherwise; engineCount equal to 44 overrides it to 80.
        int p = this.isCompositeLive() ? (ConfigStore.getBoolean(ConfigKey.COMPOSITE_LIVE_AUDIO, false) ? 60 : 0) : 0;
        if (engineCount == 44) {
            p = 80;
        }

        // One settings object feeds both the voice engine and the media engine, so codec type,
        // bitrate and quality mode match on both sides.
        AudioCodecSettings audioCodecSettings = AudioDeviceConfig.createAudioCodec(this.audioCodec2, p, AudioPolicy.getInstance().getCurrentConfig().profile, this.audioHighQuality, this.isAudioSending(), true, true);
        this.audioProcessor.setCodecSettings(audioCodecSettings);
        this.audioProcessor.setMute(this.audioMuted);
        this.mediaEngine.setAudioCodecType(audioCodecSettings.codecType);
        this.mediaEngine.setAudioBitrate(audioCodecSettings.bitrate);
        this.mediaEngine.setAudioQualityMode(audioCodecSettings.qualityMode);
        // The value stored here is the same one passed to startSend: 2 when isAudioSending()
        // holds, else 1.
        this.lastDeviceId.set(this.isAudioSending() ? 2 : 1);
        return Preconditions.checkResult(this.audioProcessor.startSend(this.lastDeviceId.get(), audioCodecSettings), "RtcEngineImpl", "voe#startSend");
    }

    /**
     * True only when high-quality audio is on and audioRole is 1.
     */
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
    private boolean multiMode;
    private int multiModeUserRole;
    /**
     * Precondition: remoteUsers holds a PeerSession for the local userId. The protocol version,
     * crop ratio and channel setup are applied before the send size and the start or stop of
     * sending. audioSpeakerReport carries the local video mute, so a stream muted before joining
     * stays stopped here.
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
        videoEngine.configureChannel(config.userId, recvLimit, channelVideoFlag, isVideoEncodeMode());
        updateVideoSendSize();
        if (audioSpeakerReport) {
            videoEngine.stopSending();
        } else {
            videoEngine.startSending();
        }
    }

    /**
     * True for audioJbMode 1 or 2, so the default of 2 gives true.
     */
    private boolean isVideoEncodeMode() {
        return audioJbMode == 2 || audioJbMode == 1;
    }
    private boolean stopVideoSend() {
        Trace.logInfo("RtcEngineImpl", "stopVideoSend");
        videoEngine.stopSending();
        Trace.logInfo("RtcEngineImpl", "stopVideoSend done");
        return true;
    }
    /**
     * The receive protocol version is the lower of the local engine's and the peer's, for example
     * local 3 and peer 2 give 2. A uid of -1 covers every PeerSession in remoteUsers. The method
     * returns true for any uid other than the local one, even when no session is found.
     */
    private boolean startVideoReceive(long l ) {
        Trace.logInfo("RtcEngineImpl", "startVideoReceive ->" + l);
        boolean started = false;
        if (config.userId != l) { // 屏蔽自己
            if (l == -1) {
                for (PeerSession peer : remoteUsers.values()) {
                    videoEngine.setReceiveProtocolVersion(peer.uid, classifyCode(Math.min(NEMediaEngine.getVideoProtocolVersion(), peer.protocolVersion)));
                    videoEngine.configureChannel(peer.uid, recvLimit, channelVideoFlag, isVideoEncodeMode());
                    videoEngine.setProtocolVersion(peer.uid, classifyCode(Math.min(NEMediaEngine.getVideoProtocolVersion(), peer.protocolVersion)));
                    videoEngine.createChannel(peer.uid);
                    videoEngine.startReceive(peer.uid);
                    mediaEngine.startVideoReceive(peer.uid);
                }
                started = true;
            } else {
                PeerSession session = remoteUsers.get(l);
                if (session != null) {
                    videoEngine.setReceiveProtocolVersion(session.uid, classifyCode(Math.min(NEMediaEngine.getVideoProtocolVersion(), session.protocolVersion)));
                    videoEngine.configureChannel(session.uid, recvLimit, channelVideoFlag, isVideoEncodeMode());
                    videoEngine.setProtocolVersion(session.uid, classifyCode(Math.min(NEMediaEngine.getVideoProtocolVersion(), session.protocolVersion)));
                    videoEngine.createChannel(session.uid);
                    videoEngine.startReceive(session.uid);
                    mediaEngine.startVideoReceive(session.uid);
                }
                started = true;
            }
        }

        Trace.logInfo("RtcEngineImpl", "startVideoReceive done");
        return started;
    }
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
    private void stopVideoRendering(long l) {
        Trace.logInfo("RtcEngineImpl", "stopVideoRending(" + l + ") start");
        if (l == -1) {
            for (PeerSession peer : remoteUsers.values()) {
                videoEngine.stopRendering(peer.uid);
            }
        } else {
            videoEngine.stopRendering(l);
        }
        Trace.logInfo("RtcEngineImpl", "stopVideoRending(" + l + ") done");
    }
    /**
     * Stops the media engine before the video engine, the reverse of the start order.
     */
    private void stopVideoReceive2(long l) {
        Trace.logInfo("RtcEngineImpl", "stopVideoReceive(" + l + ") start");
        if (l == -1) {
            for (PeerSession peer : remoteUsers.values()) {
                mediaEngine.stopVideoReceive(peer.uid);
                videoEngine.stopReceive(peer.uid);
            }
        } else {
            mediaEngine.stopVideoReceive(l);
            videoEngine.stopReceive(l);
        }

    }
    private boolean liveMode;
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
        // uid 0 is rejected before anything else.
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

    private volatile boolean joined2;
    private volatile boolean audioSubscribed;

    /**
     * Acts only when engineState2 is 3 and returns -1 otherwise; -1001 means no publish or
     * unpublish call was made. Audience or video-off unpublishes, and video-off also drops every
     * video subscription; otherwise it publishes once and subscribes each session whose requested
     * profile resolves to something other than -1. The builder only collects per-uid results for
     * the log line.
     */
    private int updateAutoPublish() {
        if (engineState2.get() != 3) {
            return -1;
        }
        int r = -1001;
        StringBuilder sb = new StringBuilder();

        if (isMultiModeActive() || !videoEnabled) {
            if (autoPublish || joined2) {
                r = unpublishVideoInner();
            }

            if (!videoEnabled) {
                sb.append(" unsub: [");
                for (RemoteSubscription session : localSessions.values()) {
                    if (session.isVideoSubscribed()) {
                        int vr = unsubscribeVideoInner(session.getUid());
                        sb.append(session.getUid()).append(":").append(vr).append(" ");
                    }
                }
                sb.append("]");
            }

        } else {
            if (autoPublish && !joined2) {
                r = publishVideoInner();
            }

            if (autoSubscribe) {
                Collection<RemoteSubscription> sessions = this.localSessions.values();

                int pr;
                sb.append(" sub: [");
                for (RemoteSubscription session : sessions) {
                    pr = resolveSubscribeType(session.getRequestedProfile());
                    if (pr == -1) {
                        continue;
                    }
                    int sr = this.subscribeVideoInner(session.getUid(), pr);
                    sb.append(session.getUid()).append(":").append(sr).append(" ");
                }
                sb.append("]");
            }
        }

        Trace.logInfoTagged("RtcEngineImpl", -300000L, "update auto publish status , video = " + videoEnabled + " , audience = " + isMultiModeActive() + " , set pub video = " + joined2 + " , auto pub = " + autoPublish + " , pubUnPubResult = " + r + sb.toString());
        return r;
    }
    /**
     * Only valid in multi mode, and returns -2 otherwise; setting the same role again is a no-op.
     * Role 1 is handled as audience: it stops recordings, mixing, video and voice sending. Any
     * other role restarts voice send, preview and video send. While not connected, only the role
     * is stored, and updateAutoPublish still runs.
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
                    mediaEngine.setAudienceRole(role == 1);
                }
                if (multiModeUserRole == 1) {
                    // 关闭音视频文件录制
                    stopAVRecording(0);
                    stopAudioRecording();
                    stopAudioMixing();

                    // 清空视频动作
                    stopVideoSend();
                    stopVideoPreview();

                    stopVoiceSend(connectionHelper.getStrategy(true));
                } else {
                    // A voice failure is reported asynchronously as device event 3002 and does not
                    // stop the video steps that follow.
                    if (!startVoiceSend()) { // 音频通道出错处理
                        runOnHandler(mainHandler, new HandlerTask(eventHandler) {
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
    private boolean deviceFixedRotation;
    @Override
    public synchronized int enableVideo() {
        if (!videoEnabled) {
            videoEnabled = true;
            if (engineState2.get() == 3) {
                switchToVideoMode();
            }
            updateAutoPublish();
        } else {
            Trace.logInfo("RtcEngineImpl", "video is already enabled");
        }

        if (videoEnabled && !deviceFixedRotation) {
            networkMonitor.onVideoEnabled();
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
        if (videoEnabled) {
            videoEnabled = false;
            if (engineState2.get() == 3) {
                switchToAudioMode();
            }
            updateAutoPublish();
        } else {
            Trace.logInfo("RtcEngineImpl", "video is already disabled");
        }

        if (!videoEnabled) {
            networkMonitor.onVideoDisabled();
        }

        // Returns 0 when video ends up disabled, -1 otherwise.
        return !videoEnabled ? 0 : -1;
    }
    /**
     * An active audience role skips sending but still receives every remote stream.
     */
    private boolean switchToVideoMode() {
        Trace.logInfo("RtcEngineImpl", "switchToVideoMode");
        audioDevice.setMode(0);
        audioDevice.setProximityEnabled(false);
        if (!isMultiModeActive()) {
            startVideoSend();
        }
        startVideoReceive(-1);
        this.mediaEngine.setVideoEnabled(videoEnabled);
        reportModeSwitch();
        return true;
    }
    private boolean switchToAudioMode() {
        Trace.logInfo("RtcEngineImpl", "switchToAudioMode");
        audioDevice.setProximityEnabled(audioCallProximity);
        stopVideoSend();
        stopVideoPreview();
        stopVideoReceive2(-1);
        this.mediaEngine.setVideoEnabled(videoEnabled);
        reportModeSwitch();
        return true;
    }
    private void reportModeSwitch() {
        if (!isVideoCall()) {
            CameraMonitor.record(CameraMonitor.MODE_SWITCH);
        }
    }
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
    private String anchorId;
    @Override
    public synchronized boolean localVideoStreamMuted() {
        return audioSpeakerReport;
    }
    @Override
    public synchronized boolean remoteVideoStreamMuted(long uid) {
        return !videoEngine.isReceiving(uid);
    }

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
            RoomServerClient.setMainArea(uid, this.config.channel, this.config.roomServerToken, this.config.userId, handler);
        } catch (Exception e) {
            if (handler != null) {
                handler.onResult(400, e.getMessage());
            }
            Trace.logError("RtcEngineImpl", e.getMessage());
        }
    }
    @Override
    public synchronized int startAVRecording(long uid) {
        CameraMonitor.record(CameraMonitor.START_AV_RECORDING);
        boolean ret = false;
        RemoteSubscription remoteSub;
        // The local user is addressed as 0 inside the recorder. Recording a remote user needs
        // either its video subscription or the audio subscription.
        long station = uid == config.userId ? 0 : uid;
        if (station != 0) {
            remoteSub = localSessions.get(station);
            if (remoteSub == null || !remoteSub.isVideoSubscribed()) {
                if (!audioSubscribed) {
                    Trace.logError("RtcEngineImpl", "try record remote video, but not subscribe video and audio , uid : " + station);
                    return -1;
                }
            }
        } else {
            remoteSub = null;
        }

        // initLocalRecord() runs lazily here and is a no-op after its first success.
        if (recorder != null && initLocalRecord() && recorder.startAVRecording(station)) {
            if (station != 0) {
                if (remoteSub != null) {
                    recordRemoteStream(station, remoteSub.getVideoStreamType());
                }
            } else {
                videoEngine.setLocalRecording(true);
            }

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
        // The local uid is mapped to 0 as in startAVRecording; local recording is switched off in
        // the video engine even if the recorder call fails.
        boolean ret = recorder != null && recorder.stopAVRecording(uid == config.userId ? 0 : uid);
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
     * 启动本地音频数据录制功能
     */
    @Override
    public synchronized int startAudioRecording() {
        CameraMonitor.record(CameraMonitor.START_AUDIO_RECORDING);
        return (recorder != null && initLocalRecord() && recorder.startAudioRecording()) ? 0 : -1;
    }

    @Override
    public int startAudioRecording(int volumeIndex) {
        this.audioRecordFormat = volumeIndex;
        if (null != this.recorder) {
            this.recorder.setAudioFormat(this.audioRecordFormat);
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
     * Runs only until it succeeds once; afterwards it returns true at once. It needs storage
     * permission and creates a fresh directory named by the current time in yyyyMMddHHmmss form
     * under the app's external "record" dir. mkdirs() must succeed for the recorder to be
     * initialised.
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
                // A file already at that path is removed first; File.delete() does not remove a
                // non-empty directory, in which case mkdirs() returns false.
                if (file.exists()) {
                    file.delete();
                }

                if (file.mkdirs()) {
                    recorder.setAudioFormat(audioRecordFormat);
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
        runOnHandler(mainHandler, new HandlerTask(eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onLowStorageSpaceWarning(freeBytes);
            }
        });

        // Below 10 MiB (10,485,760 bytes) every recording is stopped; the warning itself is always
        // forwarded first.
        if (freeBytes < (1024 * 1024 * 10)) {
            recorder.stopAllRecording();
        }
    }

    @Override
    public void onAVRecordingStart(long uid, final String filePath) {
        // The recorder reports the local user as 0, so it is mapped back to config.userId before
        // reaching the app.
        final long id = uid == 0 ? config.userId : uid;
        Trace.logInfo("RtcEngineImpl", "onAVRecordingStart ->" + uid);
        runOnHandler(mainHandler, new HandlerTask(eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onAVRecordingStart(id, filePath);
            }
        });
    }

    @Override
    public void onAudioRecordingStart(final String str){
        Trace.logInfo("RtcEngineImpl", "onAudioRecordingStart");
        runOnHandler(mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onAudioRecordingStart(str);
            }
        });
    }

    @Override
    public void onAVRecordingCompletion(long uid, final String filePath){
        final long id = uid == 0 ? this.config.userId : uid;
        Trace.logInfo("RtcEngineImpl", "onAVRecordingCompletion ->" + uid);
        runOnHandler(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onAVRecordingCompletion(id, filePath);
            }
        });
    }

    @Override
    public void onAudioRecordingCompletion(final String filePath){
        Trace.logInfo("RtcEngineImpl", "onAudioRecordingCompletion");
        runOnHandler(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onAudioRecordingCompletion(filePath);
            }
        });
    }
    /**
     * The audio side is always attached first, and the video side only when recvLimit equals 5;
     * passing 0 to setAvRecorder is how the audio attachment is undone, so a failed video attach
     * leaves neither side attached.
     */
    @Override
    public boolean attachAvRecorder(long uid, long recorderHandle) {
        if (!audioProcessor.setAvRecorder(uid, recorderHandle)) {
            return false;
        }
        // 视频挂载失败时撤销音频挂载
        if (this.recvLimit == 5 && !this.videoEngine.setAvRecorder(uid, recorderHandle)) {
            audioProcessor.setAvRecorder(uid, 0);
            return false;
        }
        return true;
    }
    @Override
    public boolean attachAudioRecorder(long targetId) {
        // Passes true only in multi mode with role 1.
        return audioProcessor.setAudioRecorder(targetId, this.multiMode && this.multiModeUserRole == 1);
    }
}
