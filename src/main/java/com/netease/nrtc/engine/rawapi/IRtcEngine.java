package com.netease.nrtc.engine.rawapi;

import android.content.Context;

import com.netease.nrtc.config.SettingsStore;
import com.netease.nrtc.engine.impl.RtcEngineImpl;
import com.netease.nrtc.sdk.audio.IPlayAudioCallBack;
import com.netease.nrtc.sdk.audio.IRemoteAudioCallBack;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.utility.BluetoothUtils;
import com.netease.nrtc.utility.NrtcMiscUtils;
import com.netease.nrtc.video.render.IVideoRender;
import com.netease.nrtc.base.PermissionUtils.SystemPermissionUtils;
import com.netease.yunxin.base.utils.jni.LibraryUtils;

import java.util.List;

import javax.microedition.khronos.egl.EGLContext;

/**
 * NRTC Engine 对接上层API类，抽象实现类用于创建IRtcEngine实例
 */
public abstract class IRtcEngine {

    static {
        // Loads the native "yxbase" library when the class is first loaded, before any static or
        // instance method runs.
        LibraryUtils.loadLibrary("yxbase");
    }

    /**
     * 创建引擎实例
     *
     * @param appContext          应用上下文
     * @param appKey              应用key
     * @param logDir              日志目录
     * @param engineConfig        引擎配置（系统类别、低端设备、服务器地址）
     * @param rtcEventHandler     事件回调
     * @return 对接引擎指针
     */
    public static IRtcEngine create(Context appContext, String appKey, String logDir,
                                    EngineConfig engineConfig,
                                    IRtcEventHandler rtcEventHandler) throws Exception {
        // The only factory, and it always returns RtcEngineImpl. Exceptions from its constructor
        // reach the caller.
        return new RtcEngineImpl(appContext, appKey, logDir, engineConfig, rtcEventHandler);
    }

    /**
     * 初始化组件化模块
     *
     * @param appContext 应用上下文
     */
    public static void initCompat(Context appContext) {
        String host = "https://lbs.example/cc/nrtc";
        String suffix = "/v2";
        // The settings endpoint is the app's compat_server (server.conf) when it names one, else
        // the host with "/v2" appended.
        RtcServerAddresses addresses = RtcPrivatizationConfig.getServerAddress(appContext);
        SettingsStore.initialize(appContext, addresses != null && NrtcMiscUtils.isHttpUrl(addresses.compatServer)
                ? addresses.compatServer : host + suffix);
    }


    // OVERRIDE AREA

    /**
     * 设置NRTC引擎参数
     *
     * @param rtcParameters NRTC一些配置参数，和连接参数相关
     * @throws IllegalArgumentException
     */
    public abstract void setParameters(RtcParameters rtcParameters) throws IllegalArgumentException;

    /**
     * 获取NRTC引擎参数
     *
     * @param rtcParameters NRTC组装的一些配置参数
     */
    public abstract RtcParameters getParameters(RtcParameters rtcParameters);

    /**
     * 释放Engine资源,内部会关闭摄像头，停止美颜等
     */
    public abstract int dispose() throws IllegalStateException;

    /**
     * 设置频道属性，必须在加入频道之前调用
     *
     * @param channelProfile 频道属性类型，详见{@link RtcChannelProfile}
     */
    public abstract int setChannelProfile(int channelProfile);

    /**
     * 设置视频质量策略
     *
     * @param strategy 视频质量策略，
     *                 0：分辨率优先。保证分辨率情况下，对帧率进行调整
     *                 1：帧率优先。保证帧率情况下，对分辨率进行调整
     * @return 0：设置成功，其它：设置失败
     */
    public abstract int setVideoQualityStrategy(int strategy);

    /**
     * 开启本地视频预览，在joinChannel之后，enableVideo之前可以调用该方法
     */
    public abstract int startVideoPreview();

    /**
     * 注册SDK内部摄像头视频采集模块，可以加入到频道之前，或者之后调用
     *
     * @param videoCapturer 视频视频捕获器
     */
    public abstract int setupVideoCapturer(IVideoCapturer videoCapturer);

    /**
     * 加入频道
     *
     * @param config           RtcConfig，配置类实例
     * @param optionalUid：可选的，用户ID，如果不填写会返回该用户ID。
     * @return 错误码，{@link RtcSessionJoinResults}
     */
    public abstract int joinChannel(RtcConfig config, long optionalUid) throws IllegalArgumentException;

    /**
     * 离开频道
     *
     * @return 错误码，{@link RtcSessionLeaveResults}
     */
    public abstract int leaveChannel();

    /**
     * 关闭本地默认启动的预览界面，在离开频道之后调用
     */
    public abstract int stopVideoPreview();

    /**
     * 设置 Team 会议角色，默认角色为{@link RtcTeamConferenceRoles}.ROLE_AUDIENCE
     *
     * @param role {@link RtcTeamConferenceRoles}
     */
    public abstract int setRole(int role);

    /**
     * 获取本地角色
     *
     * @return 获取的角色
     */
    public abstract int getRole();


    /**
     * 开启视频功能，rtcEngine().startPreview();
     */
    public abstract int enableVideo();


    /**
     * 关闭视频功能，会关闭本地预览和视频采集， rtcEngine().stopPreview();
     */
    public abstract int disableVideo();


    /**
     * 静音本地音频流
     */
    public abstract int muteLocalAudioStream(boolean muted);

    /**
     * 判断本地音频是否静音
     */
    public abstract boolean localAudioStreamMuted();

    /**
     * 静音对端uid的音频
     */
    public abstract int muteRemoteAudioStream(long uid, boolean muted);

    /**
     * 判断对端uid的音频是否静音
     */
    public abstract boolean remoteAudioStreamMuted(long uid);


    /**
     * 是否打开外放
     */
    public abstract boolean isSpeakerphoneOn();

    /**
     * 打开外放
     */
    public abstract int setSpeakerphoneOn(boolean enable);

    /**
     * 静音麦克风，需要在开始采集后才能操作，否则无效
     */
    public abstract int setMicrophoneMute(boolean mute);

    /**
     * 是否静音麦克风
     */
    public abstract boolean isMicrophoneMute();

    /**
     * 设置外部音频源
     */
    public abstract int setExternalAudioSource(boolean enable);

    /**
     * 推送外部音频文件
     */
    public abstract int pushExternalAudioData(byte[] pcmData, int bitsPerSample, int sampleRate, int numberOfChannels, int numberOfFrames, boolean isInterleaved) throws NullPointerException, IllegalArgumentException;

    /**
     * 获取SDK 版本名称
     *
     * @return 版本名称
     */
    public static String versionName() {
        // Also read once into GlobalState.sdkVersion when that class loads.
        return "5.2.9";
    }

    /**
     * 获取SDK 版本号
     *
     * @return 版本号
     */
    public static int versionCode() {
        return 3310;
    }

    /**
     * 获取SDK 编译类型 release/debug
     *
     * @return 编译类型
     */
    public static String buildType() {
        return "release";
    }

    /**
     * 获取SDK 编译时间
     */
    public static String buildDate() {
        // Fixed at build time and returned as is.
        return "\u661f\u671f\u4e00 \u4e8c\u6708 20 10:29:53 2023";
    }

    /**
     * 获取SDK 代码仓库中commit的版本号
     *
     * @return 版本号
     */
    public static String buildRevision() {
        return "97ae00371";
    }

    /**
     * 获取SDK 编译主机
     */
    public static String buildHost() {
        return "builder@build-host";
    }

    /**
     * 获取SDK 编译目标分支
     */
    public static String buildBranch() {
        return "release/5.2.9";
    }

    /**
     * 获取SDK 环境提示
     */
    public static String serverEnv() {
        return "rel";
    }


    /**
     * 检查权限
     *
     * @return 未获取的权限列表
     */
    public static List<String> checkPermission(Context context) {
        // The list from SystemPermissionUtils is added to below, so it must be mutable.
        List<String> list = SystemPermissionUtils.checkPermission(context);
        // The permission is written as a string literal rather than a platform constant, and it is
        // appended only when the Bluetooth check fails.
        if (!BluetoothUtils.hasConnectPermission(context)) {
            // 需要增补checK权限
            String BLUETOOTH_CONNECT = "android.permission.BLUETOOTH_CONNECT";
            list.add(BLUETOOTH_CONNECT);
        }
        return list;
    }

    // VIDEO AREA

    /**
     * 保存截图
     */
    public abstract int takeSnapshot(long uid);

    /**
     * 本地视频控件
     */
    public abstract int setupLocalVideoRenderer(IVideoRender videoRender, int renderMode, boolean mirror);

    /**
     * 远端视频控件
     */
    public abstract int setupRemoteVideoRenderer(IVideoRender videoRender, long uid, int renderMode, boolean mirror);


    /**
     * 启用或关闭本地视频流采集。如果打开采集，会存在两种情况，本地有预览，会直接启用本地视频流采集。如果本地未预览，会打开本地预览，并且不会显示在渲染view上。
     * 如果没有调用{@link #setupVideoCapturer(IVideoCapturer)}来替换内部使用的摄像头采集模块，那么handler需要实现onFirstVideoFrameAvailable回调。
     */
    public abstract int muteLocalVideoStream(boolean isMute);

    /**
     * @return 本地视频相关状态
     */
    public abstract boolean localVideoStreamMuted();

    /**
     * 停止/恢复接收指定的远端视频流。
     */
    public abstract int muteRemoteVideoStream(long uid, boolean isMute);

    /**
     * @return 远端视频相关状态
     */
    public abstract boolean remoteVideoStreamMuted(long uid);

    /**
     * 视频成为主流
     *
     * @param uid     用户的id
     * @param handler 结果回调
     */
    public abstract void setAsMainArea(long uid, IRtcRoomServerHandler handler);

    /**
     * 开始一个用于截取通话中用户音频视频混流录制的文件,【非客户端录制】
     *
     * @param uid 音视频文件对应的用户，0表示本地
     */
    public abstract int startAVRecording(long uid);

    /**
     * 停止录制，{@link #startAVRecording(long)}
     *
     * @param uid 音视频文件对应的用户，0表示本地
     */
    public abstract int stopAVRecording(long uid);

    /**
     * 开始录制本地音频
     */
    public abstract int startAudioRecording();

    /**
     * 根据类型开始录制本地音频
     *
     * @param type 录音文件保存编码类型
     */
    public abstract int startAudioRecording(int type);

    /**
     * 停止录制，{@link #startAudioRecording()} 
     */
    public abstract int stopAudioRecording();

    /**
     * 开始播放截取的播放器音频数据,会自动释放之前的截取,【非外置模式】
     */
    public abstract int startPlayCapturedAudio();

    /**
     * 停止播放，{@link #startPlayCapturedAudio()} 
     */
    public abstract int stopPlayCapturedAudio();

    /**
     * 设置播放器音量
     *
     * @param volume 音量
     */
    public abstract int setPlayCapturedAudioVolume(float volume);

    /**
     * 开始混音播放
     *
     * @param path     要混音的音频文档的绝对路径。支持的格式为 MP3、M4A、WAV APP 文件目录内文件
     * @param mixLocal true:混音，false:替换掉本地音频
     * @param sendOut  true:混音数据发送给对端,false:混音数据只播放不发给对端
     * @param times    混音次数。大于 1 为指定混音播放次数 0 为无限循环 小于等于 1 为播放 1 次（默认）
     * @param volume   混音音量。0~100，默认 100，设置为 0 时，完全采用麦克风录制音量
     */
    public abstract int startAudioMixing(String path, boolean mixLocal, boolean sendOut, int times, float volume);

    /**
     * 设置伴音音量（本地播放有效）
     *
     * @param volume 音量
     */
    public abstract int setAudioMixingPlaybackVolume(float volume);

    /**
     * 设置伴音音量（对端听到的有效）
     *
     * @param volume 音量
     */
    public abstract int setAudioMixingSendVolume(float volume);

    /**
     * 设置混音进度到指定的位置
     *
     * @param ms 位置
     */
    public abstract int seekAudioMixing(long ms);

    /**
     * 停止混音播放
     */
    public abstract int stopAudioMixing();

    /**
     * 恢复混音播放，暂停播放后恢复
     */
    public abstract int resumeAudioMixing();

    /**
     * 暂停混音播放
     */
    public abstract int pauseAudioMixing();

    /**
     * 开启外部混音，不调用setExternalAudioMixingStream，则在引擎内部自己进行混音处理
     *
     * @param enable    是否开启
     * @param mixLocal  是否混音本地音频
     * @param sendOut   是否混音发送给对端
     */
    public abstract int setExternalAudioMixingStream(boolean enable, boolean mixLocal, boolean sendOut);

    /**
     * 推送外部混音文件
     *
     * @param buffer         外部混音数据
     * @param bitsPerSample  位深度
     * @param sampleRate     采样率
     * @param numberOfFrames 音频帧数量
     */
    public abstract int pushExternalAudioMixingStream(byte[] buffer, int bitsPerSample, int sampleRate, int numberOfFrames);

    /**
     * 共用OpenGLES的context
     *
     * @param context 传进来的OpenGLES的context
     */
    public abstract int updateSharedEGLContext(EGLContext context);

    /**
     * Overload for the android.opengl (EGL14) context, next to the javax.microedition (EGL10) one
     * above.
     */
    public abstract int updateSharedEGLContext(android.opengl.EGLContext context);

    /**
     * 根据路径加载音效
     *
     * @param soundId   音效ID
     * @param filePath  音效文件绝对路径
     */
    public abstract void preloadAudioEffect(int soundId, String filePath);

    /**
     * 播放音乐音效，支持APP文件目录内文件播放，<p>
     * 注意，在调用此函数前请先调用 ${@link #preloadAudioEffect(int, String)}
     *
     * @param soundId         音效ID
     * @param times           音效混音次数。大于1为指定播放次数；0为无限循环；小于等于1为播放1次（默认）
     * @param sendOut         是否混音发送给对端
     * @param pitchShiftMode  音调偏移模式，具体参考 {@link RtcPitchShiftMode}
     * @return 播放音效返回码，0为成功
     */
    public abstract int playAudioEffect(int soundId, int times, boolean sendOut, float pitchShiftMode);

    /**
     * 停止播放音效。
     *
     * @param soundId 音效ID
     * @return 停止播放音效返回码，0为成功
     */
    public abstract int stopPlayAudioEffect(int soundId);

    /**
     * 选择音频通道
     *
     * @param audioDevice 音频通道类型，具体参考 RtcAudioDevice
     */
    public abstract void selectAudioDevice(int audioDevice);

    /**
     * 评论通话质量
     *
     * @param score       评分
     * @param comment     评论
     */
    public abstract void rate(int score, String comment);

    /**
     * 设置自动发布或订阅音视频流, 需在 joinChannel 前调用
     *
     * @param publishAutomatically    是否自动发布流，默认值 true
     * @param subscribeAutomatically  是否自动订阅流，默认值 true
     * @return 0 为成功，小于 0 为失败
     */
    public abstract int setAutoPublish(boolean publishAutomatically, boolean subscribeAutomatically);

    /**
     * 获取是否自动发布流
     *
     * @return true 为自动发布流
     */
    public abstract boolean isAutoPublishVideo();

    /**
     * 获取是否自动订阅视频流
     *
     * @return true 为自动订阅视频流
     */
    public abstract boolean isAutoSubscribeVideo();

    /**
     * 获取是否自动订阅音频流
     *
     * @return true 为自动订阅音频流
     */
    public abstract boolean isAutoSubscribeAudio();

    /**
     * 视频双流功能, 设置发送高清流
     *
     * @param streamType 高清流类型
     * @return 0 为成功
     */
    public abstract int setLocalVideoSimulcastModel(int streamType);

    /**
     * 发送视频流
     *
     * @return 0 为成功
     */
    public abstract int publishVideo();

    /**
     * 停止发送视频流
     *
     * @return 0 为成功
     */
    public abstract int unpublishVideo();

    /**
     * 订阅视频,自动订阅模式下生效
     *
     * @param uid        用户的ID
     * @param streamType 码流类型
     * @return 0 为成功
     */
    public abstract int subscribeVideo(long uid, int streamType);

    /**
     * 取消订阅视频
     *
     * @param uid 用户的ID
     * @return 0 为成功
     */
    public abstract int unsubscribeVideo(long uid);

    /**
     * 订阅音频，非自动订阅模式下生效
     *
     * @return 0 为成功
     */
    public abstract int subscribeActiveAudio();

    /**
     * 取消订阅音频, 非自动订阅模式下生效
     *
     * @return 0 为成功
     */
    public abstract int unsubscribeActiveAudio();

    /**
     * 降级时是否发送低清流
     *
     * @param option 降级时是否发送低清流
     * @return 0 为成功
     */
    public abstract int setPublishFallbackOption(int option);

    /**
     * 监听对端的mix音频
     *
     * @param uid id
     * @param cb 监听的callback
     * @return true 成功
     */
    public abstract boolean registerRemoteAudioCallBack(long uid, IRemoteAudioCallBack cb);

    /**
     * 监听播放的mix音频
     *
     * @param cb 监听的callback
     * @return true 成功
     */
    public abstract boolean registerPlayAudioCallBack(IPlayAudioCallBack cb);

    /**
     * 阶段性修改登录态的配置，例如token到期重新设置,NTP变化
     *
     * @param config rtcConfig配置
     */
    public abstract void setNewLoginConfig(RtcConfig config);

    /**
     * 获取连接状态
     *
     * @return 登录状态，具体见ConnectStatus
     */
    public abstract int getConnectStatus();

    /**
     * 割接切换通讯方式
     *
     * @param mode 通讯方式
     */
    public abstract int switchCommunicateMode(int mode);
}
