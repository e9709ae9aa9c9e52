/*
 * Declares a renderer base whose subclasses must supply initialize and onFrame. release only
 * defers to the parent, and snapshot turns down every request by returning false unless it is
 * overridden.
 */
package com.netease.nrtc.sdk.video;

import com.netease.nrtc.video.ISnapshooter;
import com.netease.nrtc.video.render.IExternalVideoRender;

public abstract class ExternalVideoRender extends IExternalVideoRender {

    @Override
    public void release() {
        super.release();
    }

    // 初始化
    @Override
    public abstract boolean initialize();

    /**
     * 需要渲染的关键回调
     *
     * @param videoFrame 渲染帧数据
     */
    @Override
    public abstract void onFrame(VideoFrame videoFrame);

    /**
     * 对当前正在渲染连续帧取实时快照
     *
     * @param snapshooter 快照回调接口实例
     * @return 是否接收该快照任务
     */
    @Override
    public boolean snapshot(ISnapshooter snapshooter) {
        return false;
    }
}
