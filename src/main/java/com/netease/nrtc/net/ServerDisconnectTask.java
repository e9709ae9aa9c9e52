/*
 * Captures a server code at construction and forwards it unchanged to the owner's
 * notifyServerDisconnected when the task runs.
 */
package com.netease.nrtc.net;

final class ServerDisconnectTask implements Runnable {

    private final NetEngine owner;
    private final int serverCode;

    ServerDisconnectTask(NetEngine owner, int serverCode) {
        this.owner = owner;
        this.serverCode = serverCode;
    }

    @Override
    public void run() {
        owner.notifyServerDisconnected(serverCode);
    }
}
