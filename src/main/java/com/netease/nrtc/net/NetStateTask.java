package com.netease.nrtc.net;

/**
 * Carries one net state change from the native thread; run() hands it to notifyNetState.
 */
final class NetStateTask implements Runnable {

    private final NetEngine owner;
    private final long id;
    private final int event;
    private final NetTxStats stats;

    NetStateTask(NetEngine owner, long id, int event, NetTxStats stats) {
        this.owner = owner;
        this.id = id;
        this.event = event;
        this.stats = stats;
    }

    @Override
    public void run() {
        owner.notifyNetState(id, event, stats);
    }
}
