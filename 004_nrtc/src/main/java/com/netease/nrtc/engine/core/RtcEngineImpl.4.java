package com.netease.nrtc.engine.core;

import android.os.Handler;
import android.os.PowerManager;
import android.util.Pair;

import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.yunxin.base.annotation.Privilege;
import com.netease.nrtc.compat2.CompatManager;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcLiveCompositingLayout;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.monitor.EventMonitor;
import com.netease.nrtc.net.NetConnection;
import com.netease.nrtc.rec.RecordManager;
import com.netease.nrtc.utility.DeviceUtils2;
import com.netease.nrtc.utility.OrientationListener;
import com.netease.nrtc.utility.connectivity.ConnectivityMonitor;
import com.netease.nrtc.utility.event.EventListener;
import com.netease.nrtc.utility.rotation.RotationUtils;
import com.netease.nrtc.video.engine.PreviewSize;
import com.netease.nrtc.video.engine.PreviewSizeProvider;
import com.netease.nrtc.video.engine.VideoEngine;
import com.netease.nrtc.video.engine.VideoEventListener;
import com.netease.nrtc.video.engine.VideoLevelHelper;
import com.netease.nrtc.voice.VoiceEngine;
import com.netease.nrtc.voice.VoiceEngineNative;
import com.netease.nrtc.voice.VoiceEventListener;
import com.netease.nrtc.voice.device.audio.AudioDevice;
import com.netease.nrtc.voice.helper.VoiceCodecHelper;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class RtcEngineImpl extends IRtcEngine implements RtcSignalling.SignallingListener, EngineCallback,
        NetConnection.NetCallback, RecordManager.RecordListener, RecordManager.RecListener,
        ConnectivityMonitor.ConnectivityListener, EventListener, VideoEventListener, VoiceEventListener,
        AudioDevice.AudioDeviceListener {

    /**
     * Runnable that hands an event to the handler captured at construction. run does nothing if
     * that handler was null.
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

    private IRtcEventHandler eventHandler;
    private String workDir;
    NetConnection netClient;
    private RecordManager recorder;
    private VoiceEngine voiceEngine;
    private int[] qualityLevels;
    private AudioDevice audioDevice;
    private VideoEngine videoEngine;
    private int networkQuality;
    private int callState;
    private int minBitrate;
    private int bitrateLimit;
    private int frameRateLimit;
    private int maxVideoResolution;
    private Handler handler;
    private RtcSignalling callStateMachine;
    private PowerManager.WakeLock wakeLock;
    // 3 means the engine is running
    AtomicInteger state = new AtomicInteger(1);
    private AtomicBoolean active = new AtomicBoolean(false);
    private AtomicBoolean released = new AtomicBoolean(false);
    private AtomicInteger pendingCount = new AtomicInteger(0);
    private OrientationListener orientationListener;
    int audioDefaultMode = 2;
    private volatile int fps;
    private volatile float volume;
    private int audioRecvMode = 1;
    private int audioSendMode = 2;
    int audioStreamType = 3;
    private boolean serverAudioRecord;
    private boolean serverVideoRecord;
    private boolean serverSingleRecord;
    private boolean audioCallProximity;
    private boolean videoRotateInRendering;
    private boolean defaultFrontCamera;
    private int videoQuality;
    private int multiModeUserRole;
    private boolean multiMode;
    private boolean videoFpsReported;
    private int defaultRotation;
    private int deviceRotationFixedOffset;
    private boolean bypassRtmpEnabled;
    private String liveUrl;
    private int videoFrameRate;
    private RtcLiveCompositingLayout compositingLayout;
    boolean audioHighQuality;
    private boolean muteLocalVideo;
    private boolean audioMuteLocal;
    private boolean audioDtxEnable;
    private boolean serverLiveRecord;
    private int captureOrientation;
    private int fixedCropRatio;
    private int maxVideoBitrate;

    /**
     * Applies a batch of parameters under this object's lock. All keys are checked before any
     * value is applied. A null batch fails checkArgument; an empty batch returns without changing
     * anything.
     */
    @Override
    public final synchronized void setParameters(RtcParameters parameters) {
        Preconditions.checkArgument(parameters != null, "parameters is null");
        Set<String> _keys = parameters.keys();
        if (_keys.size() == 0) {
            return;
        }
        // Keys and values are copied into arrays so the checking loop and the applying loop work
        // on the same snapshot of the batch.
        String[] keys = new String[_keys.size()];
        Object[] values = new Object[_keys.size()];
        // System apps are checked at PROTECTED privilege; every other caller is checked at PUBLIC.
        Privilege p = DeviceUtils2.isSystemApp(EngineGlobals.context) ? Privilege.PROTECTED : Privilege.PUBLIC;
        int i = 0;
        for (String key : _keys) {
            if (!RtcParameters.checkPrivilege(key, p)) {
                throw new IllegalArgumentException("check parameter [" + key.toUpperCase() + "] privilege failed!");
            }
            if (!RtcParameters.writeSupported(key)) {
                throw new IllegalArgumentException("check parameter [" + key.toUpperCase() + "] access mode failed!");
            }
            // The runtime check only applies while the engine is running (state 3). Before that,
            // any writable key is accepted.
            if (state.get() == 3 && !RtcParameters.runtimeSupported(key)) {
                throw new IllegalArgumentException("parameter [" + key.toUpperCase() + "] unsupported runtime!");
            }
            keys[i] = key;
            values[i] = parameters.getObject(key);
            i++;
        }
        // Nothing is applied until every key has passed the checks above, so one rejected key
        // leaves the whole batch unapplied. Value types are not checked there, though: a
        // wrong-typed value throws ClassCastException inside applyParameter, and keys applied
        // before it stay applied.
        for (i = 0; i < keys.length; i++) {
            applyParameter(keys[i], values[i]);
        }
    }

    /**
     * Rebuilds the echo-canceller mode from two codec flags. VAD off means disabled whatever the
     * echo-cancel flag holds. This matches the two flags that the echo-canceller key sets.
     */
    private static String getEchoCancelerMode() {
        String mode;
        if (VoiceCodecHelper.isVadEnabled()) {
            if (VoiceCodecHelper.isEchoCancelEnabled()) {
                mode = "audio_effect_mode_sdk_builtin_priority";
            } else {
                mode = "audio_effect_mode_platform_builtin_priority";
            }
        } else {
            mode = "audio_effect_mode_disable";
        }
        return mode;
    }

    /**
     * With the high-pass filter off, the result is disabled whatever the second flag holds.
     */
    private static String getNoiseSuppressorMode() {
        String mode;
        if (VoiceCodecHelper.isHighPassFilterEnabled()) {
            if (VoiceCodecHelper.isNoiseSuppressEnabled()) {
                mode = "audio_effect_mode_sdk_builtin_priority";
            } else {
                mode = "audio_effect_mode_platform_builtin_priority";
            }
        } else {
            mode = "audio_effect_mode_disable";
        }
        return mode;
    }

    /**
     * With DTX off, the result is disabled whatever the second flag holds.
     */
    private static String getGainControlMode() {
        String mode;
        if (VoiceCodecHelper.isDtxEnabled()) {
            if (VoiceCodecHelper.isAgcEnabled()) {
                mode = "audio_effect_mode_sdk_builtin_priority";
            } else {
                mode = "audio_effect_mode_platform_builtin_priority";
            }
        } else {
            mode = "audio_effect_mode_disable";
        }
        return mode;
    }

    /**
     * Logs the key, then applies one value. A null value is logged and skipped, so the field keeps
     * its previous value. Keys without a case here are only warned about.
     */
    private void applyParameter(String key, Object value) {
        switch (key) {
            // The live URL is logged only as "null" or "url", so its text never reaches the trace
            // log.
            case "key_session_live_url":
                Trace.info("RtcEngineImpl", "set parameter: [" + key.toUpperCase() + ", "
                        + (StringUtils.isEmpty((String) value) ? "null" : "url") + "]");
                break;
            default:
                Trace.info("RtcEngineImpl", "set parameter: [" + key.toUpperCase() + ", " + value + "]");
                break;
        }
        if (value == null) {
            Trace.info("RtcEngineImpl", "ignore parameter: [" + key.toUpperCase() + "]");
            return;
        }
        switch (key) {
            // Unknown mode strings change no flag, but a running engine still refreshes its codec
            // below. Auto leaves hardwareEncoderFlag false while keeping hardware encoding
            // enabled.
            case "key_video_encoder_mode": {
                String mode = (String) value;
                switch (mode) {
                    case "media_codec_software":
                        EventMonitor.log(EventMonitor.videoEncoderMode, 1);
                        VideoLevelHelper.hardwareEncoderFlag.set(false);
                        VideoLevelHelper.setHardwareEncoderEnabled(false);
                        break;
                    case "media_codec_hardware":
                        EventMonitor.log(EventMonitor.videoEncoderMode, 2);
                        VideoLevelHelper.hardwareEncoderFlag.set(true);
                        VideoLevelHelper.setHardwareEncoderEnabled(true);
                        break;
                    case "media_codec_auto":
                        EventMonitor.log(EventMonitor.videoEncoderMode, 0);
                        VideoLevelHelper.hardwareEncoderFlag.set(false);
                        VideoLevelHelper.setHardwareEncoderEnabled(true);
                        break;
                    default:
                        break;
                }
                // The codec is refreshed only while running; otherwise the flags take effect
                // whenever the codec is next set up.
                if (state.get() == 3) {
                    videoEngine.refreshVideoCodec(true);
                }
                break;
            }
            case "key_video_decoder_mode": {
                String mode = (String) value;
                switch (mode) {
                    case "media_codec_software":
                        EventMonitor.log(EventMonitor.videoDecoderMode, 1);
                        VideoLevelHelper.hardwareDecoderFlag.set(false);
                        VideoLevelHelper.setHardwareDecoderEnabled(false);
                        break;
                    case "media_codec_hardware":
                        EventMonitor.log(EventMonitor.videoDecoderMode, 2);
                        VideoLevelHelper.hardwareDecoderFlag.set(true);
                        VideoLevelHelper.setHardwareDecoderEnabled(true);
                        break;
                    case "media_codec_auto":
                        EventMonitor.log(EventMonitor.videoDecoderMode, 0);
                        VideoLevelHelper.hardwareDecoderFlag.set(false);
                        VideoLevelHelper.setHardwareDecoderEnabled(true);
                        break;
                    default:
                        break;
                }
                if (state.get() == 3) {
                    videoEngine.refreshVideoCodec(false);
                }
                break;
            }
            case "key_server_audio_record":
                serverAudioRecord = (boolean) value;
                if (serverAudioRecord) {
                    EventMonitor.mark(EventMonitor.audioServerRecord);
                }
                break;
            case "key_server_video_record":
                serverVideoRecord = (boolean) value;
                if (serverVideoRecord) {
                    EventMonitor.mark(EventMonitor.videoServerRecord);
                }
                break;
            case "key_server_single_record":
                serverSingleRecord = (boolean) value;
                if (serverSingleRecord) {
                    EventMonitor.mark(EventMonitor.singleServerRecord);
                }
                break;
            case "key_audio_call_proximity":
                audioCallProximity = (boolean) value;
                break;
            // videoQuality is always stored. The profile changes only if the engine already has a
            // valid requested capability. In that case the size is capped by maxVideoResolution,
            // and the current frame rate is kept.
            case "key_video_quality":
                videoQuality = (int) value;
                PreviewSize size = videoEngine.getRequestedCapability();
                if (size.isValid()) {
                    int hwLevel = VideoLevelHelper.getLevelForDevice(EngineGlobals.context, multiMode);
                    int codecLevel = VideoLevelHelper.mapLevelToCodec(videoQuality, hwLevel);
                    PreviewSize targetSize = PreviewSizeProvider.sizeForLevel(Math.min(maxVideoResolution, codecLevel));
                    videoEngine.setVideoProfile(targetSize.width, targetSize.height, size.frameRate);
                }
                // Qualities 5 and 6 are swapped before logging: 5 logs 6 and 6 logs 5. Every other
                // value is logged as is.
                int delta = videoQuality;
                switch (delta) {
                    case 5: delta = 6; break;
                    case 6: delta = 5; break;
                    default: break;
                }
                EventMonitor.log(EventMonitor.videoQuality, delta);
                break;
            case "key_video_rotate_in_rending":
                videoRotateInRendering = (boolean) value;
                videoEngine.setVideoAutoRotate(videoRotateInRendering);
                if (videoRotateInRendering) {
                    EventMonitor.mark(EventMonitor.videoRotateInRendering);
                }
                break;
            // Only a non-default choice (back camera) is marked; true records nothing.
            case "key_video_default_front_camera":
                defaultFrontCamera = (boolean) value;
                if (!defaultFrontCamera) {
                    EventMonitor.mark(EventMonitor.defaultFrontCamera);
                }
                break;
            // The field is set before muteLocalAudioStream is called, and the event is marked only
            // when muting.
            case "key_audio_mute_local_stream":
                audioMuteLocal = (boolean) value;
                muteLocalAudioStream(audioMuteLocal);
                if (audioMuteLocal) {
                    EventMonitor.mark(EventMonitor.audioMuteLocal);
                }
                break;
            case "key_video_mute_local_stream":
                muteLocalVideo = (boolean) value;
                muteLocalVideoStream(muteLocalVideo);
                break;
            // Before the engine runs, the role is only stored. While running (state 3) it goes
            // straight to setRole instead, and the stored field is left unchanged.
            case "key_session_multi_mode_user_role":
                int role = (int) value;
                if (state.get() != 3) {
                    multiModeUserRole = role;
                } else {
                    setRole(role);
                }
                break;
            case "key_session_multi_mode":
                multiMode = (boolean) value;
                break;
            case "key_video_fps_reported":
                videoFpsReported = (boolean) value;
                break;
            // The new cap is stored and logged in any state. applyCallTimeout runs only while the
            // engine is running.
            case "key_video_max_bitrate":
                maxVideoBitrate = (int) value;
                if (state.get() == 3) {
                    applyCallTimeout();
                }
                EventMonitor.log(EventMonitor.maxVideoBitrate, maxVideoBitrate);
                break;
            case "key_audio_effect_acoustic_echo_canceler":
                String modeAEC = (String) value;
                switch (modeAEC) {
                    case "audio_effect_mode_sdk_builtin_priority":
                        EventMonitor.log(EventMonitor.aecMode, 1);
                        VoiceCodecHelper.setVadEnabled(true);
                        VoiceCodecHelper.setEchoCancelEnabled(true);
                        break;
                    case "audio_effect_mode_platform_builtin_priority":
                        EventMonitor.log(EventMonitor.aecMode, 2);
                        VoiceCodecHelper.setVadEnabled(true);
                        VoiceCodecHelper.setEchoCancelEnabled(false);
                        break;
                    case "audio_effect_mode_disable":
                        EventMonitor.log(EventMonitor.aecMode, 0);
                        VoiceCodecHelper.setVadEnabled(false);
                        break;
                    default:
                        break;
                }
                break;
            case "key_audio_effect_noise_suppressor":
                String modeNS = (String) value;
                switch (modeNS) {
                    case "audio_effect_mode_sdk_builtin_priority":
                        EventMonitor.log(EventMonitor.nsMode, 1);
                        VoiceCodecHelper.setHighPassFilterEnabled(true);
                        VoiceCodecHelper.setAgcEnabled(true);
                        break;
                    case "audio_effect_mode_platform_builtin_priority":
                        EventMonitor.log(EventMonitor.nsMode, 2);
                        VoiceCodecHelper.setHighPassFilterEnabled(true);
                        VoiceCodecHelper.setAgcEnabled(false);
                        break;
                    case "audio_effect_mode_disable":
                        EventMonitor.log(EventMonitor.nsMode, 0);
                        VoiceCodecHelper.setHighPassFilterEnabled(false);
                        break;
                    default:
                        break;
                }
                break;
            case "key_audio_effect_automatic_gain_control":
                String modeAGC = (String) value;
                switch (modeAGC) {
                    case "audio_effect_mode_sdk_builtin_priority":
                        EventMonitor.log(EventMonitor.agcMode, 1);
                        VoiceCodecHelper.setDtxEnabled(true);
                        VoiceCodecHelper.setNoiseSuppressEnabled(true);
                        break;
                    case "audio_effect_mode_platform_builtin_priority":
                        EventMonitor.log(EventMonitor.agcMode, 2);
                        VoiceCodecHelper.setDtxEnabled(true);
                        VoiceCodecHelper.setNoiseSuppressEnabled(false);
                        break;
                    case "audio_effect_mode_disable":
                        EventMonitor.log(EventMonitor.agcMode, 0);
                        VoiceCodecHelper.setDtxEnabled(false);
                        break;
                    default:
                        break;
                }
                break;
            case "key_device_default_rotation":
                defaultRotation = (int) value;
                videoEngine.setDeviceOrientation(RotationUtils.toOrientation(defaultRotation));
                break;
            case "key_device_rotation_fixed_offset":
                deviceRotationFixedOffset = (int) value;
                break;
            case "key_session_live_mode":
                bypassRtmpEnabled = (boolean) value;
                break;
            // The URL is always stored, but it is passed to netClient only while running.
            case "key_session_live_url":
                liveUrl = (String) value;
                if (state.get() == 3) {
                    netClient.setLiveUrl(liveUrl);
                }
                break;
            // The stored frame rate is pushed only when a valid capability exists, and the current
            // width and height are kept.
            case "key_video_frame_rate":
                videoFrameRate = (int)value;
                size = videoEngine.getRequestedCapability();
                if(size.isValid()) {
                    videoEngine.setVideoProfile(size.width, size.height, videoFrameRate);
                }
                // Logged as a bucket of 5 fps: 0 logs 1, 15 logs 4, 24 logs 5, 30 logs 7.
                EventMonitor.log(EventMonitor.videoFrameRate, videoFrameRate / 5 + 1);
                break;
            case "key_compatibility_config_server":
                String serverUrl = (String) value;
                EventMonitor.mark(EventMonitor.compatConfig);
                CompatManager.registerRemoteCompat(EngineGlobals.context, serverUrl);
                break;
            case "key_compatibility_config_local":
                String localJson = (String) value;
                EventMonitor.mark(EventMonitor.compatConfig);
                CompatManager.registerLocalCompat(localJson);
                break;
            // When the video engine is not initialized, the filter value is only traced. It is not
            // kept in this class.
            case "key_video_frame_filter": {
                boolean frameFilter = (boolean) value;
                Trace.info("VideoEngine", "set frame filter: " + frameFilter);
                if (videoEngine.isInitialized()) {
                    videoEngine.videoSession.setFrameFilter(frameFilter);
                }
                break;
            }
            case "key_video_frame_filter_format": {
                int format = (int) value;
                Trace.info("VideoEngine", "set frame filter format:" + format);
                if (videoEngine.isInitialized()) {
                    videoEngine.videoSession.setFrameFilterFormat(format);
                }
                break;
            }
            case "key_audio_frame_filter": {
                boolean frameFilter = (boolean) value;
                Trace.info("VoiceEngine", "frame filter -> " + frameFilter);
                voiceEngine.frameFilterEnabled.set(frameFilter);
                break;
            }
            case "key_audio_report_speaker": {
                boolean reportSpeaker = (boolean) value;
                // tryLock(false) may fail. When it does, the speaker setting is dropped: it is not
                // stored anywhere in this class.
                if (voiceEngine.nativeEngine.tryLock(false)) {
                    VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
                    nativeEngine.setReportSpeaker(nativeEngine.nativeHandle, reportSpeaker);
                    voiceEngine.nativeEngine.unlock();
                }
                break;
            }
            case "key_session_live_compositing_layout":
                this.compositingLayout = (RtcLiveCompositingLayout) value;
                break;
            // The global is written even if the native lock is not obtained. Only the push to the
            // native engine is skipped in that case.
            case "key_os_category": {
                EngineGlobals.osCategory = (int) value;
                int osCategory = EngineGlobals.osCategory;
                if (voiceEngine.nativeEngine.tryLock(false)) {
                    VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
                    nativeEngine.setOsCategory(nativeEngine.nativeHandle, osCategory);
                    voiceEngine.nativeEngine.unlock();
                }
                break;
            }
            case "key_audio_high_quality":
                audioHighQuality = (boolean) value;
                EventMonitor.mark(EventMonitor.audioHighQuality);
                break;
            // audioDtxEnable is stored and the event is marked even when the native lock is not
            // obtained and setDtx is skipped.
            case "key_audio_dtx_enable": {
                this.audioDtxEnable = (boolean) value;
                boolean dtx = this.audioDtxEnable;
                if (voiceEngine.nativeEngine.tryLock(false)) {
                    VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
                    nativeEngine.setDtx(nativeEngine.nativeHandle, dtx);
                    voiceEngine.nativeEngine.unlock();
                }
                EventMonitor.mark(EventMonitor.audioDtxEnable);
                break;
            }
            case "key_server_live_record":
                serverLiveRecord = (boolean) value;
                break;
            // captureOrientation is always stored. It reaches the video session only if the engine
            // is already initialized.
            case "key_video_capture_orientation":
                captureOrientation = (int) value;
                int orientation = RotationUtils.toOrientation(captureOrientation);
                Trace.info("VideoEngine", "set capture orientation:" + orientation);
                if (videoEngine.isInitialized()) {
                    videoEngine.videoSession.setCaptureOrientation(orientation);
                }
                // Rotations 0 and 2 log 2, and 1 and 3 log 1. Any other value is stored but not
                // logged.
                switch (captureOrientation) {
                    case 0:
                    case 2:
                        EventMonitor.log(EventMonitor.captureOrientation, 2);
                        break;
                    case 3:
                    case 1:
                        EventMonitor.log(EventMonitor.captureOrientation, 1);
                        break;
                    default:
                        break;
                }
                break;
            case "key_video_fixed_crop_ratio":
                fixedCropRatio = (int) value;
                videoEngine.setFixedCropRatio(fixedCropRatio);
                EventMonitor.log(EventMonitor.fixedCropRatio, fixedCropRatio);
                break;
            // When the video engine is not initialized, the mirror flag is only traced, not kept
            // here.
            case "key_video_local_preview_mirror": {
                EventMonitor.mark(EventMonitor.localPreviewMirror);
                boolean mirror = (boolean) value;
                Trace.info("VideoEngine", "set front camera preview mirror:" + mirror);
                if (videoEngine.isInitialized()) {
                    videoEngine.videoSession.setPreviewMirror(mirror);
                }
                break;
            }
            case "key_video_transport_mirror": {
                EventMonitor.mark(EventMonitor.transportMirror);
                boolean mirror = (boolean) value;
                Trace.info("VideoEngine", "set front camera transport mirror:" + mirror);
                if (videoEngine.isInitialized()) {
                    videoEngine.videoSession.setTransportMirror(mirror);
                }
                break;
            }
            // When the native lock is not obtained, this volume adjustment is dropped; it is not
            // kept for later.
            case "key_audio_adjust_playback_signal_volume": {
                int signalVolume = (int) value;
                if (voiceEngine.nativeEngine.tryLock(false)) {
                    VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
                    nativeEngine.adjustPlaybackSignalVolume(nativeEngine.nativeHandle, signalVolume);
                    voiceEngine.nativeEngine.unlock();
                }
                break;
            }
            // The flag is passed straight to setReady; nothing is stored in this class.
            case "key_audio_external_capture":
                voiceEngine.setReady((boolean) value);
                break;
            case "key_sdk_feature_statistics":
                // The value must be a Pair. String.valueOf turns a null first element into "null",
                // which falls to the unknown-feature branch.
                Pair<?, ?> feat = (Pair<?, ?>) value;
                String featureKey = String.valueOf(feat.first);
                String featureExt = String.valueOf(feat.second);
                Trace.info("RtcEngineImpl", "external requesting feature, key:" + featureKey + ", ext:" + featureExt);
                switch (featureKey) {
                    case "feature_statistics_call_control":
                        EventMonitor.mark(EventMonitor.featureCallControl);
                        break;
                    case "feature_statistics_keep_calling":
                        EventMonitor.mark(EventMonitor.featureKeepCalling);
                        break;
                    default:
                        Trace.error("RtcEngineImpl", "Unknown requesting feature!");
                        break;
                }
                break;
            case "key_sdk_enable_gpl":
                EngineGlobals.gplEnabled = (boolean) value;
                break;
            // Keys that passed the checks in setParameters but have no case here are warned about
            // and otherwise ignored.
            default:
                Trace.warn("RtcEngineImpl", "set parameter [" + key.toUpperCase() + "] unsupported!");
                break;
        }
    }

}
