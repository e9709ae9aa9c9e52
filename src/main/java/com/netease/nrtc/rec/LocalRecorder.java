package com.netease.nrtc.rec;

/**
 * Records the call to files: one audio file, and one audio-video file per user.
 */
public interface LocalRecorder {

    /**
     * Attaches a native recorder handle to the media that it records; handle 0 detaches.
     */
    interface AvRecordController {
        boolean attachAvRecorder(long uid, long recorderHandle);

        boolean attachAudioRecorder(long recorderHandle);
    }

    interface RecordListener {
        void onAVRecordingStart(long uid, String filePath);

        void onAudioRecordingStart(String filePath);

        void onAVRecordingCompletion(long uid, String filePath);

        void onAudioRecordingCompletion(String filePath);

        void onLowStorageSpaceWarning(long freeBytes);
    }

    /**
     * @param filePath directory that the files go to
     */
    boolean init(AvRecordController recorder, RecordListener listener, String filePath);

    void changeAudioType(int audioType);

    void release();

    boolean startAvRecording(long uid);

    boolean stopAvRecording(long uid);

    boolean startAudioRecording();

    boolean stopAudioRecording();
}
