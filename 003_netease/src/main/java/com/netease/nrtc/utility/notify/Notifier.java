package com.netease.nrtc.utility.notify;

/**
 * Notices to the engine; the engine implements Listener and takes its notices through IRtcEventHandler tasks.
 */
public class Notifier {

    public interface Listener {
    }
}
