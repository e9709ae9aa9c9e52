/*
 * Converts touch points on the display into camera2 sensor-array rectangles for focus and metering
 * regions. The constructor reads the display rectangle, lens facing, sensor orientation and active
 * array size, and then builds one matrix that mirrors front cameras, undoes the sensor rotation
 * and stretches the result onto the active array. Callers first turn a touch point into a
 * focusSize-wide box clamped to the display with toFocusRect, then pass it through
 * mapToSensorRect.
 */
package com.netease.nrtc.video.camera;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CameraCharacteristics;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.utility.video.VideoUtils;

/**
 * 相机设置对焦区域时，使用的矩阵转换类
 */
public class CoordinateTransformer {
    /**
     * Display bounds in pixels, used to clamp focus boxes.
     */
    private Rect previewRect;
    private RectF sensorRect;
    private Matrix transformMatrix;
    /**
     * Side length of the focus box in display pixels before mapping.
     */
    private int focusSize = 200;

    /**
     * A null context leaves every field null, so later calls to toFocusRect or mapToSensorRect on
     * this instance would fail.
     */
    public CoordinateTransformer(CameraCharacteristics characteristics, Context context) {
        if (context == null) {
            Trace.logError("CoordinateTransformer", "context is null");
            return;
        }
        this.previewRect = VideoUtils.getDisplayRect(context);
        RectF previewRectF = toRectF(this.previewRect);
        if (isEmptyRect(previewRectF)) {
            Trace.logError("CoordinateTransformer", "previewRect is null");
        }
        Integer facing = (Integer) characteristics.get(CameraCharacteristics.LENS_FACING);
        // Only LENS_FACING 0, the front lens, is mirrored horizontally.
        boolean mirrorX = facing != null && facing.intValue() == 0;
        Integer sensorOrientation = (Integer) characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // Falls back to 90 degrees when the orientation is not reported.
        int sensorOrientation2 = sensorOrientation == null ? 90 : sensorOrientation.intValue();
        Rect activeArray = (Rect) characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // sensorRect must be set before buildTransformMatrix, which uses it as the target
        // rectangle.
        this.sensorRect = new RectF(activeArray);
        this.transformMatrix = buildTransformMatrix(mirrorX, sensorOrientation2, previewRectF);
    }

    /**
     * mapRect returns the axis-aligned bounds of the transformed box, so the rotation still
     * produces a rectangle. Edges are rounded to whole sensor pixels.
     */
    public Rect mapToSensorRect(RectF rect) {
        RectF sensorRectF = new RectF();
        this.transformMatrix.mapRect(sensorRectF, rect);
        return toRect(sensorRectF);
    }

    public float clamp(float x, float min, float max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    /**
     * Each edge is clamped separately, so near an edge the box shrinks instead of shifting. For
     * example, with focusSize 200 and a display starting at x 0, a tap at x 50 gives left 0 and
     * right 150, a box 150 wide.
     */
    public RectF toFocusRect(float x, float y) {
        float left = clamp(x - (this.focusSize / 2), this.previewRect.left, this.previewRect.right - (this.focusSize / 2));
        float top = clamp(y - (this.focusSize / 2), this.previewRect.top, this.previewRect.bottom - (this.focusSize / 2));
        float right = clamp((this.focusSize / 2) + x, this.previewRect.left, this.previewRect.right);
        float bottom = clamp((this.focusSize / 2) + y, this.previewRect.top, this.previewRect.bottom);
        return new RectF(left, top, right, bottom);
    }

    public void setFocusSize(int focusSize) {
        this.focusSize = focusSize;
    }

    private Rect toRect(RectF rect) {
        Rect r = new Rect();
        r.left = Math.round(rect.left);
        r.top = Math.round(rect.top);
        r.right = Math.round(rect.right);
        r.bottom = Math.round(rect.bottom);
        return r;
    }

    /**
     * Mirrors first, then rotates by minus the sensor orientation, and applies the same transform
     * to previewRect in place. The transformed display rect is then stretched with FILL onto
     * sensorRect. setConcat(sensorToPreview, flipOrient) applies flipOrient first and the stretch
     * second.
     */
    private Matrix buildTransformMatrix(boolean isMirrorX, int sensorOrientation, RectF previewRect) {
        Matrix flipOrient = new Matrix();
        flipOrient.setScale(isMirrorX ? -1.0f : 1.0f, 1.0f);
        flipOrient.postRotate(-sensorOrientation);
        flipOrient.mapRect(previewRect);
        Matrix sensorToPreviewMatrix = new Matrix();
        // If setRectToRect fails, the failure is only logged, and the stretch part of the matrix
        // stays as it was when created.
        if (!sensorToPreviewMatrix.setRectToRect(previewRect, this.sensorRect, Matrix.ScaleToFit.FILL)) {
            Trace.logError("CoordinateTransformer", "setRectToRect failed");
        }
        flipOrient.setConcat(sensorToPreviewMatrix, flipOrient);
        return flipOrient;
    }

    /**
     * A zero width or height counts as empty and only triggers a log line in the constructor.
     */
    private boolean isEmptyRect(RectF previewRect) {
        return previewRect.width() == 0.0f || previewRect.height() == 0.0f;
    }

    private RectF toRectF(Rect previewRect) {
        return new RectF(previewRect);
    }
}
