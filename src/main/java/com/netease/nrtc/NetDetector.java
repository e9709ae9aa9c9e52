/*
 * Wraps a native network prober as a lazily created singleton. The constructor loads the
 * "nrtc_network" library and creates the native object, and initialize passes it the app key and
 * flags once. addTasks registers each DetectTask in a SparseArray under an id from a static
 * counter before asking native code to probe; native code later calls onDetectResult with that id.
 * That method builds an RtcNetDetectResult, posts it to the main looper and removes the task.
 * startDetect runs NetDetectTask on a new thread and returns a uuid that clearCallback can use to
 * detach the handler.
 */
package com.netease.nrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.netease.nrtc.base.NativeLibLoader;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.annotation.KeepAnnotation;
import com.netease.nrtc.engine.rawapi.IRtcNetDetectHandler;
import com.netease.nrtc.engine.rawapi.RtcNetDetectResult;
import com.netease.nrtc.monitor.CameraMonitor.EventMonitor;
import com.netease.nrtc.base.DeviceUtils2;
import com.netease.nrtc.utility.network.NetworkTypeDetector.NetworkUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

@KeepAnnotation
public class NetDetector {
    /**
     * Ids travel to native code as long and come back through onDetectResult, which casts them to
     * int for the SparseArray lookup.
     */
    private static final AtomicInteger taskIdCounter = new AtomicInteger(0);
    private static volatile NetDetector instance;
    /**
     * This map has its own lock because addTasks can run on NetDetectTask's thread without the
     * object monitor, while onDetectResult reads and removes entries.
     */
    private final SparseArray<DetectTask> tasks;
    private long nativeHandle;
    private boolean initialized;
    private Handler mainHandler;
    private Context appContext;
    public String detectUrl = "https://detect.example/api/detect.action";

    /**
     * Double-checked locking; the volatile field makes a fully constructed instance visible to
     * threads that skip the lock.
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

    private NetDetector() {
        // Bound to the main looper, so every handler callback runs on the main thread.
        this.mainHandler = new Handler(Looper.getMainLooper());

        NativeLibLoader.loadLibrary("nrtc_network");
        this.nativeHandle = this.create();
        this.tasks = new SparseArray<>();
        this.initialized = false;
    }

    /**
     * Runs once. appContext is set even when no native handle exists, and addTasks reads it for
     * each task's network type and MCC/MNC.
     */
    public synchronized void initialize(Context context, String appKey, String extra) {
        if (!this.initialized) {
            if (this.nativeHandle != 0L) {
                // The flag value is 6 by default and 7 only when the network is available and
                // Wi-Fi is connected.
                long flags = 6L;
                if (DeviceUtils2.isNetworkAvailable(context) && DeviceUtils2.isWifiConnected(context)) {
                    flags = 7L;
                }

                this.init(this.nativeHandle, appKey, extra, flags);
            }

            this.appContext = context;
            this.initialized = true;
        }
    }

    /**
     * Returns at once; outcomes arrive later on the main thread through handler, tagged with this
     * uuid.
     */
    public synchronized String startDetect(String appkey, int net_type, int repeat, IRtcNetDetectHandler handler) {
        EventMonitor.record(EventMonitor.EVENT_NET_DETECT);
        String uuid = UUID.randomUUID().toString();
        (new Thread(new NetDetectTask(this, appkey, handler, uuid, net_type, repeat))).start();
        return uuid;
    }

    public synchronized void detectBatch(final Set<String> ips, Set<String> proxys, Set<Integer> types, int lossRate,
                                         int tryCount, IRtcNetDetectHandler handler) {
        this.addTasks(ips, proxys, types, lossRate, tryCount, handler, null, 0);
    }

    public synchronized void detectForType(final Set<String> ips, int type, int lossRate, int tryCount,
                                           IRtcNetDetectHandler handler) {
        // Caller types become a one-element set through an anonymous HashSet; there are no proxies
        // and a try count of 1, and the caller's tryCount goes into the native flags argument.
        this.addTasks(ips, new HashSet<>(), new HashSet<Integer>() {
            {
                this.add(type);
            }
        }, lossRate, 1, handler, null, tryCount);
    }

    /**
     * Creates ips × types × tryCount × max(1, proxies) native tasks; for example, 2 ips, 1 type,
     * tryCount 3 and 2 proxies give 12, each with its own id. A tryCount of zero or less creates
     * none.
     */
    final void addTasks(Set<String> ips, Set<String> proxyIps, Set<Integer> types, int lossRate, int tryCount,
                        IRtcNetDetectHandler handler, String uuid, int flags) {
        EventMonitor.record(EventMonitor.EVENT_NET_DETECT);
        DetectTask task;
        for (Iterator<String> it = ips.iterator(); it.hasNext(); ) {
            String ip = it.next();

            for (Iterator<Integer> typeIt = types.iterator(); typeIt.hasNext(); ) {
                int type = typeIt.next();

                for (int i = tryCount; i-- > 0; ) {
                    if (proxyIps.isEmpty()) {
                        task = new DetectTask();
                        task.ip = ip;
                        task.proxyIp = "";
                        task.taskType = type;
                        task.taskId = taskIdCounter.incrementAndGet();
                        task.netType = NetworkUtils.getNetworkTypeName(NetworkUtils.getNetworkType(this.appContext));
                        task.mccmnc = NetworkUtils.getMccMnc(this.appContext);
                        task.handler = handler;
                        task.uuid = uuid;
                        // Registration comes before the native call so that a callback for this id
                        // can find the task.
                        synchronized (this.tasks) {
                            this.tasks.put(task.taskId, task);
                        }
                        int rtn = this.detect(this.nativeHandle, task.taskId, task.taskType, lossRate, task.ip,
                                task.proxyIp, flags);
                        // A nonzero return means the native side did not accept the task; it is
                        // dropped and no result is posted for it.
                        if (rtn == 0) {
                            Trace.debug("NetDetector", "add detect task:" + task.toString());
                        } else {
                            synchronized (this.tasks) {
                                this.tasks.remove(task.taskId);
                            }
                        }
                    } else {
                        // With proxies, one task per proxy replaces the single direct task.
                        Iterator<String> pit = proxyIps.iterator();

                        while (pit.hasNext()) {
                            String proxy = pit.next();
                            task = new DetectTask();
                            task.ip = ip;
                            task.proxyIp = proxy;
                            task.taskType = type;
                            task.taskId = taskIdCounter.incrementAndGet();
                            task.netType = NetworkUtils.getNetworkTypeName(NetworkUtils.getNetworkType(this.appContext));
                            task.mccmnc = NetworkUtils.getMccMnc(this.appContext);
                            task.handler = handler;
                            task.uuid = uuid;
                            synchronized (this.tasks) {
                                this.tasks.put(task.taskId, task);
                            }
                            int rtn = this.detect(this.nativeHandle, task.taskId, task.taskType, lossRate, task.ip,
                                    task.proxyIp, flags);
                            if (rtn == 0) {
                                Trace.debug("NetDetector", "add detect task:" + task.toString());
                            } else {
                                synchronized (this.tasks) {
                                    this.tasks.remove(task.taskId);
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    public synchronized void clearCallback(String uuid) {
        // A null or empty uuid matches nothing and returns early.
        if (StringUtils.isEmpty(uuid)) {
            return;
        }

        synchronized (this.tasks) {
            for (int i = 0; i < this.tasks.size(); ++i) {
                DetectTask task = this.tasks.valueAt(i);
                // Only the first matching task loses its handler, and the loop stops there. Its
                // entry stays until native code reports, at which point the result is dropped and
                // the task is removed.
                if (uuid.equals(task.uuid)) {
                    task.handler = null;
                    break;
                }
            }

        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Zeroing the handle after dispose keeps the native object from being released twice.
        if (this.nativeHandle != 0L) {
            this.dispose(this.nativeHandle);
            this.nativeHandle = 0L;
        }

    }

    final void postResult(IRtcNetDetectHandler handler, String uuid, int code, RtcNetDetectResult result) {
        // With a null handler, nothing is posted; otherwise delivery happens on the main looper
        // through DetectResultPoster.
        if (handler != null) {
            this.mainHandler.post(new DetectResultPoster(result, uuid, handler, code));
        }
    }

    // Called from native code when a detect task has finished.
    @KeepAnnotation
    synchronized void onDetectResult(long id, int error, int loss, int rttMax, int rttMin, int rttAvg,
                                     int rttMdev, String info) {
        // Looks up the task by the int-cast id. A missing task or a cleared handler means nothing
        // is delivered, but the entry is always removed afterward, so each id reports at most
        // once.
        DetectTask task;
        synchronized (this.tasks) {
            task = this.tasks.get((int) id);
        }
        if (task != null && task.handler != null) {
            RtcNetDetectResult result = new RtcNetDetectResult();
            result.ip = task.ip;
            result.proxyIp = task.proxyIp;
            result.taskType = task.taskType;
            result.netType = task.netType;
            result.mccmnc = task.mccmnc;
            // The timestamp is the time the result is received, while netType and mccmnc were
            // captured when the task was submitted.
            result.timestamp = System.currentTimeMillis();
            result.osType = "AOS";
            result.loss = loss;
            result.rttMax = rttMax;
            result.rttMin = rttMin;
            result.rttAvg = rttAvg;
            result.rttMdev = rttMdev;
            result.detailInfo = info;
            result.uuid = task.uuid;
            // The native error value is passed through as the result code.
            this.postResult(task.handler, task.uuid, error, result);
            Trace.info("NetDetector", "net detect task:" + id + " , code:" + error);
        } else {
            Trace.info("NetDetector", "not find task " + id + " info or task callback is null!");
        }

        synchronized (this.tasks) {
            this.tasks.remove((int) id);
        }
    }

    private native long create();

    private native void init(long handle, String appkey, String extra, long flags);

    private native int detect(long nativeHandle, long taskId, int netType, int loss, String address, String proxy,
                              int flags);

    private native void dispose(long handle);

    static final void deliverResult(RtcNetDetectResult result, String uuid, IRtcNetDetectHandler handler, int code) {
        RtcNetDetectResult dest = result;
        // Error paths post a null result, so the handler always gets a non-null object that
        // carries at least the uuid; handler itself must be non-null.
        if (result == null) {
            dest = new RtcNetDetectResult();
            dest.uuid = uuid;
        }
        handler.onDetectResult(code, dest);
    }

    /**
     * Holds what the native callback does not return (target, proxy, type, network info and
     * handler), keyed by taskId in tasks.
     */
    private final class DetectTask {
        public int taskId;
        public int taskType;
        public String ip;
        public String proxyIp;
        public String mccmnc;
        public String netType;
        public IRtcNetDetectHandler handler;
        public String uuid;

        private DetectTask() {
        }

        @Override
        public final String toString() {
            // Used only for the debug log when a task is accepted.
            return "Task{id=" + this.taskId + ", turn=\'" + this.ip + '\'' + ", proxy=\'" + this.proxyIp + '\'' + ", " +
                    "type=" + this.taskType + ", netType=\'" + this.netType + '\'' + ", mccmnc=\'" + this.mccmnc + '\'' + '}';
        }
    }
}
