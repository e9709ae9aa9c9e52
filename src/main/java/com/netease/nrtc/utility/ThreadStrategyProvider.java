package com.netease.nrtc.utility;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Decides where a release runs: on the calling thread, so it is done when the call returns, or
 * on one shared background thread, so a fast dispose returns at once and the releases still run
 * in the order they were handed in.
 */
public class ThreadStrategyProvider {

    public interface ThreadStrategy {
        void execute(Runnable task);

        String getName();
    }

    private static final ThreadStrategy SYNC = new ThreadStrategy() {
        @Override
        public void execute(Runnable task) {
            task.run();
        }

        @Override
        public String getName() {
            return "sync";
        }
    };

    private static ExecutorService releaser;

    private static synchronized ExecutorService releaser() {
        if (releaser == null) {
            releaser = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "nrtc_release");
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        return releaser;
    }

    private static final ThreadStrategy ASYNC = new ThreadStrategy() {
        @Override
        public void execute(Runnable task) {
            releaser().execute(task);
        }

        @Override
        public String getName() {
            return "async";
        }
    };

    public ThreadStrategy getStrategy(boolean sync) {
        return sync ? SYNC : ASYNC;
    }
}
