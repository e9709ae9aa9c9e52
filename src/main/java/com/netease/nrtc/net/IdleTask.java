/*
 * When run, calls the owner's notifyVoiceDisrecv; it carries no other state.
 */
package com.netease.nrtc.net;

final class IdleTask implements Runnable {

    private final NetEngine owner;

    IdleTask(NetEngine owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.notifyVoiceDisrecv();
    }
}
