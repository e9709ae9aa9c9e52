package com.netease.nrtc.sdk;

/**
 * 扩展回调接口
 */
public interface NRtcCallbackEx extends NRtcCallback {
    /**
     * 音频录制开始的回调
     *
     * @param filePath 文件路径
     */
    void onAudioRecordingStart(String filePath);

    /**
     * 音视频录制开始的回调
     *
     * @param userId   用户ID
     * @param filePath 文件路径
     */
    void onAVRecordingStart(long userId, String filePath);

    /**
     * 音频录制结束的回调
     *
     * @param filePath 文件路径
     */
    void onAudioRecordingCompletion(String filePath);

    /**
     * 音视频录制结束的回调
     *
     * @param userId   用户ID
     * @param filePath 文件路径
     */
    void onAVRecordingCompletion(long userId, String filePath);

    /**
     * 磁盘剩余空间不足回调
     *
     * @param recommendSize 推荐剩余空间
     */
    void onLowStorageSpaceWarning(long recommendSize);

    /**
     * 视频截图的结果回调
     *
     * @param userId   用户ID
     * @param success  true表示成功，false表示失败
     * @param filePath 截图文件路径
     */
    void onTakeSnapshotResult(long userId, boolean success, String filePath);
}
