/*
 * When run, calls the owner's notifyNetLogout and carries no other state.
 */
package com.netease.nrtc.net;

final class JoinIdleTask implements Runnable {

    private final NetEngine owner;

    JoinIdleTask(NetEngine owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.notifyNetLogout();
    }
}
