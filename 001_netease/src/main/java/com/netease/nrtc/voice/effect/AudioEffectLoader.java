/*
 * Preloads sound effects into native memory by id. preload drops any earlier task or cached copy
 * for that id, then queues a PreloadAudioEffectTask on a private HandlerThread. The task decodes
 * the file and calls onPreloadFinished on that thread, which passes the PCM to the native player
 * through cacheAudioEffect and records the id in loadedPaths. Both maps are ConcurrentHashMaps
 * because the caller thread and the load thread both read and change them. release cancels every
 * task, clears both maps and hands the handler to LooperUtils.quitSafely.
 */
package com.netease.nrtc.voice.effect;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.netease.nrtc.voice.AudioEffectPreloadListener;
import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.LooperUtils;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 音效内存预加载控制类
 */
@Keep
public class AudioEffectLoader implements PreloadAudioEffectTask.PreloadCallback {

    private static final String TAG = "AudioEffectLoader";

    private AudioEffectPreloadListener listener;

    /**
     * Pending decode tasks by effect id; an entry leaves when the task finishes or is cancelled.
     */
    private ConcurrentHashMap<Integer, PreloadAudioEffectTask> tasks;

    /**
     * Ids currently cached in native memory, mapped to their source path; unload checks presence
     * here.
     */
    private ConcurrentHashMap<Integer, String> loadedPaths;

    private Handler handler;

    private long nativePlayerId;

    public static AudioEffectLoader create(AudioEffectPreloadListener listener) {
        return new AudioEffectLoader(listener);
    }

    private AudioEffectLoader(AudioEffectPreloadListener listener) {
        this.listener = listener;
        tasks = new ConcurrentHashMap<>();
        loadedPaths = new ConcurrentHashMap<>();
        // One HandlerThread per loader, so posted tasks decode one at a time, in posting order,
        // off the caller's thread.
        final HandlerThread loadThread = new HandlerThread("preload_load_audio_effect");
        loadThread.start();
        handler = new Handler(loadThread.getLooper());
    }

    /**
     * 预加载音效入口
     *
     * @param id   音效id
     * @param path 音效路径
     */
    public void preload(int id, String path) {
        // Dropping any pending task and any cached copy first means a repeated preload for an id
        // replaces the old effect.
        final boolean isCanceled = cancel(id);
        final boolean isUnLoad = unload(id);
        // An empty path with something to drop acts as a plain unload and reports nothing; with
        // nothing to drop it is reported as 3204.
        if (TextUtils.isEmpty(path) && (isCanceled || isUnLoad)) {
            Trace.i(TAG, "un load  audio effect , id = " + id + " , " +
                    "isCanceled = " + isCanceled + ", isUnLoad =  " + isUnLoad);
        } else if (TextUtils.isEmpty(path)) {
            notifyResult(id, 3204);
            Trace.e(TAG, "preload audio effect , id = " + id + " , " +
                    "isCanceled = " + isCanceled + ", isUnLoad =  " + isUnLoad + " , path is null ");
        } else if (tasks.size() + loadedPaths.size() > 4) {
            notifyResult(id, 3202);
            Trace.w(TAG, "preload audio effect count limited , please unload others first, id = " + id + " , path = " + path);
        } else {
            final PreloadAudioEffectTask task = new PreloadAudioEffectTask(id, path, this);
            tasks.put(id, task);
            handler.post(task);
            Trace.i(TAG, "preload audio effect , id = " + id + " , isCanceled = " + isCanceled + ", " +
                    "isUnLoad =  " + isUnLoad + " , path = " + path);
        }
    }

    /**
     * 销毁
     */
    public void release() {
        final Collection<PreloadAudioEffectTask> preloadTasks = tasks.values();
        if (!preloadTasks.isEmpty()) {
            for (PreloadAudioEffectTask task : preloadTasks) {
                task.cancel();
            }
        }
        tasks.clear();
        loadedPaths.clear();
        handler.removeCallbacks(null);
        LooperUtils.quitSafely(handler);
    }

    @Override
    public void onPreloadFinished(PreloadAudioEffectTask task, int result) {
        // The two-argument remove deletes the entry only if it still maps to this task, so a newer
        // task queued for the same id is kept.
        tasks.remove(task.getTaskId(), task);
        Trace.i(TAG, "preload audio effect  , result = " + result +
                " id = " + task.getTaskId() + ", canceled = " + task.isCancelled() + ", " +
                "model = " + task.getModel());
        // A cancelled task is neither cached nor reported, because cancel or release has already
        // replaced or dropped it.
        if (task.isCancelled()) {
            return;
        }
        // Only 3201 leads to caching; a non-zero return from the native cache turns the result
        // into 3204 and the id is not recorded as loaded.
        if (result == 3201) {
            final EffectModel model = task.getModel();
            if (cacheAudioEffect(nativePlayerId, task.getTaskId(), model.getData(),
                    model.getDataSize(), model.getSampleRate(), model.getChannelCount()) == 0) {
                loadedPaths.put(task.getTaskId(), task.getPath());
            } else {
                Trace.i(TAG, nativePlayerId, "preload audio effect success but cache to native failed");
                result = 3204;
            }
        }
        notifyResult(task.getTaskId(), result);
    }


    /**
     * 取消预加载
     *
     * @param effectId 音效id
     * @return true取消预加载 false不能取消预加载
     */
    private boolean cancel(int effectId) {
        PreloadAudioEffectTask task;
        if ((task = tasks.get(effectId)) != null) {
            // removeCallbacks drops the task if it has not started; cancel() stops a running one
            // at its next decode step, and onPreloadFinished then ignores it.
            handler.removeCallbacks(task);
            task.cancel();
            tasks.remove(effectId);
            return true;
        }
        return false;
    }

    /**
     * 卸载预加载文件
     *
     * @param effectId 音效id
     * @return true卸载成功，false未加载
     */
    private boolean unload(int effectId) {
        if (loadedPaths.get(effectId) != null) {
            unloadCache(nativePlayerId, effectId);
            loadedPaths.remove(effectId);
            return true;
        }
        return false;
    }

    private void notifyResult(final int effectId, final int code) {
        // With no listener, results are dropped.
        if (listener == null) {
            return;
        }
        listener.onAudioEffectPreloadResult(effectId, code);
    }

    @CalledByNative
    @Keep
    private void setNativePlayerId(long nativePlayerId) {
        this.nativePlayerId = nativePlayerId;
    }

    private native int cacheAudioEffect(long playerId, int effectId, ByteBuffer data, int length, int sampleRate, int channelCount);

    private native void unloadCache(long playerId, int effectId);
}
