/*
 * Carries a mode value fixed at construction into the owner's notifyMediaModeChange when run.
 */
package com.netease.nrtc.net;

final class ModeChangeTask implements Runnable {

    private final NetEngine owner;
    private final int mode;

    ModeChangeTask(NetEngine owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public void run() {
        owner.notifyMediaModeChange(mode);
    }
}
