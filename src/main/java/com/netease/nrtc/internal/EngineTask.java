/*
 * A Runnable that calls onDisposeTimeout on the engine it was built with each time it runs.
 */
package com.netease.nrtc.internal;

final class EngineTask implements Runnable {

    private final NEMediaEngine engine;

    EngineTask(NEMediaEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        engine.onDisposeTimeout();
    }
}
