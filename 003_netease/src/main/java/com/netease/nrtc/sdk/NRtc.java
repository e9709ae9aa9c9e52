package com.netease.nrtc.sdk;

import android.content.Context;

import com.netease.nrtc.NRtcImpl;
import com.netease.nrtc.engine.rawapi.EngineConfig;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.RtcPrivatizationConfig;
import com.netease.nrtc.engine.rawapi.RtcServerAddresses;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.video.render.IVideoRender;

import java.util.List;

/**
 * NRtc接口
 */
public abstract class NRtc {


    /**
     * 创建一个NRtc实例
     *
     * @param context  上下文
     * @param appKey   应用的app key
     * @param callback 回调
     * @return NRtc对象
     * @throws Exception 相关异常
     */
    @Deprecated
    public static NRtc create(Context context, String appKey, NRtcCallback callback) throws Exception {
        EngineConfig config = new EngineConfig.Builder().build();
        return create(context, appKey, null, config, callback);
    }

    /**
     * 创建一个NRtc实例
     *
     * @param context   上下文
     * @param appKey    应用的app key
     * @param appSecret 应用的密钥
     * @param addresses 服务器地址配置，为null时使用私有化配置中的地址
     * @param callback  回调
     * @return NRtc对象
     * @throws Exception 相关异常
     */
    @Deprecated
    public static NRtc create(Context context, String appKey, String appSecret, NRtcServerAddresses addresses,
                              NRtcCallback callback) throws Exception {
        EngineConfig config = new EngineConfig.Builder().serverAddresses(filterToRtcServerAddress(addresses, context)).build();
        return create(context, appKey, appSecret, config, callback);
    }

    /**
     * 创建一个NRtc实例
     *
     * @param context   上下文
     * @param appKey    应用的app key
     * @param lowEnergy 低功耗模式
     * @param callback  回调
     * @return NRtc对象
     * @throws Exception 相关异常
     */
    @Deprecated
    public static NRtc create(Context context, String appKey, boolean lowEnergy, NRtcCallback callback) throws Exception {
        EngineConfig config = new EngineConfig.Builder()
                .lowEnergy(lowEnergy)
                .build();
        return create(context, appKey, null, config, callback);
    }

    /**
     * 创建一个NRtc实例
     *
     * @param context   上下文
     * @param appKey    应用的app key
     * @param appSecret 应用的密钥
     * @param lowEnergy 低功耗模式
     * @param addresses 服务器地址配置，为null时使用私有化配置中的地址
     * @param callback  回调
     * @return NRtc对象
     * @throws Exception 相关异常
     */
    @Deprecated
    public static NRtc create(Context context, String appKey, String appSecret,
                              boolean lowEnergy, NRtcServerAddresses addresses, NRtcCallback callback) throws Exception {
        EngineConfig config = new EngineConfig.Builder()
                .lowEnergy(lowEnergy)
                .serverAddresses(filterToRtcServerAddress(addresses, context))
                .build();
        return create(context, appKey, appSecret, config, callback);
    }

    /**
     * 创建一个NRtc实例
     *
     * @param context   上下文
     * @param appKey    应用的app key
     * @param appSecret 应用的密钥
     * @param lowEnergy 低功耗模式
     * @param osType    操作系统类型
     * @param addresses 服务器地址配置，为null时使用私有化配置中的地址
     * @param callback  回调
     * @return NRtc对象
     * @throws Exception 相关异常
     */
    @Deprecated
    public static NRtc create(Context context, String appKey, String appSecret,
                              boolean lowEnergy, int osType, NRtcServerAddresses addresses, NRtcCallback callback) throws Exception {
        EngineConfig config = new EngineConfig.Builder()
                .lowEnergy(lowEnergy)
                .osType(osType)
                .serverAddresses(filterToRtcServerAddress(addresses, context))
                .build();
        return create(context, appKey, appSecret, config, callback);
    }

    /**
     * 创建一个NRtc实例
     *
     * @param context   上下文
     * @param appKey    应用的app key
     * @param lowEnergy 低功耗模式
     * @param osType    操作系统类型
     * @param callback  回调
     * @return NRtc对象
     * @throws Exception 相关异常
     */
    @Deprecated
    public static NRtc create(Context context, String appKey, boolean lowEnergy, int osType, NRtcCallback callback) throws Exception {
        EngineConfig config = new EngineConfig.Builder()
                .lowEnergy(lowEnergy)
                .osType(osType)
                .build();
        return create(context, appKey, null, config, callback);
    }

    /**
     * 创建一个NRtc实例
     *
     * @param context   上下文
     * @param appKey    应用的app key
     * @param appSecret 应用的密钥
     * @param config    引擎配置
     * @param callback  回调
     * @return NRtc对象
     * @throws Exception 相关异常
     */
    public static NRtc create(Context context, String appKey, String appSecret, EngineConfig config, NRtcCallback callback) throws Exception {
        return new NRtcImpl(context, appKey, appSecret, callback, config);
    }

    /**
     * 设置频道场景，见{@link NRtcConstants.ChannelProfile}
     *
     * @param profile 频道场景
     * @return 调用结果
     */
    public abstract int setChannelProfile(int profile);

    /**
     * 设置视频质量调整策略，见{@link NRtcConstants.VideoQualityStrategy}
     *
     * @param quality 调整策略
     * @return 调用结果
     */
    public abstract int setVideoQualityStrategy(int quality);

    /**
     * 释放引擎实例，销毁底层资源。
     *
     * @return 调用结果
     * @throws IllegalStateException 引擎状态异常时抛出
     */
    public abstract int dispose() throws IllegalStateException;

    /**
     * 批量设置参数
     *
     * @param parameters 参数列表
     * @throws IllegalArgumentException 参数不合法时抛出
     */
    public abstract void setParameters(NRtcParameters parameters) throws IllegalArgumentException;

    /**
     * 设置参数{@link NRtcParameters}
     *
     * @param key   参数键
     * @param value 参数值
     * @param <T>   值的类型
     * @throws IllegalArgumentException 参数不合法时抛出
     */
    public abstract <T> void setParameter(NRtcParameters.Key<T> key, T value) throws IllegalArgumentException;

    /**
     * 获取engine的当前参数值
     *
     * @param keys 指定要获取的参数键
     * @return 参数集合
     */
    public abstract NRtcParameters getParameters(NRtcParameters keys);

    /**
     * 获取参数{@link NRtcParameters}
     *
     * @param key 参数键
     * @param <T> 值的类型
     * @return key对应的参数值
     */
    public abstract <T> T getParameter(NRtcParameters.Key<T> key);

    /**
     * 开启视频功能
     *
     * @return 调用结果
     */
    public abstract int enableVideo();

    /**
     * 关闭视频功能
     *
     * @return 调用结果
     */
    public abstract int disableVideo();

    /**
     * 开始视频预览
     *
     * @return 调用结果
     */
    public abstract int startVideoPreview();

    /**
     * 设置外部视频采集器
     *
     * @param capturer 外部视频采集对象
     * @return 调用结果
     */
    public abstract int setupVideoCapturer(IVideoCapturer capturer);

    /**
     * 加入频道
     *
     * @param token       鉴权使用的token
     * @param accountId   频道相关标识
     * @param inviteRtcId 用户id
     * @return 调用结果
     */
    public abstract int joinChannel(String token, String accountId, long inviteRtcId);

    /**
     * 停止视频预览。
     *
     * @return 调用结果
     */
    public abstract int stopVideoPreview();

    /**
     * 离开当前频道。
     *
     * @return 调用结果
     */
    public abstract int leaveChannel();

    /**
     * 设置用户角色，见{@link NRtcConstants.UserRole}
     *
     * @param type 角色
     * @return code状态
     */
    public abstract int setRole(int type);

    /**
     * 获取当前用户角色，见{@link NRtcConstants.UserRole}
     *
     * @return 角色
     */
    public abstract int getRole();

    /**
     * 静音/取消静音本地音频流
     *
     * @param mute：是否静音
     * @return 调用结果
     */
    public abstract int muteLocalAudioStream(boolean mute);

    /**
     * 本地音频流是否被静音
     *
     * @return true已静音
     */
    public abstract boolean localAudioStreamMuted();

    /**
     * 静音/取消静音某个远端用户的音频
     *
     * @param rtcId：远端用户id
     * @param mute：true静音，false取消静音
     * @return 调用结果
     */
    public abstract int muteRemoteAudioStream(long rtcId, boolean mute);

    /**
     * 静音/取消静音全部远端用户的音频
     *
     * @param mute：true静音， false取消静音
     * @return 调用结果
     */
    public abstract int muteAllRemoteAudioStream(boolean mute);

    /**
     * 远端用户音频是否被静音
     *
     * @param rtcId 远端用户id
     * @return true已静音
     */
    public abstract boolean remoteAudioStreamMuted(long rtcId);

    /**
     * 全部远端用户音频是否被静音
     *
     * @return true已静音
     */
    public abstract boolean allRemoteAudioStreamMuted();

    /**
     * 选择音频设备，见{@link NRtcConstants.AudioDevice}
     *
     * @param type：类型
     */
    public abstract void selectAudioDevice(int type);

    /**
     * 选择扬声器
     * true  : 选择扬声器
     * false : 取消扬声器
     *
     * @param enabled 扬声器选择
     * @return code状态
     */
    public abstract int setSpeaker(boolean enabled);

    /**
     * 检查扬声器是否打开
     *
     * @return 扬声器是否打开
     */
    public abstract boolean speakerEnabled();

    /**
     * 设置麦克风静音
     *
     * @param muted mute状态
     * @return code状态
     */
    public abstract int setMicrophoneMute(boolean muted);

    /**
     * 检查麦克风是否静音
     *
     * @return 是否静音
     */
    public abstract boolean isMicrophoneMute();

    /**
     * 设置本地视频渲染器
     *
     * @param render 渲染器
     * @param zOrder 图层顺序
     * @param mirror 左右镜像
     * @return code状态
     */
    public abstract int setupLocalVideoRenderer(IVideoRender render, int zOrder, boolean mirror);


    /**
     * 设置远端视频渲染器，对每个远端用户调用一次。
     *
     * @param render 渲染器
     * @param rtcId  用户的rtc id
     * @param zOrder 图层顺序
     * @param mirror 左右镜像
     * @return code状态
     */
    public abstract int setupRemoteVideoRenderer(IVideoRender render, long rtcId, int zOrder, boolean mirror);

    /**
     * 停止/开启本地视频发送。
     * @deprecated
     * @param mute：true停止发送，false开始发送
     */
    @Deprecated
    public abstract int muteLocalVideoStream(boolean mute);


    /**
     * 查看本地视频是否被静音
     *
     * @deprecated
     */
    @Deprecated
    public abstract boolean localVideoStreamMuted();

    /**
     * 停止/恢复单个远端视频流的接收
     *
     * @param rtcId：远端用户id
     * @param mute：true停止接收，false恢复接收
     * @deprecated
     */
    @Deprecated
    public abstract int muteRemoteVideoStream(long rtcId, boolean mute);

    /**
     * 查看远端视频是否被静音
     *
     * @param rtcId 对应的用户ID
     * @return true已经被禁，false正常
     * @deprecated
     */
    @Deprecated
    public abstract boolean remoteVideoStreamMuted(long rtcId);


    /**
     * 设置为主画面
     * @param rtcId 用户id
     * @param callback 房间服务器回调
     */
    public abstract void setAsMainArea(long rtcId, NRtcRoomServerCallback callback);

    /**
     * 预加载音效文件
     *
     * @param effectId 音效ID
     * @param path     音效文件路径
     */
    public abstract void preloadAudioEffect(int effectId, String path);

    /**
     * 播放指定音效文件
     *
     * @param effectId    音效ID
     * @param loopCount   循环次数
     * @param sendEnabled 是否发送音效
     * @param sendVolume  音效音量
     * @return 调用结果
     */
    public abstract int playAudioEffect(int effectId, int loopCount, boolean sendEnabled, float sendVolume);

    /**
     * 停止播放音效文件。
     *
     * @param effectId 音效ID
     * @return 调用结果
     */
    public abstract int stopPlayAudioEffect(int effectId);

    /**
     * 获取版本号
     */
    public static NRtcVersion version() {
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
     * 检查权限
     *
     * @param context 上下文
     * @return 权限检查结果
     */
    public static List<String> checkPermission(Context context) {
        return IRtcEngine.checkPermission(context);
    }

    /**
     * 通话评分反馈
     *
     * @param rate        评分
     * @param description 描述
     */
    public abstract void rate(int rate, String description);

    /**
     * 设置自动发布/订阅
     *
     * @param autoPublishVideo   自动发布视频
     * @param autoSubscribeVideo 自动订阅视频
     * @return 调用结果
     */
    public abstract int setAutoPublish(boolean autoPublishVideo, boolean autoSubscribeVideo);

    public abstract boolean isAutoPublishVideo();

    public abstract boolean isAutoSubscribeVideo();

    public abstract boolean isAutoSubscribeAudio();

    /**
     * 设置本地视频发布模式，见{@link NRtcConstants.Subscribe}
     *
     * @param model 发布模式
     * @return 调用结果
     */
    public abstract int setLocalVideoSimulcastModel(int model);

    public abstract int publishVideo();

    public abstract int unpublishVideo();

    /**
     * 订阅远端视频，见{@link NRtcConstants.Subscribe}
     *
     * @param rtcId     远端用户id
     * @param videoType 视频流类型
     * @return 调用结果
     */
    public abstract int subscribeVideo(long rtcId, int videoType);

    public abstract int unsubscribeVideo(long rtcId);

    public abstract int subscribeActiveAudio();

    public abstract int unsubscribeActiveAudio();

    /**
     * 引擎兼容初始化
     *
     * @param context 上下文
     */
    public static void initCompat(Context context) {
        IRtcEngine.initCompat(context);
    }

    /**
     * 设置发布回退选项，见{@link NRtcConstants.PublishFallbackOption}
     *
     * @param option 回退选项
     * @return 调用结果
     */
    public abstract int setPublishFallbackOption(int option);

    // 未传入地址时使用私有化配置中的服务器地址
    private static RtcServerAddresses filterToRtcServerAddress(NRtcServerAddresses addresses, Context context) {
        RtcServerAddresses serverAddresses;
        if (addresses != null) {
            serverAddresses = new RtcServerAddresses();
            serverAddresses.channelServer = addresses.channelServer;
            serverAddresses.compatServer = addresses.compatServer;
            serverAddresses.functionServer = addresses.functionServer;
            serverAddresses.netDetectServer = addresses.netDetectServer;
            serverAddresses.roomServer = addresses.roomServer;
            serverAddresses.statisticsServer = addresses.statisticsServer;
        } else {
            serverAddresses = RtcPrivatizationConfig.getServerAddress(context);
        }
        return serverAddresses;
    }
}
