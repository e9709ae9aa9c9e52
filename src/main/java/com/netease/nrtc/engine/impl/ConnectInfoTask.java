/*
 * Captures an engine and a ConnectInfo so engine.forwardConnectInfo can run later on whatever
 * thread executes this Runnable. The info is held by reference and not copied.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.internal.ConnectInfo;

/**
 * 异步调用连接信息回调
 */
final class ConnectInfoTask implements Runnable {
    private final RtcEngineImpl engine;
    private final ConnectInfo connectInfo;

    ConnectInfoTask(RtcEngineImpl engine, ConnectInfo connectInfo) {
        this.engine = engine;
        this.connectInfo = connectInfo;
    }

    @Override
    public void run() {
        engine.forwardConnectInfo(connectInfo);
    }
}
