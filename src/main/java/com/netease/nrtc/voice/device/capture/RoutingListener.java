/*
 * Logs the device an AudioRouting source is routed to whenever its routing changes, under the tag
 * given at construction.
 */
package com.netease.nrtc.voice.device.capture;

import android.annotation.TargetApi;
import android.media.AudioDeviceInfo;
import android.media.AudioRouting;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.voice.device.AudioDeviceUtils;

@TargetApi(24)
public class RoutingListener implements AudioRouting.OnRoutingChangedListener {
    private final String tag;

    public RoutingListener(String tag) {
        this.tag = tag;
    }

    @Override
    public void onRoutingChanged(AudioRouting router) {
        // A null router logs this fixed error text; a null routed device logs "null".
        String str = "onRoutingChanged: error";
        if (router != null) {
            AudioDeviceInfo device = router.getRoutedDevice();
            String deviceDescription = (device == null ? "null" : AudioDeviceUtils.describeDevice(device));
            str = "onRoutingChanged:" + deviceDescription;
        }
        Trace.logInfo(tag, str);
    }
}
