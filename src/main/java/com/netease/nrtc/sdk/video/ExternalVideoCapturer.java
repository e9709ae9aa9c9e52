package com.netease.nrtc.sdk.video;

import com.netease.nrtc.video.capture.ObserverVideoCapturer;

/**
 * <p>
 * 使用外部视频采集时需要继承本类，并正确实现方法
 * <br>
 * {@link #startCapture(int, int, int)} <br>
 * {@link #stopCapture()} <br>
 * {@link #changeCaptureFormat(int, int, int)} <br>
 * {@link #dispose()}
 * <br>
 * 通过 {@link VideoCapturerObserver} 传入采集的数据
 */
public abstract class ExternalVideoCapturer extends ObserverVideoCapturer {

    /**
     * @param width     视频宽
     * @param height    视频高
     * @param framerate 视频帧率
     */
    @Override
    public abstract void startCapture(int width, int height, int framerate);

    /**
     * 保证当Capturer已经停止后本接口返回
     */
    @Override
    public abstract void stopCapture() throws InterruptedException;

    /**
     * 改变采集格式
     * @param width     视频宽
     * @param height    视频高
     * @param framerate 视频帧率
     */
    @Override
    public abstract void changeCaptureFormat(int width, int height, int framerate);

    /**
     * 销毁
     */
    @Override
    public abstract void dispose();
}
