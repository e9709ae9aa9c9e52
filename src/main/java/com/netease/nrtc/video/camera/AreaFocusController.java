/*
 * Implements tap-to-focus and tap-to-expose for the legacy android.hardware.Camera API. A screen
 * point goes to computeFocusRect, which maps it into the camera's -1000..1000 area space and also
 * records a screen-space rectangle. focusAt then writes that area either as a focus area followed
 * by an autofocus pass, or as a metering area only. When the autofocus pass finishes,
 * onAutoFocusComplete passes the screen-space rectangle to the listener and switches back to
 * continuous-video focus when the camera supports it. setCamera must be called before focusAt does
 * anything, and release clears the context, so later rectangle computations return null.
 */
package com.netease.nrtc.video.camera;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.WindowManager;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.video.capture.BaseCameraCapturer.RectCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 点触对焦控制
 */
public class AreaFocusController {
    /**
     * Needed for the window service that supplies display size and rotation; release sets it to
     * null.
     */
    private Context context;
    private Camera camera = null;
    private Camera.AutoFocusCallback autoFocusCallback = null;
    /**
     * Screen-space rectangle centred on the last tap, in pixels, which is what the listener
     * receives after a successful focus pass.
     */
    private Rect focusRect = null;
    private RectCallback focusListener = null;
    private String logTag = "AreaFocus";

    AreaFocusController(Context context) {
        this.context = context;
        // The autofocus callback is built around this controller, so the controller has a callback
        // as soon as it is constructed.
        this.autoFocusCallback = new FocusCompleteCallback(this);
    }

    void setCamera(Camera camera) {
        this.camera = camera;
    }

    /**
     * After release, focusAt returns at once because camera and autoFocusCallback are both null.
     */
    void release() {
        this.context = null;
        this.camera = null;
        this.autoFocusCallback = null;
        this.focusListener = null;
    }

    /**
     * When onlyexpose is true, only the metering area is set and no autofocus pass runs. When it
     * is false, only the focus area is set and autofocus then runs. scale is the side length of
     * the area in camera units, for example 200 gives a 200x200 area.
     */
    void focusAt(float x, float y, int scale, boolean onlyexpose) {
        if (this.camera == null || this.autoFocusCallback == null) {
            return;
        }
        try {
            // The exposure and focus rectangles come from identical arguments, so they always
            // match. Each call also overwrites focusRect.
            Rect rect_expose = computeFocusRect(x, y, 1.0f, scale);
            Camera.Parameters params = this.camera.getParameters();
            if (!onlyexpose) {
                // Any autofocus pass already in progress is cancelled before the focus mode and
                // areas are replaced.
                this.camera.cancelAutoFocus();
                Rect rect_focus = computeFocusRect(x, y, 1.0f, scale);
                params.setFocusMode("auto");
                // Cameras that report no focus-area support leave here without applying any
                // parameters, although the earlier cancelAutoFocus has already taken effect.
                if (params.getMaxNumFocusAreas() <= 0) {
                    return;
                }
                List<Camera.Area> focusList = new ArrayList<>();
                Camera.Area focusArea = new Camera.Area(rect_focus, 1000);
                focusList.add(focusArea);
                params.setFocusAreas(focusList);
            }
            // The metering area is applied only in expose-only mode, and only when the camera
            // supports at least one metering area.
            if (params.getMaxNumMeteringAreas() > 0 && onlyexpose) {
                List<Camera.Area> meteringList = new ArrayList<>();
                Camera.Area meteringArea = new Camera.Area(rect_expose, 1000);
                meteringList.add(meteringArea);
                params.setMeteringAreas(meteringList);
            }
            // A rejected parameter set is only logged. In focus mode, autofocus is still started
            // afterwards using the camera's existing settings.
            try {
                this.camera.setParameters(params);
            } catch (Exception e) {
                Trace.logError(this.logTag, "focusArea failed: " + e.getMessage());
            }
            if (!onlyexpose) {
                this.camera.autoFocus(this.autoFocusCallback);
            }
        } catch (Exception error) {
            Trace.logWarn(this.logTag, "Camera AreaFocus failed:" + error.getMessage());
        }
    }

    /**
     * Returns one of the Display rotation constants, 0 to 3 for 0, 90, 180 and 270 degrees, or 0
     * once the context has been released.
     */
    private int getDisplayRotation() {
        Context context = this.context;
        if (context == null) {
            return 0;
        }
        WindowManager winManager = (WindowManager) context.getSystemService("window");
        return winManager.getDefaultDisplay().getRotation();
    }

    /**
     * The result is in camera area units clamped to -1000..1000. For example, with rotation 0, a
     * 1080x1920 display, a tap at (540, 960) and scaleSize 200, x2 = 0 and y2 = 0, giving the rect
     * (-100, -100, 100, 100). The result is null when the context has been released.
     */
    private Rect computeFocusRect(float x, float y, float scale, int scaleSize) {
        Context context = this.context;
        if (context == null) {
            return null;
        }
        // Both callers pass scale 1.0, so aftersize equals scaleSize.
        int aftersize = Float.valueOf(scaleSize * scale).intValue();
        int areaSize = scaleSize;
        int x2 = 0;
        int y2 = 0;
        int rotation = getDisplayRotation();
        WindowManager winManager = (WindowManager) context.getSystemService("window");
        int surfaceWidth = winManager.getDefaultDisplay().getWidth();
        int surfaceHeight = winManager.getDefaultDisplay().getHeight();
        // This screen-pixel rectangle uses areaSize / 2 with integer division, so an odd size
        // loses one pixel. It is stored for the listener, not sent to the camera.
        this.focusRect = new Rect(Math.round(x - (areaSize / 2)), Math.round(y - (areaSize / 2)), Math.round((areaSize / 2) + x), Math.round((areaSize / 2) + y));
        // Map screen coordinates into the camera's -1000..1000 area space
        switch (rotation) {
            case 0:
            case 2:
                x2 = (int) ((x / surfaceWidth) * 2000.0f - 1000.0f);
                y2 = (int) ((y / surfaceHeight) * 2000.0f - 1000.0f);
                break;
            // For rotation 1, both axes are inverted. For example, a tap at the left edge maps x2
            // to 1000 and a tap at the right edge maps it to -1000.
            case 1:
                x2 = (int) ((-x / surfaceWidth) * 2000.0f + 1000.0f);
                y2 = (int) ((-y / surfaceHeight) * 2000.0f + 1000.0f);
                break;
            // For rotation 3, only the horizontal axis is inverted and the vertical axis keeps the
            // rotation-0 mapping.
            case 3:
                x2 = (int) ((-x / surfaceWidth) * 2000.0f + 1000.0f);
                y2 = (int) ((y / surfaceHeight) * 2000.0f - 1000.0f);
                break;
        }
        // left is built from the vertical value y2 and top from the horizontal value x2, so screen
        // axes are swapped into the camera area's axes. Each edge is clamped separately, so a tap
        // near the border shrinks the rect instead of moving it.
        int left = clamp(y2 - (aftersize / 2), -1000, 1000);
        int top = clamp(x2 - (aftersize / 2), -1000, 1000);
        // right and bottom are re-clamped because left + aftersize can pass 1000. For example,
        // left 950 with size 200 gives right 1000, so the rect is only 50 wide.
        float right = left + aftersize;
        if (right > 1000.0f) {
            right = 1000.0f;
        } else if (right < -1000.0f) {
            right = -1000.0f;
        }
        float bottom = top + aftersize;
        if (bottom > 1000.0f) {
            bottom = 1000.0f;
        } else if (bottom < -1000.0f) {
            bottom = -1000.0f;
        }
        RectF rectF = new RectF(left, top, right, bottom);
        return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
    }

    private int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    /**
     * Reports a finished autofocus pass. The listener receives the screen rectangle on success and
     * null on failure. Logging happens even when no listener is set.
     */
    final void onAutoFocusComplete(boolean bSuc, Camera camera) {
        Trace.logInfo(this.logTag, "Camera AreaFocus success:" + bSuc + " Rect: " + this.focusRect);
        RectCallback rectCallback = this.focusListener;
        if (rectCallback != null) {
            rectCallback.onRect(bSuc ? this.focusRect : null);
        }
        try {
            // Cancelling and passing a null callback ends the tap-focus cycle so that no further
            // completion reports arrive.
            camera.cancelAutoFocus();
            camera.autoFocus(null);
            Camera.Parameters param = camera.getParameters();
            List<String> focusModes = param.getSupportedFocusModes();
            // Continuous-video focus is restored only when it is listed as supported. Otherwise
            // the "auto" mode from focusAt stays in effect.
            if (focusModes != null && focusModes.contains("continuous-video")) {
                param.setFocusMode("continuous-video");
                Trace.logInfo(this.logTag, "set focus mode continuous-video");
            }
            camera.setParameters(param);
        } catch (Exception error) {
            Trace.logError(this.logTag, "Camera AreaFocus reset FOCUS_MODE_CONTINUOUS_VIDEO failed:" + error.getMessage());
        }
    }
}
