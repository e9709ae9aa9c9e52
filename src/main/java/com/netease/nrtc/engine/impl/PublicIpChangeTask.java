package com.netease.nrtc.engine.impl;

/**
 * Runs forwardPublicIpChange with the new public ip and the force flag.
 */
final class PublicIpChangeTask implements Runnable {
    private final RtcEngineImpl engine;
    private final String ip;
    private final boolean force;
    PublicIpChangeTask(RtcEngineImpl engine, String ip, boolean force) {
        this.engine = engine;
        this.ip = ip;
        this.force = force;
    }

    @Override
    public void run() {
        engine.forwardPublicIpChange(ip, force);
    }
}
