package com.netease.nrtc.utility;

import java.util.concurrent.Semaphore;

/**
 * At most max holders at once: tryAcquire takes a slot without waiting, release gives it back.
 */
public class BoundedCounter extends Semaphore {

    public BoundedCounter(int max) {
        super(max);
    }
}
