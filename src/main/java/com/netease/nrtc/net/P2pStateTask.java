/*
 * Stores a state code at construction and forwards it to the owner's notifyP2pState when run.
 */
package com.netease.nrtc.net;

final class P2pStateTask implements Runnable {

    private final NetEngine owner;
    private final int p2pState;

    P2pStateTask(NetEngine owner, int p2pState) {
        this.owner = owner;
        this.p2pState = p2pState;
    }

    @Override
    public void run() {
        owner.notifyP2pState(p2pState);
    }
}
