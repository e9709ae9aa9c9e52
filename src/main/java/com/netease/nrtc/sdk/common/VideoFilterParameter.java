package com.netease.nrtc.sdk.common;

/**
 * 视频滤镜参数: how a captured frame stands when it is handed to the app's filter.
 */
public class VideoFilterParameter {
    /** 显示需要的旋转角度 */
    public int displayRotation;
    /** 帧的旋转角度 */
    public int frameRotation;
    /** 外部是否需要镜像 */
    public boolean isExternalMirror;
    /** 内部是否已经镜像 */
    public boolean isInternalMirrored;
}
