/*
 * Static video helpers: rotation codes to degrees, buffer sizes per format code, display size and
 * rotation via WindowManager, scaling codes to RenderCommon types, and aligned output resolutions.
 * Rotation caching works in step with setMonitorWindowOrientation and resetDisplayRotationCache,
 * which stamp the time that getDisplayRotation measures from. One mutable static alignment feeds
 * calcTargetSize, calcAspectFitSize and alignDown, so setAlignment changes all their later
 * results.
 */
package com.netease.nrtc.utility.video;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.WindowManager;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.VideoResolution;
import com.netease.yunxin.base.annotation.Keep;
import com.netease.nrtc.video.render.RenderCommon;

@Keep
public class VideoUtils {

    /**
     * Codes 0 to 3 map to 0, 90, 180 and 270 degrees; any other value hits the default branch and
     * yields 0.
     */
    public static int rotationToDegrees(int rotation) {
        switch (rotation) {
            default:
            case 0:
                return 0;
            case 1:
                return 90;
            case 2:
                return 180;
            case 3:
                return 270;
        }
    }

    /**
     * Returns 0 for an unlisted format code. The first group adds a full-size plane and two planes
     * of half width and half height rounded up: 640x480 gives 307200 + 76800 + 76800 = 460800, and
     * 3x3 gives 9 + 4 + 4 = 17.
     */
    @Keep
    public static int calcBufferSize(int fmt, int width, int height) {
        int size = 0;

        switch (fmt) {
            case 1:
            case 2:
            case 10:
            case 13:
            case 14:
            case 999: {
                final int strideY = width;
                final int strideU = ((width + 1) >> 1);
                final int strideV = strideU;
                final int sizeY = strideY * height;
                final int sizeU = strideU * ((height + 1) >> 1);
                final int sizeV = strideV * ((height + 1) >> 1);
                size = sizeY + sizeU + sizeV;
            }
            break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 35: {
                size = width * height * 2;
            }
            break;
            case 5: {
                size = width * height * 4;
            }
            break;
            case 15: {
                size = width * height * 4;
            }
            break;
            case 3: {
                size = width * height * 3;
            }
            break;
            default:
                break;
        }

        return size;
    }

    /**
     * -1 means nothing is cached, so getDisplayRotation queries the display.
     */
    private static volatile int cachedRotation = -1;
    private static volatile boolean monitorWindowOrientation = false;
    /**
     * Long.MAX_VALUE makes the elapsed time negative, so no cached value is served until
     * resetDisplayRotationCache stamps a real time.
     */
    private static volatile long rotationTimestamp = Long.MAX_VALUE;

    /**
     * 获取屏幕旋转角度，开启旋转监听之后可返回缓存的角度
     *
     * @return 屏幕旋转角度, values:0, 90, 180, 270
     */
    public static int getDisplayRotation(Context context) {
        final int MONITOR_WINDOW_ORIENTATION_THRESHOLD = 2000;
        int cached = cachedRotation;
        // Cached degrees are returned only if one exists, monitoring is on and over 2000 ms have
        // passed since the last reset; before then every call reads the display and refreshes the
        // cache.
        if (cached != -1 && monitorWindowOrientation &&
                System.currentTimeMillis() - rotationTimestamp > MONITOR_WINDOW_ORIENTATION_THRESHOLD) {
            return cached;
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        int degrees = rotationToDegrees(rotation);
        cachedRotation = degrees;
        return degrees;
    }

    /**
     * Turning monitoring on resets the cache, opening a new two-second window of fresh reads.
     */
    public static void setMonitorWindowOrientation(boolean monitor) {
        monitorWindowOrientation = monitor;
        if (monitorWindowOrientation) {
            resetDisplayRotationCache();
        }
        Trace.logInfo("VideoUtils", "enableMonitorWindowOrientation, monitor = " + monitor);
    }

    public static void resetDisplayRotationCache() {
        rotationTimestamp = System.currentTimeMillis();
        cachedRotation = -1;
        Trace.logInfo("VideoUtils", "restDisplayRotationTime, time = " + rotationTimestamp);
    }

    /**
     * @return 当前显示区域的大小
     */
    public static Rect getDisplayRect(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);

        int width = point.x;
        int height = point.y;

        return new Rect(0, 0, width, height);
    }

    /**
     * @param code 上层定义的缩放模式
     * @return {@link RenderCommon.ScalingType} 的缩放模式
     */
    public static RenderCommon.ScalingType toScalingType(int code) {
        // Code 2 and every unknown code both map to balanced.
        RenderCommon.ScalingType scalingType;

        switch (code) {
            case 0:
                scalingType = RenderCommon.ScalingType.SCALE_ASPECT_FIT;
                break;
            case 1:
                scalingType = RenderCommon.ScalingType.SCALE_ASPECT_FILL;
                break;
            case 2:
                scalingType = RenderCommon.ScalingType.SCALE_ASPECT_BALANCED;
                break;
            default:
                scalingType = RenderCommon.ScalingType.SCALE_ASPECT_BALANCED;
                break;
        }

        return scalingType;
    }

    /**
     * 计算缩放后的分辨率
     *
     * @param width       原始宽度
     * @param height      原始高度
     * @param scaleFactor 上层定义得到缩放因子
     * @return 经过对齐和缩放处理的{@see:VideoResolution}
     */
    public static VideoResolution calcTargetSize(int width, int height, int scaleFactor) {
        // Factor 0 keeps the source size; otherwise edges are counted in alignment units and cut
        // to the largest multiple of the code's ratio that fits. Example at alignment 4: 1000x700
        // with factor 2 gives 250x175 units, landscape so ratio fields 3 and 4; 250/4 = 62, 175/3
        // = 58, and 58 gives 232x174 units, so 928x696.
        int targetWidth = 0;
        int targetHeight = 0;

        if (scaleFactor == 0) {
            targetWidth = width;
            targetHeight = height;
        } else {
            int widthInRsu = width / alignment;
            int heightInRsu = height / alignment;
            // Equal edges count as portrait; the ratio pair keeps the result's long edge on the
            // source's long axis.
            boolean isPortrait = heightInRsu >= widthInRsu;

            int ratioWidthInRsu = 0;
            int ratioHeightInRsu = 0;

            switch (scaleFactor) {
                case 2: {
                    ratioWidthInRsu = isPortrait ? 4 : 3;
                    ratioHeightInRsu = isPortrait ? 3 : 4;
                }
                break;
                case 3: {
                    ratioWidthInRsu = isPortrait ? 3 : 2;
                    ratioHeightInRsu = isPortrait ? 2 : 3;
                }
                break;
                case 5: {
                    ratioWidthInRsu = isPortrait ? 16 : 10;
                    ratioHeightInRsu = isPortrait ? 10 : 16;
                }
                break;
                case 1: {
                    ratioWidthInRsu = isPortrait ? 16 : 9;
                    ratioHeightInRsu = isPortrait ? 9 : 16;
                }
                break;
                case 6: {
                    ratioWidthInRsu = isPortrait ? 9 : 8;
                    ratioHeightInRsu = isPortrait ? 8 : 9;
                }
                break;
                case 4: {
                    ratioWidthInRsu = 1;
                    ratioHeightInRsu = 1;
                }
                break;
                default:
                    break;
            }

            // An unlisted factor leaves both ratios 0 and skips the crop, so the size is only
            // aligned down. Width units pair with ratioHeightInRsu and height units with
            // ratioWidthInRsu.
            if (ratioWidthInRsu * ratioHeightInRsu != 0) {
                int maxWidthInRsu = widthInRsu / ratioHeightInRsu;
                int maxHeightInRsu = heightInRsu / ratioWidthInRsu;
                int maxScaleFactor = Math.min(maxHeightInRsu, maxWidthInRsu);

                widthInRsu = maxScaleFactor * ratioHeightInRsu;
                heightInRsu = maxScaleFactor * ratioWidthInRsu;
            }

            targetWidth = widthInRsu * alignment;
            targetHeight = heightInRsu * alignment;

            // A source too small for one ratio step gives a zero edge, and the original size is
            // used instead.
            if (targetWidth * targetHeight == 0) {
                targetWidth = width;
                targetHeight = height;
            }
        }

        return new VideoResolution(targetWidth, targetHeight);
    }

    /**
     * @param width        源宽度
     * @param height       源高度
     * @param targetWidth  目标宽度
     * @param targetHeight 目标高度
     * @return 目标分辨率
     */
    public static VideoResolution calcAspectFitSize(int width, int height, int targetWidth, int targetHeight) {
        if (width * height * targetWidth * targetHeight == 0) {
            return new VideoResolution(width, height);
        }

        int minSourceEdge = Math.min(width, height);
        int maxSourceEdge = Math.max(width, height);

        int minTargetEdge = Math.min(targetWidth, targetHeight);
        int maxTargetEdge = Math.max(targetWidth, targetHeight);

        int h = 0;
        int w = 0;

        // The edge pair with the larger source-to-target ratio pins to its target edge and the
        // other is scaled by the source aspect, both aligned down. At alignment 4, 1920x1080 into
        // 640x640 compares 3.0 with 1.6875, giving 640 and 640*1080/1920 = 360.
        if (maxSourceEdge * 1.0F / maxTargetEdge > minSourceEdge * 1.0F / minTargetEdge) {
            h = alignDown(maxTargetEdge);
            w = alignDown(maxTargetEdge * 1.0f * minSourceEdge / maxSourceEdge);
        } else {
            h = alignDown(minTargetEdge * 1.0f * maxSourceEdge / minSourceEdge);
            w = alignDown(minTargetEdge);
        }

        // h holds the long edge, so landscape sources get it as width and portrait or square
        // sources as height.
        return width > height ? new VideoResolution(h, w) : new VideoResolution(w, h);
    }

    // 分辨率允许的对齐方式
    private static int alignment = 4;

    /**
     * 设置分辨率对齐
     */
    public static void setAlignment(int alignment) {
        VideoUtils.alignment = alignment;
    }

    public static int getDefaultAlignment() {
        // Returns the initial alignment, not the value set by setAlignment.
        return 4;
    }

    /**
     * 下对齐
     */
    public static int alignDown(double area) {
        // With alignment 4, 363.7 becomes floor(90.925) = 90 units, so 360.
        return alignment * (int) (Math.floor(area / alignment));
    }
}
