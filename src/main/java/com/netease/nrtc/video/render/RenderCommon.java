package com.netease.nrtc.video.render;

import android.graphics.Matrix;
import android.graphics.Point;
import android.view.View;

/**
 * Layout and matrix helpers shared by the renderers and capturers.
 */
public class RenderCommon {

    /**
     * FIT shows the whole frame (black bars), FILL covers the view (cropped), BALANCED covers
     * at least BALANCED_VISIBLE_FRACTION of the frame.
     */
    public enum ScalingType {SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED}

    private static final float BALANCED_VISIBLE_FRACTION = 0.5625f;

    /**
     * Measures a view for a frame: the scaling type used depends on whether the frame's and the
     * view's orientations match.
     */
    public static class VideoLayoutMeasure {
        private ScalingType scalingTypeMatchOrientation = ScalingType.SCALE_ASPECT_BALANCED;
        private ScalingType scalingTypeMismatchOrientation = ScalingType.SCALE_ASPECT_BALANCED;

        public void setScalingType(ScalingType scalingType) {
            setScalingType(scalingType, scalingType);
        }

        public void setScalingType(ScalingType match, ScalingType mismatch) {
            this.scalingTypeMatchOrientation = match;
            this.scalingTypeMismatchOrientation = mismatch;
        }

        public Point measure(int widthSpec, int heightSpec, int frameWidth, int frameHeight) {
            int maxWidth = View.getDefaultSize(Integer.MAX_VALUE, widthSpec);
            int maxHeight = View.getDefaultSize(Integer.MAX_VALUE, heightSpec);
            if (frameWidth == 0 || frameHeight == 0 || maxWidth == 0 || maxHeight == 0) {
                return new Point(maxWidth, maxHeight);
            }
            float frameAspect = frameWidth / (float) frameHeight;
            float displayAspect = maxWidth / (float) maxHeight;
            ScalingType scalingType = (frameAspect > 1f) == (displayAspect > 1f)
                    ? scalingTypeMatchOrientation : scalingTypeMismatchOrientation;
            Point size = getDisplaySize(scalingType, frameAspect, maxWidth, maxHeight);
            if (View.MeasureSpec.getMode(widthSpec) == View.MeasureSpec.EXACTLY) {
                size.x = maxWidth;
            }
            if (View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.EXACTLY) {
                size.y = maxHeight;
            }
            return size;
        }
    }

    /**
     * The size within maxWidth x maxHeight that shows a frame of videoAspectRatio. Example: FIT of
     * 16:9 in 1080x1920 gives 1080x607; FILL gives 1080x1920.
     */
    public static Point getDisplaySize(ScalingType scalingType, float videoAspectRatio, int maxWidth, int maxHeight) {
        float minVisibleFraction;
        switch (scalingType) {
            case SCALE_ASPECT_FIT:
                minVisibleFraction = 1f;
                break;
            case SCALE_ASPECT_FILL:
                minVisibleFraction = 0f;
                break;
            default:
                minVisibleFraction = BALANCED_VISIBLE_FRACTION;
        }
        if (minVisibleFraction == 0f || videoAspectRatio == 0f) {
            return new Point(maxWidth, maxHeight);
        }
        int width = Math.min(maxWidth, Math.round(maxHeight / minVisibleFraction * videoAspectRatio));
        int height = Math.min(maxHeight, Math.round(maxWidth / minVisibleFraction / videoAspectRatio));
        return new Point(width, height);
    }

    /**
     * The texture matrix that crops a frame of frameAspectRatio to displayAspectRatio (cropping
     * the longer side evenly) and mirrors it left-right when asked.
     */
    public static float[] getLayoutMatrix(boolean mirror, float frameAspectRatio, float displayAspectRatio) {
        float scaleX = 1f;
        float scaleY = 1f;
        if (displayAspectRatio > frameAspectRatio) {
            scaleY = frameAspectRatio / displayAspectRatio;
        } else {
            scaleX = displayAspectRatio / frameAspectRatio;
        }
        if (mirror) {
            scaleX *= -1f;
        }
        Matrix matrix = new Matrix();
        matrix.preTranslate(0.5f, 0.5f);
        matrix.preScale(scaleX, scaleY);
        matrix.preTranslate(-0.5f, -0.5f);
        return toGlMatrix(matrix);
    }

    /**
     * From a 4x4 column-major GL texture matrix (x, y and the translation column) to a 3x3
     * android Matrix.
     */
    public static Matrix toAndroidMatrix(float[] matrix4x4) {
        float[] values = {
                matrix4x4[0], matrix4x4[4], matrix4x4[12],
                matrix4x4[1], matrix4x4[5], matrix4x4[13],
                matrix4x4[3], matrix4x4[7], matrix4x4[15]};
        Matrix matrix = new Matrix();
        matrix.setValues(values);
        return matrix;
    }

    /** The other way from toAndroidMatrix. */
    public static float[] toGlMatrix(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return new float[]{
                values[0], values[3], 0, values[6],
                values[1], values[4], 0, values[7],
                0, 0, 1, 0,
                values[2], values[5], 0, values[8]};
    }

    /** A 4x4 GL identity matrix. */
    public static float[] identityMatrix() {
        return new float[]{
                1, 0, 0, 0,
                0, 1, 0, 0,
                0, 0, 1, 0,
                0, 0, 0, 1};
    }
}
