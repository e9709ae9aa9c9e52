/*
 * Keeps one process-wide record of the connection type and tells each registered listener when a
 * connectivity callback finds that it has changed. init takes the application context, reads the
 * starting type and starts a ConnectivityMonitor with this object as its callback. Both callbacks
 * ignore their arguments and detect the type again through NetworkTypeDetector. After stop,
 * callbacks are dropped until init runs again. Listeners can join or leave at any time, whether or
 * not watching has started.
 */
package com.netease.nrtc.utility.network;

import android.content.Context;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.rawapi.toolbox.ConnectivityMonitor;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tells its listeners the kit's connection type (NetworkTypeDetector's codes) each time it
 * changes while a call runs. init starts watching the connectivity broadcasts, stop ends it.
 */
public class NetworkChangeMonitor implements ConnectivityMonitor.Callback {

    public interface NetworkChangeListener {
        void onConnectionTypeChanged(int type);
    }

    private static final NetworkChangeMonitor INSTANCE = new NetworkChangeMonitor();

    /**
     * A copy-on-write set, so a listener added or removed during a notification does not disturb
     * the loop in update, and adding the same listener twice keeps one entry.
     */
    private final Set<NetworkChangeListener> listeners = new CopyOnWriteArraySet<>();
    private Context context;
    private ConnectivityMonitor monitor;
    /**
     * The last type reported, guarded by this; init seeds it, so the first callback notifies only
     * on a real change.
     */
    private int type;

    public static NetworkChangeMonitor getInstance() {
        return INSTANCE;
    }

    /**
     * A second init while watching does nothing.
     */
    public synchronized void init(Context context) {
        if (monitor != null) {
            return;
        }
        this.context = context.getApplicationContext();
        type = NetworkTypeDetector.getNetworkType(this.context);
        monitor = new ConnectivityMonitor(this.context, this);
        monitor.startup();
    }

    public void setListening(NetworkChangeListener listener, boolean listening) {
        if (listening) {
            listeners.add(listener);
        } else {
            listeners.remove(listener);
        }
    }

    public synchronized void stop() {
        if (monitor != null) {
            monitor.shutdown();
            monitor = null;
        }
    }

    @Override
    public void onNetworkDisconnect(int oldNetType) {
        update();
    }

    @Override
    public void onNetworkReconnect(int newType, int oldType) {
        update();
    }

    /**
     * A broadcast that leaves the type as it was tells nobody.
     */
    private void update() {
        int now;
        synchronized (this) {
            // A callback that arrives after stop is ignored.
            if (monitor == null) {
                return;
            }
            now = NetworkTypeDetector.getNetworkType(context);
            if (now == type) {
                return;
            }
            Trace.logInfo("NetworkChangeMonitor", "connection type " + type + " -> " + now);
            type = now;
        }
        // Listeners are called after the lock is released, so a slow listener does not hold up
        // init, stop or another update.
        for (NetworkChangeListener listener : listeners) {
            listener.onConnectionTypeChanged(now);
        }
    }
}
