/*
 * Carries a mode value fixed at construction into the owner's notifyTrafficMode when run.
 */
package com.netease.nrtc.net;

final class TrafficModeTask implements Runnable {

    private final NetEngine owner;
    private final int mode;

    TrafficModeTask(NetEngine owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public void run() {
        owner.notifyTrafficMode(mode);
    }
}
