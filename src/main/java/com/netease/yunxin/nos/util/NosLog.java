package com.netease.yunxin.nos.util;

import android.util.Log;

import com.netease.yunxin.nos.sdk.NosComponent;

/**
 * The NOS SDK's log: lines go to the component's log callback, nowhere when none is set.
 */
public class NosLog {
    public static NosComponent.LogCallback callback;

    public static void log(String tag, String msg) {
        NosComponent.LogCallback current = callback;
        if (current != null) {
            current.log(Log.INFO, tag, msg);
        }
    }
}
