/*
 * Stops a looper, given either its handler or the looper itself; null is ignored.
 */
package com.netease.nrtc.base;

import android.os.Handler;
import android.os.Looper;

public class LooperUtils {


    public static void quitLooper(Handler handler) {
        if (handler != null) {
            if (DeviceUtils2.isAtLeastJellyBeanMr2()) {
                // quitSafely, from API 18, still runs messages already due and drops later ones;
                // older releases only have quit, which drops all pending messages.
                handler.getLooper().quitSafely();
            } else {
                handler.getLooper().quit();
            }
        }
    }

    public static void quitLooper(Looper looper) {
        if (looper != null) {
            if (DeviceUtils2.isAtLeastJellyBeanMr2()) {
                looper.quitSafely();
            } else {
                looper.quit();
            }
        }
    }
}
