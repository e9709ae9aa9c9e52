package com.netease.nrtc.utility;

import android.os.Handler;
import android.os.HandlerThread;

import com.netease.nrtc.base.LooperUtils;

/**
 * Process-wide background threads shared by the monitors and reporters: one for misc work, one
 * for uploads and one for room server requests. Each starts on first use; disposeAll() stops
 * them, and the next use starts a new one.
 */
public class SharedMiscThread {
    private static SharedMiscThread misc;
    private static SharedMiscThread upload;
    private static SharedMiscThread room;

    private final Handler handler;

    SharedMiscThread(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * The misc thread, under the names its other callers use (ThreadManager's work handler).
     */
    public static SharedMiscThread getInstance() {
        return getMisc();
    }

    public Handler getWorkHandler() {
        return handler;
    }

    public static synchronized SharedMiscThread getMisc() {
        if (misc == null) {
            misc = new SharedMiscThread("nrtc_misc");
        }
        return misc;
    }

    public static synchronized SharedMiscThread getUploadMisc() {
        if (upload == null) {
            upload = new SharedMiscThread("nrtc_upload");
        }
        return upload;
    }

    public static synchronized SharedMiscThread getRoomMisc() {
        if (room == null) {
            room = new SharedMiscThread("nrtc_room");
        }
        return room;
    }

    public static synchronized void disposeAll() {
        for (SharedMiscThread t : new SharedMiscThread[]{misc, upload, room}) {
            if (t != null) {
                LooperUtils.quitLooper(t.handler);
            }
        }
        misc = upload = room = null;
    }
}
