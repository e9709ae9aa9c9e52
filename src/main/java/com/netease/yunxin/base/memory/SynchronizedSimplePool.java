package com.netease.yunxin.base.memory;

/**
 * Simple thread safe pool. Stores unused data that can be reused.
 */
public abstract class SynchronizedSimplePool<T> extends SimplePool<T> {
    /**
     * A private lock object, so outside code cannot hold or contend on it.
     */
    private final Object mLock = new Object();

    /**
     * Constructor
     * @param size the max item to store
     */
    public SynchronizedSimplePool(int size) {
        super(size);
    }

    /**
     * Only acquire and release are overridden here to take mLock.
     */
    @Override
    public T acquire() {
        synchronized (mLock) {
            return super.acquire();
        }
    }

    @Override
    public boolean release(T instance) {
        synchronized (mLock) {
            return super.release(instance);
        }
    }


}
