package com.netease.nrtc.video.codecpolicy;

import static org.junit.Assert.*;

import com.netease.nrtc.engine.impl.AudioFrameHandler;
import com.netease.nrtc.sdk.common.VideoFilterParameter;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.utility.ThreadStrategyProvider;
import com.netease.nrtc.voice.frame.WrappedNativeAudioFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoEngineTest {
    final List<String> events = new ArrayList<>();
    ReceiverConfig cfg = new ReceiverConfig() {
        public void onFirstVideoFrameAvailable(long uid) { events.add("first " + uid); }
        public void onVideoDeviceEvent(long uid, int event, String desc) {}
        public void onRemoteVideoReady(long uid) { events.add("ready " + uid); }
        public void onVideoFpsReported(long uid, int fps) {}
        public void onFirstFrameRendered(long uid) {}
        public void onFrameResolutionChanged(long uid, int w, int h, int r) {}
        public void onSnapshot(long uid, boolean s, String f) {}
        public void onVideoCapturerStarted(boolean s) {}
        public void onVideoCapturerStopped() {}
        public void onVideoSenderCodecChanged(int codec) {}
        public void onFramesDropped(long uid) {}
        public void onRequestKeyFrame(long uid, int t) { events.add("key " + uid); }
        public boolean onVideoFrameFilter(VideoFrame f, VideoFrame[] o, VideoFilterParameter p) { return false; }
        public boolean onVideoFrameFilter(com.netease.nrtc.sdk.common.VideoFrame f, boolean m) { return false; }
    };
    AudioFrameHandler ah = new AudioFrameHandler() {
        public void pushData(byte[] d, int t, int s, int r, int b, int id) {}
        public WrappedNativeAudioFrame pullAudioFrame(long id, int size) { return null; }
        public int readAudioFrame(long id, WrappedNativeAudioFrame f) { return 0; }
    };

    @Test
    public void run() {
        VideoCodecPolicy.init();
        VideoEngine ve = new VideoEngine(RuntimeEnvironment.getApplication(), ah, cfg);
        assertTrue(ve.create());
        ve.setUserId(1);
        ve.setProtocolVersion(1, 2);
        ve.configureChannel(1, 5, false, true);
        ve.setReceiveProtocolVersion(7, 2);
        ve.configureChannel(7, 5, false, true);
        ve.createChannel(7);
        assertFalse(ve.isReceiving(7));
        ve.startReceive(7);
        assertTrue(ve.isReceiving(7));
        ve.onReceiveFrame(7, 5, new byte[100], 100, true);
        ve.stopReceive(7);
        assertFalse(ve.isReceiving(7));
        ve.updateSendSize(640, 480, 1280, 720, 15);
        assertFalse(ve.isStarted());
        ve.startSending();
        assertTrue(ve.isStarted());
        ve.setRemoteSubscribed(true, 0);
        ve.setRemoteSubscribed(true, 2);
        VideoFormat f0 = ve.getVideoFormat(0), f2 = ve.getVideoFormat(2);
        ve.changeVideoBitrate(300000, 15, 1f, 0);
        ve.requestKeyFrame(0);
        ve.setLocalPreviewMirror(false);
        assertFalse(ve.isLocalPreviewMirror());
        ve.setRemoteSubscribed(false, 0);
        ve.stopSend();
        ve.stopSending();
        assertFalse(ve.isStarted());
        ve.deleteChannel(7);
        ve.stop(new ThreadStrategyProvider().getStrategy(true));
    }
}
