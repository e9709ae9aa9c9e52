/*
 * Runs network-quality probes through a native library and reports each probe's result to a
 * caller's callback on the main thread. initialize should run first, because it sets up the native
 * side and stores the context that createTasks reads. Probes start either from addresses fetched
 * from the detect server (startDetect) or from addresses the caller supplies (startDetectTasks,
 * startTypedDetect), and each path hands them to createTasks. createTasks registers every task in
 * the shared task map before passing it to native code. The native side then calls onDetectResult
 * with the task ID, which looks the task up, posts the result and removes the task.
 */
package com.netease.nrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import com.netease.nrtc.engine.rawapi.IRtcNetDetectHandler;
import com.netease.nrtc.engine.rawapi.RtcNetDetectResult;
import com.netease.nrtc.monitor.ApiMonitor;
import com.netease.nrtc.utility.EnvUtils;
import com.netease.nrtc.utility.net.NetworkUtils;
import com.netease.yunxin.base.annotation.GuardedBy;
import com.netease.yunxin.base.annotation.Keep;
import com.netease.yunxin.base.http.HttpStack;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.StringUtils;
import com.netease.yunxin.base.utils.jni.LibraryUtils;

import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络质量检测类
 */
@Keep
public class NetDetector {

    /**
     * Task IDs come from this counter, which every instance shares. incrementAndGet makes the
     * first ID 1. Each ID is both the key into tasks and the handle that native code reports back.
     */
    private final static AtomicInteger taskIdCounter = new AtomicInteger(0);

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile NetDetector instance;

    /**
     * The second null check inside the lock stops two racing threads from each constructing an
     * instance. Each construction loads the library and creates another native handle.
     */
    public static NetDetector getInstance() {
        if (instance == null) {
            synchronized (NetDetector.class) {
                if (instance == null) {
                    instance = new NetDetector();
                }
            }
        }
        return instance;
    }

    /**
     * Handle returned by create(). initialize and releaseNative skip their native calls when it is
     * 0.
     */
    private long nativeHandle;
    /**
     * Tasks still waiting for a native result, keyed by task ID. Every access locks the map itself
     * rather than this object, because createTasks also runs on startDetect's worker thread, which
     * does not hold the instance lock.
     */
    @GuardedBy("mTasks")
    private final SparseArray<DetectTask> tasks;
    /**
     * Set by the first initialize call, so that later calls do nothing.
     */
    private boolean initialized;
    /**
     * Set only in initialize. createTasks reads it to record each task's network type and MCC/MNC.
     */
    private Context appContext;

    /**
     * Default detect endpoint, which setDetectUrl can replace. startDetect appends the app key as
     * a query parameter.
     */
    private String detectUrl = "https://nrtc.netease.im/nrtc/detect.action";

    /**
     * Bound to the main looper, so every callback posted by notifyResult runs on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Record of one probe, kept from creation until its result arrives, so onDetectResult can add
     * the address, type and network info that the native callback does not carry. uuid links a
     * task to the request ID from startDetect and is null for tasks from the other start methods.
     * cancelTask sets callback to null.
     */
    private static class DetectTask {
        public int taskId;
        public String ip;
        public String proxyIp;
        public int taskType;
        public IRtcNetDetectHandler callback;
        public String netType;
        public String mccmnc;
        public String uuid;

        @Override
        public String toString() {
            // Logged when native code accepts a task. uuid and callback are not included.
            return "Task{" +
                    "id=" + taskId +
                    ", turn='" + ip + '\'' +
                    ", proxy='" + proxyIp + '\'' +
                    ", type=" + taskType +
                    ", netType='" + netType + '\'' +
                    ", mccmnc='" + mccmnc + '\'' +
                    '}';
        }
    }

    /**
     * The library is loaded before create() so that the native methods resolve. initialize checks
     * whether the returned handle is 0.
     */
    private NetDetector() {
        LibraryUtils.loadLibrary("nrtc_sdk");
        nativeHandle = create();
        tasks = new SparseArray<>();
        initialized = false;
    }

    /**
     * 设置服务器地址
     */
    public void setDetectUrl(String serverUrl) {
        // Only non-empty values that begin with "http" are accepted, which also covers "https".
        // Any other value is ignored and the previous URL is kept.
        if (TextUtils.isEmpty(serverUrl) || !(serverUrl.startsWith("http") || serverUrl.startsWith("https"))) {
            return;
        }
        detectUrl = serverUrl;
    }

    /**
     * 全局初始化
     *
     * @param context        上下文
     */
    public synchronized void initialize(final Context context, final String appKey, final String recordFilePath) {
        // Only the first call has any effect; a later call with another context or app key changes
        // nothing. The last argument is 7 when the app is both debuggable and in the dev
        // environment, and 6 otherwise. The context is stored even when the native handle is 0.
        if (!initialized) {
            if (nativeHandle != 0) {
                init(nativeHandle, appKey, recordFilePath, (EnvUtils.isDebuggable(context) && EnvUtils.isDevEnv(context)) ? 7 : 6);
            }
            appContext = context;
            initialized = true;
        }
    }

    /**
     * 开始网络检测
     * @param callback 检测结果回调
     * @return 任务ID
     */
    public synchronized String startDetect(final String appKey, final int taskType, final int taskPeriod, final IRtcNetDetectHandler callback) {
        // The UUID is returned at once, while the server request and task creation run on a new
        // thread. Every error therefore reaches the caller only through callback: -1 for no
        // response, the HTTP status for a non-200 reply, -2 for an empty body, -3 for unparsable
        // JSON, -4 for no turn address, or the server's own non-200 code. Success triggers no
        // callback here; results arrive per task through onDetectResult.
        ApiMonitor.onCall(ApiMonitor.NET_DETECT);
        final String uuid = UUID.randomUUID().toString();
        new Thread(() -> {
            HttpStack.HttpStackResponse response = HttpStack.doPost(detectUrl + "?appkey=" + appKey);
            if (response == null) {
                // 连接服务器失败
                notifyResult(callback, uuid, -1, null);
            } else if (response.code != HttpURLConnection.HTTP_OK) {
                // 状态码不是200认为没有请求成功
                notifyResult(callback, uuid, response.code, null);
            } else {
                // 状态码是200，解析数据
                String responseString = response.result;
                if (StringUtils.isEmpty(responseString)) {
                    // 收到的数据为空
                    notifyResult(callback, uuid, -2, null);
                } else {
                    int ret = HttpURLConnection.HTTP_OK;
                    // 解析收到的数据
                    try {
                        JSONObject body = new JSONObject(responseString);
                        // optInt returns 0 when "code" is missing, and 0 is not 200, so such a
                        // body is reported to the callback with code 0.
                        ret = body.optInt("code");
                        if (ret == HttpURLConnection.HTTP_OK) {
                            // Only the first entry of turnaddrs and of proxyaddrs is used.
                            // Together with taskCount 1 and a single type, this means at most one
                            // task is created.
                            JSONArray turnAddrs = body.optJSONArray("turnaddrs");
                            Set<String> turnAddrSet = new HashSet<>();
                            if (null != turnAddrs && turnAddrs.length() > 0) {
                                turnAddrSet.add(turnAddrs.getString(0));
                            }
                            JSONArray proxyAddrs = body.optJSONArray("proxyaddrs");
                            Set<String> proxyAddrSet = new HashSet<>();
                            if (null != proxyAddrs && proxyAddrs.length() > 0) {
                                proxyAddrSet.add(proxyAddrs.getString(0));
                            }
                            Set<Integer> taskTypeSet = new HashSet();
                            taskTypeSet.add(taskType);
                            // Without a turn address there is nothing to probe, so -4 is reported.
                            // An empty proxy list only means the probe goes directly to the turn
                            // address.
                            if (turnAddrSet.isEmpty()) {
                                ret = -4;
                            } else {
                                createTasks(turnAddrSet, proxyAddrSet, taskTypeSet, taskPeriod, 1, callback, uuid, 0);
                            }
                        }
                    } catch (JSONException e) {
                        ret = -3;
                    }
                    // A successful parse leaves ret at 200, so nothing is posted here and the
                    // outcome comes from the task itself.
                    if (ret != HttpURLConnection.HTTP_OK) {
                        notifyResult(callback, uuid, ret, null);
                    }
                }
            }
        }).start();
        return uuid;
    }

    /**
     * 开始网络检测
     */
    public synchronized void startDetectTasks(final Set<String> turnAddrsSet,
                               final Set<String> proxyAddrsSet, final Set<Integer> taskTypeSet,
                               final int taskPeriod, final int taskCount, final IRtcNetDetectHandler callback) {
        // No UUID is attached, so cancelTask cannot match these tasks. ctrlPort is 0.
        createTasks(turnAddrsSet, proxyAddrsSet, taskTypeSet, taskPeriod, taskCount, callback, null, 0);
    }

    /**
     * 网络质量检测
     *
     * @param urls 检测地址
     * @param callback 检测结果回调
     */
    public synchronized void startTypedDetect(final Set<String> urls, final int netProtocol,
            final int packetSize, final int count, final IRtcNetDetectHandler callback) {
        // packetSize goes into createTasks' taskPeriod argument, which reaches detect's packetSize
        // parameter, and count goes into the ctrlPort argument. Each URL gets one task of the
        // netProtocol type, with no proxy.
        createTasks(urls, new HashSet<String>(), new HashSet<Integer>() {{add(netProtocol);}}
                , packetSize, 1, callback, null, count);
    }

    /**
     * Creates taskCount tasks for every pair of turn address and type, multiplied by the number of
     * proxies when there are any. Example: 2 turns, 1 type, taskCount 3 and 2 proxies give 2×1×3×2
     * = 12 tasks; with no proxies, the same input gives 6 tasks with an empty proxy address. Each
     * task is put in the map before detect runs, so a result that arrives during the native call
     * still finds it. A non-zero return from detect removes the task again, and the caller gets no
     * callback for it.
     */
    private void createTasks(final Set<String> turnAddrsSet, final Set<String> proxyAddrsSet,
            final Set<Integer> taskTypeSet, final int taskPeriod, final int taskCount, final IRtcNetDetectHandler callback
            , String uuid, int ctrlPort) {
        ApiMonitor.onCall(ApiMonitor.NET_DETECT);
        for (String turnAddr : turnAddrsSet) {
            for (int taskType : taskTypeSet) {
                int count = taskCount;
                // The loop body runs exactly taskCount times, and a zero or negative taskCount
                // creates nothing.
                while (count-- > 0) {
                    if (proxyAddrsSet.isEmpty()) {
                        // 开始一个直接到turn的任务
                        DetectTask task = new DetectTask();
                        task.ip = turnAddr;
                        task.proxyIp = "";
                        task.taskType = taskType;
                        task.taskId = taskIdCounter.incrementAndGet();
                        // Network type and MCC/MNC are sampled when the task is created, so the
                        // result reports the network as it was at probe start.
                        task.netType = NetworkUtils.getNetworkTypeName(NetworkUtils.getNetworkType(appContext));
                        task.mccmnc = NetworkUtils.getMccMnc(appContext);
                        task.callback = callback;
                        task.uuid = uuid;
                        synchronized (tasks) {
                            tasks.put(task.taskId, task);
                        }
                        if (detect(nativeHandle, task.taskId, task.taskType, taskPeriod, task.ip, task.proxyIp, ctrlPort) == 0) {
                            Trace.d("NetDetector", "add detect task:" + task.toString());
                        } else {
                            synchronized (tasks) {
                                tasks.remove(task.taskId);
                            }
                        }
                    } else {
                        // 每个turn创建一个到每个proxy的任务
                        for (String proxyAddr : proxyAddrsSet) {
                            DetectTask task = new DetectTask();
                            task.ip = turnAddr;
                            task.proxyIp = proxyAddr;
                            task.taskType = taskType;
                            task.taskId = taskIdCounter.incrementAndGet();
                            task.netType = NetworkUtils.getNetworkTypeName(NetworkUtils.getNetworkType(appContext));
                            task.mccmnc = NetworkUtils.getMccMnc(appContext);
                            task.callback = callback;
                            task.uuid = uuid;
                            synchronized (tasks) {
                                tasks.put(task.taskId, task);
                            }
                            if (detect(nativeHandle, task.taskId, task.taskType, taskPeriod, task.ip, task.proxyIp, ctrlPort) == 0) {
                                Trace.d("NetDetector", "add detect task:" + task.toString());
                            } else {
                                synchronized (tasks) {
                                    tasks.remove(task.taskId);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 根据任务ID取消任务
     * @param uuid 任务ID
     */
    public synchronized void cancelTask(final String uuid) {
        // A null or empty UUID is ignored. Only the callback is cleared: the native probe keeps
        // running, and onDetectResult logs and drops its result but still removes the task. The
        // loop stops at the first task whose uuid matches.
        if (StringUtils.isEmpty(uuid)) {
            return;
        }
        synchronized (tasks) {
            for (int i = 0; i < tasks.size(); i++) {
                DetectTask task = tasks.valueAt(i);
                if (uuid.equals(task.uuid)) {
                    task.callback = null;
                    break;
                }
            }
        }
    }

    /**
     * Zeroing the handle after dispose ensures the native object is freed at most once.
     */
    private void releaseNative() {
        if (nativeHandle != 0) {
            dispose(nativeHandle);
            nativeHandle = 0;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // The native object is freed when the instance is finalized.
        releaseNative();
    }

    /**
     * Callbacks are posted to the main thread, so they never run on the network or native thread.
     * A null stat becomes an empty result that carries only the UUID, so error callbacks still
     * receive a non-null object. Nothing is posted when callback is null.
     */
    private void notifyResult(IRtcNetDetectHandler callback, String uuid, int ret, RtcNetDetectResult stat) {
        if (null != callback) {
            mainHandler.post(() -> {
                RtcNetDetectResult statCopy = stat;
                if (null == statCopy) {
                    statCopy = new RtcNetDetectResult();
                    statCopy.uuid = uuid;
                }
                callback.onDetectResult(ret, statCopy);
            });
        }
    }

    /**
     * called by native thread
     */
    @Keep
    synchronized void onDetectResult(long taskId, int errorCode, int packetLoss, int rttMax, int rttMin,
                                     int rttAvg, int rttMdev, String errorMsg) {
        // The ID arrives as a long and is cast to int to match the int keys from the counter. The
        // task is removed in every case, so each task produces at most one callback; a repeated
        // result for the same ID finds nothing and is only logged.
        DetectTask task = null;
        synchronized (tasks) {
            task = tasks.get((int)taskId);
        }
        if (task == null || task.callback == null) {
            Trace.i("NetDetector", "not find task " + taskId + " info or task callback is null!");
        } else {
            RtcNetDetectResult stat = new RtcNetDetectResult();
            stat.ip = task.ip;
            stat.proxyIp = task.proxyIp;
            stat.taskType = task.taskType;
            stat.netType = task.netType;
            stat.mccmnc = task.mccmnc;
            // The timestamp records when the result reached this method, not when the probe
            // started.
            stat.timestamp = System.currentTimeMillis();
            stat.osType = "AOS";
            stat.loss = packetLoss;
            stat.rttMax = rttMax;
            stat.rttMin = rttMin;
            stat.rttAvg = rttAvg;
            stat.rttMdev = rttMdev;
            stat.detailInfo = errorMsg;
            stat.uuid = task.uuid;
            notifyResult(task.callback, task.uuid, errorCode, stat);
            Trace.i("NetDetector", "net detect task:" + taskId + " , code:" + errorCode);
        }
        synchronized (tasks) {
            tasks.remove((int) taskId);
        }
    }

    private native long create();
    private native void init(long nativeHandle, String appKey, String directory, long maxSize);
    private native int detect(long nativeHandle, long taskId, int checkType, int packetSize, String ip, String proxyIP, int ctrlPort);
    private native void dispose(long nativeHandle);
}
