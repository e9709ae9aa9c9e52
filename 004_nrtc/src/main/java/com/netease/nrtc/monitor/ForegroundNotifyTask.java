/*
 * Delivers one foreground state change to every registered listener.
 */
package com.netease.nrtc.monitor;

final class ForegroundNotifyTask implements Runnable {
    private final ProcessForegroundMonitor owner;
    private final boolean foreground;
    ForegroundNotifyTask(ProcessForegroundMonitor owner, boolean foreground) {
        this.owner = owner;
        this.foreground = foreground;
    }
    @Override
    public void run() {
        final ProcessForegroundMonitor foregroundMonitor = owner;
        boolean noticed = foreground;
        synchronized (foregroundMonitor) {
            // Listeners are copied under the monitor's lock and called after it is released, and
            // the copy is emptied afterwards for reuse.
            foregroundMonitor.pendingListeners.addAll(foregroundMonitor.listeners);
        }

        for (ProcessForegroundMonitor.ForegroundListener listener : foregroundMonitor.pendingListeners) {
            listener.onForegroundChanged(noticed);
        }
        foregroundMonitor.pendingListeners.clear();
    }
}
