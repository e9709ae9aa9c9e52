package com.netease.nrtc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;

import com.netease.nrtc.sdk.video.ExternalVideoRender;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.frame.JavaI420Buffer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import stubs.ShadowVideoNative;
import stubs.StubServer;

/**
 * Video through NRtc: captured frames are encoded and sent to the peers that subscribe, and reach
 * their remote renderers (the media engine stand-in carries them between the users of a channel).
 */
@RunWith(RobolectricTestRunner.class)
public class NRtcVideoSendReceiveTest {
    static final long SELF = 3001, PEER = 3002;
    final List<String> events = new CopyOnWriteArrayList<>();
    final List<NRtc> created = new CopyOnWriteArrayList<>();
    // Each test its own room: the users of an earlier test leave theirs only as their engines dispose.
    final String room = "vroom-" + System.nanoTime();
    StubServer server;
    Activity activity;

    /** An app's renderer: it keeps each frame's size and its first pixel's Y, U and V. */
    static class Frames extends ExternalVideoRender {
        final List<String> sizes = new CopyOnWriteArrayList<>();
        @Override public boolean initialize() { return true; }
        @Override public void onFrame(VideoFrame frame) {
            VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
            sizes.add(i420.getWidth() + "x" + i420.getHeight() + " " + (i420.getDataY().get(0) & 255) + "/"
                    + (i420.getDataU().get(0) & 255) + "/" + (i420.getDataV().get(0) & 255));
            i420.release();
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        Camera.CameraInfo front = new Camera.CameraInfo(); // preview needs a camera on the device
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ShadowVideoNative.sendCodecs().clear();
    }

    @After
    public void tearDown() {
        for (NRtc rtc : created) {
            rtc.dispose();
        }
        server.stop();
    }

    NRtcEx create(List<String> heard) throws Exception {
        NRtcEx rtc = (NRtcEx) NRtc.create(activity, "test-app-key", null, NRtcAudioTest.addresses(server),
                NRtcAudioTest.callback(heard));
        created.add(rtc);
        return rtc;
    }

    /** A user with video on (capturing when given a capturer), joined to the room. */
    NRtcEx joined(long uid, List<String> heard, NRtcVideoTest.PushCapturer capturer, NRtcParameters parameters)
            throws Exception {
        NRtcEx rtc = create(heard);
        if (parameters != null) {
            rtc.setParameters(parameters);
        }
        assertEquals(0, rtc.enableVideo());
        if (capturer != null) {
            assertEquals(0, rtc.setupVideoCapturer(capturer));
            assertEquals(0, rtc.startVideoPreview());
            waitFor(() -> capturer.started);
        }
        assertEquals(0, rtc.joinChannel(null, room, uid));
        waitFor(() -> heard.stream().anyMatch(e -> e.startsWith("onJoinedChannel")));
        return rtc;
    }

    static NRtcParameters meeting() {
        NRtcParameters parameters = new NRtcParameters();
        parameters.setBoolean(NRtcParameters.KEY_SESSION_MULTI_MODE, true);
        parameters.setInteger(NRtcParameters.KEY_SESSION_MULTI_MODE_USER_ROLE, NRtcConstants.UserRole.NORMAL);
        return parameters;
    }

    /** A peer in the meeting (subscribing by itself unless auto), rendering SELF's video. */
    NRtcEx peer(long uid, List<String> heard, boolean autoSubscribe, Frames remote) throws Exception {
        NRtcEx rtc = create(heard);
        rtc.setParameters(meeting());
        assertEquals(0, rtc.setAutoPublish(true, autoSubscribe));
        assertEquals(0, rtc.enableVideo());
        assertEquals(0, rtc.joinChannel(null, room, uid));
        waitFor(() -> heard.contains("onUserJoined[" + SELF + "]"));
        assertEquals(0, rtc.setupRemoteVideoRenderer(remote, SELF, NRtcConstants.VideoScalingType.SCALE_ASPECT_FIT, false));
        return rtc;
    }

    /** Frames keep coming to the renderers only while sent: after the last in flight, no more. */
    void noMoreFrames(NRtcVideoTest.PushCapturer capturer, Frames... remotes) throws Exception {
        push(capturer, 3);
        List<Integer> seen = new ArrayList<>();
        for (Frames remote : remotes) {
            seen.add(remote.sizes.size());
        }
        push(capturer, 5);
        for (int i = 0; i < remotes.length; i++) {
            assertEquals(seen.get(i), Integer.valueOf(remotes[i].sizes.size()));
        }
    }

    void push(NRtcVideoTest.PushCapturer capturer, int frames) throws Exception {
        for (int i = 0; i < frames; i++) {
            capturer.push(640, 480);
            Thread.sleep(40);
            ShadowLooper.idleMainLooper();
        }
    }

    // Captured frames are encoded in the format the code's tables give (480x320 level at
    // 15 fps, aspect-fitted; 400 kbps from the bitrate table; openh264, the software codec, as no
    // hardware encoder is listed) once a peer subscribes, and go through the peer's receiver and
    // decoder to its remote renderer; an unsubscribe stops them.
    @Test
    public void capturedFramesAreSentWhileSubscribedAndRendered() throws Exception {
        NRtcVideoTest.PushCapturer capturer = new NRtcVideoTest.PushCapturer();
        joined(SELF, events, capturer, meeting());
        Frames remote = new Frames();
        NRtcEx peer = peer(PEER, new CopyOnWriteArrayList<>(), false, remote);
        push(capturer, 3);

        assertEquals(0, peer.subscribeVideo(SELF, 0));
        push(capturer, 5);
        assertEquals(Collections.singleton("0: 1 424x320@15 400000 "), new HashSet<>(ShadowVideoNative.sendCodecs()));
        waitFor(() -> events.contains("onFirstVideoFrameAvailable[" + SELF + "]") && remote.sizes.size() > 1);
        assertEquals("424x320 200/90/160", remote.sizes.get(0)); // the pushed picture, scaled

        assertEquals(0, peer.unsubscribeVideo(SELF));
        noMoreFrames(capturer, remote);
    }

    // A fixed crop ratio (1:1) sends the middle of the captured picture: its sides are cut off.
    @Test
    public void fixedCropRatioSendsTheMiddleOfThePicture() throws Exception {
        NRtcVideoTest.PushCapturer capturer = new NRtcVideoTest.PushCapturer() {
            @Override void push(int width, int height) { // the picture, its left 80 columns dark (Y 50)
                ByteBuffer y = filled(width * height, 200);
                for (int i = 0; i < width * height; i++) {
                    if (i % width < (width - height) / 2) {
                        y.put(i, (byte) 50);
                    }
                }
                int chroma = (width / 2) * (height / 2);
                getVideoCapturerObserver().onFrameCaptured(new VideoFrame(JavaI420Buffer.wrap(width, height, y, width,
                        filled(chroma, 90), width / 2, filled(chroma, 160), width / 2, null), 0, 0), 0, false);
            }
        };
        NRtcParameters parameters = meeting();
        parameters.setInteger(NRtcParameters.KEY_VIDEO_FIXED_CROP_RATIO, NRtcConstants.VideoCropRatio.CROP_RATIO_1_1);
        joined(SELF, events, capturer, parameters);
        Frames remote = new Frames();
        NRtcEx peer = peer(PEER, new CopyOnWriteArrayList<>(), false, remote);
        assertEquals(0, peer.subscribeVideo(SELF, 0));
        push(capturer, 5);
        waitFor(() -> !remote.sizes.isEmpty());
        assertEquals("320x320 200/90/160", remote.sizes.get(0));
    }

    // Publish is heard by the peers with the published types; simulcast sends a second
    // stream at half the size (its own bitrate from the table) to who subscribes to it; unpublish
    // stops both.
    @Test
    public void simulcastAndPublishChooseWhatIsSent() throws Exception {
        NRtcVideoTest.PushCapturer capturer = new NRtcVideoTest.PushCapturer();
        NRtcEx rtc = create(events);
        rtc.setParameters(meeting());
        assertEquals(0, rtc.setAutoPublish(false, true));
        assertEquals(0, rtc.setLocalVideoSimulcastModel(NRtcConstants.Subscribe.PUBLISH_MODEL_DUAL_STREAM));
        assertEquals(0, rtc.enableVideo());
        assertEquals(0, rtc.setupVideoCapturer(capturer));
        assertEquals(0, rtc.startVideoPreview());
        assertEquals(0, rtc.joinChannel(null, room, SELF));
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith("onJoinedChannel")));
        List<String> peerHeard = new CopyOnWriteArrayList<>();
        Frames high = new Frames(), low = new Frames();
        peer(PEER, peerHeard, true, high);
        NRtcEx second = peer(PEER + 1, new CopyOnWriteArrayList<>(), false, low);

        assertEquals(0, rtc.publishVideo());
        waitFor(() -> peerHeard.contains("onRemotePublishVideo[" + SELF + ", [0, 2]]"));
        assertEquals(0, second.subscribeVideo(SELF, 2));
        push(capturer, 5);
        assertEquals(new TreeSet<>(Arrays.asList("0: 1 424x320@15 400000 ", "2: 1 212x160@15 150000 ")),
                new TreeSet<>(ShadowVideoNative.sendCodecs())); // each stream registers on its own thread
        waitFor(() -> !high.sizes.isEmpty() && !low.sizes.isEmpty());
        assertEquals(Arrays.asList("424x320 200/90/160", "212x160 200/90/160"),
                Arrays.asList(high.sizes.get(0), low.sizes.get(0)));

        assertEquals(0, rtc.unpublishVideo());
        waitFor(() -> peerHeard.contains("onRemoteUnpublishVideo[" + SELF + "]"));
        noMoreFrames(capturer, high, low);
    }

    // The screen sharing strategy turns simulcast off: one stream is published.
    @Test
    public void screenSharingStrategyPublishesOneStream() throws Exception {
        List<String> peerHeard = new CopyOnWriteArrayList<>();
        joined(PEER, peerHeard, null, meeting());
        NRtcEx rtc = create(events);
        rtc.setParameters(meeting());
        assertEquals(0, rtc.setAutoPublish(false, true));
        assertEquals(0, rtc.setLocalVideoSimulcastModel(NRtcConstants.Subscribe.PUBLISH_MODEL_DUAL_STREAM));
        assertEquals(0, rtc.setVideoQualityStrategy(NRtcConstants.VideoQualityStrategy.ScreenSharing));
        assertEquals(0, rtc.enableVideo());
        assertEquals(0, rtc.joinChannel(null, room, SELF));
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith("onJoinedChannel")));
        assertEquals(0, rtc.publishVideo());
        waitFor(() -> peerHeard.contains("onRemotePublishVideo[" + SELF + ", [0]]"));
    }

    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; heard " + events, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
