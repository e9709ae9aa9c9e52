/*
 * Registers listeners per event class and delivers fired events to them on the Android main
 * thread. addListener files each listener in a set keyed by the class passed in. fireEvent looks
 * up the set by the event's runtime class and posts an EventDispatchTask to a main-looper Handler,
 * which calls dispatch to invoke each listener in turn. Events of a class with no registered set
 * are dropped.
 */
package com.netease.nrtc.debug;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DebugEventBridge implements NRtcDebugBridge {
    private Map<Class, Set<EventListener>> listeners;
    private Handler handler;

    public DebugEventBridge() {
        listeners = new ConcurrentHashMap<>();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public <T extends DebugEvent> void addListener(Class<T> eventType, EventListener<T> listener) {
        Set<EventListener> set = listeners.get(eventType);

        if (set == null) {
            set = new HashSet<>();

            listeners.put(eventType, set);
        }

        set.add(listener);
    }

    @Override
    public void clearListeners() {
        // Tasks already posted keep their own set reference, so their dispatch still runs after
        // the map is cleared.
        listeners.clear();
    }

    @Override
    final public <T extends DebugEvent> void fireEvent(T event) {
        // The lookup uses the exact runtime class, so a listener registered for a supertype does
        // not receive events of a subclass.
        Set<EventListener> set = listeners.get(event.getClass());

        if (set == null) {
            return;
        }

        EventDispatchTask task = new EventDispatchTask(set, event);

        handler.post(task);
    }

    static final void dispatch(Set set, DebugEvent event) {
        for (Object obj : set) {
            EventListener listener = (EventListener) obj;

            listener.onEvent(event);
        }
    }
}
