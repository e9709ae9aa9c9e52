/*
 * Converts legacy android.hardware.Camera capability data into this library's own resolution and
 * frame-rate types, and answers facing queries by camera index. The methods are stateless static
 * utilities, and each list conversion builds a new list in the input order.
 */
package com.netease.nrtc.video.camera;

import android.hardware.Camera;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.VideoResolution;
import com.netease.nrtc.video.capture.CaptureFormat.FpsRange;

import java.util.ArrayList;
import java.util.List;

/**
 * 1.0版的相机工具类
 */
public class Camera1Helper {

    /**
     * Copies each width and height pair into a VideoResolution, keeping the camera's order and
     * duplicates.
     */
    static List<VideoResolution> toCameraSizes(List<Camera.Size> sizes) {
        List<VideoResolution> videoSizeList = new ArrayList<>();
        for (Camera.Size size : sizes) {
            videoSizeList.add(new VideoResolution(size.width, size.height));
        }
        return videoSizeList;
    }

    /**
     * Reads index 0 of each array as the lower bound and index 1 as the upper bound, passing the
     * values through without scaling. Each array must have at least two elements.
     */
    static List<FpsRange> toCameraFormats(List<int[]> rawFpsRanges) {
        List<FpsRange> fpsRanges = new ArrayList<>();
        for (int[] range : rawFpsRanges) {
            fpsRanges.add(new FpsRange(range[0], range[1]));
        }
        return fpsRanges;
    }

    public static int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    /**
     * Facing value 1 is Camera.CameraInfo.CAMERA_FACING_FRONT.
     */
    static boolean isFrontFacing(Camera.CameraInfo info) {
        return info.facing == 1;
    }

    /**
     * Indexes outside 0 to count-1 return false without querying the camera. Query failures are
     * logged and also return false, so false does not distinguish a back camera from an error.
     */
    public static boolean isFrontCamera(int cameraId) {
        if (cameraId >= 0 && cameraId < getNumberOfCameras()) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            try {
                Camera.getCameraInfo(cameraId, cameraInfo);
                return cameraInfo.facing == 1;
            } catch (Exception e) {
                Trace.logError("Camera1Helper_J", "getCameraInfo failed on index " + cameraId + " :" + e.getMessage());
                return false;
            }
        }
        return false;
    }
}
