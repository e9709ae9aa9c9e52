package com.netease.nrtc.engine.impl;

import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Pair;
import android.util.SparseArray;

import com.netease.nrtc.compat.ConfigKey;
import com.netease.nrtc.compat.ConfigStore;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcAgcConfig;
import com.netease.nrtc.engine.rawapi.RtcAgcMode$$CC;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcLiveCompositingLayout;
import com.netease.nrtc.internal.RemoteSubscribeLocalInfo;
import com.netease.nrtc.utility.DeviceEnvUtils;
import com.netease.nrtc.utility.RtcConfigValidator;
import com.netease.nrtc.utility.video.VideoUtils;
import com.netease.nrtc.voice.config.AudioDeviceConfig;
import com.netease.nrtc.voice.device.AudioDeviceParameters;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class RtcEngineImpl extends IRtcEngine implements AudioFrameHandler, com.netease.nrtc.internal.NEMediaEngineSink, com.netease.nrtc.rec.local.RecordListener, com.netease.nrtc.rec.local.AvRecordController, com.netease.nrtc.utility.device.state.StateCallback, com.netease.nrtc.utility.event.bus.EventSubscriber, com.netease.nrtc.video.codecpolicy.ReceiverConfig, com.netease.nrtc.voice.AudioEventListener, com.netease.nrtc.voice.device.compat.AudioDeviceController.StateListener {
    private EngineState engineState = new EngineState();
    private com.netease.nrtc.video.codecpolicy.VideoEngine videoEngine;
    private com.netease.nrtc.voice.VoiceEngine audioProcessor;
    private com.netease.nrtc.voice.device.compat.AudioDeviceController audioDevice;
    private RtcConfig config;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private com.netease.nrtc.utility.network.NetworkMonitor networkMonitor;
    private volatile boolean joined;
    private int connectState;
    private volatile int audioRole = 0;
    private int pendingFlag;
    private int currentRole = -1;
    private int sessionType;
    private boolean videoEnabled = false;
    // 3 means the engine is running
    private AtomicInteger engineState2 = new AtomicInteger(1);
    private AtomicBoolean connected = new AtomicBoolean(false);
    private AtomicBoolean joined2 = new AtomicBoolean(false);
    private AtomicBoolean destroyed = new AtomicBoolean(false);
    private AtomicInteger callCounter = new AtomicInteger(0);
    private int roleMode = 1;
    private volatile SparseArray<com.netease.nrtc.monitor.statistics.StreamStatistics> statisticsMap = new SparseArray<>(3);
    private int audioJitterType = 2;
    private int qosGrayType4 = 3;
    private int qosGrayType3 = 3;
    private int arqMode = 2;
    private int qosGrayType1 = 1;
    private boolean needsRefresh = false;
    private int bweMode = 1;
    private Map<Long, RemoteSubscription> localSessions = new ConcurrentHashMap<>(6);
    private final List<RemoteSubscribeLocalInfo> remoteSubscribeInfos = new ArrayList<>(3);
    private com.netease.nrtc.debug.LocalVideoDevice debugHelper;
    private int simulcastModel = 1;
    private int highResCount = 1;
    private int lowResCount = 1;
    private boolean serverAudioRecord;
    private boolean serverVideoRecord;
    private boolean serverRecordSpeaker;
    private int serverRecordMode;
    private boolean audioCallProximity;
    private boolean videoRotateInRendering;
    private int videoQuality;
    private int videoPreviewQuality;
    private int multiModeUserRole;
    private boolean multiMode;
    private boolean videoFpsReported;
    private int deviceDefaultRotation;
    private boolean deviceFixedRotation;
    private int bitrate;
    private boolean liveMode;
    private int videoFrameRate;
    private RtcLiveCompositingLayout compositingLayout;
    private boolean audioHighQuality;
    private boolean serverLiveRecord;
    private int audioVolume;
    private int fixedCropRatio;
    private int maxBitrate;
    private int audioSpecialCodec;
    private int videoEncryptType;
    private String encryptKey;
    private boolean netlibVideoLoopback;
    private boolean netlibAudioLoopback;
    private int audioFocusType;
    private boolean fastDispose;

    private void applyParameter(String key, Object value) {
        // The live URL and the encryption values are kept out of the log
        switch(key) {
            case "key_session_live_url":
                com.netease.nrtc.base.Trace.logInfo("RtcEngineImpl", "set parameter: [" + key.toUpperCase() + ", " + (com.netease.nrtc.base.StringUtils.isEmpty((CharSequence)(String)value) ? "null" : "url") + "]");
                break;
            case "key_video_encrypt_type":
            case "key_video_encrypt_key":
                break;
            default:
                com.netease.nrtc.base.Trace.logInfo("RtcEngineImpl", "set parameter: [" + key.toUpperCase() + ", " + value + "]");
                break;
        }

        // The log above has already run for a null value, so it shows as "set parameter" followed
        // by "ignore parameter". Null never reaches the switch below, so none of its casts or
        // unboxing sees null.
        if(value == null) {
            com.netease.nrtc.base.Trace.logInfo("RtcEngineImpl", "ignore parameter: [" + key.toUpperCase() + "]");
        } else {
            int intValue;
            // Each key expects one exact boxed type (Boolean, Integer, String, RtcAgcConfig or
            // Pair). Any other type throws ClassCastException out of this method. Keys not listed
            // are logged as errors and otherwise ignored.
            switch(key) {
                case "key_session_live_url":
                    this.setExtraInfo((String)value);
                    break;
                case "key_rtc_fast_dispose":
                    this.fastDispose = (Boolean)value;
                    break;
                case "key_video_encoder_mode":
                    String encoderMode = (String)value;
                    // A string outside the three modes matches no case. The policy and the monitor
                    // value then stay as they were, but the codec is still reset below if the
                    // engine is running.
                    switch(encoderMode) {
                        case "media_codec_auto":
                            com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.VIDEO_ENCODER_MODE, 0);
                            com.netease.nrtc.video.codecpolicy.VideoCodecPolicy.setForceHardwareEncoder(false);
                            com.netease.nrtc.video.codecpolicy.VideoCodecPolicy.setHardwareEncoderEnabled(true);
                            break;
                        case "media_codec_software":
                            com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.VIDEO_ENCODER_MODE, 1);
                            com.netease.nrtc.video.codecpolicy.VideoCodecPolicy.setForceHardwareEncoder(false);
                            com.netease.nrtc.video.codecpolicy.VideoCodecPolicy.setHardwareEncoderEnabled(false);
                            break;
                        case "media_codec_hardware":
                            com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.VIDEO_ENCODER_MODE, 2);
                            com.netease.nrtc.video.codecpolicy.VideoCodecPolicy.setForceHardwareEncoder(true);
                            com.netease.nrtc.video.codecpolicy.VideoCodecPolicy.setHardwareEncoderEnabled(true);
                    }

                    // While running, the encoder is reset at once with the new policy. Otherwise
                    // the policy is only stored in VideoCodecPolicy.
                    if(this.engineState2.get() == 3) {
                        this.videoEngine.resetCodec(true);
                    }
                    break;
                case "key_video_decoder_mode":
                    String decoderMode = (String)value;
                    switch(decoderMode) {
                        case "media_codec_auto":
                            com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.VIDEO_DECODER_MODE, 0);
                            com.netease.nrtc.video.codecpolicy.VideoCodecPolicy.setForceHardwareDecoder(false);
                            com.netease.nrtc.video.codecpolicy.VideoCodecPolicy.setHardwareDecoderEnabled(true);
                            break;
                        case "media_codec_software":
                            com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.VIDEO_DECODER_MODE, 1);
                            com.netease.nrtc.video.codecpolicy.VideoCodecPolicy.setForceHardwareDecoder(false);
                            com.netease.nrtc.video.codecpolicy.VideoCodecPolicy.setHardwareDecoderEnabled(false);
                            break;
                        case "media_codec_hardware":
                            com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.VIDEO_DECODER_MODE, 2);
                            com.netease.nrtc.video.codecpolicy.VideoCodecPolicy.setForceHardwareDecoder(true);
                            com.netease.nrtc.video.codecpolicy.VideoCodecPolicy.setHardwareDecoderEnabled(true);
                    }

                    // Same as for the encoder, with false selecting the decoder.
                    if(this.engineState2.get() == 3) {
                        this.videoEngine.resetCodec(false);
                    }
                    break;
                case "key_server_audio_record":
                    this.serverAudioRecord = (Boolean)value;
                    if(this.serverAudioRecord) {
                        com.netease.nrtc.monitor.CameraMonitor.recordUsage(com.netease.nrtc.monitor.CameraMonitor.SERVER_AUDIO_RECORD);
                    }
                    break;
                case "key_server_video_record":
                    this.serverVideoRecord = (Boolean)value;
                    if(this.serverVideoRecord) {
                        com.netease.nrtc.monitor.CameraMonitor.recordUsage(com.netease.nrtc.monitor.CameraMonitor.SERVER_VIDEO_RECORD);
                    }
                    break;
                case "key_server_record_mode":
                    this.serverRecordMode = (Integer)value;
                    com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.SERVER_RECORD_MODE, this.serverRecordMode);
                    break;
                case "key_server_record_speaker":
                    this.serverRecordSpeaker = (Boolean)value;
                    break;
                case "key_audio_call_proximity":
                    this.audioCallProximity = (Boolean)value;
                    break;
                case "key_video_rotate_in_rending":
                    this.videoRotateInRendering = (Boolean)value;
                    this.videoEngine.setRotateInRendering(this.videoRotateInRendering);
                    if(this.videoRotateInRendering) {
                        com.netease.nrtc.monitor.CameraMonitor.recordUsage(com.netease.nrtc.monitor.CameraMonitor.VIDEO_ROTATE_IN_RENDERING);
                    }
                    break;
                case "key_video_quality":
                    // With simulcastModel other than 0 and the engine running, quality 1 is
                    // refused with a warning. Nothing is recorded in that case, not even the
                    // monitor value. Before start, or with simulcastModel 0, the value is
                    // accepted.
                    if(this.simulcastModel != 0 && this.engineState2.get() == 3 && 1 == ((Integer)value).intValue()) {
                        com.netease.nrtc.base.Trace.logWarn("RtcEngineImpl", "QUALITY_LOW not allowed at multi stream");
                    } else {
                        intValue = this.videoQuality;
                        this.videoQuality = (Integer)value;
                        // Resolution is clamped and video republished only when the quality
                        // actually changes. The monitor value is recorded either way.
                        if(intValue != this.videoQuality) {
                            this.clampMaxResolution();
                            this.rePublishVideoIfNeeded();
                        }

                        com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.VIDEO_QUALITY, swapProfileIndex(this.videoQuality));
                    }
                    break;
                case "key_video_preview_quality":
                    intValue = (Integer)value;
                    // Here return acts like break, since nothing follows the switch. An unchanged
                    // value skips clamping and resizing.
                    if(this.videoPreviewQuality == intValue) {
                        return;
                    }

                    this.videoPreviewQuality = intValue;
                    this.clampMaxResolution();
                    this.updateVideoSendSize();
                    break;
                case "key_video_fps_reported":
                    this.videoFpsReported = (Boolean)value;
                    break;
                case "key_video_max_bitrate":
                    this.maxBitrate = (Integer)value;
                    // The cap is always stored. Network stats are pushed only while the engine
                    // runs; otherwise the value stays in maxBitrate.
                    if(this.engineState2.get() == 3) {
                        this.pushNetworkStats();
                    }

                    com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.VIDEO_MAX_BITRATE, this.maxBitrate);
                    break;
                case "key_video_frame_rate":
                    // The frame rate can only change before the engine runs. A refused change
                    // still records the monitor value, computed from the old rate.
                    if(this.engineState2.get() == 3) {
                        com.netease.nrtc.base.Trace.logError("RtcEngineImpl", "status is running , cannot change video rate");
                    } else {
                        intValue = (Integer)value;
                        if(this.videoFrameRate != intValue) {
                            this.videoFrameRate = intValue;
                            this.updateVideoSendSize();
                        }
                    }

                    // The rate is recorded in buckets of 5: rates 0 to 4 give 1, 15 gives 4, 30
                    // gives 7.
                    com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.VIDEO_FRAME_RATE, this.videoFrameRate / 5 + 1);
                    break;
                case "key_video_frame_filter":
                    this.videoEngine.setFrameFilterEnabled(((Boolean)value).booleanValue());
                    break;
                case "key_video_frame_filter_new":
                    this.videoEngine.setNewFrameFilterEnabled(((Boolean)value).booleanValue());
                    break;
                case "key_video_frame_filter_format":
                    this.videoEngine.setFrameFilterFormat(((Integer)value).intValue());
                    break;
                case "key_video_fixed_crop_ratio":
                    this.fixedCropRatio = (Integer)value;
                    this.videoEngine.setFixedCropRatio(this.fixedCropRatio);
                    com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.VIDEO_FIXED_CROP_RATIO, this.fixedCropRatio);
                    break;
                case "key_audio_effect_acoustic_echo_canceler":
                    String aecMode = (String)value;
                    // The three modes map to monitor values 0, 1 and 2. Disabling leaves the
                    // SDK-preferred flag as it was, since only the two enabled modes set it. An
                    // unknown string changes nothing. The same rules hold for the noise suppressor
                    // and AGC below.
                    switch(aecMode) {
                        case "audio_effect_mode_disable":
                            com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.AUDIO_AEC, 0);
                            AudioDeviceConfig.setAecEnabled(false);
                            break;
                        case "audio_effect_mode_sdk_builtin_priority":
                            com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.AUDIO_AEC, 1);
                            AudioDeviceConfig.setAecEnabled(true);
                            AudioDeviceConfig.setAecSdkPreferred(true);
                            break;
                        case "audio_effect_mode_platform_builtin_priority":
                            com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.AUDIO_AEC, 2);
                            AudioDeviceConfig.setAecEnabled(true);
                            AudioDeviceConfig.setAecSdkPreferred(false);
                    }
                    break;
                case "key_audio_effect_noise_suppressor":
                    String nsMode = (String)value;
                    switch(nsMode) {
                        case "audio_effect_mode_disable":
                            com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.AUDIO_NS, 0);
                            AudioDeviceConfig.setNsEnabled(false);
                            break;
                        case "audio_effect_mode_sdk_builtin_priority":
                            com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.AUDIO_NS, 1);
                            AudioDeviceConfig.setNsEnabled(true);
                            AudioDeviceConfig.setNsSdkPreferred(true);
                            break;
                        case "audio_effect_mode_platform_builtin_priority":
                            com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.AUDIO_NS, 2);
                            AudioDeviceConfig.setNsEnabled(true);
                            AudioDeviceConfig.setNsSdkPreferred(false);
                    }
                    break;
                case "key_audio_effect_automatic_gain_control":
                    String agcMode = (String)value;
                    switch(agcMode) {
                        case "audio_effect_mode_disable":
                            com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.AUDIO_AGC, 0);
                            AudioDeviceConfig.setAgcEnabled(false);
                            break;
                        case "audio_effect_mode_sdk_builtin_priority":
                            com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.AUDIO_AGC, 1);
                            AudioDeviceConfig.setAgcEnabled(true);
                            AudioDeviceConfig.setAgcSdkPreferred(true);
                            break;
                        case "audio_effect_mode_platform_builtin_priority":
                            com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.AUDIO_AGC, 2);
                            AudioDeviceConfig.setAgcEnabled(true);
                            AudioDeviceConfig.setAgcSdkPreferred(false);
                    }
                    break;
                case "key_audio_frame_filter":
                    this.audioProcessor.setFrameFilterEnabled(((Boolean)value).booleanValue());
                    break;
                case "key_audio_report_speaker":
                    this.audioProcessor.setReportSpeaker(((Boolean)value).booleanValue());
                    break;
                case "key_device_default_rotation":
                    this.deviceDefaultRotation = (Integer)value;
                    this.videoEngine.setDefaultRotation(VideoUtils.rotationToDegrees(this.deviceDefaultRotation));
                    break;
                case "key_device_rotation_fixed_offset":
                    // The offset is kept in the field named bitrate.
                    this.bitrate = (Integer)value;
                    break;
                case "key_device_fixed_rotation":
                    // Unlike key_device_default_rotation, this also sets deviceFixedRotation,
                    // which this method never clears.
                    this.deviceDefaultRotation = (Integer)value;
                    this.videoEngine.setDefaultRotation(VideoUtils.rotationToDegrees(this.deviceDefaultRotation));
                    this.deviceFixedRotation = true;
                    break;
                case "key_audio_focus_type":
                    this.audioFocusType = (Integer)value;
                    break;
                case "key_audio_external_capture":
                    this.audioProcessor.setExternalCapture(((Boolean)value).booleanValue());
                    break;
                case "key_audio_adjust_playback_signal_volume":
                    this.audioProcessor.setPlaybackSignalVolume(((Integer)value).intValue());
                    break;
                case "key_audio_adjust_captured_signal_volume":
                    this.audioProcessor.setCaptureSignalVolume(((Integer)value).intValue());
                    break;
                case "key_audio_high_quality":
                    this.audioHighQuality = (Boolean)value;
                    com.netease.nrtc.monitor.CameraMonitor.recordUsage(com.netease.nrtc.monitor.CameraMonitor.AUDIO_HIGH_QUALITY);
                    break;
                case "key_audio_special_codec":
                    this.audioSpecialCodec = (Integer)value;
                    break;
                case "key_audio_effect_agc_config":
                    RtcAgcConfig agcConfig = (RtcAgcConfig)value;
                    // Every field of the config is optional, and a null field keeps its current
                    // setting. A mode is applied only if RtcAgcMode reports it supported;
                    // otherwise it is dropped without a log.
                    if(agcConfig.mode != null && RtcAgcMode$$CC.isSupported$$STATIC$$(agcConfig.mode)) {
                        AudioDeviceConfig.setAgcMode(agcConfig.mode.intValue());
                    }

                    if(agcConfig.limiterEnabled != null) {
                        this.audioProcessor.setAgcLimiterEnabled(agcConfig.limiterEnabled.booleanValue());
                    }

                    if(agcConfig.compressionGainDb != null) {
                        this.audioProcessor.setAgcCompressionGainDb(agcConfig.compressionGainDb.intValue());
                    }

                    if(agcConfig.targetLevelDbfs != null) {
                        this.audioProcessor.setAgcTargetLevelDbfs(agcConfig.targetLevelDbfs.intValue());
                    }
                    break;
                case "key_audio_effect_far_end_automatic_gain_control":
                    // Only the SDK built-in mode enables far-end AGC. The platform mode and any
                    // other string disable it.
                    AudioDeviceConfig.setFarEndAgcEnabled("audio_effect_mode_sdk_builtin_priority".equals((String)value));
                    break;
                case "key_audio_effect_far_end_agc_config":
                    RtcAgcConfig farEndAgcConfig = (RtcAgcConfig)value;
                    // Same rules as the near-end AGC config: null fields are skipped and
                    // unsupported modes are dropped.
                    if(farEndAgcConfig.mode != null && RtcAgcMode$$CC.isSupported$$STATIC$$(farEndAgcConfig.mode)) {
                        AudioDeviceConfig.setFarEndAgcMode(farEndAgcConfig.mode.intValue());
                    }

                    if(farEndAgcConfig.limiterEnabled != null) {
                        this.audioProcessor.setFarEndAgcLimiterEnabled(farEndAgcConfig.limiterEnabled.booleanValue());
                    }

                    if(farEndAgcConfig.compressionGainDb != null) {
                        this.audioProcessor.setFarEndAgcCompressionGainDb(farEndAgcConfig.compressionGainDb.intValue());
                    }

                    if(farEndAgcConfig.targetLevelDbfs != null) {
                        this.audioProcessor.setFarEndAgcTargetLevelDbfs(farEndAgcConfig.targetLevelDbfs.intValue());
                    }
                    break;
                case "key_session_multi_mode":
                    this.multiMode = (Boolean)value;
                    break;
                case "key_session_multi_mode_user_role":
                    intValue = (Integer)value;
                    // Before the engine runs, the role is only stored. While it runs, the role is
                    // applied at once through setRole.
                    if(this.engineState2.get() != 3) {
                        this.multiModeUserRole = intValue;
                    } else {
                        this.setRole(intValue);
                    }
                    break;
                case "key_session_live_mode":
                    this.liveMode = (Boolean)value;
                    break;
                case "key_session_live_compositing_layout":
                    this.compositingLayout = (RtcLiveCompositingLayout)value;
                    break;
                case "key_server_live_record":
                    this.serverLiveRecord = (Boolean)value;
                    break;
                case "key_video_capture_orientation":
                    // The orientation value is kept in the field named audioVolume. Values 0 and 2
                    // record monitor value 2, and values 1 and 3 record 1. Any other value records
                    // nothing, although the rotation is still passed to the video engine.
                    this.audioVolume = (Integer)value;
                    this.videoEngine.setCaptureOrientation(VideoUtils.rotationToDegrees(this.audioVolume));
                    if(this.audioVolume == 0 || this.audioVolume == 2) {
                        com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.VIDEO_CAPTURE_ORIENTATION, 2);
                    } else if(this.audioVolume == 3 || this.audioVolume == 1) {
                        com.netease.nrtc.monitor.CameraMonitor.recordValue(com.netease.nrtc.monitor.CameraMonitor.VIDEO_CAPTURE_ORIENTATION, 1);
                    }
                    break;
                case "key_video_local_preview_mirror":
                    com.netease.nrtc.monitor.CameraMonitor.recordUsage(com.netease.nrtc.monitor.CameraMonitor.VIDEO_LOCAL_PREVIEW_MIRROR);
                    this.videoEngine.setLocalPreviewMirror(((Boolean)value).booleanValue());
                    break;
                case "key_video_transport_mirror":
                    com.netease.nrtc.monitor.CameraMonitor.recordUsage(com.netease.nrtc.monitor.CameraMonitor.VIDEO_TRANSPORT_MIRROR);
                    this.videoEngine.setTransportMirror(((Boolean)value).booleanValue());
                    break;
                case "key_compatibility_config_server":
                    com.netease.nrtc.monitor.CameraMonitor.recordUsage(com.netease.nrtc.monitor.CameraMonitor.COMPATIBILITY_CONFIG);
                    ConfigStore.loadServerConfig(EngineGlobals.appContext, (String)value);
                    break;
                case "key_compatibility_config_local":
                    com.netease.nrtc.monitor.CameraMonitor.recordUsage(com.netease.nrtc.monitor.CameraMonitor.COMPATIBILITY_CONFIG);
                    ConfigStore.loadLocalConfig((String)value);
                    break;
                case "key_sdk_feature_statistics":
                    this.handleExternalFeature((Pair)value);
                    break;
                case "key_sdk_enable_gpl":
                    // applyConfig later overwrites this: outside a debug environment it replaces
                    // the value with config.gpl.
                    EngineGlobals.audioEnabled = (Boolean)value;
                    break;
                case "key_audio_capture_default_sample_rate":
                    AudioDeviceParameters.setDefaultCaptureSampleRate(((Integer)value).intValue());
                    break;
                case "key_audio_playback_default_sample_rate":
                    AudioDeviceParameters.setDefaultPlaybackSampleRate(((Integer)value).intValue());
                    break;
                case "key_audio_process_dump_flag_debug":
                    this.audioProcessor.setProcessDumpFlag(((Integer)value).intValue());
                    break;
                case "key_video_encrypt_type":
                    this.videoEncryptType = (Integer)value;
                    break;
                case "key_video_encrypt_key":
                    this.encryptKey = (String)value;
                    break;
                case "key_netlib_audio_loopback":
                    this.netlibAudioLoopback = (Boolean)value;
                    break;
                case "key_netlib_video_loopback":
                    this.netlibVideoLoopback = (Boolean)value;
                    break;
                case "key_local_encode_decode_video":
                    try {
                        // Only the constructor can throw here, since the opt calls fall back to
                        // their defaults (false, 1, 1). A parse failure is printed and leaves
                        // every setting unchanged. A failure in create comes after the flag and
                        // both counts are already set.
                        JSONObject json = new JSONObject((String)value);
                        EngineGlobals.localEncodeDecodeVideo = json.optBoolean("local_encode_encode_video", false);
                        this.highResCount = json.optInt("high_res_count", 1);
                        this.lowResCount = json.optInt("low_res_count", 1);
                        this.debugHelper = com.netease.nrtc.debug.LocalVideoDeviceFactory.create();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "key_profile_trace_flag_debug":
                    com.netease.nrtc.base.Trace.nativeEnableProfile((Boolean)value);
                    break;
                default:
                    com.netease.nrtc.base.Trace.logError("RtcEngineImpl", "set parameter [" + key.toUpperCase() + "] unsupported!");
                    break;
            }
        }
    }

    /**
     * Validation runs before anything is stored, so an invalid config throws
     * IllegalArgumentException and leaves this.config untouched. Settings passed earlier through
     * applyParameter (proximity, rotate in rendering, the GPL flag) are read here and pushed into
     * the devices, so they take effect whether set before or after this call.
     */
    private void applyConfig(RtcConfig rtcConfig) throws IllegalArgumentException {
        RtcConfigValidator.validateConfig(rtcConfig);
        this.config = rtcConfig;
        this.engineState.setLimitVideoQuality(this.config.limitVideoQuality);
        this.audioDevice.setProximityEnabled(this.audioCallProximity);
        this.videoEngine.setUserId(this.config.userId);
        this.videoEngine.setRotateInRendering(this.videoRotateInRendering);
        this.initDefaultCodecs();
        // In a debug environment a GPL flag already turned on by key_sdk_enable_gpl survives, and
        // the config can only add to it. Everywhere else config.gpl replaces whatever the
        // parameter set.
        if(DeviceEnvUtils.isDebugEnvironment()) {
            EngineGlobals.audioEnabled = EngineGlobals.audioEnabled || this.config.gpl;
        } else {
            EngineGlobals.audioEnabled = this.config.gpl;
        }

        // Each tuning value below keeps its current value unless ConfigStore holds the key. The
        // default passed to getInt is never used, because contains is checked first.
        if(ConfigStore.contains(ConfigKey.QOS_VIDEO_INIT_BITRATE_MODE)) {
            this.qosGrayType1 = ConfigStore.getInt(ConfigKey.QOS_VIDEO_INIT_BITRATE_MODE, this.qosGrayType1);
        }

        com.netease.nrtc.base.Trace.logInfo("RtcEngineImpl", "qos qosVideoInitBitrateMode -> " + this.qosGrayType1);
        // needsRefresh becomes true only when the stored value is 0. Any other stored value, or no
        // entry, leaves it false.
        if(ConfigStore.contains(ConfigKey.QOS_MUSIC_QOS_ROLLBACK)) {
            this.needsRefresh = ConfigStore.getInt(ConfigKey.QOS_MUSIC_QOS_ROLLBACK, 1) == 0;
        }

        com.netease.nrtc.base.Trace.logInfo("RtcEngineImpl", "qos qosMusicQosRollback -> " + this.needsRefresh);
        if(ConfigStore.contains(ConfigKey.QOS_TURN_OFF_VIDEO)) {
            this.qosGrayType4 = ConfigStore.getInt(ConfigKey.QOS_TURN_OFF_VIDEO, 3);
        }

        com.netease.nrtc.base.Trace.logInfo("RtcEngineImpl", "qos qosTurnOffVideo -> " + this.qosGrayType4);
        if(ConfigStore.contains(ConfigKey.QOS_MIN_KEEP_AUDIO_MODE)) {
            this.qosGrayType3 = ConfigStore.getInt(ConfigKey.QOS_MIN_KEEP_AUDIO_MODE, 3);
        }

        com.netease.nrtc.base.Trace.logInfo("RtcEngineImpl", "qos qosMinKeepAudioMode -> " + this.qosGrayType3);
        // Order matters here. Video sets the jitter type to 1, but a stored AUDIO_JITTER_TYPE
        // still wins because it is read afterwards.
        if(EngineGlobals.videoEnabled) {
            this.audioJitterType = 1;
        }

        if(ConfigStore.contains(ConfigKey.AUDIO_JITTER_TYPE)) {
            this.audioJitterType = ConfigStore.getInt(ConfigKey.AUDIO_JITTER_TYPE, 2);
        }

        com.netease.nrtc.base.Trace.logInfo("RtcEngineImpl", "audio jitter type -> " + this.audioJitterType);
        if(ConfigStore.contains(ConfigKey.ARQ_MODE)) {
            this.arqMode = ConfigStore.getInt(ConfigKey.ARQ_MODE, 2);
        }

        com.netease.nrtc.base.Trace.logInfo("RtcEngineImpl", "arq mode -> " + this.arqMode);
        if(ConfigStore.contains(ConfigKey.BWE_MODE)) {
            this.bweMode = ConfigStore.getInt(ConfigKey.BWE_MODE, 1);
        }

        com.netease.nrtc.base.Trace.logInfo("RtcEngineImpl", "bwe mode -> " + this.bweMode);
        // sessionDeadline receives the user id from the config.
        EngineGlobals.sessionDeadline = this.config.userId;
    }

    /**
     * Runnable that hands one event to the handler captured at construction. Handler changes made
     * after a task is created do not reach that task.
     */
    private abstract static class HandlerTask implements Runnable {
        private IRtcEventHandler handler;

        public HandlerTask(IRtcEventHandler handler) {
            this.handler = handler;
        }

        abstract void dispatch(IRtcEventHandler handler);

        @Override
        public void run() {
            // A task built with a null handler does nothing when run, so tasks can be created
            // without first checking that a handler is registered.
            if(this.handler != null) {
                this.dispatch(this.handler);
            }

        }
    }
}
