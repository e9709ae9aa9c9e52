/*
 * Runnable posted by NetEngine for both protocol-incompatible and other-net-change events; when
 * run it passes the stored code to notifyOtherNetChange.
 */
package com.netease.nrtc.net;

final class ProtocolIncompatibleTask implements Runnable {

    private final int code;
    private final NetEngine engine;

    ProtocolIncompatibleTask(NetEngine engine, int code) {
        this.engine = engine;
        this.code = code;
    }

    @Override
    public void run() {
        engine.notifyOtherNetChange(code);
    }
}
