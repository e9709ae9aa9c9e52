package com.netease.nrtc.utility.observer;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The process-wide list of engines that observe events; an engine registers once it is built.
 */
public class EventNotifier {

    public interface Observer {
    }

    private static final EventNotifier INSTANCE = new EventNotifier();

    private final Set<Observer> observers = new CopyOnWriteArraySet<>();

    public static EventNotifier getInstance() {
        return INSTANCE;
    }

    public void register(Observer observer) {
        observers.add(observer);
    }
}
