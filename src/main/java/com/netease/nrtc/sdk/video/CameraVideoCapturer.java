package com.netease.nrtc.sdk.video;

/**
 * Adds camera controls to the base capturer. setFlash and switchCamera return a result code for
 * the caller to check, and getMaxZoom reports the largest zoom value for the current camera.
 */
public abstract class CameraVideoCapturer extends IVideoCapturer {

    /**
     * 设置镜头焦距
     *
     * @param zoom 焦距
     */
    public abstract void setZoom(int zoom);

    /**
     * 获取当前镜头焦距
     *
     * @return 当前焦距
     */
    public abstract int getCurrentZoom();

    /**
     * 获取当前镜头最大的焦距
     *
     * @return 最大焦距
     */
    public abstract int getMaxZoom();

    /**
     * 获取当前Camera 对应的配置
     *
     * @return 配置对象
     */
    public abstract Object getCurrentConfig();

    /**
     * 是否设置打开闪光灯
     *
     * @param on if true
     * @return 结果码
     */
    public abstract int setFlash(boolean on);

    /**
     * 切换正反摄像头
     *
     * @return 结果码
     */
    public abstract int switchCamera();

    /**
     * 是否支持多摄像头Camera
     *
     * @return 如果true 标识支持
     */
    public abstract boolean hasMultipleCameras();

    /**
     * 设置测光区域
     *
     * @param x 横向
     * @param y 纵向
     */
    public abstract void setMeteringAreas(float x, float y);

    /**
     * 设置对焦
     *
     * @param x 横向
     * @param y 纵向
     */
    public abstract void setFocusAreas(float x, float y);
}
