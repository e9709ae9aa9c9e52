package com.netease.nrtc.sdk.video;

import android.hardware.Camera;

/**
 * 摄像头采集器的实现接口定义。<br/>
 * @see VideoCapturerFactory#createCameraCapturer
 */
public abstract class CameraCapturer extends IVideoCapturer {

    /**
     * 查询当前机器是否有多个摄像头。<br/>
     * 注意：这个方法并不需要先初始化，可以直接使用。
     */
    public static boolean hasMultipleCameras() {
        // This is static and queries Camera directly, so no capturer instance is needed. A device
        // with only one camera returns false.
        return Camera.getNumberOfCameras() > 1;
    }

    /**
     * The type is fixed here, so every camera subclass reports CAMERA.
     */
    @Override
    public Type getType() {
        return Type.CAMERA;
    }

    /**
     * 切换前后摄像头
     *
     * @return int 结果码
     */
    public abstract int switchCamera();

    /**
     * 根据指定焦点区域设置对焦和曝光
     *
     * @param x 焦点横坐标，以预览窗口左上角为起始点
     * @param y 焦点纵坐标，以预览窗口左上角为起始点
     */
    public abstract void setMeteringAreas(float x, float y);

    /**
     * 摄像头的缩放系数
     *
     * @param zoom 缩放系数
     */
    public abstract void setZoom(int zoom);

    /**
     * 设置摄像头是否开启闪光灯
     *
     * @param sense 是否开启闪光灯
     */
    public abstract int setFlash(boolean sense);

    /**
     * 获取摄像头的当前放大系数
     *
     * @return int 缩放系数
     */
    public abstract int getCurrentZoom();

    /**
     * 获得当前摄像头的最大放大系数
     *
     * @return int 最大缩放系数
     */
    public abstract int getMaxZoom();

}
