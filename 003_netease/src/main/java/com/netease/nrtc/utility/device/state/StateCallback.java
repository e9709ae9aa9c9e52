package com.netease.nrtc.utility.device.state;

/**
 * Device state changes as the engine implements them; the events reach it through
 * AudioDeviceController.StateListener and ReceiverConfig.
 */
public interface StateCallback {
}
