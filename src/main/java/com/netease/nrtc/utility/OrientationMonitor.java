package com.netease.nrtc.utility;

import android.content.Context;
import android.os.Handler;

/**
 * The engine's form of WindowOrientationListener: it listens while video is enabled and hands
 * each new rotation to onEvent on the handler's thread.
 */
public abstract class OrientationMonitor extends WindowOrientationListener {

    public OrientationMonitor(Context context, Handler handler) {
        super(context, handler);
    }

    public abstract void onEvent(int rotation);

    @Override
    public void onOrientationChanged(int rotation) {
        onEvent(rotation);
    }

    public void onVideoEnabled() {
        enable();
    }

    public void onVideoDisabled() {
        disable();
    }

    public void stop() {
        disable();
    }
}
