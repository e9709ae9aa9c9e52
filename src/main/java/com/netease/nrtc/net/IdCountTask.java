/*
 * Defers a call to the owner's notifyUserLeave, carrying the id and count fixed when the task was
 * built.
 */
package com.netease.nrtc.net;

final class IdCountTask implements Runnable {

    private final NetEngine owner;
    private final long id;
    private final int count;

    IdCountTask(NetEngine owner, long id, int count) {
        this.owner = owner;
        this.id = id;
        this.count = count;
    }

    @Override
    public void run() {
        owner.notifyUserLeave(id, count);
    }
}
