package com.netease.nrtc.video.codecpolicy;

import com.netease.nrtc.sdk.common.VideoFilterParameter;
import com.netease.nrtc.sdk.video.VideoFrame;

/**
 * What the video senders, receivers and the capturer report to the engine, which implements it.
 */
public interface ReceiverConfig {
    void onFirstVideoFrameAvailable(long uid);

    void onVideoDeviceEvent(long uid, int event, String desc);

    void onRemoteVideoReady(long uid);

    void onVideoFpsReported(long uid, int fps);

    void onFirstFrameRendered(long uid);

    void onFrameResolutionChanged(long uid, int width, int height, int rotation);

    void onSnapshot(long uid, boolean success, String file);

    void onVideoCapturerStarted(boolean success);

    void onVideoCapturerStopped();

    void onVideoSenderCodecChanged(int codec);

    /** A receiver dropped its queued frames. */
    void onFramesDropped(long uid);

    /** A receiver needs a key frame of videoType from uid. */
    void onRequestKeyFrame(long uid, int videoType);

    boolean onVideoFrameFilter(VideoFrame videoFrame, VideoFrame[] outputFrames, VideoFilterParameter filterParameter);

    boolean onVideoFrameFilter(com.netease.nrtc.sdk.common.VideoFrame videoFrame, boolean maybeDualInput);
}
