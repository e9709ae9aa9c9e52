/*
 * Runs on the signalling executor when a resend delay expires. It claims the pending entry for the
 * serial, then either resends the message or logs the timeout once the retries are used up.
 */
package com.netease.nrtc.engine.core;

import com.netease.nrtc.base.Trace;

final class SignallingTimeoutTask implements Runnable {

    final RtcSignalling signalling;
    final RtcSignalling.SignallingMessage message;

    SignallingTimeoutTask(RtcSignalling signalling, RtcSignalling.SignallingMessage message) {
        this.signalling = signalling;
        this.message = message;
    }

    @Override
    public final void run() {
        // A null result means every receiver acked or shutdown cleared the map, so nothing is
        // resent.
        RtcSignalling.RetryTimerTask task = signalling.pendingAcks.remove(message.serial);
        if (task == null) {
            return;
        }
        // resend while retries remain
        if (task.message.retry > 0) {
            // The shared message's retry count goes down, and dispatch re-registers it under the
            // same serial.
            --task.message.retry;
            signalling.dispatch(message);
        } else {
            Trace.log("RtcSignalling", "timeout -> { c:" + message.tag
                    + ", s:" + message.serial + ", u:" + (message.broadcast ? 0 : message.receivers.get(0)) + " }");
        }
    }
}
