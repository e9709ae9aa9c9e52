package com.netease.nrtc.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class HandlerUtilsTest {
    @Test
    public void sharedThreadRunsTasksInOrderAndRunSyncWaits() {
        final List<Integer> order = Collections.synchronizedList(new ArrayList<>());
        HandlerUtils.postDelayed(() -> order.add(3), 50);
        HandlerUtils.BackgroundExecutor.post(() -> order.add(1));
        HandlerUtils.DelayedRunner.execute(() -> order.add(2));
        CountDownLatch latch = new CountDownLatch(1);
        HandlerUtils.postDelayed(latch::countDown, 80);
        // The host's clock stands still until a test moves it.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        assertTrue(HandlerUtils.awaitUninterruptibly(latch, 2000));
        assertEquals(List.of(1, 2, 3), order);

        HandlerUtils.runSync(HandlerUtils.getHandler(), () -> order.add(4));
        assertEquals(4, order.size());
        assertFalse(HandlerUtils.await(new CountDownLatch(1), 20));
    }

    @Test
    public void threadCheckerRejectsOtherThreadsUntilDetached() throws Exception {
        final HandlerUtils.ThreadChecker checker = new HandlerUtils.ThreadChecker();
        checker.checkIsOnValidThread();
        final Throwable[] thrown = new Throwable[1];
        Thread other = new Thread(() -> {
            try {
                checker.check();
            } catch (IllegalStateException e) {
                thrown[0] = e;
            }
        });
        other.start();
        assertTrue(HandlerUtils.join(other, 2000));
        if (thrown[0] == null) {
            fail("a second thread passed the check");
        }
        checker.detachThread();
        Thread adopted = new Thread(checker::checkIsOnValidThread);
        adopted.start();
        adopted.join();
        try {
            checker.check();
            fail("the detached checker did not move to the new thread");
        } catch (IllegalStateException expected) {
        }
    }
}
