/*
 * Chooses the device from EngineGlobals.debugDeviceEnabled, read on each create call: the
 * simulating device when set, otherwise the no-op one.
 */
package com.netease.nrtc.debug;

import com.netease.nrtc.engine.impl.EngineGlobals;

public abstract class LocalVideoDeviceFactory {

    public static LocalVideoDevice create() {
        if (EngineGlobals.debugDeviceEnabled) {
            return new LocalEncodeDecodeVideoDevice();
        } else {
            return new NoOpLocalVideoDevice();
        }
    }
}
