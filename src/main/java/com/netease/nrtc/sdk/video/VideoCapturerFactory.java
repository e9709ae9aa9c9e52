/*
 * Static creators for the SDK's video sources. Each camera creator reports BACK_CAMERA_DEFAULT to
 * CameraMonitor when the front camera is not preferred, then builds the capturer. The file and
 * screen creators pass their arguments straight to their constructors.
 */
package com.netease.nrtc.sdk.video;

import android.content.Intent;
import android.media.projection.MediaProjection;

import com.netease.nrtc.monitor.CameraMonitor;
import com.netease.nrtc.video.capture.FileVideoCapturer;
import com.netease.nrtc.video.capture.ScreenVideoCapturer;

import java.io.IOException;

public class VideoCapturerFactory {

    /**
     * 自动选择camera1或camera2模式
     * @param defaultFacingFront 前置优先
     * @deprecated camera采集已经被推荐升级到
     * {@link VideoCapturerFactory#createCamera2Capturer(boolean, boolean)}} or
     * {@link VideoCapturerFactory#createCamera1Capturer(boolean, boolean)}}
     */
    @Deprecated
    public static CameraVideoCapturer createCameraCapturer(boolean defaultFacingFront) {
        if (!defaultFacingFront) {
            CameraMonitor.report(CameraMonitor.BACK_CAMERA_DEFAULT);
        }
        // Lets CameraXCapture pick Camera2 when supported, with buffer rather than texture
        // capture.
        return new CameraXCapture(defaultFacingFront, false);
    }

    public static CameraVideoCapturer createCameraPolicyCapturer(boolean defaultFacingFront) {
        if (!defaultFacingFront) {
            CameraMonitor.report(CameraMonitor.BACK_CAMERA_DEFAULT);
        }
        return new CameraPolicyCapturer(defaultFacingFront);
    }

    public static CameraVideoCapturer createCamera1Capturer(boolean defaultFacingFront, boolean captureToTexture) {
        if (!defaultFacingFront) {
            CameraMonitor.report(CameraMonitor.BACK_CAMERA_DEFAULT);
        }
        return new CameraXCapture(defaultFacingFront, IVideoCapturer.Type.CAMERA1, captureToTexture);
    }

    public static CameraVideoCapturer createCamera2Capturer(boolean defaultFacingFront, boolean captureToTexture) {
        if (!defaultFacingFront) {
            CameraMonitor.report(CameraMonitor.BACK_CAMERA_DEFAULT);
        }
        // A CAMERA2 request still yields Camera1 when the device or configuration does not support
        // Camera2.
        return new CameraXCapture(defaultFacingFront, IVideoCapturer.Type.CAMERA2, captureToTexture);
    }

    public static FileVideoCapturer createFileVideoCapturer(String file) throws IOException {
        // Declares IOException, which the FileVideoCapturer constructor can throw for the given
        // path.
        return new FileVideoCapturer(file);
    }

    public static ScreenVideoCapturer createScreenVideoCapturer(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        return new ScreenVideoCapturer(mediaProjectionPermissionResultData, mediaProjectionCallback);
    }
}
