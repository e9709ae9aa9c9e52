package com.netease.nrtc.engine.core;

import android.content.Context;
import android.graphics.Point;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.netease.nrtc.base.ApiLevel;
import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.compat2.CompatManager;
import com.netease.nrtc.compat2.ConfigKeys;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcLiveCompositingLayout;
import com.netease.nrtc.monitor.EventMonitor;
import com.netease.nrtc.monitor.MonitorHolder;
import com.netease.nrtc.net.NetConnection;
import com.netease.nrtc.net.Netlib;
import com.netease.nrtc.net.net_config;
import com.netease.nrtc.rec.RecordManager;
import com.netease.nrtc.utility.DeviceUtils2;
import com.netease.nrtc.utility.control.AudioRateControl;
import com.netease.nrtc.utility.control.ConnectivityMonitor;
import com.netease.nrtc.utility.network.EventListener;
import com.netease.nrtc.utility.network.NetworkUtils;
import com.netease.nrtc.video.engine.AspectRatioSelector;
import com.netease.nrtc.video.engine.PreviewSize;
import com.netease.nrtc.video.engine.PreviewSizeProvider;
import com.netease.nrtc.video.engine.VideoEngine;
import com.netease.nrtc.video.engine.VideoEventListener;
import com.netease.nrtc.video.engine.VideoLevelHelper;
import com.netease.nrtc.video.render.IVideoRender;
import com.netease.nrtc.voice.VoiceEngine;
import com.netease.nrtc.voice.VoiceEngineNative;
import com.netease.nrtc.voice.VoiceEventListener;
import com.netease.nrtc.voice.helper.VoiceCodecHelper;
import com.netease.nrtc.voice.device.impl.AudioDevice;
import com.netease.nrtc.voice.codecs.CodecInstance;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class RtcEngineImpl extends IRtcEngine implements RtcSignalling.SignallingListener, EngineCallback,
        NetConnection.NetCallback, RecordManager.RecordListener,
        RecordManager.RecListener, ConnectivityMonitor.ConnectivityListener, EventListener,
        VideoEventListener, VoiceEventListener, AudioDevice.AudioDeviceListener {

    private final MonitorHolder monitor;

    NetConnection netClient;
    private RecordManager recordManager;
    private boolean recordStarted;
    private IRtcEventHandler eventHandler;
    private RtcConfig config;

    private VoiceEngine voiceEngine;
    private VideoEngine videoEngine;

    private AudioDevice audioDevice;

    private boolean videoEnabled = false;
    volatile int callMode = 0;
    private final String appKey;

    int connectStatus = 2;
    int maxReconnectCount = 3;
    final Object lock = new Object();

    private int audioSendMode = 2;
    private int audioRecvMode = 1;
    private AtomicInteger audioMode = new AtomicInteger(-1);
    private boolean audioMuteLocal;
    private boolean audioDtxEnable;
    private boolean muteLocalVideo;

    private String logPath;
    private boolean multiMode;
    private String liveUrl;
    private RtcLiveCompositingLayout compositingLayout;

    private boolean bypassRtmpEnabled;

    private int videoParameter;
    private int videoResolution;
    private int audioCodec;

    private int audioParameter;

    private boolean highProfileEnabled;
    private int videoQuality;
    private int bitrateLimit;
    private int frameRateLimit;
    private int videoFrameRate;
    private boolean serverAudioRecord;
    private boolean serverVideoRecord;
    private boolean serverSingleRecord;

    private boolean serverLiveRecord;
    boolean highQualityAudio;

    private int fixedCropRatio;

    private static volatile int instanceCount;

    private Map<Long, PeerSession> remoteUsers;

    /**
     * Runs dispatch only when a handler was supplied. A null handler makes the task a no-op.
     */
    abstract static class EventTask implements Runnable {

        private IRtcEventHandler handler;

        public EventTask(IRtcEventHandler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            if (handler != null) {
                dispatch(handler);
            }
        }

        abstract void dispatch(IRtcEventHandler handler);
    }

    private net_config createNetConfig() {
        net_config config = new net_config();
        config.checkproxy = 0;
        config.client_type = this.config.userType;
        config.peer_client_type = this.config.peerUserType;
        config.app_key_source = this.config.appKeyChannel;
        String proxyServer;
        if (CompatManager.isEnabled(ConfigKeys.proxyServer)) {
            proxyServer = (String) CompatManager.getObject(ConfigKeys.proxyServer);
        } else {
            StringBuilder proxyBuilder = new StringBuilder();
            if (this.config.proxy != null) {
                for (String s : this.config.proxy) {
                    if (StringUtils.isEmpty(s)) {
                        continue;
                    }
                    if (proxyBuilder.length() > 0) {
                        proxyBuilder.append(",");
                    }
                    proxyBuilder.append(s);
                }
            }
            proxyServer = proxyBuilder.toString();
        }
        // An empty joined proxy becomes null, which keeps checkproxy at 0 below. Empty entries are
        // skipped: ["p1","","p2"] gives "p1,p2".
        config.proxyip = StringUtils.isEmpty(proxyServer) ? null : proxyServer;
        if (CompatManager.isEnabled(ConfigKeys.turnServer)) {
            List<List<String>> turnList = new ArrayList<>();
            List<String> singleList = new ArrayList<>();
            singleList.add((String) CompatManager.getObject(ConfigKeys.turnServer));
            turnList.add(singleList);
            // The override replaces the turn list on the shared RtcConfig itself, so it persists
            // after this call.
            this.config.turn = turnList;
        }
        StringBuilder turnBuilder = new StringBuilder();
        // config.turn must be non-null here. Groups are joined with "#" and addresses inside a
        // group with ",", skipping empty addresses: [["t1","","t2"],["t3"]] becomes "t1,t2#t3". A
        // group whose addresses are all empty still adds a separator once text exists:
        // [["a"],[""],["b"]] becomes "a##b". A leading empty group leaves no trace: [[""],["b"]]
        // becomes "b".
        for (List<String> group : this.config.turn) {
            if (turnBuilder.length() > 0) {
                turnBuilder.append("#");
            }
            StringBuilder builder = new StringBuilder();
            for (String addr : group) {
                if (StringUtils.isEmpty(addr)) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append(addr);
            }
            turnBuilder.append(builder.toString());
        }
        config.turnip = turnBuilder.toString();
        // checkproxy becomes 1 only when a proxy string is present.
        if (!StringUtils.isEmpty(config.proxyip)) {
            config.checkproxy = 1;
        }
        config.id = this.config.userId + "";
        config.channel = this.config.channel + "";
        config.checkp2p = this.config.p2p ? 1 : 0;
        config.double_tunnel = this.config.dTunnel;
        if (this.config.networkProxy != null) {
            config.use_net_proxy = true;
            config.net_proxy_scheme = this.config.networkProxy.scheme;
            config.net_proxy_username = this.config.networkProxy.userName;
            config.net_proxy_password = this.config.networkProxy.userPassword;
            config.net_proxy_address = this.config.networkProxy.host + ":" + this.config.networkProxy.port;
        }
        config.checkpull = 0;
        if (StringUtils.isEmpty(logPath)) {
            config.log_path = "";
        } else {
            config.log_path = logPath;
        }
        config.client_name = "nrtc_net";
        // Level 7 is used only when the app is debuggable and the log is writable. Otherwise level
        // 6 is used.
        if (!DeviceUtils2.isDebuggable(EngineGlobals.context) && !"rel".equals("dev")
                || !DeviceUtils2.isLogWritable(EngineGlobals.context)) {
            config.log_level = 6;
        } else {
            config.log_level = 7;
        }
        config.video_parameter = videoParameter;
        config.video_resolution = videoResolution;
        config.audio_parameter = audioParameter;
        // 2 when video is enabled, otherwise 1.
        config.voip_mode = videoEnabled ? 2 : 1;
        config.is_audience = isAudience();
        config.encrypt_token = this.config.encryptToken;
        config.encrypt_type = this.config.encrypt_type;
        config.net_type = convertConnectionType(NetworkUtils.getNetworkType(EngineGlobals.context));
        config.bandwidth_threshold = ConnectivityMonitor.getInstance().netThresholds.bandwidth;
        config.packetloss_threshold = ConnectivityMonitor.getInstance().netThresholds.packetLoss;
        // Integer division drops the remainder: 48000 becomes 48 and 12500 becomes 12.
        config.codec_rate_max_threshold = ConnectivityMonitor.getInstance().getAudioProfile().maxRate / 1000;
        config.codec_rate_min_threshold = ConnectivityMonitor.getInstance().getAudioProfile().minRate / 1000;
        config.rate_down_weight = ConnectivityMonitor.getInstance().audioRate.rateDownWeight;
        config.rate_up_weight = ConnectivityMonitor.getInstance().audioRate.rateUpWeight;
        config.rtt_max_threshold = ConnectivityMonitor.getInstance().netThresholds.rttMax;
        config.rtt_min_threshold = ConnectivityMonitor.getInstance().netThresholds.rttMin;
        config.isp_type = 255;
        TelephonyManager tm = (TelephonyManager) EngineGlobals.context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm != null ? tm.getSimOperator() : null;
        // Chinese carriers: MCC 460 followed by the numeric MNC
        if (StringUtils.isNotEmpty(operator) && operator.startsWith("460")) {
            // For "46001" the code is "01", stored as 1. isp_type stays 255 when there is no
            // TelephonyManager, no SIM operator, no "460" prefix, or a non-numeric rest.
            String ispCode = operator.substring(3);
            if (StringUtils.isNumeric(ispCode)) {
                config.isp_type = Integer.parseInt(ispCode);
            }
        }
        config.os_type = EngineGlobals.osType;

        // screen_resolution is set only for versionCode() 1011 and up. It stays -1 when no
        // WindowManager is available.
        if (versionCode() >= 1011) {
            int index = -1;
            WindowManager wm = (WindowManager) EngineGlobals.context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                Point point = new Point();
                // getRealSize (API 17+) reports the full display. getSize may leave out system
                // decorations.
                if (ApiLevel.atLeast(17)) {
                    display.getRealSize(point);
                } else {
                    display.getSize(point);
                }
                int width = point.x;
                int height = point.y;
                Trace.info("RtcEngineImpl", "Display id " + display.getDisplayId() + ":" + width + "x" + height);
                index = AspectRatioSelector.closestRatioIndex(width, height);
            }
            config.screen_resolution = index;
        }
        config.support_audio_record = serverAudioRecord;
        config.support_video_record = serverVideoRecord;
        config.support_single_record_in_meeting = serverSingleRecord;
        config.multi_user = multiMode;
        // Any non-empty liveUrl marks this client as the bypass host.
        config.bypass_is_host = !StringUtils.isEmpty(liveUrl);
        // Same rule as isBypassRtmpActive.
        config.support_bypass_rtmp = multiMode && bypassRtmpEnabled;
        config.bypass_rtmp_url = liveUrl;
        if (compositingLayout != null) {
            config.participant_mode = compositingLayout.mode;
            config.layout_string = compositingLayout.extraInfo;
        }

        config.support_live_record = serverLiveRecord;
        config.audio_high_quality = highQualityAudio;
        return config;
    }

    private boolean isBypassRtmpActive() {
        return multiMode && bypassRtmpEnabled;
    }

    /**
     * Calls for the local uid do nothing. -1 targets all remote users except the local one.
     */
    private void startVoicePlayout(long uid) {
        Trace.info("RtcEngineImpl", "startVoicePlayout ->" + uid);
        if (config.userId != uid) {
            // -1 addresses every remote user
            if (uid == -1L) {
                // Each remote channel gets its own try/catch, so one failing user does not stop
                // the others. Playout is then started once for the whole engine.
                for (Long id : remoteUsers.keySet()) {
                    long key = id;
                    if (key != config.userId) {
                        try {
                            voiceEngine.createChannel(key, audioSendMode, audioRecvMode);
                            voiceEngine.startReceiving(key);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (voiceEngine.nativeEngine.acquire(false)) {
                    VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
                    nativeEngine.startPlayout(nativeEngine.nativeHandle);
                    voiceEngine.nativeEngine.release();
                }
            } else {
                // In the single-user path, exceptions reach the caller.
                voiceEngine.createChannel(uid, audioSendMode, audioRecvMode);
                voiceEngine.startReceiving(uid);
                if (voiceEngine.nativeEngine.acquire(false)) {
                    voiceEngine.nativeEngine.startChannelPlayout(uid);
                    voiceEngine.nativeEngine.release();
                }
            }
        }
        Trace.info("RtcEngineImpl", "startVoicePlayout done");
    }

    private void stopVoiceReceiving(long uid) {
        Trace.info("RtcEngineImpl", "stopVoiceReceiving ->" + uid);
        if (config.userId != uid) {
            if (uid == -1L) {
                for (Long id : remoteUsers.keySet()) {
                    long key = id;
                    if (key != config.userId) {
                        try {
                            voiceEngine.stopReceiving(key);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                voiceEngine.stopReceiving(uid);
            }
        }
        Trace.info("RtcEngineImpl", "stopVoiceReceiving done");
    }

    private void deleteVoiceChannel(long uid) {
        Trace.info("RtcEngineImpl", "deleteVoiceChannel ->" + uid);
        if (config.userId != uid) {
            if (uid == -1L) {
                for (Long id : remoteUsers.keySet()) {
                    long key = id;
                    if (key != config.userId) {
                        try {
                            // The monitor entry is removed first. If that throws, the channel for
                            // that user is not deleted.
                            monitor.removeUser(key);
                            voiceEngine.deleteChannel(key);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                monitor.removeUser(uid);
                voiceEngine.deleteChannel(uid);
            }
        }
        Trace.info("RtcEngineImpl", "deleteVoiceChannel done");
    }

    private void stopVoicePlayout(long uid) {
        Trace.info("RtcEngineImpl", "stopVoicePlayout ->" + uid);
        if (config.userId != uid) {
            if (uid == -1L) {
                for (Long id : remoteUsers.keySet()) {
                    long key = id;
                    if (key != config.userId) {
                        // Unlike the other -1 loops, there is no try/catch, so one exception stops
                        // the remaining users.
                        voiceEngine.stopPlayout(key);
                    }
                }
            } else {
                voiceEngine.stopPlayout(uid);
            }
        }
        Trace.info("RtcEngineImpl", "stopVoicePlayout done");
    }

    private boolean startVoiceSend() {
        Trace.info("RtcEngineImpl", "startVoiceSend");
        ConnectivityMonitor controller = ConnectivityMonitor.getInstance();
        boolean fullBand = highQualityAudio;
        boolean music = isMusicMode();
        Trace.info("Controller", "update audio codec mode, fullBand:" + fullBand + ", music:" + music);
        AudioRateControl rate = controller.audioRate;
        if (fullBand) {
            if (music) {
                rate.maxBitrate = 48000;
                rate.minBitrate = 32000;
            } else {
                rate.maxBitrate = 48000;
                rate.minBitrate = 32000;
            }
        } else {
            rate.maxBitrate = 20000;
            rate.minBitrate = 12000;
        }
        // The level picks a ratio of maxBitrate, floored at minBitrate. With the 20000/12000
        // bounds, a ratio of 0.5 would give 10000, raised to 12000.
        switch (rate.level) {
            case 10:
                rate.bitrate = Math.max((int) (AudioRateControl.RATIO_LEVEL_10 * rate.maxBitrate), rate.minBitrate);
                break;
            case 20:
                rate.bitrate = Math.max((int) (AudioRateControl.RATIO_LEVEL_20 * rate.maxBitrate), rate.minBitrate);
                break;
            case 30:
                rate.bitrate = Math.max((int) (AudioRateControl.RATIO_LEVEL_30 * rate.maxBitrate), rate.minBitrate);
                break;
            case 40:
                rate.bitrate = Math.max((int) (AudioRateControl.RATIO_LEVEL_40 * rate.maxBitrate), rate.minBitrate);
                break;
            case 50:
                rate.bitrate = Math.max((int) (AudioRateControl.RATIO_LEVEL_50 * rate.maxBitrate), rate.minBitrate);
                break;
            default:
                rate.bitrate = Math.max((int) (AudioRateControl.RATIO_DEFAULT * rate.maxBitrate), rate.minBitrate);
                break;
        }
        // Refresh runs after the bitrate update and before the codec below reads the audio
        // profile's frameSize.
        controller.refresh(false, true, false);
        // The packet-time argument is 60 only when bypass RTMP is active and liveHdAudio60ms is
        // set. Otherwise it is 0.
        CodecInstance codec = VoiceCodecHelper.createCodec(VoiceCodecHelper.identity(audioCodec),
                isBypassRtmpActive() ? CompatManager.getBoolean(ConfigKeys.liveHdAudio60ms) ? 60 : 0 : 0,
                ConnectivityMonitor.getInstance().getAudioProfile().frameSize,
                highQualityAudio,
                isMusicMode(),
                audioDtxEnable);
        // Every acquire(false) that succeeds is paired with release(). If acquire fails, the send
        // codec is left unchanged and sending still starts.
        if (voiceEngine.nativeEngine.acquire(false)) {
            VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
            nativeEngine.setSendCodec(nativeEngine.nativeHandle, codec.codecType, codec.sampleRate,
                    codec.packetSize, codec.channels, codec.bitrate, codec.dtxEnabled, codec.complexity,
                    codec.fecEnabled, codec.fullBand, codec.application, codec.packetLossRate);
            voiceEngine.nativeEngine.release();
        }
        // Mute is applied before sending starts.
        voiceEngine.setMute(audioMuteLocal);
        // audioMode is -1 until the first send start. Afterwards it is 2 in music mode, else 1.
        audioMode.set(isMusicMode() ? 2 : 1);
        return Preconditions.checkResult(voiceEngine.startSend(audioMode.get()), "RtcEngineImpl", "voe#startSend");
    }

    /**
     * Music mode needs high-quality audio. Call mode 1 always qualifies, call mode 2 only in multi
     * mode, and any other mode never does.
     */
    private boolean isMusicMode() {
        if (highQualityAudio) {
            if (callMode == 1) {
                return true;
            } else if (callMode == 2) {
                return this.multiMode;
            }
        }
        return false;
    }

    private void stopVoiceSend() {
        Preconditions.checkResult(voiceEngine.stopSend(), "RtcEngineImpl", "voe#stopSend");
    }

    private void startVideoSend() {
        Trace.info("RtcEngineImpl", "startVideoSend");
        // With video disabled, nothing is sent and the engine is not touched.
        if (!videoEnabled) {
            Trace.warn("RtcEngineImpl", "video unsupported！");
            return;
        }
        // The local user's own entry must be in remoteUsers, because its version sets the local
        // protocol version.
        PeerSession peer = remoteUsers.get(this.config.userId);
        int protocolVer = toVideoProtocolVersion(peer.version);
        Trace.info("RtcEngineImpl", "local video protocol ver -> " + protocolVer);
        videoEngine.setProtocolVersion(config.userId, protocolVer);
        videoEngine.setFixedCropRatio(fixedCropRatio);
        videoEngine.setVideoCodecInfo(config.userId, bitrateLimit, highProfileEnabled);
        // frameRateLimit is stored back, so repeated calls can only lower it, never raise it.
        frameRateLimit = Math.min(
                frameRateLimit, VideoLevelHelper.mapLevelToCodec(videoQuality, frameRateLimit));
        PreviewSize previewSize = PreviewSizeProvider.fromLevel(frameRateLimit);
        videoEngine.setVideoProfile(previewSize.width, previewSize.height, videoFrameRate);
        // A locally muted video still gets its profile configured but is not sent.
        if (muteLocalVideo) {
            videoEngine.stopSending();
        } else {
            videoEngine.startSending();
        }
    }

    private boolean stopVideoSend() {
        Trace.info("RtcEngineImpl", "stopVideoSend");
        videoEngine.stopSending();
        Trace.info("RtcEngineImpl", "stopVideoSend done");
        return true;
    }

    private boolean startVideoReceive(long uid) {
        Trace.info("RtcEngineImpl", "startVideoReceive ->" + uid);
        boolean ret = false;
        if (config.userId != uid) {
            if (uid == -1L) {
                for (PeerSession peer : remoteUsers.values()) {
                    // The protocol version is the lower of the local Netlib version and the
                    // peer's, so both ends use a version each supports.
                    videoEngine.createChannel(peer.uid, toVideoProtocolVersion(Math.min(Netlib.version(), peer.version)));
                    videoEngine.setVideoCodecInfo(peer.uid, bitrateLimit, highProfileEnabled);
                    videoEngine.setProtocolVersion(peer.uid, toVideoProtocolVersion(Math.min(Netlib.version(), peer.version)));
                    videoEngine.startReceiving(peer.uid);
                    videoEngine.startRendering(peer.uid);
                    netClient.subscribeVideo(peer.uid);
                }
                ret = true;
            } else {
                PeerSession peer = remoteUsers.get(uid);
                if (peer != null) {
                    videoEngine.createChannel(peer.uid, toVideoProtocolVersion(Math.min(Netlib.version(), peer.version)));
                    videoEngine.setVideoCodecInfo(peer.uid, bitrateLimit, highProfileEnabled);
                    videoEngine.setProtocolVersion(peer.uid, toVideoProtocolVersion(Math.min(Netlib.version(), peer.version)));
                    videoEngine.startReceiving(peer.uid);
                    videoEngine.startRendering(peer.uid);
                    netClient.subscribeVideo(peer.uid);
                }
                ret = true;
            }
        }
        Trace.info("RtcEngineImpl", "startVideoReceive done");
        return ret;
    }

    private void deleteVideoChannel(long uid) {
        Trace.info("RtcEngineImpl", "deleteVideoChannel ->" + uid);
        // No local-uid check here, so -1 covers every entry in remoteUsers, including the local
        // user's if present.
        if (uid == -1L) {
            for (PeerSession peer : remoteUsers.values()) {
                videoEngine.destroyChannel(peer.uid);
            }
        } else {
            videoEngine.destroyChannel(uid);
        }
        Trace.info("RtcEngineImpl", "deleteVideoChannel done");
    }

    private void stopVideoRendering(long uid) {
        Trace.info("RtcEngineImpl", "stopVideoRending(" + uid + ") start");
        if (uid == -1L) {
            for (PeerSession peer : remoteUsers.values()) {
                videoEngine.stopRendering(peer.uid);
            }
        } else {
            videoEngine.stopRendering(uid);
        }

        Trace.info("RtcEngineImpl", "stopVideoRending(" + uid + ") done");
    }

    private void stopVideoReceive(long uid) {
        Trace.info("RtcEngineImpl", "stopVideoReceive(" + uid + ") start");
        // Video is unsubscribed on the network before the engine stops receiving.
        if (uid == -1L) {
            for (PeerSession peer : remoteUsers.values()) {
                netClient.unsubscribeVideo(peer.uid);
                videoEngine.stopReceiving(peer.uid);
            }
        } else {
            netClient.unsubscribeVideo(uid);
            videoEngine.stopReceiving(uid);
        }

    }

    @Override
    public final synchronized int setupLocalVideoRenderer(IVideoRender render, int mode, boolean mirror) {
        Trace.info("RtcEngineImpl", "setupLocalVideoRenderer:" + (render == null ? "null" : Integer.toHexString(render.hashCode())) + ",render mode:" + mode + ", mirror:" + mirror);
        if (!videoEnabled) {
            Trace.info("RtcEngineImpl", "setup local video renderer error: video is not enabled!");
            return -1;
        }
        // The check is skipped for a null render or a null config. A render already attached to
        // another session makes this throw rather than return -1.
        if (render != null && render.isAttachedToSession() && config != null && render.getAttachedSession() != config.userId) {
            throw new RuntimeException("the canvas already attached a user, reused need detach.");
        }
        Trace.info("VideoEngine", "setup local video renderer");
        return videoEngine.isInitialized() && videoEngine.localRenderer.setup(render, mirror, mode) ? 0 : -1;
    }

    @Override
    public final synchronized int setupRemoteVideoRenderer(IVideoRender render, long uid, int mode, boolean mirror) {
        // uid 0 is rejected before any other check.
        Preconditions.checkArgument(uid != 0L, "uid can not be 0.");
        Trace.info("RtcEngineImpl", "setupRemoteVideoRenderer:" + (render == null ? "null" : Integer.toHexString(render.hashCode())) + ", uid:" + uid + ",render mode:" + mode + ", mirror:" + mirror);
        if (!videoEnabled) {
            Trace.info("RtcEngineImpl", "setup remote video renderer error: video is not enabled!");
            return -1;
        }
        // Reusing a render bound to a different uid throws. The caller must detach it first.
        if (render != null && render.isAttachedToSession() && render.getAttachedSession() != uid) {
            throw new RuntimeException("the canvas already attached a user, reused need detach.");
        }
        Trace.info("VideoEngine", "setup remote video renderer");
        return videoEngine.isInitialized() && videoEngine.remoteRenderers.setup(uid, render, mirror, mode) ? 0 : -1;
    }

    @Override
    public final synchronized int takeSnapshot(long uid) {
        // The event is counted even when the engine is not initialized and -1 is returned.
        EventMonitor.record(EventMonitor.SNAPSHOT);
        Trace.info("RtcEngineImpl", "takeSnapshot: " + uid);
        Trace.info("VideoEngine", "take snapshot:" + uid);
        // The local or remote renderer is chosen by comparing with the video engine's localUid,
        // not config.userId.
        boolean taken = videoEngine.isInitialized()
                && (uid == videoEngine.localUid
                        ? videoEngine.localRenderer.takeSnapshot()
                        : videoEngine.remoteRenderers.takeSnapshot(uid));
        return taken ? 0 : -1;
    }

}
