/*
 * Numeric device events, grouped by range: camera events sit in the 1000s, and audio capture,
 * mixing and effect events sit in the 3000s. Within each group the hundreds digit separates device
 * state, camera switching, mixing and preloaded effects.
 */
package com.netease.nrtc.engine.rawapi;

/**
 * The codes are sparse: 3103 and 1006 to 1109 are not defined, so a listener cannot assume
 * consecutive values inside a group.
 */
public interface RtcDeviceEvent {
    // 摄像头相关事件
    /**
     * 摄像头打开中
     */
    int CAMERA_OPENING = 1001;

    /**
     * 摄像头打开错误
     */
    int CAMERA_OPEN_ERROR = 1002;

    /**
     * 摄像头采集冻结
     */
    int CAMERA_RUNNING_FREEZED = 1003;

    /**
     * 摄像头关闭
     */
    int CAMERA_CLOSED = 1004;

    /*
     * 摄像头开启
     */
    int CAMERA_OPENED = 1005;

    /**
     * 前后置摄像头切换成功
     */
    int CAMERA_SWITCH_OK = 1110;

    /**
     * 前后置摄像头切换失败
     */
    int CAMERA_SWITCH_ERROR = 1111;

    // 音频采集相关事件
    /**
     * 音频采集设备打开中
     */
    int AUDIO_RECORDER_OPENING = 3001;

    /**
     * 音频采集设备打开失败
     */
    int AUDIO_RECORDER_OPEN_ERROR = 3002;

    /**
     * 音频采集设备采集冻结
     */
    int AUDIO_RECORDER_RUNNING_FREEZED = 3003;

    /**
     * 音频采集设备关闭
     */
    int AUDIO_RECORDER_CLOSED = 3004;

    /**
     * 音频采集设备开启
     */
    int AUDIO_RECORDER_OPENED = 3005;

    /**
     * 开启混音
     */
    int AUDIO_MIXING_STARTED = 3101;

    /**
     * 错误：无法打开/格式错误导致无法读取
     */
    int AUDIO_MIXING_ERROR = 3102;

    /**
     * 结束混音
     */
    int AUDIO_MIXING_FINISHED = 3104;

    /**
     * 音频文件预加载成功
     */
    int AUDIO_EFFECT_PRELOAD_SUCCESS = 3201;

    /**
     * 音频预加载个数超限
     */
    int AUDIO_EFFECT_PRELOAD_COUNT_LIMIT = 3202;

    /**
     * 音频文件过大，暂不支持
     */
    int AUDIO_EFFECT_PRELOAD_TOO_LONG = 3203;

    /**
     * 预加载文件播放失败
     */
    int AUDIO_EFFECT_PRELOAD_FAILED = 3204;

    /**
     * 音乐文件播放结束
     */
    int AUDIO_EFFECT_PLAY_COMPLETE = 3205;
}
