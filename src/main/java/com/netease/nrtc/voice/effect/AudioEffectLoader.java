/*
 * Keeps decoded sound effects per effect id. preload posts a PreloadAudioEffectTask to a private
 * HandlerThread, where the task decodes the file and calls onPreloadResult. That callback copies
 * the decoded PCM into the native player and records the path in cachedPaths. pendingTasks and
 * cachedPaths are concurrent maps shared between the caller's thread and the handler thread, and
 * outcomes reach the listener through reportResult. release cancels pending tasks and quits the
 * looper, so tasks posted afterwards never run.
 */
package com.netease.nrtc.voice.effect;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.netease.nrtc.base.LooperUtils;
import com.netease.nrtc.base.Trace;
import com.netease.yunxin.base.annotation.Keep;
import com.netease.nrtc.voice.AudioEventListener;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 音效加载器，用来管理音效的预加载与释放
 */
@Keep
public class AudioEffectLoader implements PreloadAudioEffectTask.PreloadListener {

    //监听器
    private AudioEventListener listener;

    //native player句柄
    private long nativePlayerId;

    //预加载任务队列，预加载结束后从队列中移除
    private ConcurrentHashMap<Integer, PreloadAudioEffectTask> pendingTasks;

    //已缓存到native的音效路径
    private ConcurrentHashMap<Integer, String> cachedPaths;

    //任务执行线程
    private Handler handler;

    public static AudioEffectLoader create(AudioEventListener listener) {
        return new AudioEffectLoader(listener);
    }

    /**
     * Each loader owns one HandlerThread, so preload tasks run one at a time, in posting order,
     * off the caller's thread.
     */
    private AudioEffectLoader(AudioEventListener listener) {
        this.listener = listener;
        pendingTasks = new ConcurrentHashMap<>();
        cachedPaths = new ConcurrentHashMap<>();
        HandlerThread thread = new HandlerThread("preload_load_audio_effect");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Preloading an id first cancels its pending task and unloads its cached copy, so one id never
     * holds two entries.
     */
    public void preload(int effectId, String path) {
        boolean cancelPreload = cancelPreload(effectId);
        boolean isUnload = unloadEffect(effectId);
        // An empty path is reported as 3204 only when the id had nothing pending or cached.
        if (TextUtils.isEmpty(path) && !cancelPreload && !isUnload) {
            reportResult(effectId, 3204);
            Trace.logInfo("AudioEffectLoader", "preload audio effect , id = " + effectId + " , path = " + path);
            return;
        }
        // The limit counts pending and cached entries together, after this id's own entries were
        // dropped. With four tracked, the new one is accepted as the fifth; with five tracked, it
        // is rejected with 3202.
        if (pendingTasks.size() + cachedPaths.size() > 4) {
            reportResult(effectId, 3202);
            Trace.logWarn("AudioEffectLoader", "preload audio effect count limited , please unload others first, id = " + effectId + " , path = " + path);
            return;
        }
        PreloadAudioEffectTask task = new PreloadAudioEffectTask(effectId, path, this);
        // The task is registered before it is posted, so a quick cancelPreload for the same id can
        // find it.
        pendingTasks.put(effectId, task);
        handler.post(task);
        Trace.logInfo("AudioEffectLoader", "preload audio effect , id = " + effectId + " , isCanceled = " + cancelPreload
                + ", isUnLoad =  " + isUnload + " , path = " + path);
    }

    public void release() {
        Collection<PreloadAudioEffectTask> tasks = pendingTasks.values();
        if (!tasks.isEmpty()) {
            // Setting the cancel flag stops a running task's decode loop and makes its later
            // onPreloadResult return without reporting.
            for (PreloadAudioEffectTask t : tasks) {
                t.cancel();
            }
        }
        pendingTasks.clear();
        cachedPaths.clear();
        handler.removeCallbacks(null);
        LooperUtils.quitLooper(handler);
    }

    //预加载回调
    @Override
    public void onPreloadResult(PreloadAudioEffectTask task, int resultCode) {
        // Runs on the handler thread. The two-argument remove drops the entry only if it still
        // maps to this task, so a newer task registered for the same id after a cancel stays
        // pending.
        pendingTasks.remove(task.getEffectId(), task);
        Trace.logInfo("AudioEffectLoader", "preload audio effect  , result = " + resultCode
                + " id = " + task.getEffectId() + ", canceled = " + task.isCanceled() + ", model = " + task.getEffectData());
        // A canceled task has already been replaced or released, so its result is dropped without
        // a report.
        if (task.isCanceled()) {
            return;
        }
        // 3201 is the task's success code, and only then is the decoded data copied to native. A
        // nonzero native return turns the report into 3204.
        if (resultCode == 3201) {
            EffectModel model = task.getEffectData();
            int code = cacheAudioEffect(nativePlayerId, task.getEffectId(), model.getData(), model.getDataSize(), model.getSampleRate(), model.getChannelCount());
            if (code == 0) {
                cachedPaths.put(task.getEffectId(), task.getPath());
            } else {
                Trace.logInfo("AudioEffectLoader", nativePlayerId, "preload audio effect success but cache to native failed");
                resultCode = 3204;
            }
        }
        reportResult(task.getEffectId(), resultCode);
    }

    /**
     * removeCallbacks drops the task if it has not started yet. If it is already decoding, the
     * cancel flag ends its loop instead.
     */
    private boolean cancelPreload(int effectId) {
        PreloadAudioEffectTask task = pendingTasks.get(effectId);
        if (task != null) {
            handler.removeCallbacks(task);
            task.cancel();
            pendingTasks.remove(effectId);
            return true;
        }
        return false;
    }

    /**
     * Frees the native copy before forgetting the path, and returns whether the id was cached.
     */
    private boolean unloadEffect(int effectId) {
        String path = cachedPaths.get(effectId);
        if (path != null) {
            unloadCache(nativePlayerId, effectId);
            cachedPaths.remove(effectId);
            return true;
        }
        return false;
    }

    /**
     * With a null listener, results are silently dropped.
     */
    private void reportResult(int effectId, int resultCode) {
        if (listener == null) {
            return;
        }
        listener.onAudioEffectPreload(effectId, resultCode);
    }

    /**
     * The native cache and unload calls use the handle stored here; before it is set, they receive
     * 0.
     */
    @Keep
    private void setNativePlayerId(long nativePlayerId) {
        this.nativePlayerId = nativePlayerId;
    }

    /**
     * 将已经预加载的音效缓存到native播放器
     */
    private native int cacheAudioEffect(long nativePlayerId, int effectId, ByteBuffer data, int size, int sampleRate, int channelCount);

    /**
     * 卸载已经拷贝到播放器的音效
     *
     * @param effectId 音效唯一ID
     */
    private native void unloadCache(long nativePlayerId, int effectId);
}
