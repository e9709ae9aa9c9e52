package com.netease.nrtc.sdk.video;

import android.content.Intent;
import android.media.projection.MediaProjection;

import com.netease.nrtc.monitor.d;
import com.netease.nrtc.video.b.a.a.g;
import com.netease.nrtc.video.b.a.a.i;

import java.io.IOException;

public class VideoCapturerFactory {

    /**
     * 创建原生 Camera1 | Camera2 摄像头采集器
     *
     * @param useFront 是否前置相机
     * @return 原生 Camera1 | Camera2 CameraVideoCapturer
     * @deprecated use {@link #createCameraPolicyCapturer(boolean)}
     */
    @Deprecated
    public static CameraVideoCapturer createCameraCapturer(boolean useFront) {
        // public api log
        d.a(useFront ? d.ah : d.O);
        // Uses the two-argument constructor with false, unlike the Camera1 and Camera2 factories,
        // which pass an explicit type and enableHw.
        return new i(useFront, false);
    }

    /**
     * 创建使用策略的Camera1 | Camera2 摄像头采集器
     *
     * @param useFront 是否前置相机
     * @return 原生 Camera1 | Camera2 CameraVideoCapturer
     */
    public static CameraVideoCapturer createCameraPolicyCapturer(boolean useFront) {
        // public api log
        d.a(useFront ? d.ah : d.O);
        // Builds g instead of i; both are returned as CameraVideoCapturer.
        return new g(useFront);
    }

    /**
     * 创建原生 Camera1 摄像头采集器
     *
     * @param useFront 是否前置相机
     * @return 原生 Camera1 CameraVideoCapturer
     */
    public static CameraVideoCapturer createCamera1Capturer(boolean useFront, boolean enableHw) {
        // public api log
        d.a(useFront ? d.ah : d.O);
        // Camera1 and Camera2 differ only in the Type passed; enableHw is forwarded as given.
        return new i(useFront, IVideoCapturer.Type.CAMERA1, enableHw);
    }

    /**
     * 创建原生 Camera2 摄像头采集器
     *
     * @param useFront 是否前置相机
     * @return 原生 Camera2 CameraVideoCapturer
     */
    public static CameraVideoCapturer createCamera2Capturer(boolean useFront, boolean enableHw) {
        // public api log
        d.a(useFront ? d.ah : d.O);
        return new i(useFront, IVideoCapturer.Type.CAMERA2, enableHw);
    }

    /**
     * 创建文件采集器
     *
     * @param inputFile 待采集的文件
     * @return 本地文件采集器
     * @throws IOException 文件无法读取时
     */
    public static FileVideoCapturer createFileVideoCapturer(String inputFile)
            throws IOException {
        // Any IOException from the FileVideoCapturer constructor reaches the caller unchanged.
        return new FileVideoCapturer(inputFile);
    }

    /**
     * 创建屏幕采集器
     *
     * @param mediaProjectionPermissionResultData 媒体投影权限
     * @param mediaProjectionCallback             投影的回调
     * @return 屏幕分享采集器
     */
    public static ScreenVideoCapturer createScreenVideoCapturer(Intent mediaProjectionPermissionResultData,
                                                                MediaProjection.Callback mediaProjectionCallback) {
        // The permission result Intent and callback are passed straight through. The screen and
        // file factories skip the API logging that the camera factories do.
        return new ScreenVideoCapturer(mediaProjectionPermissionResultData, mediaProjectionCallback);
    }
}
