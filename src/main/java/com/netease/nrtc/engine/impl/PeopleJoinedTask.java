package com.netease.nrtc.engine.impl;

import com.netease.nrtc.internal.PeopleJoinInfo;

/**
 * Runs forwardPeopleJoin with the uid and join info captured at construction.
 */
final class PeopleJoinedTask implements Runnable {
    private final RtcEngineImpl engine;
    private final long uid;
    private final PeopleJoinInfo info;
    PeopleJoinedTask(RtcEngineImpl engine, long uid, PeopleJoinInfo info) {
        this.engine = engine;
        this.uid = uid;
        this.info = info;
    }

    @Override
    public void run() {
        engine.forwardPeopleJoin(uid, info);
    }
}
