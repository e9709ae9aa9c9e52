package com.netease.nrtc.video.render;

import com.netease.yunxin.base.annotation.Keep;

/**
 * 视频帧渲染信息
 */
@Keep
public interface RendererEvents {
    /**
     * 首帧视频渲染回调
     */
    void onFirstFrameRendered();

    /**
     * 视频帧尺寸变化回调
     *
     * @param width    视频帧宽
     * @param height   视频帧高
     * @param rotation 视频顺时针旋转角度
     */
    void onFrameResolutionChanged(int width, int height, int rotation);

    /**
     * 渲染帧率回调
     *
     * @param fps 渲染帧率
     */
    void onRenderFps(int fps);
}
