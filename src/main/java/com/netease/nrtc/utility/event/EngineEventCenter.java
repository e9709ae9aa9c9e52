package com.netease.nrtc.utility.event;

/**
 * Holds the event mode of the running call: 0 in multi mode, else the mode of the connect info.
 */
public class EngineEventCenter {

    public interface Listener {
    }

    private static final EngineEventCenter INSTANCE = new EngineEventCenter();

    private volatile int mode;

    public static EngineEventCenter getInstance() {
        return INSTANCE;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
