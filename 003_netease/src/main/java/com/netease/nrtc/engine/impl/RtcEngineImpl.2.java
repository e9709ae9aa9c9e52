package com.netease.nrtc.engine.impl;

import android.opengl.EGLContext;
import android.os.Build;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.Surface;
import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.yunxin.base.annotation.Privilege;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcLiveCompositingLayout;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.internal.NEMediaEngine;
import com.netease.nrtc.internal.NEMediaEngineSink;
import com.netease.nrtc.internal.PeopleJoinInfo;
import com.netease.nrtc.internal.ProcessingConfig;
import com.netease.nrtc.internal.RemoteSubscribeLocalInfo;
import com.netease.nrtc.monitor.ForegroundMonitor;
import com.netease.nrtc.rec.LocalRecorder;
import com.netease.nrtc.sdk.common.EglContextWrapper;
import com.netease.nrtc.utility.DeviceEnvUtils;
import com.netease.nrtc.utility.proxy.ProxyClient;
import com.netease.nrtc.utility.transport.ProxyTransport;
import com.netease.nrtc.utility.video.VideoUtils;
import com.netease.nrtc.video.codecpolicy.ReceiverConfig;
import com.netease.nrtc.video.codecpolicy.VideoCodecPolicy;
import com.netease.nrtc.video.codecpolicy.VideoEngine;
import com.netease.nrtc.video.codecpolicy.VideoFormat;
import com.netease.nrtc.voice.AudioEventListener;
import com.netease.nrtc.voice.VoiceEngine;
import com.netease.nrtc.voice.device.AudioDeviceParameters;
import com.netease.nrtc.voice.device.compat.AudioDeviceController;
import com.netease.nrtc.voice.effect.AudioEffectLoader;
import com.netease.nrtc.voice.policy.AudioEffectPolicy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class RtcEngineImpl extends IRtcEngine implements EngineCallback, NEMediaEngineSink,
        LocalRecorder.RecordListener, LocalRecorder.AvRecordController, ProxyClient.ProxyListener,
        ProxyTransport.ProxySender, ReceiverConfig, AudioEventListener, AudioDeviceController.StateListener {

    private String logDir;
    private Map<Long, RemoteUser> remoteUsers;
    private Map<Long, RemoteUser> lowEnergyPeers;
    private NEMediaEngine mediaEngine;
    private LocalRecorder recorder;
    private VoiceEngine voiceEngine;
    private AudioDeviceController audioDevice;
    private VideoEngine videoEngine;
    private EngineCipher engineCipher = new EngineCipher();
    private int pendingCount;

    /**
     * Starts at 1, and reads and writes of parameters treat the value 3 specially.
     */
    private AtomicInteger engineState2 = new AtomicInteger(1);

    /**
     * -1 marks that no orientation has been applied yet.
     */
    private int currentRole = -1;
    private AtomicInteger lastDeviceId = new AtomicInteger(-1);

    private int audioJbMode = 2;

    private int qosGrayType3 = 3;

    private LongSparseArray<PeopleJoinInfo> peopleJoinInfos = new LongSparseArray();

    private AudioEffectLoader audioEffectLoader;

    private Map<Long, RemoteSubscription> localSessions = new ConcurrentHashMap<>(6);
    private final List<RemoteSubscribeLocalInfo> remoteSubscribeInfos = new ArrayList<>(3);
    private volatile boolean joined2;
    private volatile boolean audioSubscribed;

    private EglContextWrapper eglContext;
    private ProcessingConfig mediaSettings = new ProcessingConfig();
    private boolean autoPublish = true;
    private boolean autoSubscribe = true;
    private int simulcastModel = 1;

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
    private String anchorId;
    private int videoFrameRate;
    private RtcLiveCompositingLayout compositingLayout;
    private boolean audioHighQuality;
    private boolean audioSpeakerReport;
    private boolean audioMuted;
    private boolean serverLiveRecord;
    private int audioVolume;
    private int fixedCropRatio;

    private int maxBitrate;
    private int audioSpecialCodec;
    private int audioRecordFormat;
    private int audioCaptureFlag;
    private String encryptKey;
    private int audioFocusType;
    private boolean fastDispose;

    /**
     * Runs the event callback only when an event handler is present.
     */
    private abstract static class EventTask implements Runnable {
        /**
         * The handler is captured when the task is created, so a task already queued keeps that
         * handler even if the handler is replaced later.
         */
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

    private void initTrace() {
        Trace.acquire();
        // every build ends up with the same trace filter level
        Trace.nativeSetTraceFilter(!DeviceEnvUtils.isDebuggable(EngineGlobals.appContext)
                && !DeviceEnvUtils.isDevBuild() || !DeviceEnvUtils.isSdkPackage(EngineGlobals.appContext)
                ? 3 : 3);

        // A log file is set only when logDir is non-empty. The directory is created first if it is
        // missing.
        if (!StringUtils.isEmpty(logDir)) {
            File dir = new File(logDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            Trace.nativeSetTraceFile(new File(logDir, "nrtc_sdk.log").getAbsolutePath(), false);
        }

    }

    /**
     * The net engine must initialize before the foreground monitor starts and before the voice
     * engine is created. A failure in either the net or the voice engine throws, while a failed
     * video engine create is only checked and does not stop initialization.
     */
    private void initEngines() throws RuntimeException {

        mediaEngine = new NEMediaEngine(this);
        voiceEngine = new VoiceEngine(EngineGlobals.appContext, this, this, createAudioDumpDir(logDir));
        videoEngine = new VideoEngine(EngineGlobals.appContext, this, this);
        recorder = LocalRecorderProvider.get();

        if (!Preconditions.checkSuccess(mediaEngine.init(), "RtcEngineImpl", "net#init")) {
            throw new RuntimeException("net engine init error");
        }

        ForegroundMonitor.getInstance().start();

        if (!Preconditions.checkSuccess(voiceEngine.initialize(), "RtcEngineImpl", "voe#create")) {
            throw new RuntimeException("voe create error");
        }

        if (videoEngine != null) {
            Preconditions.checkSuccess(videoEngine.create(), "RtcEngineImpl", "vie#create");
        }
    }


    /**
     * Returns null when no base directory is given, so the voice engine receives no dump path. The
     * result of mkdirs is not checked.
     */
    private String createAudioDumpDir(String baseDir) {
        if (TextUtils.isEmpty(baseDir)) {
            return null;
        }
        File storage = new File(baseDir, "audio_dump");
        if (!storage.exists()) {
            storage.mkdirs();
        }
        return storage.getAbsolutePath();
    }

    private void initEglContext() {
        eglContext = EglContextWrapper.createEglContext();
        // The EGL14 context type is used only when the wrapper supports it and the SDK level is 17
        // or higher. Otherwise the EGL10 context type is passed.
        if (eglContext.isEGL14Supported() && Build.VERSION.SDK_INT >= 17) {
            updateSharedEGLContext((EGLContext) eglContext.getEglContext());
        } else {
            updateSharedEGLContext((javax.microedition.khronos.egl.EGLContext) eglContext.getEglContext());
        }
    }

    private void initAudioEffect() {
        audioEffectLoader = AudioEffectLoader.create(this);
        voiceEngine.loadAudioEffect(audioEffectLoader);
    }

    private void updateOrientation(int off) {
        int degrees = 0;
        // Surface rotations are mapped in the opposite direction: 90 becomes 270 and 270 becomes
        // 90. Any unlisted value leaves degrees at 0.
        switch (off) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 270;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 90;
                break;
            default:
                break;

        }

        // The fixed rotation offset stored in bitrate is added to the display degrees and wrapped.
        // For example, ROTATION_90 gives 270, and with a normalized offset of 180 the result is
        // (270 + 180) % 360 = 90.
        final int expected = (degrees + VideoUtils.normalizeRotation(bitrate)) % 360;

        // The orientation is pushed to the video engine only when it changes. currentRole starts
        // at -1, which never equals a non-negative sum, so the first call always applies one.
        if (expected != currentRole) {
            currentRole = expected;
            Trace.logInfo("RtcEngineImpl", "orientationChanged -> " + currentRole);
            if (videoEngine != null) {
                videoEngine.setOrientation(currentRole);
            }
        }
        // The display rotation cache is reset on every call, even when the orientation did not
        // change.
        VideoUtils.resetDisplayRotationCache();
    }

    private void clearSessions() {
        peopleJoinInfos.clear();
        remoteUsers.clear();
        lowEnergyPeers.clear();
        // Restores the same -1 that lastDeviceId starts with.
        lastDeviceId.set(-1);
        localSessions.clear();
        // remoteSubscribeInfos is a plain list, so it is cleared under its own monitor.
        // localSessions is a concurrent map and needs no lock.
        synchronized (remoteSubscribeInfos) {
            remoteSubscribeInfos.clear();
        }
        joined2 = false;
        audioSubscribed = false;
    }


    /**
     * When defaults is true, the shared config is reset before it is read. Outside multi mode,
     * publish and subscribe are always on and the model is 0.
     */
    private void updateQosStrategy(boolean defaults) {
        ProcessingConfig mediaOptions = this.mediaSettings;
        if (defaults) {
            mediaOptions.reset();
        }

        if (multiMode) {
            autoPublish = mediaOptions.isFirstEnabled();
            autoSubscribe = mediaOptions.isSecondEnabled();
            simulcastModel = mediaOptions.getMode();
        } else {
            autoPublish = true;
            autoSubscribe = true;
            simulcastModel = 0;
        }

        // With audioJbMode 3, any multi-stream model is forced back to 0, because the warning
        // states that this strategy supports only single-stream publishing.
        if (simulcastModel != 0 && audioJbMode == 3) {
            simulcastModel = 0;
            Trace.logWarn("RtcEngineImpl", -300000L,
                    " video qos strategy is screen sharing , only support " +
                            "PUBLISH_MODEL_SINGLE_STREAM");
        }
    }

    /**
     * Several defaults are not zero or false: frame rate 15, audio record format 4, focus type 2,
     * and maxBitrate and audioSpecialCodec -1. Proximity, rotate-in-rendering and high-quality
     * audio start enabled.
     */
    private void resetFields() {
        serverAudioRecord = false;
        serverVideoRecord = false;
        serverRecordSpeaker = false;
        serverRecordMode = 0;
        audioCallProximity = true;
        videoRotateInRendering = true;
        videoQuality = 0;
        videoPreviewQuality = 0;
        multiModeUserRole = 1;
        multiMode = false;
        videoFpsReported = false;
        deviceDefaultRotation = 0;
        deviceFixedRotation = false;
        bitrate = 0;
        liveMode = false;
        anchorId = null;
        videoFrameRate = 15;
        compositingLayout = null;
        audioHighQuality = true;
        audioSpeakerReport = false;
        audioMuted = false;
        serverLiveRecord = false;
        audioVolume = 0;
        fixedCropRatio = 0;
        maxBitrate = -1;
        audioSpecialCodec = -1;
        audioRecordFormat = 4;
        audioCaptureFlag = 0;
        audioFocusType = 2;
        encryptKey = null;
        fastDispose = false;
    }

    /**
     * True only in multi mode with user role 1.
     */
    private boolean isMultiModeActive() {
        return multiMode && multiModeUserRole == 1;
    }

    /**
     * 获取当前的配置参数
     * <p>
     * 无法获取的参数不会包含在返回值中。
     * RtcParameters 可获取的参数信息见于{@link RtcParameters},具体请针对return值进行查询
     * <p>
     *
     * @param keys 期望返回的参数信息, 为 null 时返回全部可读参数
     * @see RtcParameters
     */
    @Override
    synchronized public RtcParameters getParameters(RtcParameters keys) {
        RtcParameters params = new RtcParameters();
        List<String> sets = new ArrayList<>();
        // SDK packages read with PROTECTED privilege and all others with PUBLIC. setParameters
        // uses the same rule.
        final Privilege privilege = DeviceEnvUtils.isSdkPackage(EngineGlobals.appContext) ?
                Privilege.PROTECTED : Privilege.PUBLIC;
        // With null keys, every key readable at this privilege is returned. Otherwise the
        // requested keys are narrowed to the readable ones.
        if (keys == null) {
            sets.addAll(RtcParameters.getReadableKeys(privilege));
        } else {
            sets.addAll(RtcParameters.getReadableKeys(keys.keys(), privilege));
        }

        for (String set : sets) {
            Object value = getParameterValue(set);
            // A null value means the key cannot be read right now, so it is removed and left out
            // of the result.
            if (value != null) {
                try {
                    params.setObject(set, value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                params.removeParameters(set);
            }
        }

        return params;
    }

    /**
     * 设置相应配置参数
     * <p>
     * 该方法用以配置相应的参数。RtcParameters 支持的参数配置可见于 {@link RtcParameters}.
     * 开发者可以在合法的时间内调用，若参数配置失败将抛出相应异常,请在配置进行合适的捕获及提示。
     *
     * @param parameters 相应的参数配置
     * @throws IllegalArgumentException 参数配置异常
     * @see RtcParameters
     */
    @Override
    synchronized public void setParameters(RtcParameters parameters) throws IllegalArgumentException {
        Preconditions.checkArgument(parameters != null, "parameters is null");

        // 支持多个参数一起设置, 要么一起成功, 要么失败.
        final Set<String> keys = parameters.keys();
        // An empty batch returns before any privilege or access check runs.
        if (keys.size() == 0) {
            return;
        }
        final String[] targetKeys = new String[keys.size()];
        final Object[] targetValues = new Object[keys.size()];

        final Privilege privilege = DeviceEnvUtils.isSdkPackage(EngineGlobals.appContext) ?
                Privilege.PROTECTED : Privilege.PUBLIC;

        int index = 0;
        for (String key : keys) {
            if (!RtcParameters.checkPrivilege(key, privilege)) {
                throw new IllegalArgumentException("check parameter [" + key.toUpperCase() + "] privilege failed!");
            }
            if (!RtcParameters.writeSupported(key)) {
                throw new IllegalArgumentException("check parameter [" + key.toUpperCase() + "] access mode failed!");
            }
            // While engineState2 is 3, only keys marked as runtime-supported may be written. Any
            // other key rejects the whole batch.
            if (engineState2.get() == 3 && !RtcParameters.runtimeSupported(key)) {
                throw new IllegalArgumentException("parameter [" + key.toUpperCase() + "] unsupported runtime!");
            }
            targetKeys[index] = key;
            targetValues[index] = parameters.getObject(key);
            index++;
        }

        // Values are applied only after every key has passed all three checks, so a rejected key
        // throws before any value in the batch is applied.
        for (index = 0; index < targetKeys.length; index++) {
            applyParameter(targetKeys[index], targetValues[index]);
        }
    }


    /**
     * Unsupported hardware always means software. An override forces hardware ahead of the enabled
     * flag, which alone gives auto.
     */
    private String getVideoEncoderMode() {
        if (!VideoCodecPolicy.isEncoderSupported()) {
            return "media_codec_software";
        } else if (VideoCodecPolicy.isEncodeOverride()) {
            return "media_codec_hardware";
        } else if (VideoCodecPolicy.isEncoderEnabled()) {
            return "media_codec_auto";
        } else {
            return "media_codec_software";
        }
    }

    /**
     * Uses the same precedence as the encoder mode, applied to the decoder policy.
     */
    private String getVideoDecoderMode() {
        if (!VideoCodecPolicy.isDecoderSupported()) {
            return "media_codec_software";
        } else if (VideoCodecPolicy.isDecodeOverride()) {
            return "media_codec_hardware";
        } else if (VideoCodecPolicy.isDecoderEnabled()) {
            return "media_codec_auto";
        } else {
            return "media_codec_software";
        }
    }

    /**
     * Without AEC support the mode is disable. Otherwise the platform effect has priority unless
     * the SDK effect is preferred.
     */
    private String getAecMode() {
        String mode;
        if (AudioEffectPolicy.isAecSupported()) {
            if (!AudioEffectPolicy.isAecSdkPreferred()) {
                mode = "audio_effect_mode_platform_builtin_priority";
            } else {
                mode = "audio_effect_mode_sdk_builtin_priority";
            }
        } else {
            mode = "audio_effect_mode_disable";
        }
        return mode;
    }

    /**
     * Uses the same rule as the AEC mode, applied to noise suppression.
     */
    private String getNsMode() {
        String mode;
        if (AudioEffectPolicy.isNsSupported()) {
            if (!AudioEffectPolicy.isNsSdkPreferred()) {
                mode = "audio_effect_mode_platform_builtin_priority";
            } else {
                mode = "audio_effect_mode_sdk_builtin_priority";
            }
        } else {
            mode = "audio_effect_mode_disable";
        }
        return mode;
    }

    /**
     * Uses the same rule as the AEC mode, applied to automatic gain control.
     */
    private String getAgcMode() {
        String mode;
        if (AudioEffectPolicy.isAgcSupported()) {
            if (!AudioEffectPolicy.isAgcSdkPreferred()) {
                mode = "audio_effect_mode_platform_builtin_priority";
            } else {
                mode = "audio_effect_mode_sdk_builtin_priority";
            }
        } else {
            mode = "audio_effect_mode_disable";
        }
        return mode;
    }

    private Object getParameterValue(String key) {
        Object value;
        switch (key) {
            case "key_video_encoder_mode":
                // While engineState2 is 3, the codec actually in use is reported. Otherwise the
                // policy setting is reported.
                if (engineState2.get() == 3) {
                    value = videoEngine.isHardwareEncoding() ? "media_codec_hardware" : "media_codec_software";
                } else {
                    value = getVideoEncoderMode();
                }
                break;
            case "key_video_decoder_mode":
                if (engineState2.get() == 3) {
                    // In multi mode the decoder policy is reported instead of the decoder of a
                    // single peer.
                    value = multiMode ? getVideoDecoderMode() :
                            (videoEngine.isHardwareDecoding(getPeerUid()) ? "media_codec_hardware" : "media_codec_software");
                } else {
                    value = getVideoDecoderMode();
                }
                break;
            case "key_video_supported_hw_encoder":
                value = VideoCodecPolicy.isEncoderSupported();
                break;
            case "key_video_supported_hw_decoder":
                value = VideoCodecPolicy.isDecoderSupported();
                break;
            case "key_audio_effect_acoustic_echo_canceler":
                value = getAecMode();
                break;
            case "key_audio_effect_noise_suppressor":
                value = getNsMode();
                break;
            case "key_audio_effect_automatic_gain_control":
                value = getAgcMode();
                break;
            case "key_server_audio_record":
                value = serverAudioRecord;
                break;
            case "key_server_video_record":
                value = serverVideoRecord;
                break;
            case "key_server_record_speaker":
                value = serverRecordSpeaker;
                break;
            case "key_server_record_mode":
                value = serverRecordMode;
                break;
            case "key_audio_call_proximity":
                value = audioCallProximity;
                break;
            case "key_video_quality": {
                final VideoFormat format = videoEngine.getEncodeFormat(0);
                // While capturing, the quality level is derived from the current encode size.
                // Otherwise the last stored value is returned.
                value = videoEngine.isCapturing() ? VideoCodecPolicy.levelForSize(format.width,
                        format.height) : videoQuality;
                break;
            }
            case "key_video_preview_quality": {
                final VideoFormat format = videoEngine.getPreviewFormat();
                value = videoEngine.isCapturing() ? VideoCodecPolicy.levelForSize(format.width,
                        format.height) : videoPreviewQuality;
                break;
            }
            case "key_video_rotate_in_rending":
                value = videoRotateInRendering;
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
                value = deviceDefaultRotation;
                break;
            case "key_device_fixed_rotation":
                // Reports the default rotation only when rotation is fixed, and 0 otherwise.
                value = deviceFixedRotation ? deviceDefaultRotation : 0;
                break;
            case "key_device_rotation_fixed_offset":
                value = bitrate;
                break;
            case "key_video_max_bitrate":
                value = maxBitrate;
                break;
            case "key_session_live_mode":
                value = isCompositeLive();
                break;
            case "key_session_live_url":
                value = anchorId;
                break;
            case "key_video_frame_rate": {
                final VideoFormat format = videoEngine.getEncodeFormat(0);
                // While capturing, the live encode frame rate wins over the stored one.
                value = videoEngine.isCapturing() ? format.frameRate : videoFrameRate;
                break;
            }
            case "key_video_frame_filter":
                value = videoEngine.isFrameFilterEnabled();
                break;
            case "key_video_frame_filter_format":
                value = videoEngine.getFrameFilterFormat();
                break;
            case "key_audio_frame_filter":
                value = voiceEngine.isFrameFilterEnabled();
                break;
            case "key_audio_report_speaker":
                value = voiceEngine.isVoiceDetected();
                break;
            case "key_audio_focus_type":
                value = audioFocusType;
                break;
            case "key_session_live_compositing_layout":
                value = compositingLayout;
                break;
            case "key_audio_high_quality":
                value = audioHighQuality;
                break;
            case "key_server_live_record":
                value = serverLiveRecord;
                break;
            case "key_video_capture_orientation":
                value = audioVolume;
                break;
            case "key_video_fixed_crop_ratio":
                value = fixedCropRatio;
                break;
            case "key_video_local_preview_mirror":
                value = videoEngine.isLocalPreviewMirror();
                break;
            case "key_video_transport_mirror":
                value = videoEngine.isTransportMirror();
                break;
            case "key_audio_external_capture":
                value = voiceEngine.isExternalAudioSource();
                break;
            case "key_sdk_enable_gpl":
                value = EngineGlobals.gplEnabled;
                break;
            case "key_audio_special_codec":
                value = audioSpecialCodec;
                break;
            case "key_audio_capture_default_sample_rate":
                value = AudioDeviceParameters.getDefaultCaptureSampleRate();
                break;
            case "key_audio_playback_default_sample_rate":
                value = AudioDeviceParameters.getDefaultPlaybackSampleRate();
                break;
            // Unknown keys yield null, which getParameters turns into a removal rather than an
            // error.
            default:
                value = null;
                Trace.logError("RtcEngineImpl", "get parameter [" + key.toUpperCase() + "] unsupported!");
                break;
        }
        return value;
    }

}
