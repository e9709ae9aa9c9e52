package com.netease.nrtc.engine.rawapi;

import android.content.Context;

import com.netease.nrtc.base.PermissionUtils;
import com.netease.nrtc.config.ServerConfig;
import com.netease.nrtc.engine.impl.RtcEngineImpl;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.video.render.IVideoRender;

import java.util.List;

import javax.microedition.khronos.egl.EGLContext;

/**
 * 网络电话engine外部调用接口
 */
@SuppressWarnings("unused")
public abstract class IRtcEngine {
    /**
     * 创建引擎实例
     */
    public static IRtcEngine create(Context context, String appKey, IRtcEventHandler handler, String serverRecordAudio, RtcServerAddresses RtcServerAddresses) {
        // The parameter name matches its type name, so inside this method the identifier refers to
        // the argument, not the type. This is the only concrete engine created here.
        return new RtcEngineImpl(context, appKey, handler, serverRecordAudio, RtcServerAddresses);
    }

    /**
     * 兼容初始化
     */
    public static void initCompat(Context context) {
        // Points the shared server config at a fixed lookup endpoint. It needs no app key and
        // creates no engine.
        ServerConfig.init(context, "https://lbs.rtc-service.example/cc/nrtc/v2");
    }

    /**
     * 设置参数，需要在调用 {@link #joinChannel(RtcConfig, long)} 前设置。
     */
    public abstract void setParameters(RtcParameters parameters);

    /**
     * 返回参数的值
     *
     * @param parameters 需要获取的参数
     * @return 返回最新的参数
     */
    public abstract RtcParameters getParameters(RtcParameters parameters);

    /**
     * 释放引擎，使用完后需要调用
     */
    public abstract int dispose();

    /**
     * 设置频道应用场景
     *
     * @param channelProfile 应用场景
     * @return 返回错误码
     */
    public abstract int setChannelProfile(int channelProfile);

    /**
     * 设置视频质量优先模式，可以设置视频流是优先视频清晰度还是优先流畅度。
     *
     * @param mode 质量策略
     * @return 返回错误码
     */
    public abstract int setVideoQualityStrategy(int mode);

    /**
     * 开启本地视频预览，开启后需要调用关闭接口 {@link #stopVideoPreview()}
     */
    public abstract int startVideoPreview();

    /**
     * 设置视频采集器
     *
     * @param videoCapturer 外部视频源
     * @return 返回错误码
     */
    public abstract int setupVideoCapturer(IVideoCapturer videoCapturer);

    /**
     * 关闭本地视频预览
     */
    public abstract int stopVideoPreview();

    /**
     * 加入频道，本接口是异步的。
     *
     * @param channelId 唯一的用户channel标识
     * @return 0 表示接口调用成功。
     */
    public abstract int joinChannel(RtcConfig rtcConfig, long channelId);

    /**
     * 离开频道
     * @return 0 表示接口调用成功
     */
    public abstract int leaveChannel();

    /**
     * 设置自己的角色
     *
     * @param role 角色
     */
    public abstract int setRole(int role);

    /**
     * 获取角色
     *
     * @return 角色
     */
    public abstract int getRole();

    /**
     * 开启视频功能
     */
    public abstract int enableVideo();

    /**
     * 禁用视频功能
     */
    public abstract int disableVideo();

    /**
     * 停止 / 恢复发送本地音频流，true: 停止发送本地音频流。 false: 恢复发送本地音频流。
     */
    public abstract int muteLocalAudioStream(boolean mute);

    /**
     *
     * @return 返回本地音频流的状态
     */
    public abstract boolean localAudioStreamMuted();

    /**
     * 停止 / 恢复指定用户的音频流
     * @param userId 指定的用户id
     */
    public abstract int muteRemoteAudioStream(long userId, boolean mute);

    /**
     *
     * @param userID 指定的用户id
     * @return 返回指定用户音频流状态
     */
    public abstract boolean remoteAudioStreamMuted(long userID);

    /**
     * 是否扬声器播放
     */
    public abstract boolean isSpeakerphoneOn();

    /**
     * 打开/关闭扬声器播放。
     */
    public abstract int setSpeakerphoneOn(boolean on);

    /**
     * 设置静音
     */
    public abstract int setMicrophoneMute(boolean on);

    /**
     * 返回麦克风静音状态
     */
    public abstract boolean isMicrophoneMute();

    /**
     * 设置是否允许用户自己推送外部音频包，如果设置为true则需要使用另一个接口 {@link #pushExternalAudioData(byte[], int, int, int, int, boolean)} 来推送包
     *
     * @param enabled 是否开启
     */
    public abstract int setExternalAudioSource(boolean enabled);

    /**
     * 推送外部音频源数据，需要先调用 {@link #setExternalAudioSource(boolean)} 打开外部推送功能
     *
     * @param audioData 音频数据
     * @param bytesPerSample 每个采样点的字节数
     * @param samplesPerChannel 每个通道的采样数
     * @param sampleRateHz 采样率
     * @param channels 通道数
     * @param stereo 提示音频流是否为立体声
     */
    public abstract int pushExternalAudioData(byte[] audioData, int bytesPerSample, int samplesPerChannel, int sampleRateHz, int channels, boolean stereo);

    /**
     * @return SDK版本号
     */
    public static String versionName() {
        // Name and code are separate literals, so changing one does not update the other.
        return "4.2.1";
    }

    /**
     * @return SDK版本代码
     */
    public static int versionCode() {
        // A plain int literal, so it can be compared numerically, unlike the name string.
        return 2101;
    }

    /**
     * @return 编译类型
     */
    public static String buildType() {
        // Fixed at build time; no runtime check selects it.
        return "release";
    }

    /**
     * @return 编译时间
     */
    public static String buildDate() {
        // Returned as a fixed literal; treat it as display text rather than parsing it.
        return "\u661f\u671f\u4e94 \u4e5d\u6708 7 11:23:49 2018";
    }

    /**
     * @return git's revision
     */
    public static String buildRevision() {
        // Revision, host and branch are baked-in strings; returning them does no lookup.
        return "5d05cbd9f";
    }

    /**
     * @return user@host
     */
    public static String buildHost() {
        return "builder@build-host.example";
    }

    /**
     * @return git's branch
     */
    public static String buildBranch(){
        return "release/4.2.1";
    }

    /**
     * Fixed environment tag; nothing here switches it at runtime.
     */
    public static String serverEnv() {
        return "rel";
    }

    /**
     * Static, so it can run before create without an engine instance. The list comes straight from
     * PermissionUtils.
     */
    public static List<String> checkPermission(Context context) {
        return PermissionUtils.checkPermission(context);
    }

    /**
     * 截取本地/远端图像
     * @param uid 用户 id
     */
    public abstract int takeSnapshot(long uid);

    /**
     * 设置本地视频渲染图像 view
     * @param render 渲染图片对象
     * @param scalingType 渲染缩放的类型
     */
    public abstract int setupLocalVideoRenderer(IVideoRender render, int scalingType, boolean mirror);

    /**
     * 设置远端用户视频渲染图像 view
     *
     * @param render 渲染图片对象
     * @param userId 用户 id
     * @param scalingType 渲染缩放的类型
     */
    public abstract int setupRemoteVideoRenderer(IVideoRender render, long userId, int scalingType, boolean mirror);

    /**
     * 停止/恢复发送本地视频流
     * @param mute true 表示停止发送本地视频流
     */
    public abstract int muteLocalVideoStream(boolean mute);

    /**
     * 返回 本地视频流 mute 状态
     */
    public abstract boolean localVideoStreamMuted();

    /**
     * 停止/恢复指定用户的视频流
     * @param mute true 表示停止指定用户视频流
     * @param userId 对方的userId.
     */
    public abstract int muteRemoteVideoStream(long userId ,boolean mute);

    /**
     * 返回 远端视频流 mute 状态
     */
    public abstract boolean remoteVideoStreamMuted(long userId);

    /**
     * 设置为大画面
     * @param userId 用户 id
     * @param callback 回调接口
     */
    public abstract void setAsMainArea(long userId, IRtcRoomServerHandler callback);

    /**
     * 开始音视频录制
     * @param uid 用户 id
     */
    public abstract int startAVRecording(long uid);

    /**
     * 停止音视频录制
     * @param uid 用户 id
     */
    public abstract int stopAVRecording(long uid);

    /**
     * 开始音频录音，录完之后需要调用 {@link #stopAudioRecording()} 关闭录音
     */
    public abstract int startAudioRecording();


    /**
     * 停止录音。
     */
    public abstract int stopAudioRecording();

    /**
     * 开始播放采集到的音频
     */
    public abstract int startPlayCapturedAudio();

    /**
     * 停止播放采集到的音频。
     */
    public abstract int stopPlayCapturedAudio();

    /**
     * 设置采集音频的播放音量
     * @param volume 音量
     */
    public abstract int setPlayCapturedAudioVolume(float volume);

    /**
     * 开始混音
     * @param path 音乐文件路径
     * @param loopback 是否回放
     * @param replace 是否替换麦克风采集
     * @param cycle 播放次数
     */
    public abstract int startAudioMixing(String path, boolean loopback, boolean replace, int cycle, float trackId);

    /**
     * 调整自己听到的混音音量
     * @param volume 音量
     */
    public abstract int setAudioMixingPlaybackVolume(float volume);

    /**
     * 调整对端听到的混音音量
     * @param volume 音量
     */
    public abstract int setAudioMixingSendVolume(float volume);

    /**
     * 跳至音频文件中的指定位置。
     * @param position 播放进度，单位为ms
     */
    public abstract int seekAudioMixing(long position);

    /**
     * 停止混音。
     */
    public abstract int stopAudioMixing();

    /**
     * 继续播放混音。
     */
    public abstract int resumeAudioMixing();

    /**
     * 暂停混音。
     */
    public abstract int pauseAudioMixing();


    /**
     * 设置外部混音音频流
     * @param enable 是否开启功能
     * @param send  是否发送
     * @param play  是否播放
     */
    public abstract int setExternalAudioMixingStream(boolean enable, boolean send, boolean play);

    /**
     * 推送外部混音音频流
     * @param data 音频数据
     * @param sampleRate 采样率
     */
    public abstract int pushExternalAudioMixingStream(byte[] data, int len, int channels, int sampleRate);

    /**
     * 设置共享的EGL Context
     *
     * @param eglContext EGL上下文
     */
    public abstract int updateSharedEGLContext(EGLContext eglContext);

    /**
     * 设置共享的EGL Context
     *
     * @param eglContext EGL上下文
     */
    public abstract int updateSharedEGLContext(android.opengl.EGLContext eglContext);
}
