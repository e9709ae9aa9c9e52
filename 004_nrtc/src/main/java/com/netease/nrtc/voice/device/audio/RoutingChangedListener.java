/*
 * Logs the routed device on each audio routing change under the caller's tag. A null routing
 * object logs an error text, and a null device logs "null".
 */
package com.netease.nrtc.voice.device.audio;

import android.annotation.TargetApi;
import android.media.AudioDeviceInfo;
import android.media.AudioRouting;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.voice.device.AudioDeviceUtil;

@TargetApi(24)
public final class RoutingChangedListener
    implements android.media.AudioRouting.OnRoutingChangedListener
{
    private final String tag;
    public RoutingChangedListener(String tag)
    {
        this.tag = tag;
    }

    @Override
    public void onRoutingChanged(AudioRouting audioRouting)
    {
        // The default message stays in place only when audioRouting is null.
        String msg = "onRoutingChanged: error";
        if (audioRouting != null)
        {
            final AudioDeviceInfo device = audioRouting.getRoutedDevice();
            if (device == null)
            {
                msg="onRoutingChanged:" + String.valueOf("null");
            }
            else
            {
                msg="onRoutingChanged:" + AudioDeviceUtil.deviceToString(device);
            }
        }
        Trace.info(tag, msg);
    }
}
