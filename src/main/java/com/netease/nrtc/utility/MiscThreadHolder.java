/*
 * Lazily creates one shared background HandlerThread named nrtc_misc and exposes its Handler.
 * release stops the looper, nulls the Handler and clears the singleton, so getHandler on the old
 * instance returns null and the next getInstance starts a fresh thread.
 */
package com.netease.nrtc.utility;

import android.os.Handler;
import android.os.HandlerThread;

import com.netease.nrtc.base.DeviceUtils2.SdkVersion;

public class MiscThreadHolder {

    private static volatile MiscThreadHolder instance;

    private Handler handler;

    private MiscThreadHolder() {
        HandlerThread handlerThread = new HandlerThread("nrtc_misc");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    public static MiscThreadHolder getInstance() {
        if (instance == null) {
            synchronized (MiscThreadHolder.class) {
                if (instance == null) {
                    instance = new MiscThreadHolder();
                }
            }
        }
        return instance;
    }

    public void release() {
        if (handler != null) {
            // quitSafely, available from API 18, lets messages that are already due run before the
            // looper stops; quit on older versions drops all pending messages.
            if (SdkVersion.hasJellyBeanMr2()) {
                handler.getLooper().quitSafely();
            } else {
                handler.getLooper().quit();
            }

            handler = null;
        }
        instance = null;
    }

    public Handler getHandler() {
        return handler;
    }
}
