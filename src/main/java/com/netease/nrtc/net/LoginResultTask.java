/*
 * Runnable posted by NetEngine.cb_login that, when run, passes the parsed auth_result (which may
 * be null) to notifyAuthResult.
 */
package com.netease.nrtc.net;

final class LoginResultTask implements Runnable {

    private final NetEngine engine;
    private final auth_result authResult;

    LoginResultTask(NetEngine engine, auth_result authResult) {
        this.engine = engine;
        this.authResult = authResult;
    }

    @Override
    public void run() {
        engine.notifyAuthResult(authResult);
    }
}
