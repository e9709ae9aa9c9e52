/*
 * Both factory methods return a new Camera1Capturer, so the Lollipop-targeted
 * createCamera2Capturer yields the same capturer type.
 */
package com.netease.nrtc.sdk.video;

import android.annotation.TargetApi;
import android.os.Build;

import com.netease.nrtc.video.camera.focus.Camera1Capturer;

public class VideoCapturerFactory {

    /**
     * 创建一个摄像头采集执行器
     */
    public static CameraCapturer createCameraCapturer() {
        return new Camera1Capturer();
    }

    /**
     * 创建一个摄像头采集执行器
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static CameraCapturer createCamera2Capturer() {
        return new Camera1Capturer();
    }
}
