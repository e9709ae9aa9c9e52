package com.netease.nrtc.sdk;

import com.netease.nrtc.sdk.toolbox.ScreenLocker;

/**
 * Chainable options. Proximity, crop, rotate and front camera default to true, server recording to
 * false, and quality to 0.
 */
public class NRtcOptional {
    private boolean mAutoCallProximity = true;
    private ScreenLocker mScreenLocker = null;
    private boolean mAutoVideoCrop = true;
    private boolean mAutoVideoRotate = true;
    private boolean mServerRecordAudio = false;
    private boolean mServerRecordVideo = false;
    private boolean mDefaultFrontCamera = true;
    private int mVideoQuality = 0;

    /**
     * 音频通话时，是否使用proximity（靠近屏幕时黑屏）功能
     *
     * @param auto proximity（靠近屏幕时黑屏）功能开关，默认为true
     * @return 当前 NRtcOptional 实例
     */
    public NRtcOptional enableCallProximity(boolean auto) {
        mAutoCallProximity = auto;
        // Returning this lets setter calls be chained in a single expression.
        return this;
    }

    /**
     * 过大的视频原始输入，是否对其进行裁剪
     *
     * @param auto 视频自动裁剪功能开关，默认为true
     * @return 当前 NRtcOptional 实例
     */
    public NRtcOptional enableVideoCrop(boolean auto) {
        mAutoVideoCrop = auto;
        return this;
    }

    /**
     * 保持本地视频画面方向和屏幕方向一致，是否对其进行旋转
     *
     * @param auto 视频自动旋转功能开关，默认为true
     * @return 当前 NRtcOptional 实例
     */
    public NRtcOptional enableVideoRotate(boolean auto) {
        mAutoVideoRotate = auto;
        return this;
    }

    /**
     * 是否开启服务器端录制音频
     *
     * @param record 录制音频功能开关，默认为false
     * @return 当前 NRtcOptional 实例
     */
    public NRtcOptional enableServerRecordAudio(boolean record) {
        mServerRecordAudio = record;
        return this;
    }

    /**
     * 是否开启服务器端录制视频
     *
     * @param record 录制视频功能开关，默认为false
     * @return 当前 NRtcOptional 实例
     */
    public NRtcOptional enableServerRecordVideo(boolean record) {
        mServerRecordVideo = record;
        return this;
    }

    /**
     * 设置屏幕锁
     *
     * @param lock 屏幕锁, 默认为null，表示不使用屏幕锁功能
     * @return 当前 NRtcOptional 实例
     */
    public NRtcOptional setScreenLocker(ScreenLocker lock) {
        // Passing null turns the screen locker off.
        mScreenLocker = lock;
        return this;
    }

    /**
     * 设置本地摄像头默认选择
     *
     * @param front 默认选择前置摄像头，默认为true
     * @return 当前 NRtcOptional 实例
     */
    public NRtcOptional setDefaultFrontCamera(boolean front) {
        mDefaultFrontCamera = front;
        return this;
    }

    /**
     * 设置视频画质
     *
     * @param quality 画质，取值0到3，超出范围时使用0
     * @return 当前 NRtcOptional 实例
     */
    public NRtcOptional setVideoQuality(int quality) {
        // Out-of-range values are replaced rather than rejected. For example, 5 or -1 becomes 0,
        // while 0 to 3 are kept as given.
        if (quality < 0 || quality > 3) {
            quality = 0;
        }
        mVideoQuality = quality;
        return this;
    }

    public boolean autoCallProximity() {
        return mAutoCallProximity;
    }

    public boolean videoAutoCrop() {
        return mAutoVideoCrop;
    }

    public boolean videoAutoRotate() {
        return mAutoVideoRotate;
    }

    public boolean serverRecordAudio() {
        return mServerRecordAudio;
    }

    public boolean serverRecordVideo() {
        return mServerRecordVideo;
    }

    /**
     * This is null unless setScreenLocker was given a view.
     */
    public ScreenLocker screenLocker() {
        return mScreenLocker;
    }

    public boolean defaultFrontCamera() {
        return mDefaultFrontCamera;
    }

    public int videoQuality() {
        return mVideoQuality;
    }
}
