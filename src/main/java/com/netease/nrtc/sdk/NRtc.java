package com.netease.nrtc.sdk;

import android.content.Context;

import com.netease.nrtc.NRtcImpl;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.sdk.audio.IPlayAudioCallBack;
import com.netease.nrtc.sdk.audio.IRemoteAudioCallBack;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.video.render.IVideoRender;

import java.util.List;

/**
 * 音视频SDK对外接口
 */
public abstract class NRtc {

    /**
     * 创建音视频引擎
     *
     * @param context       应用Context
     * @param appKey        应用的 appKey
     * @param rtcCallback   音视频回调
     * @return 音视频引擎
     * @throws Exception 创建失败
     */
    @Deprecated
    public static NRtc create(Context context,
                              String appKey,
                              NRtcCallback rtcCallback) throws Exception {
        // Uses the full defaults: null extraKey, OSCategory.DEFAULT (1), lowEnergy false and null
        // server addresses. The literal null for extraKey compiles only because the fourth
        // argument is typed EngineConfig. A caller passing null as the fourth argument would be
        // ambiguous between this overload and the NRtcServerAddresses one.
        return create(context, appKey, null, new EngineConfig.Builder().build(), rtcCallback);
    }

    /**
     * 创建音视频引擎
     *
     * @param context          应用Context
     * @param appKey           应用的 appKey
     * @param extraKey         应用第二标识
     * @param serverAddresses  服务器地址列表
     * @param rtcCallback      音视频回调
     * @return 音视频引擎
     * @throws Exception 创建失败
     */
    @Deprecated
    public static NRtc create(Context context,
                              String appKey,
                              String extraKey,
                              NRtcServerAddresses serverAddresses,
                              NRtcCallback rtcCallback) throws Exception {
        // The given addresses go into the config unchanged, so null here gives the same config as
        // the shortest overload. osType and lowEnergy keep their Builder defaults.
        return create(context, appKey, extraKey,
                new EngineConfig.Builder().serverAddresses(serverAddresses).build(), rtcCallback);
    }

    /**
     * 创建音视频引擎
     *
     * @param context     应用Context
     * @param appKey      应用的 appKey
     * @param isLowEnergy 是否为低端手机
     * @param rtcCallback 音视频回调
     * @return 音视频引擎
     * @throws Exception 创建失败
     */
    @Deprecated
    public static NRtc create(Context context,
                              String appKey,
                              boolean isLowEnergy,
                              NRtcCallback rtcCallback) throws Exception {
        // Only lowEnergy differs from the defaults. extraKey is null, and the addresses stay
        // unset.
        return create(context, appKey, null, new EngineConfig.Builder().lowEnergy(isLowEnergy).build(), rtcCallback);
    }

    /**
     * 创建音视频引擎
     *
     * @param context          应用Context
     * @param appKey           应用的 appKey
     * @param extraKey         应用第二标识
     * @param isLowEnergy      是否为低端手机
     * @param serverAddresses  服务器地址列表
     * @param rtcCallback      音视频回调
     * @return 音视频引擎
     * @throws Exception 创建失败
     */
    @Deprecated
    public static NRtc create(Context context,
                              String appKey,
                              String extraKey,
                              boolean isLowEnergy,
                              NRtcServerAddresses serverAddresses,
                              NRtcCallback rtcCallback) throws Exception {
        // osType stays OSCategory.DEFAULT (1). Only lowEnergy and the addresses come from the
        // caller.
        return create(context, appKey, extraKey,
                new EngineConfig.Builder().lowEnergy(isLowEnergy).serverAddresses(serverAddresses).build(),
                rtcCallback);
    }

    /**
     * 创建音视频引擎
     *
     * @param context          应用Context
     * @param appKey           应用的 appKey
     * @param extraKey         应用第二标识
     * @param operatingSystem  操作系统类型，|operatingSystem == 1|为默认值
     * @param isLowEnergy      是否为低端手机
     * @param serverAddresses  服务器地址列表
     * @param rtcCallback      音视频回调
     * @return 音视频引擎
     * @throws Exception 创建失败
     */
    @Deprecated
    public static NRtc create(Context context,
                              String appKey,
                              String extraKey,
                              boolean isLowEnergy,
                              int operatingSystem,
                              NRtcServerAddresses serverAddresses,
                              NRtcCallback rtcCallback) throws Exception {
        // isLowEnergy comes before operatingSystem in this signature, but the builder calls are
        // independent, so their order here does not matter. The documented default of 1 is the
        // same value as OSCategory.DEFAULT.
        return create(context, appKey, extraKey,
                new EngineConfig.Builder().lowEnergy(isLowEnergy)
                                                          .osType(operatingSystem).serverAddresses(serverAddresses).build(),
                rtcCallback);
    }

    /**
     * 创建音视频引擎
     *
     * @param context          应用Context
     * @param appKey           应用的 appKey
     * @param operatingSystem  操作系统类型，|operatingSystem == 1|为默认值
     * @param isLowEnergy      是否为低端手机
     * @param rtcCallback      音视频回调
     * @return 音视频引擎
     * @throws Exception 创建失败
     */
    @Deprecated
    public static NRtc create(Context context,
                              String appKey,
                              boolean isLowEnergy,
                              int operatingSystem,
                              NRtcCallback rtcCallback) throws Exception {
        // Same as the overload with server addresses, except that extraKey is null and the
        // addresses stay unset.
        return create(context, appKey, null,
                new EngineConfig.Builder().lowEnergy(isLowEnergy)
                                                          .osType(operatingSystem).build(),
                rtcCallback);
    }

    /**
     * 创建音视频引擎
     *
     * @param context          应用Context
     * @param appKey           应用的 appKey
     * @param extraKey         应用第二标识
     * @param engineConfig     引擎配置参数
     * @param rtcCallback      音视频回调
     * @return 音视频引擎
     * @throws Exception 创建失败
     */
    public static NRtc create(Context context,
                              String appKey,
                              String extraKey,
                              EngineConfig engineConfig,
                              NRtcCallback rtcCallback) throws Exception {
        // Every create overload ends here, so this is the one place the engine instance is
        // constructed. The arguments are passed in a different order from this method's
        // parameters: rtcCallback comes before engineConfig.
        return new NRtcImpl(context, appKey, extraKey, rtcCallback, engineConfig);
    }

    /**
     * 设置频道属性
     *
     * @param profile  配置类别，参见 {@link NRtcConstants.ChannelProfile}
     * @return 错误码，{@link NRtcConstants.ErrorCode}
     */
    public abstract int setChannelProfile(int profile);

    /**
     * 设置视频质量策略
     *
     * @param vqs  策略，参见 {@link NRtcConstants.VideoQualityStrategy}
     * @return 错误码，{@link NRtcConstants.ErrorCode}
     */
    public abstract int setVideoQualityStrategy(int vqs);

    /**
     * 停止音视频功能
     *
     * @return 错误码，{@link NRtcConstants.ErrorCode}
     * @throws IllegalStateException 引擎状态不正确时
     */
    public abstract int dispose() throws IllegalStateException;

    /**
     * 设置参数
     *
     * @param parameters    需要设置的参数集合
     * @throws IllegalArgumentException 参数无效时
     */
    public abstract void setParameters(NRtcParameters parameters) throws IllegalArgumentException;

    /**
     * 设置参数
     *
     * @param key   需要设置的参数键
     * @param value 需要设置的参数值
     * @throws IllegalArgumentException 参数无效时
     */
    public abstract <T> void setParameter(NRtcParameters.Key<T> key, T value) throws IllegalArgumentException;

    /**
     * 获取参数
     *
     * @param parameters 输出参数，保存结果
     * @return 参数集合
     */
    public abstract NRtcParameters getParameters(NRtcParameters parameters);

    /**
     * 获取指定参数
     *
     * @param key 参数键
     * @return 参数值
     */
    public abstract <T> T getParameter(NRtcParameters.Key<T> key);

    /**
     * 使能本地视频采集
     */
    public abstract int enableVideo();


    /**
     * 关闭本地视频采集
     */
    public abstract int disableVideo();

    /**
     * 开启本地视频预览
     */
    public abstract int startVideoPreview();

    /**
     * 设置外部视频源
     *
     * @param capturer 视频采集器
     */
    public abstract int setupVideoCapturer(IVideoCapturer capturer);

    /**
     * 加入频道
     *
     * @param cname 频道名称
     * @param optionalInfo 附加信息
     * @param optionalUid 用户id
     */
    public abstract int joinChannel(String cname, String optionalInfo, long optionalUid);

    /**
     * 停止视频预览
     */
    public abstract int stopVideoPreview();

    /**
     * 离开频道
     */
    public abstract int leaveChannel();

    /**
     * 设置用户角色
     *
     * @param role see {@link NRtcConstants.UserRole}- NRtcConstants.UserRole.NORMAL 普通用户,
     *                        see {@link NRtcConstants.UserRole}- NRtcConstants.UserRole.AUDIENCE 观众
     */
    public abstract int setRole(int role);

    /**
     * 获取当前用户角色
     *
     * @return 参见 {@link NRtcConstants.UserRole}
     */
    public abstract int getRole();

    /**
     * 停止/恢复发送本地音频流。
     *
     * @param mute true:停止发送本地音频流 false:恢复发送本地音频流
     * @return 错误码，{@link NRtcConstants.ErrorCode}
     */
    public abstract int muteLocalAudioStream(boolean mute);

    /**
     * 查询是否关闭了本地音频
     */
    public abstract boolean localAudioStreamMuted();

    /**
     * 停止/恢复接收指定远端音频流。
     *
     * @param userId  远端用户ID
     * @param mute true:停止接收指定远端音频流 false:恢复接收指定远端音频流
     * @return 错误码，{@link NRtcConstants.ErrorCode}
     */
    public abstract int muteRemoteAudioStream(long userId, boolean mute);

    /**
     * 停止/恢复接收所有远端音频流。
     *
     * @param mute true:停止接收所有远端音频流 false:恢复接收所有远端音频流
     * @return 错误码，{@link NRtcConstants.ErrorCode}
     */
    public abstract int muteAllRemoteAudioStream(boolean mute);

    /**
     * 查询是否关闭了指定远端用户的音频
     *
     * @param userId 远端用户ID
     */
    public abstract boolean remoteAudioStreamMuted(long userId);


    /**
     * 查询是否关闭了所有远端用户的音频
     */
    public abstract boolean allRemoteAudioStreamMuted();


    /**
     * 选择声音输出设备
     *
     * @param device 设备类型，参见 {@link NRtcConstants.AudioDevice}
     */
    public abstract void selectAudioDevice(int device);

    /**
     * 打开扬声器播放
     *
     * @param enabled true:打开扬声器; false：关闭扬声器
     * @return 错误码，{@link NRtcConstants.ErrorCode}
     */
    public abstract int setSpeaker(boolean enabled);

    /**
     * 扬声器是否已打开
     */
    public abstract boolean speakerEnabled();

    /**
     * 设置麦克风静音
     *
     * @param mute true:静音; false:放开静音
     * @return 错误码，{@link NRtcConstants.ErrorCode}
     */
    public abstract int setMicrophoneMute(boolean mute);

    /**
     * 当前麦克风静音状态
     */
    public abstract boolean isMicrophoneMute();

    /**
     * 设置本地视频渲染
     *
     * @param render         渲染器
     * @param scalingType    视频尺寸调整模式，参见 {@link NRtcConstants.VideoScalingType}
     * @param mirror         镜像模式
     * @return 错误码，{@link NRtcConstants.ErrorCode}
     */
    public abstract int setupLocalVideoRenderer(IVideoRender render, int scalingType, boolean mirror);

    /**
     * 设置远端视频渲染
     *
     * @param render         渲染器
     * @param userId         目标用户ID
     * @param scalingType    视频尺寸调整模式，参见 {@link NRtcConstants.VideoScalingType}
     * @param mirror         镜像模式
     * @return 错误码，{@link NRtcConstants.ErrorCode}
     */
    public abstract int setupRemoteVideoRenderer(IVideoRender render, long userId, int scalingType, boolean mirror);

    /**
     * 关闭或开启本地视频流, 已弃用
     *
     * @param mute         true:关闭; false:打开
     * @return 错误码，{@link NRtcConstants.ErrorCode}
     */
    @Deprecated
    public abstract int muteLocalVideoStream(boolean mute);

    /**
     * 本地视频流是否已关闭，已弃用
     */
    @Deprecated
    public abstract boolean localVideoStreamMuted();

    /**
     * 关闭或者打开指定用户的视频, 已弃用
     *
     * @param userId              远端用户ID
     * @param mute         关闭或者打开
     * @return 错误码，{@link NRtcConstants.ErrorCode}
     */
    @Deprecated
    public abstract int muteRemoteVideoStream(long userId, boolean mute);

    /**
     * 查询指定用户是否关闭了视频, 已弃用
     *
     * @param userId       远端用户ID
     * @return true 视频已关闭; false 视频未关闭
     */
    @Deprecated
    public abstract boolean remoteVideoStreamMuted(long userId);

    /**
     * 切换为视频大屏
     *
     * @param userId       远端用户ID
     * @param listener     请求服务器结果回调
     */
    public abstract void setAsMainArea(long userId, NRtcRoomServerCallback listener);

    /**
     * 预加载音效
     *
     * @param effectId 音效ID,由app层传入参数来指定
     * @param path     音效文件路径
     */
    public abstract void preloadAudioEffect(int effectId, String path);

    /**
     * 播放音效文件
     *
     * @param effectId          音效ID,由app层传入参数来指定
     * @param loopCount         循环播放次数
     * @param loopback          是否回传
     * @param sendVolume        发送音量
     * @return 错误码，{@link NRtcConstants.ErrorCode}
     */
    public abstract int playAudioEffect(int effectId, int loopCount, boolean loopback, float sendVolume);

    /**
     * 停止播放音效文件
     *
     * @param effectId 音效ID
     * @return 错误码，{@link NRtcConstants.ErrorCode}
     */
    public abstract int stopPlayAudioEffect(int effectId);

    /**
     * 获取SDK版本信息
     *
     * @return {@link NRtcVersion}
     */
    public static NRtcVersion version() {
        // Static, so it needs no engine instance. A new NRtcVersion is filled on every call, so a
        // caller may keep or change the result without affecting later calls.
        NRtcVersion version = new NRtcVersion();
        version.versionCode = IRtcEngine.versionCode();
        version.versionName = IRtcEngine.versionName();
        version.buildRevision = IRtcEngine.buildRevision();
        version.buildDate = IRtcEngine.buildDate();
        version.buildType = IRtcEngine.buildType();
        version.buildHost = IRtcEngine.buildHost();
        version.serverEnv = IRtcEngine.serverEnv();
        version.buildBranch = IRtcEngine.buildBranch();
        return version;
    }

    /**
     * 检查音视频SDK所需权限
     *
     * @param context app的context上下文
     *
     * @return 未通过检查的权限项
     */
    public static List<String> checkPermission(Context context) {
         // Static, so it can be called before any engine is created. The result lists the
         // permissions that failed the check.
         return IRtcEngine.checkPermission(context);
    }

    /**
     * 通话质量评价
     *
     * @param score   评分
     * @param suggest 评价内容
     */
    public abstract void rate(int score, String suggest);


    /**
     * 设置自动推流功能
     *
     * @param audio true,表示开启自动推流音频; false,表示关闭自动推流音频
     * @param video true,表示开启自动推流视频; false,表示关闭自动推流视频
     * @return 错误码详情 {@link NRtcConstants.ErrorCode}.
     */
    public abstract int setAutoPublish(boolean audio, boolean video);

    /**
     * 获取是否自动推流视频流
     *
     * @return 自动推流视频标识
     */
    public abstract boolean isAutoPublishVideo();

    /**
     * 获取是否自动订阅视频流
     *
     * @return 自动订阅视频标识
     */
    public abstract boolean isAutoSubscribeVideo();

    /**
     * 获取是否自动订阅音频流
     *
     * @return 自动订阅音频标识
     */
    public abstract boolean isAutoSubscribeAudio();


    /*-------------local video stream publish and subscribe control start----------------*/
    /**
     * 设置视频流的发送模式
     *
     * @param enable 视频流的发送模式 see {@link NRtcConstants.Subscribe}- PUBLISH_MODEL_SINGLE_STREAM 单流模式,
     *                                          see {@link NRtcConstants.Subscribe}- PUBLISH_MODEL_DUAL_STREAM 双流模式
     * @return 错误码详情 {@link NRtcConstants.ErrorCode}.
     */
    public abstract int setLocalVideoSimulcastModel(int enable);

    /**
     * 开始推流用户的本地视频
     *
     * @return 错误码详情 {@link NRtcConstants.ErrorCode}.
     */
    public abstract int publishVideo();

    /**
     * 停止推流用户的本地视频
     *
     * @return 错误码详情 {@link NRtcConstants.ErrorCode}.
     */
    public abstract int unpublishVideo();


    /**
     * 订阅用户的视频流
     *
     * @param uid  远端用户ID
     * @param type see {@link NRtcConstants.Subscribe}- VIDEO_TYPE_HIGH_RES 高分辨率,
     *             see {@link NRtcConstants.Subscribe}- VIDEO_TYPE_LOW_RES 低分辨率
     * @return 错误码详情 {@link NRtcConstants.ErrorCode}.
     */
    public abstract int subscribeVideo(long uid, int type);

    /**
     * 取消订阅用户的视频流
     *
     * @param uid 远端用户ID
     * @return 错误码详情 {@link NRtcConstants.ErrorCode}.
     */
    public abstract int unsubscribeVideo(long uid);

    /**
     * 订阅所有用户正在发送的音频流。
     *
     * @return 错误码详情 {@link NRtcConstants.ErrorCode}.
     */
    public abstract int subscribeActiveAudio();

    /**
     * 取消订阅所有用户正在发送的音频流
     *
     * @return 错误码详情 {@link NRtcConstants.ErrorCode}.
     */
    public abstract int unsubscribeActiveAudio();

    /*--------------local video stream publish and subscribe control end-----------------*/

    /**
     * 初始化SDK兼容信息
     *
     * @param context 应用Context
     */
    public static void initCompat(Context context) {
        // Static, so it does not depend on any engine instance.
        IRtcEngine.initCompat(context);
    }

    /**
     * 设置推流弱网降级模式(发送端)
     *
     * @param option see {@link NRtcConstants.PublishFallbackOption}- NRtcConstants.PublishFallbackOption.STREAM_FALLBACK_DISABLED,
     *               see {@link NRtcConstants.PublishFallbackOption}- NRtcConstants.PublishFallbackOption.STREAM_FALLBACK_AUDIO_ONLY,
     * @return 错误码详情 {@link NRtcConstants.ErrorCode}.
     */
    public abstract int setPublishFallbackOption(int option);

    /**
     * 注册远端音频回调
     *
     * 设置后会收到指定远端用户的音频帧数据回调
     *
     * @param uid        远端用户ID
     * @param remoteIACB 远端音频回调
     *
     * @return true，设置成功; otherwise 设置失败
     */
    public abstract boolean registerRemoteAudioCallBack(long uid, IRemoteAudioCallBack remoteIACB);

    /**
     * 注册播放音频回调
     *
     * @param playAudioCallBack 播放音频回调
     * @return true，设置成功; otherwise 设置失败
     */
    public abstract boolean registerPlayAudioCallBack(IPlayAudioCallBack playAudioCallBack);

    /**
     * 获取连接状态
     *
     * @return see {@link NRtcConstants.ConnectStatus}- NRtcConstants.ConnectStatus.NONE,
     *         see {@link NRtcConstants.ConnectStatus}- NRtcConstants.ConnectStatus.CONNECT_ING,
     *         see {@link NRtcConstants.ConnectStatus}- NRtcConstants.ConnectStatus.CONNECTED,
     *         see {@link NRtcConstants.ConnectStatus}- NRtcConstants.ConnectStatus.RE_CONNECT_ING,
     *         see {@link NRtcConstants.ConnectStatus}- NRtcConstants.ConnectStatus.DISCONNECT,
     */
    public abstract int getConnectStatus();

    /**
     * 切换交流模式
     *
     * @param mode see {@link NRtcConstants.CommunicateMode}- NRtcConstants.CommunicateMode.VIDEO_MODE 视频 模式,
     *             see {@link NRtcConstants.CommunicateMode}- NRtcConstants.CommunicateMode.AUDIO_MODE 纯音频模式
     * @return 错误码详情 {@link NRtcConstants.ErrorCode}.
     */
    public abstract int switchCommunicateMode(int mode);
}
