package com.netease.nrtc.utility.event.bus;

/**
 * A subscriber of the engine's events; the engine is one, and takes them through its sinks.
 */
public interface EventSubscriber {
}
