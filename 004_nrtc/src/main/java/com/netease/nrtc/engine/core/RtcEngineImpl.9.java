package com.netease.nrtc.engine.core;

import android.os.Handler;
import android.os.SystemClock;

import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.thread.DelayedRunner;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.monitor.EventMonitor;
import com.netease.nrtc.monitor.MonitorHolder;
import com.netease.nrtc.monitor.statistics.RateCounter;
import com.netease.nrtc.monitor.statistics.SessionStatistic;
import com.netease.nrtc.net.NetConnection;
import com.netease.nrtc.net.NetTxStats;
import com.netease.nrtc.net.Netlib;
import com.netease.nrtc.rec.RecordManager;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.utility.event.EventListener;
import com.netease.nrtc.utility.network.ConnectivityMonitor;
import com.netease.nrtc.video.VideoSessionManager;
import com.netease.nrtc.video.engine.VideoEngine;
import com.netease.nrtc.video.engine.VideoEventListener;
import com.netease.nrtc.video.receiver.VideoReceiver;
import com.netease.nrtc.voice.VoiceEngineNative;
import com.netease.nrtc.voice.VoiceEventListener;
import com.netease.nrtc.voice.VoiceEngine;
import com.netease.nrtc.voice.device.AudioRecorder;
import com.netease.nrtc.voice.device.route.AudioDevice;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 音视频引擎的总实现类
 */
public final class RtcEngineImpl extends IRtcEngine implements RtcSignalling.SignallingListener
        , EngineCallback
        , NetConnection.NetCallback
        , RecordManager.RecordListener
        , RecordManager.RecListener
        , ConnectivityMonitor.ConnectivityListener
        , EventListener
        , VideoEventListener
        , VoiceEventListener
        , AudioDevice.AudioDeviceListener {

    private volatile static int instanceCount = 0;

    private RtcConfig config;
    private String appKey;
    private Handler handler;
    private IRtcEventHandler eventHandler;

    //voice module
    private VoiceEngine voiceEngine;
    private AudioDevice audioDevice;
    //core module
    private RtcSignalling callStateMachine;
    private Map<Long, PeerSession> remoteUsers;
    //network module
    NetConnection netClient;

    //monitor module
    private final MonitorHolder monitor;

    //video module
    private VideoEngine videoEngine;

    private boolean videoFpsReported;

    AtomicInteger state = new AtomicInteger(1);
    private AtomicBoolean active = new AtomicBoolean(false);
    private AtomicBoolean destroyed = new AtomicBoolean(false);

    private AtomicInteger pendingCount = new AtomicInteger(0);

    private String publicIp = "";

    /**
     * Packets are dropped while the engine is inactive. Statistics are counted only after the
     * inactive check, and even when no receiver exists for the uid.
     */
    @Override
    public final void onVideoPacket(final byte[] data, final long uid, final int timestamp, final int length) {
        if (!active.get()) {
            return;
        }
        if (videoEngine.isInitialized()) {
            VideoSessionManager sessionManager = videoEngine.sessionManager;
            try {
                // Holds the session manager's read lock across both the lookup and the delivery,
                // so no write-lock holder can change the receivers map in between.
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
        // The rest only applies when callMode is 2.
        if (callMode != 2) {
            return;
        }
        // 记录最后一次活动时间
        lastActiveTime = SystemClock.elapsedRealtime();
        // The flag under lock keeps each packet from re-posting the check. removeCallbacks before
        // postDelayed leaves at most one pending idle check.
        if (audioMode.get() == 2) {
            // 每5s扫描时间是否超时
            synchronized (lock) {
                if (idleCheckScheduled) {
                    return;
                }
            }
            DelayedRunner.post(handler, new PostCheckTask(this));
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
        // Callbacks from the network side are ignored unless state is 3; the log calls any other
        // value "not running".
        if (state.get() != 3) {
            Trace.info("RtcEngineImpl", "status not running");
            return;
        }
        // pendingCount bounds re-login. It is incremented only when canRetryJoin() is true, and
        // the values 0 and 1 pass, so there are at most two retries.
        if (multiMode && reason == 1) {
            if (canRetryJoin() && pendingCount.getAndIncrement() < 2) {
                Trace.info("RtcEngineImpl", "disconnect server, login again!");
                updateNetworkReady();
            }
        }
        // The event is posted whether or not a retry was started, unless the engine is destroyed.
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

        // When stats is null, the listener gets a NetStats with default fields.
        final NetStats netStats = new NetStats();
        if (stats != null) {
            // Only the local user's own loss rate feeds the encoder. A percentage of 5 becomes
            // 0.05.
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
                // The request is in kbps and the native call takes bps, so 32 becomes 32000.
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
            // The packet duration is left unchanged while RTMP bypass is active. ret stays -1 if
            // the native engine could not be acquired.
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
        // Non-negative values are stored even when not running. The proportion is kept in the
        // volume field.
        if (bitrate >= 0) {
            this.bitrate = bitrate;
            this.fps = fps;
            this.volume = proportion;
        }

        if (state.get() != 3) {
            return;
        }
        // The new values are applied to the sender only while sending and initialized.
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
        // Commands from uids that are not in remoteUsers are ignored. The bytes are decoded with
        // the platform default charset, while sendCommandMessage encodes UTF-8.
        if (remoteUsers.containsKey(fromUid)) {
            callStateMachine.handleMessage(new String(command), fromUid);
        }
    }

    @Override
    public final void onLiveEvent(int liveEvent) {
        Trace.info("RtcEngineImpl", "onLiveEvent:" + liveEvent);
        if (eventHandler != null) {
            eventHandler.onLiveEvent(liveEvent);
        }
    }

    @Override
    public final void onPublicIpChange(String ip, boolean force) {
        Trace.info("RtcEngineImpl", "onPublicIpChange:" + ip + "@" + force);
        // Network setup is redone when forced or when the ip differs from the stored publicIp.
        if (force || !publicIp.equals(ip)) {
            updateNetworkReady();
        }
    }

    @Override
    public final void onAudioEncoded(byte[] data, int length, int timestamp) {
        if (netClient != null) {
            // Sent bytes are counted even when not logged in and nothing goes out.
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
            // The first encoded frame only records the time. After that a key frame is forced at
            // most once per second, and only when instanceCount is below 34 and not in multi mode.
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
        // A userId of -1 addresses all remote users.
        if (userId == -1) {
            EventMonitor.report(EventMonitor.MUTE_ALL_REMOTE_AUDIO);
        }
        if (mute) {
            // Muting stops playback only if the user is currently playing.
            if (!remoteAudioStreamMuted(userId)) {
                stopPlaying(userId);
            }
        } else {
            // Unmuting a single user who is already playing does nothing. -1 always calls
            // startPlaying. Every path returns 0.
            if (userId != -1 && !remoteAudioStreamMuted(userId)) {
                return 0;
            }
            startPlaying(userId);
        }
        return 0;
    }

    @Override
    public final synchronized int muteLocalAudioStream(boolean mute) {
        // Returns -1 for multi-mode users without touching the voice engine.
        if (isMultiModeUser()) {
            Trace.info("RtcEngineImpl", "audience unsupported muteLocalAudioStream");
            return -1;
        }
        EventMonitor.report(EventMonitor.MUTE_LOCAL_AUDIO);
        voiceEngine.setMute2(mute);
        this.audioMuteLocal = mute;
        // The mute state is synced to peers only while active. Otherwise it is only stored
        // locally.
        if (active.get()) {
            sendCommand(RtcSignalling.SignallingCommand.SYNC_AUDIO_MUTE, -1);
        }
        return 0;
    }

    @Override
    public final synchronized boolean localAudioStreamMuted() {
        boolean muted = false;
        // Reports false if the native engine cannot be acquired.
        if (voiceEngine.nativeEngine.acquire(false)) {
            VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
            muted = nativeEngine.isMute(nativeEngine.nativeHandle);
            voiceEngine.nativeEngine.release();
        }
        return muted;
    }

    @Override
    public final synchronized boolean remoteAudioStreamMuted(long uid) {
        // For -1, the local user is skipped. The result is true only if no other user is playing,
        // so an empty map also gives true.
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
        // Route 0 is what setSpeakerphoneOn(true) sets; false sets 2.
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
        // Requires at least two bytes per sample, so 480 samples need 960 bytes. These checks
        // throw before the active check is reached.
        Preconditions.checkArgument(numberOfSamples << 1 <= data.length, "audio data samples illegality");
        // Returns -1 when inactive and -2 when there is no voice engine.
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
        // The message is dropped, with a log entry, unless the engine is active, state is 3, a
        // connection exists and it is logged in.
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
        postEvent(handler, new EventTask(eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler handler) {
                // Video counts as enabled only for mode 2.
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
        // These callbacks are handed to the handler thread instead of being run on the caller's
        // thread.
        DelayedRunner.post(handler, new ClockTickTask(this, uid));
    }

    @Override
    public final void onVideoJitterReset(long uid) {
        DelayedRunner.post(handler, new ResetVideoJitterTask(this, uid));
    }

    @Override
    public final void onVideoFpsReported(final long peerId, final int fps) {
        // The fps is forwarded only when videoFpsReported is set.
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
        // Without an event handler, every frame is reported as passing the filter.
        if (eventHandler == null) {
            return true;
        }
        return eventHandler.onVideoFrameFilter(frame, consumed);
    }

    /**
     * avgRtt of -1 means there is no sample yet.
     */
    private long lastKeyFrameTime = 0;
    private int rtt = 0;
    private int avgRtt = -1;
    @Override
    public final void onRequestKeyFrame(long uid) {
        // avgRtt drops straight to a lower rtt but rises slowly: avgRtt 100 and rtt 300 give
        // 0.1*300 + 0.9*100 = 120.
        if(avgRtt==-1){
            avgRtt = rtt;
        }else{
            if(rtt<avgRtt){
                avgRtt = rtt;
            }else{
                avgRtt = (int)(rtt*0.1+avgRtt*0.9);
            }
        }
        // The first request only starts the clock, so it does not force a key frame.
        if(lastKeyFrameTime == 0){
            lastKeyFrameTime = SystemClock.elapsedRealtime();
        }
        // Key-frame requests are throttled to one per max(avgRtt, 200) ms. With avgRtt 120 the gap
        // is 200 ms.
        if(SystemClock.elapsedRealtime()-lastKeyFrameTime>Math.max(avgRtt,200)){
            Trace.info("RtcEngineImpl","#Drop #Process onRequestKeyFrame->"+uid+"mAvgRTT : "+avgRtt+"mRtt : "+rtt);
            videoEngine.forceKeyFrame();
            lastKeyFrameTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Captures the event handler when the task is created. A null handler makes run() a no-op.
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

    private Runnable idleCheckTask = new Runnable() {
        @Override
        public final void run() {
            // Re-arms every 5 s. Once no audio has arrived for more than 5 s it calls
            // switchToMusicMode and stops re-arming.
            if (SystemClock.elapsedRealtime() - lastActiveTime > 5_000) {
                switchToMusicMode();
                return;
            }
            DelayedRunner.postDelayed(handler, this, 5000L);
        }
    };

    volatile int callMode = 0;
    private AtomicInteger audioMode = new AtomicInteger(-1);
    /**
     * Written on the packet path and read by idleCheckTask on the handler.
     */
    private volatile long lastActiveTime = 0;

    boolean audioHighQuality;

    int callState = 3;

    /**
     * Guarded by lock. Set once an idle check has been posted from onAudioPacket.
     */
    boolean idleCheckScheduled = false;
    final Object lock = new Object();

    int audioDefaultMode = 2;
    int audioProfile = 1;

    private boolean multiMode;

    private long lastIFrameTime = 0;

    private volatile float volume;
    private volatile int fps;
    private volatile long bitrate;

    private boolean audioMuteLocal;
}
