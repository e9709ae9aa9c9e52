package com.netease.yunxin.base.memory;

/**
 * Keeps up to size released items for reuse; acquire builds a new one when none is kept.
 */
public abstract class SimplePool<T> implements Pools.Pool<T> {
    private final Object[] mPool;
    private int mPoolSize;

    public SimplePool(int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
        mPool = new Object[size];
    }

    @Override
    @SuppressWarnings("unchecked")
    public T acquire() {
        if (mPoolSize > 0) {
            final int last = mPoolSize - 1;
            T instance = (T) mPool[last];
            mPool[last] = null;
            mPoolSize--;
            return instance;
        }
        return newInstance();
    }

    /**
     * Returns false when the pool is full or already holds this instance.
     */
    @Override
    public boolean release(T instance) {
        for (int i = 0; i < mPoolSize; i++) {
            if (mPool[i] == instance) {
                return false;
            }
        }
        if (mPoolSize < mPool.length) {
            mPool[mPoolSize++] = instance;
            return true;
        }
        return false;
    }

    @Override
    public void clear() {
        for (int i = 0; i < mPoolSize; i++) {
            mPool[i] = null;
        }
        mPoolSize = 0;
    }
}
