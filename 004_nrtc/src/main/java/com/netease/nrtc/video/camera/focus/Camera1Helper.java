/*
 * Static helpers that turn android.hardware.Camera data into this package's own types: camera
 * sizes become Size objects, int-pair ranges become RegionPoint objects, and camera info is
 * checked for front facing. isFrontCamera looks up a camera id and turns an out-of-range id or any
 * lookup exception into false.
 */
package com.netease.nrtc.video.camera.focus;

import android.hardware.Camera;

import com.netease.nrtc.base.Size;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.video.camera.CaptureRegion.RegionPoint;

import java.util.ArrayList;
import java.util.List;

public final class Camera1Helper {
    static List<Size> convertSizes(List<Camera.Size> list) {
        List<Size> result = new ArrayList<>();
        for (Camera.Size size : list) {
            result.add(new Size(size.width, size.height));
        }
        return result;
    }

    static List<RegionPoint> convertRanges(List<int[]> list) {
        List<RegionPoint> result = new ArrayList<>();
        for (int[] range : list) {
            // Each array must hold at least two elements; only indices 0 and 1 are read.
            result.add(new RegionPoint(range[0], range[1]));
        }
        return result;
    }

    static boolean isFrontFacing(Camera.CameraInfo info) {
        // 1 is the platform's CAMERA_FACING_FRONT value.
        return info.facing == 1;
    }

    public static boolean isFrontCamera(int id) {
        if (id < 0 || id >= Camera.getNumberOfCameras()) {
            return false;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(id, info);
            return Camera1Helper.isFrontFacing(info);
        } catch (Exception e) {
            Trace.error("Camera1Helper_J", "getCameraInfo failed on index " + id + " :" + e.getMessage());
            return false;
        }
    }
}
