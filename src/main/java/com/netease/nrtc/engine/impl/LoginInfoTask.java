/*
 * Runnable holding a LoginResInfo that calls engine.forwardLoginResult with it when run.
 * LoginResultTask carries the same data but calls forwardLoginRes.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.internal.LoginResInfo;

/**
 * 异步调用登陆结果信息回调
 */
final class LoginInfoTask implements Runnable {
    private final RtcEngineImpl engine;
    private final LoginResInfo loginInfo;

    LoginInfoTask(RtcEngineImpl engine, LoginResInfo loginInfo) {
        this.engine = engine;
        this.loginInfo = loginInfo;
    }

    @Override
    public void run() {
        engine.forwardLoginResult(loginInfo);
    }
}
