/*
 * Delivers debug events on the Android main thread to observers registered for the event's exact
 * class. observe keeps one observer set per event class, and clear drops every registration.
 * fireEvent looks up the set on the calling thread and posts a single runnable that notifies each
 * observer in it.
 */
package com.netease.nrtc.debug;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NRtcDebugBridgeDevOnly implements NRtcDebugBridge {

    private Map<Class, Set<NRtcDebugObserver>> map = new ConcurrentHashMap<>();
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public <T extends NRtcDebugEvent> void observe(Class<T> eventType, NRtcDebugObserver<T> observer) {
        Set<NRtcDebugObserver> set = map.get(eventType);
        if (set == null) {
            set = new HashSet<>();
            map.put(eventType, set);
        }
        set.add(observer);
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public final <T extends NRtcDebugEvent> void fireEvent(T event) {
        // The lookup uses getClass, so observers registered for a superclass are not reached by
        // subclass events. When no set exists the event is dropped.
        Set<NRtcDebugObserver> set = map.get(event.getClass());
        if (set == null) {
            return;
        }
        // The runnable holds the set itself rather than a copy, so it calls whichever observers
        // the set contains when the main looper runs it.
        Runnable runnable = () -> {
            for (NRtcDebugObserver observer : set) {
                observer.onNRtcDebugEvent(event);
            }
        };
        handler.post(runnable);
    }
}
