/*
 * Routes each call on a statistics proxy object to the StatisticValue its owner bound to that
 * method, which then stores the call's arguments.
 */
package com.netease.nrtc.monitor.statistics.report;

import com.netease.nrtc.monitor.statistics.anno.StatisticValue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * 数据代理类回调
 */
final class ProxyHandler implements InvocationHandler {
    private final StatisticsProxy owner;

    ProxyHandler(StatisticsProxy owner) {
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) {
        StatisticValue statValue = (StatisticValue)owner.methodHandlers.get(method);
        if (statValue != null) {
            statValue.setFromArgs(args);
        }
        // Returns the proxy itself, so methods whose return type is the interface can be chained.
        return proxy;
    }
}
