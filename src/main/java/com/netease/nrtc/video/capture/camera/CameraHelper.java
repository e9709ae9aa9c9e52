/*
 * Static helpers for the android.hardware.Camera API: they convert its preview size and fps-range
 * lists into the SDK's own Size and FpsRange types, and test whether a camera faces the front.
 */
package com.netease.nrtc.video.capture.camera;

import android.hardware.Camera;

import com.netease.nrtc.base.Size;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.video.capture.CaptureFormat.FpsRange;

import java.util.ArrayList;
import java.util.List;

public final class CameraHelper {

    /**
     * Copies each width and height into a new list in the same order; a null input list throws
     * NullPointerException from the for-each loop.
     */
    static List<Size> toSizeList(List<Camera.Size> sizes) {
        List<Size> list = new ArrayList<Size>();
        for (Camera.Size size : sizes) {
            list.add(new Size(size.width, size.height));
        }
        return list;
    }

    /**
     * Elements 0 and 1 of each range array become the two FpsRange arguments in that order; an
     * array shorter than two elements throws ArrayIndexOutOfBoundsException.
     */
    static List<FpsRange> toRangeList(List<int[]> ranges) {
        List<FpsRange> list = new ArrayList<FpsRange>();
        for (int[] range : ranges) {
            list.add(new FpsRange(range[0], range[1]));
        }
        return list;
    }

    static boolean isFrontFacing(Camera.CameraInfo info) {
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * Unlike isFrontFacing, this takes an id and checks it against getNumberOfCameras first, so an
     * id such as -1 returns false without querying; any exception from getCameraInfo is logged and
     * also yields false.
     */
    public static boolean isFrontCamera(int cameraId) {
        if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) {
            return false;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(cameraId, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return true;
            }
            return false;
        } catch (Exception e) {
            Trace.error("Camera1Helper_J", "getCameraInfo failed on index " + cameraId + " :" + e.getMessage());
            return false;
        }
    }
}
