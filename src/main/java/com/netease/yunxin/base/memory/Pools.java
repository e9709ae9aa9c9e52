package com.netease.yunxin.base.memory;

/**
 * Holds the pool contracts. release returns whether the instance was kept, and acquire may yield a
 * new instance built by newInstance.
 */
public class Pools {
    /**
     * pool interface
     * @param <T> type of data
     */
    public interface Pool<T> {
        /**
         * get one of the things
         * @return a new item that can be used
         */
        T acquire();

        /**
         * release one of the things
         * @param instance the thing to recycle
         */
        boolean release(T instance);

        /**
         * clear the pool
         */
        void clear();

        /**
         * create a new data for the pool
         * @return new data
         */
        T newInstance();
    }

    /**
     * pool interface with condition
     * @param <T> type of data
     * @param <C> type of condition
     */
    public interface PoolWithCondition<T, C> {
        /**
         * get one of the things
         * @return a new item that can be used
         */
        T acquire(C condition);

        /**
         * release one of the things
         * @param instance the thing to recycle
         */
        boolean release(T instance);

        /**
         * clear the pool
         */
        void clear();

        /**
         * create a new data for the pool
         * @return new data
         */
        T newInstance(C condition);
    }
}
