/*
 * Thin wrappers around Context broadcast-receiver registration that check their arguments first.
 */
package com.netease.nrtc.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.netease.nrtc.base.Preconditions;

public class ReceiverUtils {

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        Preconditions.checkNotNull(context, "register receiver error: context is null");
        Preconditions.checkNotNull(filter, "register receiver error: filter is null");
        return context.registerReceiver(receiver, filter);
    }

    /**
     * Any exception, including the IllegalArgumentException Android throws for a receiver that is
     * not registered, is swallowed, so a repeated unregister does not throw.
     */
    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        try {
            Preconditions.checkNotNull(context);
            Preconditions.checkNotNull(receiver);
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            //ignore
        }
    }
}
