/*
 * Builds, for one statistics interface, a map from each annotated method to a typed
 * StatisticValue, plus a dynamic proxy implementing that interface. Calling a method on the proxy
 * stores its argument in the bound value. serialize writes the values to Parcel bytes in map
 * order. deserializeToJson must read them back in that same order from a map built for the same
 * interface, appending each decoded value to a JSON array named by its key.
 */
package com.netease.nrtc.monitor.statistics.report;

import android.os.Parcel;

import com.netease.nrtc.monitor.statistics.anno.BooleanValue;
import com.netease.nrtc.monitor.statistics.anno.FloatValue;
import com.netease.nrtc.monitor.statistics.anno.IntArrayValue;
import com.netease.nrtc.monitor.statistics.anno.IntValue;
import com.netease.nrtc.monitor.statistics.anno.LongValue;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineBoolean;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineFloat;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineInt;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineInts;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineLong;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineString;
import com.netease.nrtc.monitor.statistics.anno.StatisticValue;
import com.netease.nrtc.monitor.statistics.anno.StringValue;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据代理类，用于反射方法的统计数据
 *
 * @param <T> 声明有统计方法的类，比如AudioStats
 */
public abstract class StatisticsProxy<T> {
    /**
     * 代理对象
     */
    public T proxy;

    /**
     * 方法与其统计值的对应关系
     */
    public Map<Method, StatisticValue> methodHandlers = new HashMap<Method, StatisticValue>();

    /**
     * The scan runs from this constructor, so the subclass's getTargetClass is called before the
     * subclass's own fields are set and must not depend on them.
     */
    StatisticsProxy() {
        scanAnnotations();
    }

    /**
     * 获得声明有统计注解方法的类
     *
     * @return 声明有统计注解方法的类
     */
    protected abstract Class<T> getTargetClass();

    /**
     * 扫描注解，将注解转换成StatisticValue对象，并创建代理对象
     */
    @SuppressWarnings("unchecked")
    private void scanAnnotations() {
        // getMethods lists public methods, including inherited ones; unannotated methods get no
        // handler, and calls to them on the proxy store nothing.
        for (Method method : getTargetClass().getMethods()) {
            // 将注解与数据的容器绑定置入methodHandlers，统一进行数据更新
            StatisticValue handler;
            // Only the first recognized statistic annotation on a method is used; the break skips
            // the rest.
            for (Annotation annotation : method.getDeclaredAnnotations()) {
                if (annotation instanceof StatisticDefineInt) {
                    StatisticDefineInt statAnnotation = (StatisticDefineInt)annotation;
                    handler = new IntValue(statAnnotation.key(), statAnnotation.defaultValue());
                } else if (annotation instanceof StatisticDefineBoolean) {
                    StatisticDefineBoolean statAnnotation = (StatisticDefineBoolean)annotation;
                    handler = new BooleanValue(statAnnotation.key(), statAnnotation.defaultValue());
                } else if (annotation instanceof StatisticDefineLong) {
                    StatisticDefineLong statAnnotation = (StatisticDefineLong)annotation;
                    handler = new LongValue(statAnnotation.key(), statAnnotation.defaultValue());
                } else if (annotation instanceof StatisticDefineString) {
                    StatisticDefineString statAnnotation = (StatisticDefineString)annotation;
                    handler = new StringValue(statAnnotation.key(), statAnnotation.defaultValue());
                } else if (annotation instanceof StatisticDefineFloat) {
                    StatisticDefineFloat statAnnotation = (StatisticDefineFloat)annotation;
                    handler = new FloatValue(statAnnotation.key(), statAnnotation.defaultValue());
                } else if (annotation instanceof StatisticDefineInts) {
                    StatisticDefineInts statAnnotation = (StatisticDefineInts)annotation;
                    // Int arrays carry a mode instead of a default, so their default is null.
                    handler = new IntArrayValue(statAnnotation.key(), statAnnotation.mode());
                } else {
                    handler = null;
                }
                if (handler != null) {
                    methodHandlers.put(method, handler);
                    break;
                }
            }
        }
        // Proxy.newProxyInstance accepts only interfaces, so the target class must be an
        // interface; the handler reads methodHandlers, which is filled before this point.
        proxy = (T)Proxy.newProxyInstance(getTargetClass().getClassLoader(),
            new Class[] {getTargetClass()}, new ProxyHandler(this));
    }

    /**
     * 将统计的统计值还原默认值
     */
    public final void resetValues() {
        // Assigns the default directly, so afterwards getValue returns the default and serialize
        // writes it.
        for (StatisticValue statValue : methodHandlers.values()) {
            statValue.currentValue = statValue.defaultValue;
        }
    }

    /**
     * 获得统计容器
     *
     * @return 统计容器
     */
    public final Collection<StatisticValue> getValues() {
        return methodHandlers.values();
    }

    /**
     * 序列化
     *
     * @param stats 需要序列化的统计值
     * @return 序列化结果
     */
    public static byte[] serialize(Collection<StatisticValue> stats) {
        Parcel parcel = Parcel.obtain();
        // Each value writes its getValue result, so a stat never set writes its default; the bytes
        // are just the values back to back, with no keys or count.
        for (StatisticValue statValue : stats) {
            statValue.writeToParcel(parcel);
        }
        byte[] out = parcel.marshall();
        parcel.recycle();
        return out;
    }

    /**
     * 将二进制报表解析为Json
     *
     * @param section 报表节点
     * @param stats   统计容器
     * @param buff    二进制数据
     * @param offset  报表偏移
     * @param size    报表大小
     */
    public static void deserializeToJson(JSONObject section, Collection<StatisticValue> stats,
                                         byte[] buff, int offset, int size) throws JSONException {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(buff, offset, size);
        parcel.setDataPosition(0);
        // No keys are stored in the bytes, so stats must be visited in the same order and with the
        // same types as when serialized; a mismatch misreads every later value.
        for (StatisticValue statValue : stats) {
            // A key's array is created on first use and then extended, so decoding two records for
            // an IntValue key yields two numbers in that array.
            JSONArray jsonArray = section.optJSONArray(statValue.key);
            if (jsonArray == null) {
                jsonArray = new JSONArray();
                section.put(statValue.key, jsonArray);
            }
            statValue.putToJson(jsonArray, parcel);
        }
        parcel.recycle();
    }
}
