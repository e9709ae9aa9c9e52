/*
 * Keeps a per-instance map of engine settings keyed by string constants, and checks each write
 * against metadata attached to those constants. Every constant annotated with RtcKeyInfo declares
 * a value type, optional allowed int or string values, a privilege level, an access policy and
 * whether it can change at runtime. A lazily built static map from key string to annotation is
 * shared by all instances. The static queries filter keys through that map by privilege and access
 * policy. The typed setters all route through setObject, which rejects unknown, private or
 * mistyped keys and, where allowed values are listed, out-of-range values before storing them. The
 * constructor builds the static map, which the instance setters then read without building it
 * themselves.
 */
package com.netease.nrtc.engine.rawapi;

import android.util.Pair;

import com.netease.yunxin.base.annotation.AccessPolicy;
import com.netease.yunxin.base.annotation.Hide;
import com.netease.yunxin.base.annotation.Privilege;
import com.netease.yunxin.base.annotation.TestOnly;
import com.netease.yunxin.base.reflect.ReflectUtil;
import com.netease.nrtc.base.ArrayUtils;
import com.netease.nrtc.base.Preconditions;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * 描述 RTC 引擎配置项
 */
public class RtcParameters {

    /**
     * 了解{@link #KEY_VIDEO_ENCODER_MODE}和{@link #KEY_VIDEO_DECODER_MODE}引起的各种值的效果
     */
    public static final String MEDIA_CODEC_AUTO = "media_codec_auto";
    /**
     * MEDIA_CODEC_AUTO plus these two form the stringValues list of both codec mode keys, so
     * setObject rejects any other string for them; the constants themselves carry no RtcKeyInfo
     * and are not keys.
     */
    public static final String MEDIA_CODEC_HARDWARE = "media_codec_hardware";
    public static final String MEDIA_CODEC_SOFTWARE = "media_codec_software";

    /**
     * 了解{@link #KEY_AUDIO_EFFECT_ACOUSTIC_ECHO_CANCELER}和{@link #KEY_AUDIO_EFFECT_NOISE_SUPPRESSOR}
     * 和{@link #KEY_AUDIO_EFFECT_AUTOMATIC_GAIN_CONTROL}和{@link #KEY_AUDIO_EFFECT_FAR_END_AUTOMATIC_GAIN_CONTROL}
     * 引起的各种值的效果
     */
    public static final String AUDIO_EFFECT_MODE_DISABLE = "audio_effect_mode_disable";
    /**
     * These two and AUDIO_EFFECT_MODE_DISABLE are the full stringValues list of the four audio
     * effect mode keys below; like the codec values, they are plain constants and never enter
     * mKeys.
     */
    public static final String AUDIO_EFFECT_MODE_PLATFORM_BUILTIN_PRIORITY = "audio_effect_mode_platform_builtin_priority";
    public static final String AUDIO_EFFECT_MODE_SDK_BUILTIN_PRIORITY = "audio_effect_mode_sdk_builtin_priority";

    /**
     * Neither constant carries RtcKeyInfo, so neither is registered as a key, and no key here
     * lists them as allowed values.
     */
    public static final String FEATURE_STATISTICS_CALL_CONTROL = "feature_statistics_call_control";
    public static final String FEATURE_STATISTICS_KEEP_CALLING = "feature_statistics_keep_calling";

    /**
     * 说明 设定本端设备默认旋转角度
     */
    @RtcKeyInfo(type = Integer.class, intValues = {0, 1, 2, 3},
            privilege = Privilege.PUBLIC, runtimeSupported = false, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_DEVICE_DEFAULT_ROTATION = "key_device_default_rotation";

    /**
     * 说明 设定本端设备试固定旋转角度
     */
    @RtcKeyInfo(type = Integer.class, intValues = {0, 1, 2, 3},
            privilege = Privilege.PUBLIC, runtimeSupported = false, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_DEVICE_FIXED_ROTATION = "key_device_fixed_rotation";

    /**
     * 说明 设定本端设备试固定旋转角度的偏移
     */
    @RtcKeyInfo(type = Integer.class, intValues = {0, 1, 2, 3},
            privilege = Privilege.PUBLIC, runtimeSupported = false, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_DEVICE_ROTATION_FIXED_OFFSET = "key_device_rotation_fixed_offset";

    /**
     * 说明 设定视频编码方式
     */
    @RtcKeyInfo(type = String.class, stringValues = {
            MEDIA_CODEC_AUTO, MEDIA_CODEC_HARDWARE, MEDIA_CODEC_SOFTWARE
    }, privilege = Privilege.PUBLIC, runtimeSupported = true, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_VIDEO_ENCODER_MODE = "key_video_encoder_mode";

    /**
     * 说明 设定视频解码方式
     */
    @RtcKeyInfo(type = String.class, stringValues = {
            MEDIA_CODEC_AUTO, MEDIA_CODEC_HARDWARE, MEDIA_CODEC_SOFTWARE
    }, privilege = Privilege.PUBLIC, runtimeSupported = true, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_VIDEO_DECODER_MODE = "key_video_decoder_mode";

    /**
     * 说明 获取硬件编码的可用性
     */
    @RtcKeyInfo(type = Boolean.class,
            privilege = Privilege.PUBLIC, runtimeSupported = true, accessPolicy = AccessPolicy.READ)
    public static final String KEY_VIDEO_SUPPORTED_HW_ENCODER = "key_video_supported_hw_encoder";

    /**
     * 说明 获取硬件解码的可用性
     */
    @RtcKeyInfo(type = Boolean.class,
            privilege = Privilege.PUBLIC, runtimeSupported = true, accessPolicy = AccessPolicy.READ)
    public static final String KEY_VIDEO_SUPPORTED_HW_DECODER = "key_video_supported_hw_decoder";

    /**
     * 说明 是否开启服务器音频录制
     */
    @RtcKeyInfo(type = Boolean.class,
            privilege = Privilege.PUBLIC, runtimeSupported = false, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_SERVER_AUDIO_RECORD = "key_server_audio_record";

    /**
     * 说明 是否开启服务器视频录制
     */
    @RtcKeyInfo(type = Boolean.class,
            privilege = Privilege.PUBLIC, runtimeSupported = false, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_SERVER_VIDEO_RECORD = "key_server_video_record";

    /**
     * 说明 服务器录制模式
     */
    @RtcKeyInfo(type = Integer.class, intValues = {0, 1, 2},
            privilege = Privilege.PUBLIC, runtimeSupported = false, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_SERVER_RECORD_MODE = "key_server_record_mode";

    /**
     * 说明 服务器录制的扬声器设置
     */
    @RtcKeyInfo(type = Boolean.class,
            privilege = Privilege.PUBLIC, runtimeSupported = false, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_SERVER_RECORD_SPEAKER = "key_server_record_speaker";

    /**
     * 说明 是否开启服务器旁路直播录制
     */
    @RtcKeyInfo(type = Boolean.class,
            privilege = Privilege.PUBLIC, runtimeSupported = false, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_SERVER_LIVE_RECORD = "key_server_live_record";

    /**
     * 说明 听筒播放贴耳时是否接受语音采集控制
     */
    @RtcKeyInfo(type = Boolean.class,
            privilege = Privilege.PUBLIC, runtimeSupported = false, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_AUDIO_CALL_PROXIMITY = "key_audio_call_proximity";

    /**
     * 说明 初始化视频发送编码分辨率，分辨率不支持，设置失败
     */
    @RtcKeyInfo(type = Integer.class, intValues = {1, 2, 3, 4, 6, 5, 7, 0},
            privilege = Privilege.PUBLIC, runtimeSupported = true, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_VIDEO_QUALITY = "key_video_quality";

    /**
     * 说明 初始化视频发送预览分辨率，分辨率不支持，设置失败
     */
    @RtcKeyInfo(type = Integer.class, intValues = {1, 2, 3, 4, 6, 5, 7, 0},
            privilege = Privilege.PUBLIC, runtimeSupported = true, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_VIDEO_PREVIEW_QUALITY = "key_video_preview_quality";

    /**
     * 说明 视频帧率，不支持的帧率无法设置成功
     */
    @RtcKeyInfo(type = Integer.class, intValues = {5, 8, 10, 15, 20, 25, 30},
            privilege = Privilege.PUBLIC, runtimeSupported = true, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_VIDEO_FRAME_RATE = "key_video_frame_rate";

    /**
     * 说明 视频渲染是否按照视频帧里的角度在渲染
     */
    @RtcKeyInfo(type = Boolean.class,
            privilege = Privilege.PUBLIC, runtimeSupported = true, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_VIDEO_ROTATE_IN_RENDING = "key_video_rotate_in_rending";

    /**
     * 说明 多房间用户在房间内的角色
     */
    @RtcKeyInfo(type = Integer.class, intValues = {1, 0},
            privilege = Privilege.PUBLIC, runtimeSupported = true, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_SESSION_MULTI_MODE_USER_ROLE = "key_session_multi_mode_user_role";

    /**
     * 说明 是否进入多房间模式
     */
    @RtcKeyInfo(type = Boolean.class,
            privilege = Privilege.PUBLIC, runtimeSupported = false, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_SESSION_MULTI_MODE = "key_session_multi_mode";

    /**
     * 说明 是否进行视频FPS上报
     */
    @RtcKeyInfo(type = Boolean.class,
            privilege = Privilege.PUBLIC, runtimeSupported = true, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_VIDEO_FPS_REPORTED = "key_video_fps_reported";

    /**
     * 说明 编码最大码率
     */
    @RtcKeyInfo(type = Integer.class,
            privilege = Privilege.PUBLIC, runtimeSupported = true, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_VIDEO_MAX_BITRATE = "key_video_max_bitrate";

    /**
     * 说明 噪声抑制模式，优先SDK降噪，或优先平台音效降噪，或不开启
     */
    @RtcKeyInfo(type = String.class, stringValues = {
            AUDIO_EFFECT_MODE_DISABLE, AUDIO_EFFECT_MODE_PLATFORM_BUILTIN_PRIORITY,
            AUDIO_EFFECT_MODE_SDK_BUILTIN_PRIORITY
    }, privilege = Privilege.PUBLIC, runtimeSupported = false, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_AUDIO_EFFECT_NOISE_SUPPRESSOR = "key_audio_effect_noise_suppressor";

    /**
     * 说明 回声消除模式，优先SDK回声消除，或优先平台音效回声消除，或不开启
     */
    @RtcKeyInfo(type = String.class, stringValues = {
            AUDIO_EFFECT_MODE_DISABLE, AUDIO_EFFECT_MODE_PLATFORM_BUILTIN_PRIORITY,
            AUDIO_EFFECT_MODE_SDK_BUILTIN_PRIORITY
    }, privilege = Privilege.PUBLIC, runtimeSupported = false, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_AUDIO_EFFECT_ACOUSTIC_ECHO_CANCELER = "key_audio_effect_acoustic_echo_canceler";

    /**
     * 说明 采集音量自动控制，优先SDK自动增益，或优先平台音效自动增益，或不开启
     */
    @RtcKeyInfo(type = String.class, stringValues = {
            AUDIO_EFFECT_MODE_DISABLE, AUDIO_EFFECT_MODE_PLATFORM_BUILTIN_PRIORITY,
            AUDIO_EFFECT_MODE_SDK_BUILTIN_PRIORITY
    }, privilege = Privilege.PUBLIC, runtimeSupported = false, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_AUDIO_EFFECT_AUTOMATIC_GAIN_CONTROL = "key_audio_effect_automatic_gain_control";

    /**
     * 说明 播放音量自动控制，优先SDK自动增益，或优先平台音效自动增益，或不开启
     */
    @RtcKeyInfo(type = String.class, stringValues = {
            AUDIO_EFFECT_MODE_DISABLE, AUDIO_EFFECT_MODE_PLATFORM_BUILTIN_PRIORITY,
            AUDIO_EFFECT_MODE_SDK_BUILTIN_PRIORITY
    }, privilege = Privilege.PUBLIC, runtimeSupported = false, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_AUDIO_EFFECT_FAR_END_AUTOMATIC_GAIN_CONTROL = "key_audio_effect_far_end_automatic_gain_control";

    /**
     * 说明 采集音量自动控制配置值
     */
    @RtcKeyInfo(type = RtcAgcConfig.class,
            privilege = Privilege.PUBLIC, runtimeSupported = false, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_AUDIO_EFFECT_AGC_CONFIG = "key_audio_effect_agc_config";

    /**
     * 说明 播放音量自动控制配置值
     */
    @RtcKeyInfo(type = RtcAgcConfig.class,
            privilege = Privilege.PUBLIC, runtimeSupported = false, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_AUDIO_EFFECT_FAR_END_AGC_CONFIG = "key_audio_effect_far_end_agc_config";

    /**
     * 说明 设定旁路直播的模式
     */
    @RtcKeyInfo(type = Boolean.class,
            privilege = Privilege.PUBLIC, runtimeSupported = false, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_SESSION_LIVE_MODE = "key_session_live_mode";

    /**
     * 说明 设置旁路推流的url地址
     */
    @RtcKeyInfo(type = String.class,
            privilege = Privilege.PUBLIC, runtimeSupported = true, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_SESSION_LIVE_URL = "key_session_live_url";

    /**
     * 说明 设定P2P的数据连接
     */
    @Hide
    @RtcKeyInfo(type = Boolean.class,
            privilege = Privilege.PROTECTED, runtimeSupported = false, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_NET_P2P = "key_net_p2p";

    /**
     * 说明 设定旁路直播的混合布局
     */
    @RtcKeyInfo(type = RtcLiveCompositingLayout.class,
            privilege = Privilege.PUBLIC, runtimeSupported = false, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_SESSION_LIVE_COMPOSITING_LAYOUT = "key_session_live_compositing_layout";

    /**
     * 说明 连接私有部署服务器地址
     */
    @Hide
    @RtcKeyInfo(type = String.class,
            privilege = Privilege.PROTECTED, runtimeSupported = false, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_SESSION_PRIVATE_SERVER = "key_session_private_server";

    /**
     * 说明 SDK兼容性配置项目，来自服务器
     */
    @RtcKeyInfo(type = String.class,
            privilege = Privilege.PUBLIC, runtimeSupported = false, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_COMPATIBILITY_CONFIG_SERVER = "key_compatibility_config_server";

    /**
     * 说明 SDK兼容性配置项目，来自本地
     */
    @RtcKeyInfo(type = String.class,
            privilege = Privilege.PUBLIC, runtimeSupported = false, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_COMPATIBILITY_CONFIG_LOCAL = "key_compatibility_config_local";

    /**
     * 说明 是否开启VideoFrameFilterNew
     */
    @RtcKeyInfo(type = Boolean.class,
            privilege = Privilege.PUBLIC, runtimeSupported = true, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_VIDEO_FRAME_FILTER_NEW = "key_video_frame_filter_new";

    /**
     * 说明 是否开启VideoFilter
     */
    @RtcKeyInfo(type = Boolean.class,
            privilege = Privilege.PUBLIC, runtimeSupported = true, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_VIDEO_FRAME_FILTER = "key_video_frame_filter";

    /**
     * 说明 视频帧格式
     */
    @RtcKeyInfo(type = Integer.class, intValues = {1, 13},
            privilege = Privilege.PUBLIC, runtimeSupported = true, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_VIDEO_FRAME_FILTER_FORMAT = "key_video_frame_filter_format";

    /**
     * 说明 是否开启音频帧过滤
     */
    @RtcKeyInfo(type = Boolean.class,
            privilege = Privilege.PUBLIC, runtimeSupported = true, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_AUDIO_FRAME_FILTER = "key_audio_frame_filter";

    /**
     * 说明 是否接收语音强度的上报回调
     */
    @RtcKeyInfo(type = Boolean.class,
            privilege = Privilege.PUBLIC, runtimeSupported = true, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_AUDIO_REPORT_SPEAKER = "key_audio_report_speaker";

    /**
     * 说明 视频采集方向
     */
    @RtcKeyInfo(type = Integer.class, intValues = {0, 2, 3, 1},
            privilege = Privilege.PUBLIC, runtimeSupported = true, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_VIDEO_CAPTURE_ORIENTATION = "key_video_capture_orientation";

    /**
     * 说明 固定裁剪形状
     */
    @RtcKeyInfo(type = Integer.class, intValues = {0, 4, 2, 3, 1, 5, 6},
            privilege = Privilege.PUBLIC, runtimeSupported = true, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_VIDEO_FIXED_CROP_RATIO = "key_video_fixed_crop_ratio";

    /**
     * 说明 本地预览是否镜像
     */
    @RtcKeyInfo(type = Boolean.class,
            privilege = Privilege.PUBLIC, runtimeSupported = true, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_VIDEO_LOCAL_PREVIEW_MIRROR = "key_video_local_preview_mirror";

    /**
     * 说明 视频数据传输是否镜像
     */
    @RtcKeyInfo(type = Boolean.class,
            privilege = Privilege.PUBLIC, runtimeSupported = true, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_VIDEO_TRANSPORT_MIRROR = "key_video_transport_mirror";

    /**
     * 说明 语音编码是否高音质
     */
    @RtcKeyInfo(type = Boolean.class,
            privilege = Privilege.PUBLIC, runtimeSupported = false, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_AUDIO_HIGH_QUALITY = "key_audio_high_quality";

    /**
     * 说明 调节音频的播放音量
     */
    @RtcKeyInfo(type = Integer.class,
            privilege = Privilege.PUBLIC, runtimeSupported = true, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_AUDIO_ADJUST_PLAYBACK_SIGNAL_VOLUME = "key_audio_adjust_playback_signal_volume";

    /**
     * 说明 调节音频的采集音量
     */
    @RtcKeyInfo(type = Integer.class,
            privilege = Privilege.PUBLIC, runtimeSupported = true, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_AUDIO_ADJUST_CAPTURED_SIGNAL_VOLUME = "key_audio_adjust_captured_signal_volume";

    /**
     * 说明 是否自采集
     */
    @RtcKeyInfo(type = Boolean.class,
            privilege = Privilege.PUBLIC, runtimeSupported = false, accessPolicy = AccessPolicy.WRITE)
    @Deprecated
    public static final String KEY_AUDIO_EXTERNAL_CAPTURE = "key_audio_external_capture";

    /**
     * 说明 传入sdk的特性是否上报
     */
    @Hide
    @RtcKeyInfo(type = Pair.class,
            privilege = Privilege.PUBLIC, runtimeSupported = true, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_SDK_FEATURE_STATISTICS = "key_sdk_feature_statistics";

    /**
     * 说明 是否使用gpl协议的代码
     */
    @Hide
    @RtcKeyInfo(type = Boolean.class,
            privilege = Privilege.PROTECTED, runtimeSupported = false, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_SDK_ENABLE_GPL = "key_sdk_enable_gpl";

    /**
     * 说明 使用的语音编码
     */
    @RtcKeyInfo(type = Integer.class,
            privilege = Privilege.PUBLIC, runtimeSupported = false, accessPolicy = AccessPolicy.WRITE,
            intValues = {2, 5, 4, 3})
    public static final String KEY_AUDIO_SPECIAL_CODEC = "key_audio_special_codec";

    /**
     * 说明 音频采集的初始频率
     */
    @RtcKeyInfo(type = Integer.class,
            privilege = Privilege.PUBLIC, runtimeSupported = false, accessPolicy = AccessPolicy.WRITE,
            intValues = {8000, 16000, 32000, 48000})
    public static final String KEY_AUDIO_CAPTURE_DEFAULT_SAMPLE_RATE = "key_audio_capture_default_sample_rate";

    /**
     * 说明 音频播放的初始频率
     */
    @RtcKeyInfo(type = Integer.class,
            privilege = Privilege.PUBLIC, runtimeSupported = false, accessPolicy = AccessPolicy.WRITE,
            intValues = {8000, 16000, 32000, 48000})
    public static final String KEY_AUDIO_PLAYBACK_DEFAULT_SAMPLE_RATE = "key_audio_playback_default_sample_rate";

    /**
     * 说明 音频处理dump标志
     */
    @TestOnly
    @RtcKeyInfo(type = Integer.class,
            privilege = Privilege.PUBLIC, runtimeSupported = true, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_AUDIO_PROCESS_DUMP_FLAG_DEBUG = "key_audio_process_dump_flag_debug";

    /**
     * 说明 视频加密算法
     */
    @Hide
    @RtcKeyInfo(type = Integer.class,
            privilege = Privilege.PUBLIC, runtimeSupported = false, accessPolicy = AccessPolicy.WRITE,
            intValues = {2, 3, 4, 5, 6})
    public static final String KEY_VIDEO_ENCRYPT_TYPE = "key_video_encrypt_type";

    /**
     * 说明 视频加密密钥
     */
    @Hide
    @RtcKeyInfo(type = String.class,
            privilege = Privilege.PUBLIC, runtimeSupported = false, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_VIDEO_ENCRYPT_KEY = "key_video_encrypt_key";

    /**
     * 说明 使用指定文件做本地编解码
     */
    @Hide
    @RtcKeyInfo(type = String.class,
            privilege = Privilege.PROTECTED, runtimeSupported = false, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_LOCAL_ENCODE_DECODE_VIDEO = "key_local_encode_decode_video";

    /**
     * 说明 视频自环测试
     */
    @RtcKeyInfo(type = Boolean.class,
            privilege = Privilege.PUBLIC, runtimeSupported = false, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_NETLIB_VIDEO_LOOPBACK = "key_netlib_video_loopback";

    /**
     * 说明 音频自环测试
     */
    @RtcKeyInfo(type = Boolean.class,
            privilege = Privilege.PUBLIC, runtimeSupported = false, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_NETLIB_AUDIO_LOOPBACK = "key_netlib_audio_loopback";

    /**
     * 说明 高质量打点
     */
    @TestOnly
    @RtcKeyInfo(type = Boolean.class,
            privilege = Privilege.PUBLIC, runtimeSupported = true, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_PROFILE_TRACE_FLAG_DEBUG = "key_profile_trace_flag_debug";

    /**
     * 说明 配置上传到测试环境
     */
    @TestOnly
    @RtcKeyInfo(type = Boolean.class,
            privilege = Privilege.PROTECTED, runtimeSupported = false, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_PROFILES_ENABLE_ON_TEST_SERVER = "key_profiles_enable_on_test_server";

    /**
     * 说明 中央调度服务器ip
     */
    @TestOnly
    @Hide
    @RtcKeyInfo(type = String.class,
            privilege = Privilege.PROTECTED, runtimeSupported = false, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_DISPATCHER_FORWARDED_IP = "key_dispatcher_forwarded_ip";

    /**
     * Maps each key string to its annotation and is shared by every instance; volatile so that
     * once one thread publishes the finished map, other threads see the reference without locking.
     */
    private static volatile HashMap<String, RtcKeyInfo> mKeys;

    // Collects the key annotations of all annotated static fields once
    private static void initKeysStatic() {
        // The unsynchronized check lets every call after initialization return without taking the
        // class lock.
        if (mKeys == null) {
            synchronized (RtcParameters.class) {
                // Rechecked under the lock so that when several threads arrive before publication,
                // only the first builds the map and the rest reuse it.
                if (mKeys == null) {
                    // Filled as a local map and assigned to mKeys only when complete, so a reader
                    // that sees a non-null mKeys never sees a half-filled map.
                    HashMap<String, RtcKeyInfo> keys = new HashMap<>();
                    for (Field field : ReflectUtil.getClassStaticField(RtcParameters.class)) {
                        // Fields for which this lookup gives null, such as MEDIA_CODEC_AUTO or
                        // AUDIO_EFFECT_MODE_DISABLE, are skipped and never become keys.
                        RtcKeyInfo annotation = ReflectUtil.getFieldAnnotationsByType(field, RtcKeyInfo.class);
                        if (annotation != null) {
                            try {
                                // get(null) reads the static field's value, so the map key is the
                                // string such as "key_video_frame_rate", not the field name; the
                                // cast holds because every annotated field is a String constant.
                                keys.put((String) field.get(null), annotation);
                            } catch (IllegalAccessException e) {
                                // A field that cannot be read is left out and the loop goes on;
                                // later lookups then treat its key as unregistered.
                                e.printStackTrace();
                            }
                        }
                    }
                    // The volatile write publishes the finished map; from here on the outer null
                    // check short-circuits.
                    mKeys = keys;
                }
            }
        }
    }

    /**
     * Building the registry here matters because setObject reads mKeys directly and would fail on
     * a null map if no constructor had run first.
     */
    public RtcParameters() {
        initKeysStatic();
    }

    /**
     * Gives false both for unregistered keys and for keys declared runtimeSupported = false, e.g.
     * KEY_SESSION_MULTI_MODE gives false while KEY_VIDEO_FRAME_RATE gives true.
     */
    public static boolean runtimeSupported(String key) {
        initKeysStatic();
        RtcKeyInfo info = mKeys.get(key);
        return info != null && info.runtimeSupported();
    }

    /**
     * Only the access policy is consulted, not privilege: KEY_VIDEO_SUPPORTED_HW_ENCODER (READ)
     * gives false, KEY_NET_P2P (WRITE, PROTECTED) gives true, and an unregistered key gives false.
     */
    public static boolean writeSupported(String key) {
        initKeysStatic();
        RtcKeyInfo info = mKeys.get(key);
        return info != null && info.accessPolicy() == AccessPolicy.WRITE;
    }

    /**
     * Grants access when the caller's level reaches the key's level. PUBLIC keys are open to
     * anyone, PROTECTED keys to PROTECTED or PRIVATE callers, and PRIVATE keys only to PRIVATE
     * callers. For KEY_NET_P2P, a PUBLIC caller gets false and a PRIVATE caller gets true.
     */
    public static boolean checkPrivilege(String key, Privilege privilege) {
        initKeysStatic();
        // Unlike runtimeSupported there is no null check here, so the key must be registered; for
        // an unknown key, info.privilege() in the switch throws NullPointerException.
        RtcKeyInfo info = mKeys.get(key);
        switch (info.privilege()) {
            case PUBLIC:
                return true;
            case PROTECTED:
                return privilege == Privilege.PROTECTED || privilege == Privilege.PRIVATE;
            case PRIVATE:
                return privilege == Privilege.PRIVATE;
            default:
                return false;
        }
    }

    /**
     * Scans the whole registry. PUBLIC keys are always included, PROTECTED keys only when the
     * caller passes exactly PROTECTED, and PRIVATE keys never. Access policy is not looked at, so
     * WRITE keys are returned alongside READ keys.
     */
    public static Set<String> getReadableKeys(Privilege privilege) {
        initKeysStatic();
        // Sized to the registry, which bounds how many keys the result can hold.
        Set<String> result = new HashSet<>(mKeys.size());
        for (String key : mKeys.keySet()) {
            if (mKeys.get(key).privilege() == Privilege.PUBLIC) {
                result.add(key);
            } else if (mKeys.get(key).privilege() == Privilege.PROTECTED && privilege == Privilege.PROTECTED) {
                result.add(key);
            }
        }
        return result;
    }

    /**
     * Applies the same privilege filter as the overload above, but only to the requested keys; an
     * empty set gives an empty result. Each requested key must be registered, since an unknown one
     * yields a null info and info.privilege() throws NullPointerException.
     */
    public static Set<String> getReadableKeys(Set<String> requestKeys, Privilege privilege) {
        initKeysStatic();
        Set<String> result = new HashSet<>(mKeys.size());
        for (String key : requestKeys) {
            RtcKeyInfo info = mKeys.get(key);
            if (info.privilege() == Privilege.PUBLIC) {
                result.add(key);
            } else if (info.privilege() == Privilege.PROTECTED && privilege == Privilege.PROTECTED) {
                result.add(key);
            }
        }
        return result;
    }

    /**
     * The equals scan gives the same answer as a direct map lookup, e.g. KEY_VIDEO_MAX_BITRATE
     * yields Integer.class. An unregistered key yields null, and so does a null key, because
     * existKey.equals(null) is false.
     */
    public static Class<?> getKeyType(String key) {
        initKeysStatic();
        for (String existKey : mKeys.keySet()) {
            if (existKey.equals(key)) {
                return mKeys.get(existKey).type();
            }
        }
        return null;
    }

    /**
     * A key is kept only when its policy is WRITE and its privilege passes the same rule as
     * getReadableKeys. For example, {KEY_VIDEO_FRAME_RATE, KEY_VIDEO_SUPPORTED_HW_DECODER,
     * KEY_NET_P2P} with PUBLIC gives {KEY_VIDEO_FRAME_RATE}, and with PROTECTED it also gives
     * KEY_NET_P2P. Unregistered keys throw NullPointerException at info.accessPolicy().
     */
    public static Set<String> getWritableKeys(Set<String> keys, Privilege privilege) {
        initKeysStatic();
        Set<String> result = new HashSet<>(mKeys.size());
        for (String key : keys) {
            RtcKeyInfo info = mKeys.get(key);
            if (info.accessPolicy() == AccessPolicy.WRITE) {
                if (info.privilege() == Privilege.PUBLIC) {
                    result.add(key);
                } else if (info.privilege() == Privilege.PROTECTED && privilege == Privilege.PROTECTED) {
                    result.add(key);
                }
            }
        }
        return result;
    }

    /**
     * Stores null under each key through setObject, so each key still goes through the unknown-key
     * and private-key checks but skips the type and value checks. Afterwards containsKey reports
     * the key while getObject returns null. If a key throws, the keys iterated before it stay
     * stored.
     */
    public final void setRequestKeys(Set<String> requestKeys) {
        for (String key : requestKeys) {
            setObject(key, null);
        }
    }

    /**
     * Single-key form of setRequestKeys, with the same null placeholder and checks.
     */
    public final void setRequestKey(String requestKey) {
        setObject(requestKey, null);
    }


    /**
     * The cast unboxes the stored Object, so a missing key or a null placeholder throws
     * NullPointerException, and a value of another type throws ClassCastException; getInteger and
     * getFloat behave the same way.
     */
    public final boolean getBoolean(String name) {
        return (boolean) mParameters.get(name);
    }

    /**
     * For example, after setInteger(KEY_VIDEO_FRAME_RATE, 15) this returns 15.
     */
    public final int getInteger(String name) {
        return (int) mParameters.get(name);
    }

    public final void setInteger(String name, Integer value) {
        setObject(name, value);
    }

    public final void setFloat(String name, Float value) {
        setObject(name, value);
    }

    /**
     * Same unboxing rule as getBoolean: absent or null placeholder values throw rather than return
     * 0.
     */
    public final float getFloat(String name) {
        return (float) mParameters.get(name);
    }

    public final void setString(String name, String value) {
        setObject(name, value);
    }

    public final void setBoolean(String name, Boolean value) {
        setObject(name, value);
    }

    /**
     * Every setter in this class funnels here, so these checks are the only validation a stored
     * value gets.
     */
    public final void setObject(String name, Object value) {
        // HashMap would accept a null key, so this guard is what keeps null names out of
        // mParameters.
        Preconditions.checkNotNull(name, "name is null");
        // Reads mKeys without calling initKeysStatic, relying on the constructor having built it.
        RtcKeyInfo info = mKeys.get(name);
        if (info == null) {
            // For the keys declared here the upper-cased value matches the constant's field name,
            // e.g. "KEY_VIDEO_FRAME_RATE unsupported!".
            throw new IllegalArgumentException(name.toUpperCase() + " unsupported!");
        }
        // Private keys are refused outright, whatever the value and even for a null placeholder.
        if (info.privilege() == Privilege.PRIVATE) {
            throw new IllegalArgumentException(name.toUpperCase() + " is a private key!");
        }
        // A null value skips the type and range checks, which is what lets setRequestKey(s) store
        // placeholders for any registered non-private key.
        if (value != null) {
            // isInstance needs the exact boxed type: a Long, or a String "15", passed for an
            // Integer key such as KEY_VIDEO_FRAME_RATE is rejected here.
            if (!info.type().isInstance(value)) {
                throw new IllegalArgumentException(name.toUpperCase() + " target type illegal, need " + info.type().getName()+".");
            }
            // Runs only for keys that list intValues, and the Integer cast relies on such keys
            // being declared with type Integer. For example, 12 for KEY_VIDEO_FRAME_RATE passes
            // the type check, is absent from {5, 8, 10, 15, 20, 25, 30}, and throws with that list
            // in the message.
            if (info.intValues().length > 0 && !ArrayUtils.contains(info.intValues(), ((Integer) value).intValue())) {
                throw new IllegalArgumentException(name.toUpperCase() + " target value illegal, please use " + Arrays.toString(info.intValues()));
            }
            // Runs only for keys listing stringValues. For example, "auto" for
            // KEY_VIDEO_ENCODER_MODE is not one of the three MEDIA_CODEC_ values and is rejected.
            if (info.stringValues().length > 0 && !ArrayUtils.contains(info.stringValues(), value)) {
                throw new IllegalArgumentException(name.toUpperCase() + " target value illegal, please use " + Arrays.toString(info.stringValues()));
            }
        }
        // put replaces any earlier value for the same key, including a null placeholder.
        mParameters.put(name, value);
    }

    /**
     * Returns null both for an absent key and for a request placeholder; containsKey tells the two
     * apart.
     */
    public final Object getObject(String name) {
        return mParameters.get(name);
    }

    public final String getString(String name) {
        return (String) mParameters.get(name);
    }

    public final boolean containsKey(String name) {
        return mParameters.containsKey(name);
    }

    /**
     * This is HashMap's live key view, so later sets appear in it and removing a key through it
     * removes the parameter.
     */
    public Set<String> keys() {
        return mParameters.keySet();
    }

    /**
     * Clears only this instance's values; the static key registry stays as built.
     */
    public void clear() {
        mParameters.clear();
    }

    /**
     * Removing a key that was never set does nothing.
     */
    public void removeParameters(String name) {
        mParameters.remove(name);
    }

    @Override
    public String toString() {
        // Builds "key=value" pairs joined by ';', e.g.
        // "key_video_frame_rate=15;key_audio_high_quality=true", in HashMap iteration order, which
        // is not insertion order.
        StringBuilder paras = new StringBuilder();

        for (String key : mParameters.keySet()) {
            paras.append(key).append("=").append(mParameters.get(key)).append(";");
        }
        // Drops the trailing ';' left after the last pair; with no parameters nothing was
        // appended, so the result is "".
        if (paras.length() > 0) {
            paras.deleteCharAt(paras.length() - 1);
        }
        return paras.toString();
    }

    /**
     * Holds this instance's values by key string; null values are kept as placeholders, and only
     * setObject writes to it.
     */
    private final HashMap<String, Object> mParameters = new HashMap<>();
}
