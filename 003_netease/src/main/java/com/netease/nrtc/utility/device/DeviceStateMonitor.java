package com.netease.nrtc.utility.device;

/**
 * Device state as the engine hears it; the engine implements Listener, whose events it takes through AudioDeviceController.StateListener.
 */
public class DeviceStateMonitor {

    public interface Listener {
    }
}
