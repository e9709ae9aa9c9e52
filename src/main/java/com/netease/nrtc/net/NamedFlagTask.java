/*
 * Captures a string and a flag, then on run forwards them in that order to the owner's
 * notifyPublicIpChange.
 */
package com.netease.nrtc.net;

final class NamedFlagTask implements Runnable {

    private final NetEngine owner;
    private final String network;
    private final boolean back;

    NamedFlagTask(NetEngine owner, String network, boolean back) {
        this.owner = owner;
        this.network = network;
        this.back = back;
    }

    @Override
    public void run() {
        owner.notifyPublicIpChange(network, back);
    }
}
