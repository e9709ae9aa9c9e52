package com.netease.nrtc.engine.impl;

import android.os.Handler;
import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.VideoResolution;
import com.netease.nrtc.base.threading.BackgroundExecutor;
import com.netease.nrtc.debug.LocalVideoDevice;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.internal.EngineCodeMapper;
import com.netease.nrtc.internal.NEMediaEngine;
import com.netease.nrtc.internal.NEMediaEngineSink;
import com.netease.nrtc.internal.PublishVideoProfile;
import com.netease.nrtc.internal.RemoteSubscribeLocalInfo;
import com.netease.nrtc.monitor.ApiUsageMonitor;
import com.netease.nrtc.monitor.StatisticsMonitor;
import com.netease.nrtc.profile.ProfileManager;
import com.netease.nrtc.rec.LocalRecorder;
import com.netease.nrtc.reporter.batch.ActionItem;
import com.netease.nrtc.reporter.batch.ReportScheduler;
import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.sdk.common.VideoFilterParameter;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.stats.NetStatInfo;
import com.netease.nrtc.utility.NrtcMiscUtils;
import com.netease.nrtc.utility.network.NetworkMonitor;
import com.netease.nrtc.utility.network.NetworkTypeDetector;
import com.netease.nrtc.utility.video.VideoProfileManager;
import com.netease.nrtc.video.EncodeStatsUpdater;
import com.netease.nrtc.video.codecpolicy.ReceiverConfig;
import com.netease.nrtc.video.codecpolicy.VideoEngine;
import com.netease.nrtc.voice.AudioEventListener;
import com.netease.nrtc.voice.AudioMixing;
import com.netease.nrtc.voice.VoiceEngine;
import com.netease.nrtc.voice.device.compat.AudioDeviceController;
import com.netease.nrtc.voice.frame.WrappedNativeAudioFrame;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RtcEngineImpl extends IRtcEngine implements AudioFrameHandler, NEMediaEngineSink, LocalRecorder.RecordListener, LocalRecorder.AvRecordController, VideoProfileManager.Listener, NetworkMonitor.Observer, ReceiverConfig, AudioEventListener, AudioDeviceController.StateListener {
    private IRtcEventHandler eventHandler;
    private RtcConfig config;
    private Map<Long, PeerSession> remoteUsers;
    private Map<Long, PeerSession> lowEnergyPeers;
    private NEMediaEngine mediaEngine;
    private VoiceEngine audioProcessor;
    private long[] speakerUids;
    private int[] simulcastTypes;
    private AudioDeviceController audioDevice;
    private VideoEngine videoEngine;
    private EngineState engineState = new EngineState();
    private int audioCodec;
    private int pendingFlag;
    private int recvLimit;
    private int audioCodec2;
    private boolean autoPublishEnabled;
    private int maxResolutionIndex;
    private Handler mainHandler;
    /**
     * 3 means running, as the "status not running" checks show. It starts at 1.
     */
    private AtomicInteger engineState2 = new AtomicInteger(1);
    private AtomicBoolean connected = new AtomicBoolean(false);
    private String publicIp = "";
    private final StatisticsMonitor monitor;
    private volatile int audioRole = 0;
    private int qosGrayType4 = 3;
    private int qosGrayType3 = 3;
    private Map<Long, RemoteSubscription> localSessions = new ConcurrentHashMap<>(6);
    private final List<RemoteSubscribeLocalInfo> remoteSubscribeInfos = new ArrayList<>(3);
    private int connectionType = 0;
    private LocalVideoDevice debugHelper;
    private EncodeStatsUpdater videoCapturer;
    private boolean videoFpsReported;
    private int videoFrameRate;
    private boolean audioMuted;

    @Override
    public void onPeopleLeft(final long uid, final int reason) {
        // The work is moved to BackgroundExecutor. The running-state check (engineState2 == 3)
        // happens when the task runs, not here.
        BackgroundExecutor.execute(new UserLeaveTask(this, uid, reason));
    }

    private synchronized void handleUserLeave(final long uid, final int reason) {
        Trace.logInfo("RtcEngineImpl", "onUserLeave->" + uid + " #" + reason);
        if (this.engineState2.get() != 3) {
            Trace.logInfo("RtcEngineImpl", "status not running");
            return;
        }
        // Per-user teardown stops voice playout and receiving and deletes the voice channel, then
        // does the same for video. After that, the user is dropped from every map.
        // refreshRemoteUsers runs after the removals, so the logged count already excludes this
        // user.
        stopVoicePlayout(uid);
        stopVoiceReceiving(uid);
        deleteVoiceChannel(uid);
        stopVideoRendering(uid);
        stopVideoReceive2(uid);
        deleteVideoChannel(uid);
        this.remoteUsers.remove(Long.valueOf(uid));
        this.lowEnergyPeers.remove(Long.valueOf(uid));
        this.localSessions.remove(Long.valueOf(uid));
        refreshRemoteUsers();
        Trace.logInfo("RtcEngineImpl", "user remained->" + this.remoteUsers.size());
        final RtcStats userStats;
        if (this.monitor != null) {
            userStats = this.monitor.getUserStats(uid);
        } else {
            userStats = new RtcStats();
            userStats.uid = uid;
            userStats.duration = -1L;
            userStats.freezeSessionRate = -1;
        }
        postEvent(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onUserLeave(uid, userStats, reason);
            }
        });
    }

    @Override
    public void onLogoutFinished() {
        BackgroundExecutor.execute(new LogoutFinishedTask(this));
    }

    private void handleLogoutFinished() {
        Trace.logInfo("RtcEngineImpl", "onLogoutFinished");
        if (this.mediaEngine != null) {
            this.mediaEngine.setLoggedIn(false);
        }
        // Without a monitor, an empty SessionStats is posted so the handler still receives
        // onLeaveChannel.
        if (this.monitor != null) {
            this.monitor.endSession();
        } else {
            postEvent(this.mainHandler, new HandlerTask(this.eventHandler) {
                @Override
                void dispatch(IRtcEventHandler handler) {
                    handler.onLeaveChannel(new SessionStats());
                }
            });
        }
    }

    @Override
    public void onReceivedAudioSignal(long uid, long sequenceNumber, long bytes, long sendTime, long receiveTime, long audioLevel, long extra) {
        // Media statistics are collected only while connected; packets outside that window are not
        // counted.
        if (!this.connected.get()) {
            return;
        }
        if (this.monitor != null) {
            this.monitor.getMediaStats().addAudioRecv(uid, bytes);
        }
    }

    @Override
    public void onSendAudioSignal(int sequenceNumber, int bytes) {
        if (!this.connected.get()) {
            return;
        }
        if (this.monitor != null) {
            this.monitor.getMediaStats().addAudioSend(bytes);
        }
    }

    @Override
    public void onReceiveVideo(byte[] data, long uid, int codecType, int length, int rotation, boolean keyFrame) {
        if (!this.connected.get()) {
            return;
        }
        // Received frames are discarded until connected.
        this.videoEngine.onReceiveFrame(uid, codecType, data, length, keyFrame);
        if (this.monitor != null) {
            this.monitor.getMediaStats().addVideoRecv(uid, length);
        }
    }

    @Override
    public void onForceIdrFrame(long uid, int streamType) {
        if (!this.connected.get()) {
            return;
        }
        this.videoEngine.requestKeyFrame(streamType);
    }

    @Override
    public void onVideoDropFrame(final int flag, final int longTimeDrop, final int type) {
        BackgroundExecutor.execute(new VideoDropFrameTask(this, flag, longTimeDrop, type));
    }

    private void dropVideoFrame(int flag, int longTimeDrop, int type) {
        if (this.engineState2.get() != 3) {
            Trace.logInfo("RtcEngineImpl", "status not running");
            return;
        }
        this.videoEngine.onDropFrame(flag, longTimeDrop, type);
        Trace.logInfo("RtcEngineImpl", "onVideoDropFrame->(flag=" + flag + ", long time drop=" + longTimeDrop + "  type = " + type + ")");
    }

    @Override
    public void onNetQualityChange(final long uid, final int quality, final NetStatInfo netStatInfo) {
        BackgroundExecutor.execute(new NetQualityChangeTask(this, uid, quality, netStatInfo));
    }

    private void reportNetQuality(final long uid, final int quality, NetStatInfo netStatInfo) {
        Trace.logInfo("RtcEngineImpl", "onNetQualityChange->" + quality);
        if (this.engineState2.get() != 3) {
            Trace.logInfo("RtcEngineImpl", "status not running");
            return;
        }
        final NetStats netStats = new NetStats();
        if (netStatInfo != null) {
            netStats.rtt = netStatInfo.getRtt();
            netStats.audioLostRate = netStatInfo.getAudioLostRate();
            netStats.videoLostRate = netStatInfo.getVideoLostRate();
            // The NetStatInfo is recycled once its values are copied, so it must not be touched
            // afterwards. Without one, the zero-initialised NetStats fields are still passed to
            // ProfileManager.
            netStatInfo.recycle();
        }
        ProfileManager.getSetter().updateNetStats(uid, netStats.rtt, netStats.videoLostRate);
        postEvent(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onNetworkQuality(uid, quality, netStats);
            }
        });
    }

    @Override
    public void onProtocolIncompatible(final int status) {
        BackgroundExecutor.execute(new ProtocolIncompatibleTask(this, status));
    }

    private void reportProtocolIncompatible(final int status) {
        Trace.logInfo("RtcEngineImpl", "onProtocolIncompatible->" + status);
        if (this.engineState2.get() != 3) {
            Trace.logInfo("RtcEngineImpl", "status not running");
            return;
        }
        postEvent(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onProtocolIncompatible(status);
            }
        });
    }

    @Override
    public void onRequestChangeVideoBitrate(final int bitrateKbps, final int frameRate, final float factor, final int streamType) {
        BackgroundExecutor.execute(new VideoBitrateRequestTask(this, bitrateKbps, frameRate, factor, streamType));
    }

    /**
     * The bitrate arrives in kbps and is passed on in bps: 500 becomes 500000. A negative bitrate
     * is not stored in the statistics, but it is still forwarded when the video engine is started.
     */
    private void requestVideoBitrate(int bitrateKbps, int frameRate, float factor, int streamType) {
        if (this.engineState2.get() != 3) {
            Trace.logInfo("RtcEngineImpl", "status not running");
            return;
        }
        if (bitrateKbps >= 0) {
            getStatistics(streamType).requestBitrate = bitrateKbps;
            getStatistics(streamType).requestFrameRate = frameRate;
        }
        if (this.videoEngine.isStarted()) {
            this.videoEngine.changeVideoBitrate(bitrateKbps * 1000, frameRate, factor, streamType);
        }
    }

    @Override
    public void onP2PState(int state) {
        Trace.logInfo("RtcEngineImpl", "onP2PState->" + state);
    }

    @Override
    public void onLiveEvent(int event) {
        BackgroundExecutor.execute(new LiveEventTask(this, event));
    }

    private void reportLiveEvent(int event) {
        Trace.logInfo("RtcEngineImpl", "onLiveEvent:" + event);
        if (this.eventHandler != null) {
            this.eventHandler.onLiveEvent(event);
        }
    }

    @Override
    public void onPublicIpChange(String ip, boolean force) {
        BackgroundExecutor.execute(new PublicIpChangeTask(this, ip, force));
    }

    private void handlePublicIpChange(String ip, boolean force) {
        Trace.logInfo("RtcEngineImpl", "onPublicIpChange:" + ip + "@" + force);
        if (this.engineState2.get() != 3) {
            Trace.logInfo("RtcEngineImpl", "status not running");
            return;
        }
        // Relogin when forced or when the address differs from the stored publicIp. A null ip also
        // counts as different.
        if (force || !this.publicIp.equals(ip)) {
            tryRelogin();
        }
    }

    @Override
    public void onPeerNetTypeChange(int netType) {
        Trace.logInfo("RtcEngineImpl", "onPeerNetTypeChange->" + EngineCodeMapper.toSdkNetType(netType));
    }

    @Override
    public void pushData(byte[] data, int length, int streamType, int frameType, int codecType, int timestamp) {
        if (this.mediaEngine != null) {
            // When debugHelper.receiveVideo returns true, the frame is not sent to the media
            // engine, but it is still counted in the send and encode statistics.
            if (!this.debugHelper.receiveVideo(data, length, streamType, frameType)) {
                this.mediaEngine.sendVideo(data, length, streamType, frameType, codecType, timestamp);
            }
            if (this.monitor != null) {
                this.monitor.getMediaStats().addVideoSend(streamType, length);
            }
            if (this.videoCapturer != null) {
                this.videoCapturer.addEncodeStat(streamType, length);
            }
        }
    }

    @Override
    public int readAudioFrame(long uid, WrappedNativeAudioFrame frame) {
        if (this.mediaEngine != null) {
            // Returns 0 when there is no media engine, and -1 only when sendAudio fails.
            return this.mediaEngine.sendAudio(frame) ? 0 : -1;
        } else {
            return 0;
        }
    }

    @Override
    public WrappedNativeAudioFrame pullAudioFrame(long uid, int samples) {
        if (this.mediaEngine != null) {
            // Returns null when there is no media engine.
            return this.mediaEngine.getAudio(uid, samples);
        }
        return null;
    }

    @Override
    public synchronized int muteRemoteAudioStream(long uid, boolean mute) {
        // -1 addresses all remote users
        if (uid == -1) {
            ApiUsageMonitor.record(ApiUsageMonitor.MUTE_ALL_REMOTE_AUDIO);
            ReportScheduler.getInstance().addItem(new ActionItem(ReportScheduler.SET_ALL_USER_AUDIO_MUTE, mute));
        }
        // Mute only stops playout when the stream is not already muted. For uid -1, that means at
        // least one remote user is still audible.
        if (mute) {
            if (!remoteAudioStreamMuted(uid)) {
                stopVoicePlayout(uid);
            }
        } else if (uid == -1 || remoteAudioStreamMuted(uid)) {
            startVoicePlayout(uid);
        }
        return 0;
    }

    @Override
    public synchronized int muteLocalAudioStream(boolean mute) {
        // Rejected with -1 in multi mode, before anything is reported or changed.
        if (isMultiModeActive()) {
            Trace.logInfo("RtcEngineImpl", "audience unsupported muteLocalAudioStream");
            return -1;
        }
        ApiUsageMonitor.record(ApiUsageMonitor.MUTE_LOCAL_AUDIO);
        ReportScheduler.getInstance().addItem(new ActionItem(ReportScheduler.SELF_MUTE, mute));
        this.audioProcessor.setAgcEnabled(mute);
        this.audioMuted = mute;
        return 0;
    }

    @Override
    public synchronized boolean localAudioStreamMuted() {
        return this.audioProcessor.isEchoCancelled();
    }

    @Override
    public synchronized boolean remoteAudioStreamMuted(long uid) {
        if (uid == -1) {
            for (Long userKey : this.remoteUsers.keySet()) {
                long remoteUid = userKey.longValue();
                if (remoteUid != this.config.userId && this.audioProcessor.setMixingEnabled(remoteUid)) {
                    return false;
                }
            }
            return true;
        }
        return !this.audioProcessor.setMixingEnabled(uid);
    }

    @Override
    public synchronized boolean isSpeakerphoneOn() {
        return this.audioDevice.getAudioRoute() == 0;
    }

    @Override
    public synchronized int setSpeakerphoneOn(boolean on) {
        // Route 0 is what isSpeakerphoneOn treats as speaker. Turning it off selects route 2.
        int route = on ? 0 : 2;
        this.audioDevice.setAudioRoute(route);
        selectAudioDevice(on ? 0 : -1);
        ApiUsageMonitor.record(ApiUsageMonitor.SET_SPEAKERPHONE);
        ReportScheduler.getInstance().addItem(new ActionItem(ReportScheduler.SET_SPEAKER, on));
        return 0;
    }

    @Override
    public synchronized int setMicrophoneMute(boolean mute) {
        ReportScheduler.getInstance().addItem(new ActionItem(ReportScheduler.SELF_MIC_MUTE, mute));
        ApiUsageMonitor.record(ApiUsageMonitor.SET_MICROPHONE_MUTE);
        return this.audioProcessor.setMicrophoneMute2(mute);
    }

    @Override
    public synchronized boolean isMicrophoneMute() {
        return this.audioProcessor.isMicrophoneMuted();
    }

    @Override
    public int setExternalAudioSource(boolean enable) {
        // The action is reported even when the call is then rejected. The return codes are -1 when
        // already connected, -2 without an audio processor, and -3 when the processor refuses.
        ReportScheduler.getInstance().addItem(new ActionItem(ReportScheduler.CUSTOM_AUDIO, enable));
        if (this.connected.get()) {
            return -1;
        }
        if (this.audioProcessor == null) {
            return -2;
        }
        return this.audioProcessor.setExternalAudioSource(enable) ? 0 : -3;
    }

    @Override
    public int pushExternalAudioData(byte[] data, int samples, int sampleRate, int channels, int bytesPerSample, boolean mixWithMic) throws NullPointerException, IllegalArgumentException {
        ApiUsageMonitor.record(ApiUsageMonitor.PUSH_EXTERNAL_AUDIO);
        Preconditions.checkNotNull(data, "audio data is null");
        // Requires at least two bytes per sample, counted without channels. For example, 480
        // samples need data.length of 960 or more. Both checks throw before the connection state
        // is looked at.
        Preconditions.checkArgument(samples * 2 <= data.length, "audio data samples illegality");
        // External audio is accepted only while connected. setExternalAudioSource, in contrast,
        // only works while not connected.
        if (!this.connected.get()) {
            return -1;
        }
        if (this.audioProcessor == null) {
            return -2;
        }
        return this.audioProcessor.pushFrame(data, samples, sampleRate, channels, bytesPerSample, mixWithMic);
    }

    @Override
    public void onFirstVideoFrameAvailable(final long uid) {
        Trace.logInfo("RtcEngineImpl", "onFirstVideoFrameAvailable->" + uid);
        postEvent(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onFirstVideoFrameAvailable(uid);
            }
        });
    }

    @Override
    public void onVideoDeviceEvent(final long uid, final int event, final String desc) {
        Trace.logInfo("RtcEngineImpl", "onVideoDeviceEvent->" + uid + "#" + event + "#" + desc);
        postEvent(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onDeviceEvent(RtcEngineImpl.mapVideoDeviceEvent(event), desc);
            }
        });
    }

    @Override
    public void onVideoStateChanged(long uid, int state) {
        BackgroundExecutor.post(this.mainHandler, new VideoStateChangedTask(this, state, uid));
    }

    @Override
    public void onRemoteVideoReady(long uid) {
        BackgroundExecutor.post(this.mainHandler, new LongArgTask(this, uid));
    }

    @Override
    public void onVideoFpsReported(final long uid, final int fps) {
        // FPS reports are forwarded only while videoFpsReported is set.
        if (this.videoFpsReported) {
            postEvent(this.mainHandler, new HandlerTask(this.eventHandler) {
                @Override
                void dispatch(IRtcEventHandler handler) {
                    handler.onVideoFpsReported(uid, fps);
                }
            });
        }
    }

    @Override
    public void onFirstFrameRendered(final long uid) {
        Trace.logInfo("RtcEngineImpl", "onFirstFrameRendered->" + uid);
        postEvent(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onFirstVideoFrameRendered(uid);
            }
        });
    }

    @Override
    public void onFrameResolutionChanged(final long uid, final int width, final int height, final int rotation) {
        Trace.logInfo("RtcEngineImpl", "onFrameResolutionChanged->" + uid + "#" + width + "x" + height + ":" + rotation);
        postEvent(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onVideoFrameResolutionChanged(uid, width, height, rotation);
            }
        });
    }

    @Override
    public void onSnapshot(final long uid, final boolean success, final String file) {
        Trace.logInfo("RtcEngineImpl", "onSnapshot->" + uid + "#" + success);
        postEvent(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onTakeSnapshotResult(uid, success, file);
            }
        });
    }

    @Override
    public void onVideoCapturerStarted(final boolean success) {
        postEvent(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onVideoCapturerStarted(success);
            }
        });
    }

    @Override
    public void onVideoCapturerStopped() {
        postEvent(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onVideoCapturerStopped();
            }
        });
    }

    @Override
    public void onVideoSenderCodecChanged(int codec) {
        Trace.logInfo("RtcEngineImpl", "onVideoSenderCodecChanged->" + codec);
        BackgroundExecutor.execute(new VideoSenderCodecChangedTask(this, codec));
    }

    @Override
    public boolean onVideoFrameFilter(VideoFrame videoFrame, VideoFrame[] outputFrames, VideoFilterParameter filterParameter) {
        ApiUsageMonitor.record(ApiUsageMonitor.VIDEO_FRAME_FILTER);
        if (this.eventHandler != null) {
            // Without a handler, the frame is reported as not filtered.
            return this.eventHandler.onVideoFrameFilter(videoFrame, outputFrames, filterParameter);
        }
        return false;
    }

    @Override
    public boolean onVideoFrameFilter(com.netease.nrtc.sdk.common.VideoFrame videoFrame, boolean maybeDualInput) {
        ApiUsageMonitor.record(ApiUsageMonitor.VIDEO_FRAME_FILTER);
        if (this.eventHandler != null) {
            return this.eventHandler.onVideoFrameFilter(videoFrame, maybeDualInput);
        }
        return false;
    }

    @Override
    public void onChange(boolean resolutionChanged, boolean frameRateChanged, boolean profileChanged, int videoType) {
        if (this.engineState2.get() != 3) {
            return;
        }
        // Only a profile change for a type that NrtcMiscUtils.isValidMode rejects recomputes the
        // bitrate. The engine default is in kbps and is stored times 1000, so 800 becomes 800000.
        // It uses the current videoFrameRate and network type.
        if (profileChanged && !NrtcMiscUtils.isValidMode(videoType)) {
            VideoResolution resolution = VideoProfileManager.getInstance().getResolution(videoType);
            PublishVideoProfile profile = new PublishVideoProfile(videoType, resolution.getWidth(), resolution.getHeight(), this.videoFrameRate);
            int bitrate = this.mediaEngine.getVideoDefaultBitrate(profile, NetworkTypeDetector.getNetworkType(EngineGlobals.appContext));
            VideoProfileManager.getInstance().setBitrate(bitrate * 1000, videoType);
            Trace.logInfo("RtcEngineImpl", "onChange : video bitrate : " + bitrate + " , type:" + videoType + " , w : " + resolution.getWidth() + " , h : " + resolution.getHeight() + " , r : " + this.videoFrameRate);
            return;
        }
    }

    @Override
    public void onConnectionTypeChanged(final int type) {
        Trace.logInfo("RtcEngineImpl", "onConnectionTypeChanged (" + type + ")");
        this.connectionType = type;
        // The event reaches the handler before any state check, so it is delivered even without a
        // config.
        postEvent(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onConnectionTypeChanged(type);
            }
        });
        if (this.config == null) {
            return;
        }
        // Type 70 is reported but triggers neither setNetType nor a relogin.
        if (type == 70) {
            return;
        }
        // The net type is only pushed while the engine is running, but tryRelogin below runs
        // whenever a config exists.
        if (this.engineState2.get() == 3) {
            this.mediaEngine.setNetType(type);
        }
        tryRelogin();
    }

    @Override
    public void onAudioDeviceEvent(final int event, final String desc) {
        Trace.logInfo("RtcEngineImpl", "onAudioDeviceEvent->" + event + "#" + desc);
        postEvent(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onDeviceEvent(RtcEngineImpl.mapAudioDeviceEvent(event), desc);
            }
        });
    }

    @Override
    public boolean onAudioFrameFilter(AudioFrame audioFrame) {
        ApiUsageMonitor.record(ApiUsageMonitor.AUDIO_FRAME_FILTER);
        // Frames pass through as accepted when no handler is set.
        return this.eventHandler == null || this.eventHandler.onAudioFrameFilter(audioFrame);
    }

    @Override
    public void onReportSpeaker(final int count, long[] uids, int[] volumes, final int totalVolume) {
        // A report whose arrays are shorter than count is dropped without notice.
        if (uids.length < count || volumes.length < count) {
            return;
        }
        // The two arrays are reused across reports and only reallocated when count exceeds their
        // length. They can be longer than count, so the handler must read only the first count
        // entries.
        if (this.speakerUids == null || this.simulcastTypes == null || this.speakerUids.length < count) {
            this.speakerUids = new long[count];
            this.simulcastTypes = new int[count];
        }
        for (int index = 0; index < count; index++) {
            long uid = uids[index];
            int volume = volumes[index];
            // uid 0 stands for the local user
            if (uid == 0) {
                uid = this.config.userId;
            }
            this.speakerUids[index] = uid;
            this.simulcastTypes[index] = volume;
        }
        // The task reads speakerUids and simulcastTypes when it runs, not when it is posted. A
        // later report can overwrite them before an earlier dispatch happens.
        postEvent(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onReportSpeaker(count, RtcEngineImpl.this.speakerUids, RtcEngineImpl.this.simulcastTypes, totalVolume);
            }
        });
    }

    @Override
    public void onAudioMixingEvent(final int event) {
        Trace.logInfo("RtcEngineImpl", "onAudioMixingEvent->" + event);
        postEvent(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onAudioMixingEvent(RtcEngineImpl.mapAudioMixingEvent(event));
            }
        });
    }

    @Override
    public void onAudioMixingProgressUpdated(AudioMixing audioMixing) {
        // Both values are read now and fixed for the posted task. A null mixing gives -1 for both.
        final long currentMs = audioMixing == null ? -1L : audioMixing.getCurrentMs();
        final long durationMs = audioMixing == null ? -1L : audioMixing.getDurationMs();
        postEvent(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onAudioMixingProgressUpdated(currentMs, durationMs);
            }
        });
    }

    @Override
    public void onAudioEffectPreload(final int effectId, final int result) {
        postEvent(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onAudioEffectPreload(effectId, result);
            }
        });
    }

    @Override
    public void onAudioEffectPlayEvent(final int effectId, final int event) {
        postEvent(this.mainHandler, new HandlerTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onAudioEffectPlayEvent(effectId, event);
            }
        });
    }

    private long getPeerUid() {
        // Returns the first remote user other than the local one, or 0 when there is none. With
        // several users, the choice follows the map's iteration order.
        for (Long userKey : this.remoteUsers.keySet()) {
            long remoteUid = userKey.longValue();
            if (remoteUid != this.config.userId) {
                return remoteUid;
            }
        }
        return 0L;
    }

    /**
     * Picks the digit with the largest summed weight over both numbers. A digit at position i gets
     * 255 - i, added once per occurrence in each number, and ties go to the smaller digit. With 12
     * and 21, '1' scores 255 + 254 = 509 and '2' scores 254 + 255 = 509, so the result is 1. A
     * leading '-' from a negative input also gets weighted, and if it wins, Integer.parseInt
     * throws NumberFormatException. The inputs therefore have to be non-negative.
     */
    private static int mostFrequentDigit(final int first, final int second) {
        String firstDigits = String.valueOf(first);
        String secondDigits = String.valueOf(second);
        Map weights = new HashMap<>();
        for (int index = 0; index < firstDigits.length(); index++) {
            weights.put(Character.valueOf(firstDigits.charAt(index)), Integer.valueOf(255 - index));
        }
        for (int index = 0; index < secondDigits.length(); index++) {
            Character digit = Character.valueOf(secondDigits.charAt(index));
            Integer weight = (Integer) weights.get(digit);
            weights.put(digit, Integer.valueOf(weight == null ? 255 - index : weight.intValue() + (255 - index)));
        }
        int bestWeight = 0;
        int bestDigit = -1;
        Iterator it = weights.keySet().iterator();
        while (it.hasNext()) {
            char digit = ((Character) it.next()).charValue();
            int weight = ((Integer) weights.get(Character.valueOf(digit))).intValue();
            if (weight > bestWeight) {
                bestWeight = weight;
                bestDigit = Integer.parseInt(Character.toString(digit));
            }
            // This also runs right after the branch above for the same digit, because the weights
            // are then equal. That is harmless, since bestDigit already equals value.
            if (weight == bestWeight) {
                int value = Integer.parseInt(Character.toString(digit));
                if (bestDigit > value) {
                    bestDigit = value;
                }
            }
        }
        return bestDigit;
    }

    /**
     * Unknown events map to 0.
     */
    private static int mapAudioDeviceEvent(int event) {
        switch(event) {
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
            default:
                return 0;
        }
    }

    /**
     * Only events 1, 2 and 4 are mapped; 3 and any other value give 0.
     */
    private static int mapAudioMixingEvent(int event) {
        switch(event) {
            case 1:
                return 3101;
            case 2:
                return 3102;
            case 4:
                return 3104;
            default:
                return 0;
        }
    }

    /**
     * Events 1 to 5 map to 1001 to 1005, and 10 and 11 to 1110 and 1111. Everything else gives 0.
     */
    private static int mapVideoDeviceEvent(int event) {
        switch(event) {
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
     * Maps a code to a category: 12 gives 1, 13 or more gives 2, and anything else (including
     * negatives) gives 0.
     */
    private static int classifyCode(int code) {
        int category = 12 == code ? 1 : code >= 13 ? 2 : 0;
        return category;
    }

    @Override
    public void onAudioDeviceChanged(int selected, int previous, Set<Integer> available, boolean forced) {
        handleAudioDeviceChanged(selected, previous, available, forced);
    }

    /**
     * Captures the handler when the task is created, so a later change to eventHandler does not
     * affect tasks already posted. With a null handler, nothing is dispatched.
     */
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
}
