/*
 * Turns an interface of annotated setter methods into a recording proxy. At construction, each
 * method with an annotation for which StatisticFieldFactory returns a handler gets that handler,
 * and each proxy call passes its arguments to it. toBytes writes every handler into one Parcel,
 * and parseInto reads a Parcel back through a handler collection into JSON arrays. Both sides
 * therefore have to walk matching handler sets in the same order.
 */
package com.netease.nrtc.monitor.statistics.report;

import android.os.Parcel;

import com.netease.nrtc.monitor.statistics.anno.StatisticFieldFactory;
import com.netease.nrtc.monitor.statistics.anno.StatisticHandler;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class StatsProxyGroup<T> {
    /**
     * Filled only in initProxies. Its HashMap iteration order is the order that toBytes and
     * parseInto follow.
     */
    Map<Method, StatisticHandler> handlers = new HashMap<>();
    private T proxy;

    StatsProxyGroup() {
        // Runs in the base constructor, before subclass fields are initialized, so
        // getInterfaceClass overrides have to return without using instance state.
        initProxies();
    }

    protected abstract Class<T> getInterfaceClass();

    public T getProxy() {
        return proxy;
    }

    private void initProxies() {
        for (Method method : getInterfaceClass().getMethods()) {
            for (Annotation annotation : method.getDeclaredAnnotations()) {
                StatisticHandler handler = StatisticFieldFactory.create(annotation);
                if (handler != null) {
                    this.handlers.put(method, handler);
                    // Only the first recognized annotation counts. A method with none gets no
                    // entry, and a call to it does nothing except return the proxy.
                    break;
                }
            }
        }
        // every call on the proxy is routed to the handler of its annotated method; the proxy is returned for chaining
        proxy = (T) Proxy.newProxyInstance(getInterfaceClass().getClassLoader(),
                new Class[]{getInterfaceClass()},
                (proxy, method, args) -> {
                    StatisticHandler handler = handlers.get(method);
                    if (handler != null) {
                        handler.invoke(args);
                    }
                    return proxy;
                });
    }

    public final void flushAll() {
        for (StatisticHandler handler : this.handlers.values()) {
            handler.flush();
        }
    }

    public Collection<StatisticHandler> getFields() {
        return this.handlers.values();
    }

    public static byte[] toBytes(Collection<StatisticHandler> handlers) {
        final Parcel parcel = Parcel.obtain();
        for (StatisticHandler handler : handlers) {
            handler.write(parcel);
        }
        byte[] data = parcel.marshall();
        parcel.recycle();
        return data;
    }

    public static void parseInto(JSONObject object, Collection<StatisticHandler> handlers, byte[] data,
                                 int offset, int length) throws JSONException {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(data, offset, length);
        // unmarshall leaves the position at the end of the data, so it is rewound before the
        // handlers read.
        parcel.setDataPosition(0);
        for (StatisticHandler handler : handlers) {
            JSONArray section = object.optJSONArray(handler.getKey());
            // An existing array is reused, so repeated calls on the same object extend one array
            // per key.
            if (section == null) {
                section = new JSONArray();
                object.put(handler.getKey(), section);
            }
            handler.read(section, parcel);
        }
        parcel.recycle();
    }
}
