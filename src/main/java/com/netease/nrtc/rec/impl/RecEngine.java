/*
 * Records calls to local files through a native recorder whose handle is created in init and
 * destroyed in release. Start and stop requests attach that handle to the supplied
 * AvRecordController, or detach it, per user id for audio-video and once for audio alone. Stopping
 * a recording also flushes the native output. One lock guards all state, and each public method
 * does its work under it. While initialized, a runnable polls free external storage every second
 * on the constructing thread's looper and warns the listener once space runs low.
 */
package com.netease.nrtc.rec.impl;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

import com.netease.nrtc.base.DeviceUtils2;
import com.netease.nrtc.base.JniUtils;
import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.yunxin.base.annotation.Keep;
import com.netease.nrtc.rec.LocalRecorder;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

@Keep
public class RecEngine implements LocalRecorder {

    /**
     * Runs diskChecker on the looper of the thread that constructs the engine.
     */
    private Handler handler = new Handler(Looper.myLooper());

    private boolean initialized = false;

    private final Object lock = new Object();

    /**
     * Native recorder handle; 0 means none was created, and passing 0 to the attach calls
     * detaches.
     */
    private long nativeHandle;

    private LocalRecorder.AvRecordController recorder;

    private LocalRecorder.RecordListener listener;

    /**
     * User ids currently attached for audio-video recording; it blocks a double attach and drives
     * stopAllAvRecording.
     */
    private Set<Long> recordingUids;

    private boolean audioRecording;

    /**
     * Audio type passed to create on the next init; changeAudioType updates it.
     */
    private int audioType = 4;

    public RecEngine() {
        Trace.logDebug(TAG, "ctor");
        this.recordingUids = new HashSet<>();
        this.audioRecording = false;
    }

    @Override
    public boolean init(LocalRecorder.AvRecordController recorder, LocalRecorder.RecordListener listener, String filePath) {
        // Fast path without the lock; the check is repeated inside the lock so two racing calls
        // create only one native handle.
        if (this.initialized) {
            Trace.logWarn(TAG, "local record is already initialized");
            return true;
        }

        Trace.logInfo(TAG, "init local recorder, file path:" + filePath);

        Preconditions.checkArgument(recorder != null);
        Preconditions.checkArgument(!StringUtils.isBlank(filePath));

        synchronized (lock) {
            if (this.initialized) {
                Trace.logWarn(TAG, "local record is already initialized");
                return true;
            }
            this.recorder = recorder;
            this.listener = listener;
            // MP4 output is requested only when the device is at JellyBean MR2 or later and the
            // nrtc_mp4v2 library can be found.
            boolean hasMp4v2So=StringUtils.isNotEmpty(JniUtils.findLibrary("nrtc_mp4v2"));
            nativeHandle = create(filePath,DeviceUtils2.isAtLeastJellyBeanMr2()&&hasMp4v2So,this.audioType);
            // A zero handle means native creation failed; init then returns false and can be
            // called again.
            initialized = nativeHandle != 0;
            if (initialized) {
                // Trace.acquire is paired with Trace.release in release, so it runs only on
                // success; the first disk check fires one second after init.
                Trace.acquire();
                handler.postDelayed(diskChecker, 1000);
            }
            return initialized;
        }
    }

    /**
     * Stores the type even before init so that create uses it, and forwards it to the native
     * recorder only while a handle exists.
     */
    @Override
    public void changeAudioType(int audioType) {
        synchronized (lock) {
            this.audioType = audioType;
            if(initialized){
                setAudioType(nativeHandle,audioType);
            }
        }
    }

    @Override
    public void release() {
        Trace.logInfo(TAG, "dispose local recorder");

        synchronized (lock) {
            if (!this.initialized) {
                Trace.logWarn(TAG, "local record is not initialized");
                return;
            }
            // Stops polling first, then detaches and flushes every recording while the handle is
            // still valid, and only then disposes it, so the controller no longer holds the handle
            // when it is destroyed.
            handler.removeCallbacks(diskChecker);
            stopAllAvRecording();
            stopAudioRecording();
            dispose(nativeHandle);
            // Clearing the listener silences the callbacks below after release.
            recorder = null;
            listener = null;
            initialized = false;
            Trace.release();
        }
    }





    @Override
    public boolean startAvRecording(long uid) {
        Trace.logInfo(TAG, "request for starting av local recording, uid:" + uid);

        synchronized (lock) {
            if (!initialized) {
                Trace.logWarn(TAG, "local record is not initialized");
                return false;
            }

            // A uid that is already recording returns true without attaching again.
            if(recordingUids.contains(uid)){
                Trace.logWarn(TAG," user "+uid+" is already start av recoding!");
                return true;
            }

            // The uid is tracked only when the controller accepts the handle; on false nothing
            // changes.
            if (recorder.attachAvRecorder(uid, nativeHandle)) {
                recordingUids.add(uid);
                return true;
            }
            return false;
        }

    }

    /**
     * Returns false only when not initialized; a uid that was not recording also yields true.
     * Detaching passes handle 0, and then flush with type 1 finalizes that user's audio-video
     * output.
     */
    @Override
    public boolean stopAvRecording(long uid) {
        Trace.logInfo(TAG, "stop av local recording, uid:" + uid);
        synchronized (lock) {
            if (!initialized) {
                Trace.logWarn(TAG, "local record is not initialized");
                return false;
            }
            if(recordingUids.contains(uid)){
                recorder.attachAvRecorder(uid, 0);
                recordingUids.remove(uid);
                flush(nativeHandle,uid,1);
                return true;
            }
            Trace.logWarn(TAG, "user " + uid + " is not start av recording!");
            return true;
        }
    }


    /**
     * Called from release while holding lock; the monitor is reentrant, so each stopAvRecording
     * call can take it again. The ids are copied to an array first because stopAvRecording removes
     * from the set, and iterating the set directly would throw ConcurrentModificationException.
     */
    private void stopAllAvRecording(){
        if(recordingUids!=null && recordingUids.size() > 0){
            Long[] allRecordingIds  = new Long[recordingUids.size()];
            recordingUids.toArray(allRecordingIds);
            for (Long uid :allRecordingIds) {
                stopAvRecording(uid);
            }
            recordingUids.clear();
        }
    }

    /**
     * Returns the current recording state: a second call while recording returns true, and a
     * failed attach leaves it false so a later call retries.
     */
    @Override
    public boolean startAudioRecording() {
        Trace.logInfo(TAG, "request for starting audio local recording");

        synchronized (lock) {
            if (!initialized) {
                Trace.logWarn(TAG, "local record is not initialized");
                return false;
            }
            if(!audioRecording){
                audioRecording = recorder.attachAudioRecorder(nativeHandle);
            }else{
                Trace.logWarn(TAG,"local audio recording is already start!");
            }
            return audioRecording;
        }
    }

    /**
     * Detaches with handle 0 and flushes with uid 0 and type 2, the audio counterpart of the
     * audio-video flush; returns true whether or not audio was recording.
     */
    @Override
    public boolean stopAudioRecording() {
        Trace.logInfo(TAG, "stop audio local recording");
        synchronized (lock) {
            if (!initialized) {
                Trace.logWarn(TAG, "local record is not initialized");
                return false;
            }
            if (audioRecording) {
                recorder.attachAudioRecorder(0);
                flush(nativeHandle,0,2);
                audioRecording = false;
                return true;
            }else{
                Trace.logWarn(TAG,"local audio recording is already stop!");
            }
            return true;
        }

    }

    /**
     * Forwards to the listener when one is set; after release the listener is null and the event
     * is dropped. The three callbacks below follow the same rule.
     */
    @Keep
    private void onAVRecordingStart(long uid, String filePath) {
        if (listener != null) {
            listener.onAVRecordingStart(uid, filePath);
        }
    }


    @Keep
    private void onAudioRecordingStart(String filePath) {
        if (this.listener != null) {
            this.listener.onAudioRecordingStart(filePath);
        }
    }

    @Keep
    private void onAVRecordingCompletion(long uid, String filePath ) {
        if (this.listener != null) {
            this.listener.onAVRecordingCompletion(uid,filePath);
        }
    }

    @Keep
    private void onAudioRecordingCompletion(String filePath) {
        if (this.listener != null) {
            this.listener.onAudioRecordingCompletion(filePath);
        }
    }

    /**
     * create returns the native handle, which init treats as failed when it is 0; flush is called
     * with type 1 for audio-video and type 2 for audio.
     */
    native long create(String filePath, boolean useMp4, int audioType);
    native void setAudioType(long handle,int type);
    native void flush(long handle,long uid,int type);
    native void dispose(long handle);

    /**
     * Reposts itself every second while free space stays above 20 MB; once it warns, or if StatFs
     * cannot be built, it stops rescheduling until the next init.
     */
    private Runnable diskChecker = new Runnable() {
        @SuppressLint("NewApi")
        @Override
        public void run() {
            final File storageDir = Environment.getExternalStorageDirectory();

            StatFs stat = null;

            // StatFs throws IllegalArgumentException for an unusable path; the checker then
            // returns without reposting.
            try {
                stat = new StatFs(storageDir.getPath());
            } catch (IllegalArgumentException e) {
                Trace.logDebug(TAG, "StatFs exception, " + e.getMessage());
            }

            if (stat == null)
                return;

            long blockSizeBytes, availBlocks;

            // The long getters exist only from JellyBean MR2; older devices use the int versions.
            if(DeviceUtils2.isAtLeastJellyBeanMr2()) {
                blockSizeBytes = stat.getBlockSizeLong();
            }
            else{
                blockSizeBytes = stat.getBlockSize();
            }
            if(DeviceUtils2.isAtLeastJellyBeanMr2()) {
                availBlocks = stat.getAvailableBlocksLong();
            }
            else {
                availBlocks = stat.getAvailableBlocks();
            }

            // For example, 5,000 available blocks of 4,096 bytes give 20,480,000 bytes, under the
            // 20,971,520-byte limit, so the warning fires.
            final long freeBytes = availBlocks * blockSizeBytes;
            if (freeBytes <= 20 * 1024 * 1024) {
                // free space at or below 20 MB: notify and stop polling
                synchronized (lock) {
                    // Warns only if release has not run since this check was posted.
                    if (initialized) {
                        if (listener != null)
                            listener.onLowStorageSpaceWarning(freeBytes);
                    }
                }
            }
            else
                handler.postDelayed(this, 1000);
        }
    };

    private static final String TAG = "RecordEngine";
}
