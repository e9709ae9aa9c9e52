package com.netease.nrtc.utility.telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.utility.ReceiverUtils;

/**
 * Watches the phone's call state while a channel is joined and writes each change to the trace,
 * so a call that takes the audio device shows in the log. The engine is its one listener:
 * unregistering it stops the watch as stop does.
 */
public class CallStateMonitor {

    public interface CallStateListener {
    }

    private static final CallStateMonitor INSTANCE = new CallStateMonitor();

    private Context context;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Trace.logInfo("CallStateMonitor", "call state: "
                    + intent.getStringExtra(TelephonyManager.EXTRA_STATE));
        }
    };

    public static CallStateMonitor getInstance() {
        return INSTANCE;
    }

    public synchronized void register(Context context) {
        if (this.context != null) {
            return;
        }
        this.context = context.getApplicationContext();
        ReceiverUtils.registerReceiver(this.context, receiver,
                new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    }

    public void unregister(CallStateListener listener) {
        stop();
    }

    public synchronized void stop() {
        if (context != null) {
            ReceiverUtils.unregisterReceiver(context, receiver);
            context = null;
        }
    }
}
