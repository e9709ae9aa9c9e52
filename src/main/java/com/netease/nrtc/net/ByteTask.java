/*
 * Captures a byte array and a sender id, then on run hands both to the owner's notifyAppNotify;
 * the array is kept by reference.
 */
package com.netease.nrtc.net;

final class ByteTask implements Runnable {

    private final NetEngine owner;
    private final byte[] data;
    private final long senderId;

    ByteTask(NetEngine owner, byte[] data, long senderId) {
        this.owner = owner;
        this.data = data;
        this.senderId = senderId;
    }

    @Override
    public void run() {
        owner.notifyAppNotify(data, senderId);
    }
}
