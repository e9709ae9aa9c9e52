/*
 * Runnable holding a LoginResInfo that calls engine.forwardLoginRes with it when run, so the
 * result can be handed over from another thread.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.internal.LoginResInfo;

/**
 * 异步转交登录结果
 */
final class LoginResultTask implements Runnable {
    private final RtcEngineImpl engine;
    private final LoginResInfo loginInfo;

    LoginResultTask(RtcEngineImpl engine, LoginResInfo loginInfo) {
        this.engine = engine;
        this.loginInfo = loginInfo;
    }

    @Override
    public void run() {
        engine.forwardLoginRes(loginInfo);
    }
}
