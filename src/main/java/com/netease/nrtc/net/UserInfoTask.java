/*
 * Pairs an id with a user_info kept by reference and passes both to the owner's notifyUserJoin
 * when run.
 */
package com.netease.nrtc.net;

final class UserInfoTask implements Runnable {

    private final NetEngine owner;
    private final long id;
    private final user_info info;

    UserInfoTask(NetEngine owner, long id, user_info joinUserInfo) {
        this.owner = owner;
        this.id = id;
        this.info = joinUserInfo;
    }

    @Override
    public void run() {
        owner.notifyUserJoin(id, info);
    }
}
