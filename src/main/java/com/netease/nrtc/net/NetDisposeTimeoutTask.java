/*
 * Scheduled by the dispose checker for 2000 ms ahead; it calls handleDisposeTimeout to force
 * dispose to finish.
 */
package com.netease.nrtc.net;

final class NetDisposeTimeoutTask implements Runnable {

    private final NetEngine engine;

    NetDisposeTimeoutTask(NetEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        engine.handleDisposeTimeout();
    }
}
