package com.netease.nrtc.utility.state;

/**
 * Engine state changes; the engine implements Callback and reads its own state fields.
 */
public class StateWatcher {

    public interface Callback {
    }
}
