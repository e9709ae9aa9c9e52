package com.netease.yunxin.nos.c;

import android.util.Log;

import com.netease.yunxin.nos.sdk.NosComponent;

/**
 * The NOS SDK's log: lines go to the component's log callback, nowhere when none is set.
 */
public class h {
    public static NosComponent.LogCallback a;

    public static void b(String tag, String msg) {
        NosComponent.LogCallback callback = a;
        if (callback != null) {
            callback.log(Log.INFO, tag, msg);
        }
    }
}
