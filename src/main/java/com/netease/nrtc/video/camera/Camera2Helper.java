/*
 * Reads camera2 CameraCharacteristics into this library's resolution and frame-rate types, and
 * picks the camera ids to expose. getFpsScale and toFpsRanges work together: the scale from the
 * first is the multiplier passed to the second, so ranges come out in one unit whatever the device
 * reports. getSupportedSizes filters output sizes for legacy-level devices on older releases.
 * getCameraIds reduces the device's camera list to one front camera, one back camera and every
 * external camera.
 */
package com.netease.nrtc.video.camera;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.util.Range;
import android.util.Size;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.VideoResolution;
import com.netease.nrtc.video.capture.CaptureFormat.FpsRange;

import java.util.ArrayList;
import java.util.List;

/**
 * 2.0相机工具类
 */
public class Camera2Helper {

    /**
     * Decides the multiplier from the first range's upper bound only. For example, [15, 30] gives
     * 1000, so toFpsRanges yields 15000..30000, while [15000, 30000] gives 1. An empty array also
     * returns 1000.
     */
    static int getFpsScale(Range<Integer>[] ranges) {
        if (ranges.length == 0) {
            return 1000;
        }
        int max = ranges[0].getUpper().intValue();
        return max < 1000 ? 1000 : 1;
    }

    /**
     * Sizes come from the outputs for SurfaceTexture. On devices below API 22 at hardware level 2
     * (LEGACY), only sizes with the same aspect ratio as the sensor's active array are kept.
     */
    static List<VideoResolution> getSupportedSizes(CameraCharacteristics cameraCharacteristics) {
        StreamConfigurationMap scMap = (StreamConfigurationMap) cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        int level = ((Integer) cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)).intValue();
        Size[] sizes = scMap.getOutputSizes(SurfaceTexture.class);
        Rect activeArraySize = (Rect) cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        List<VideoResolution> videoSizeList = toSizeList(sizes);
        if (Build.VERSION.SDK_INT < 22 && level == 2) {
            List<VideoResolution> filterVideoSizeList = new ArrayList<>();
            for (VideoResolution videoSize : videoSizeList) {
                // The cross-multiplication compares aspect ratios without division. For a
                // 4000x3000 array, 640x480 gives 1,920,000 on both sides and is kept, while
                // 1280x720 gives 2,880,000 against 3,840,000 and is dropped.
                if (activeArraySize.width() * videoSize.getHeight() == activeArraySize.height() * videoSize.getWidth()) {
                    filterVideoSizeList.add(videoSize);
                }
            }
            return filterVideoSizeList;
        }
        return videoSizeList;
    }

    private static List<VideoResolution> toSizeList(Size[] sizes) {
        List<VideoResolution> videoSizeList = new ArrayList<>();
        for (Size size : sizes) {
            videoSizeList.add(new VideoResolution(size.getWidth(), size.getHeight()));
        }
        return videoSizeList;
    }

    /**
     * Multiplies both bounds by fpsUnitFactor, which is normally the value from getFpsScale.
     */
    static List<FpsRange> toFpsRanges(Range<Integer>[] ranges, int fpsUnitFactor) {
        List<FpsRange> fpsRanges = new ArrayList<>();
        for (Range<Integer> range : ranges) {
            fpsRanges.add(new FpsRange(range.getLower().intValue() * fpsUnitFactor, range.getUpper().intValue() * fpsUnitFactor));
        }
        return fpsRanges;
    }

    /**
     * LENS_FACING 0 is front, 1 is back and 2 is external. Only the first front and first back id
     * in the device's order are kept, but every external id is added. The counters still count
     * every camera and are only logged. A camera access or permission failure returns null instead
     * of a partial list.
     */
    static ArrayList<String> getCameraIds(CameraManager cameraManager) {
        int frontCameraCount = 0;
        int backCameraCount = 0;
        int externalCameraCount = 0;
        boolean isFrontFirst = true;
        boolean isBackFirst = true;
        ArrayList<String> cameraIdList = new ArrayList<>();
        try {
            String[] cameraIds = cameraManager.getCameraIdList();
            for (String cameraId : cameraIds) {
                Integer facing = (Integer) cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING);
                switch (facing.intValue()) {
                    case 0:
                        if (isFrontFirst) {
                            cameraIdList.add(cameraId);
                            isFrontFirst = false;
                        }
                        frontCameraCount++;
                        break;
                    case 1:
                        if (isBackFirst) {
                            cameraIdList.add(cameraId);
                            isBackFirst = false;
                        }
                        backCameraCount++;
                        break;
                    case 2:
                        cameraIdList.add(cameraId);
                        externalCameraCount++;
                        break;
                    default:
                        Trace.logWarn("Camera2Helper", "unknown Camera facing: " + facing);
                        break;
                }
            }
        } catch (SecurityException ex2) {
            ex2.printStackTrace();
            Trace.logError("Camera2Helper", "getCamera characteristics failed");
            return null;
        } catch (CameraAccessException ex3) {
            ex3.printStackTrace();
            Trace.logError("Camera2Helper", "getCamera characteristics failed");
            return null;
        }
        Trace.logInfo("Camera2Helper", "frontCameraCount: " + frontCameraCount + " backCameraCount " + backCameraCount + " externalCameraCount " + externalCameraCount);
        return cameraIdList;
    }
}
