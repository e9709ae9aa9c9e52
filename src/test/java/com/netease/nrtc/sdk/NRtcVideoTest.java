/*
 * Robolectric tests of NRtc's video paths: an app capturer that pushes one-colour I420 frames into
 * the engine, local and remote renderers, mute state, snapshots and a shared EGL context, and
 * camera capturers on shadowed Camera2 and Camera1 devices. Each test gets a fresh StubServer and
 * engine from setUp, and tearDown disposes them, along with the peer if one was made. Progress is
 * seen only through the callback strings collected in events. waitFor polls those strings while
 * draining the main looper, so that posted callbacks run. Camera tests also step through delayed
 * switches and retries with idleCamera.
 */
package com.netease.nrtc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.netease.nrtc.sdk.common.EglContextWrapper;
import com.netease.nrtc.sdk.video.CameraVideoCapturer;
import com.netease.nrtc.sdk.video.ExternalVideoCapturer;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.sdk.video.VideoCapturerFactory;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.frame.JavaI420Buffer;
import com.netease.nrtc.video.render.SurfaceViewRenderer;
import com.netease.nrtc.video.render.TextureViewRenderer;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import stubs.DeviceCamera;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NRtcVideoTest {
    // Each test its own channel: the users of an earlier test leave theirs only as their engines dispose.
    final String room = "room-" + System.nanoTime();
    static final long SELF = 2001, PEER = 2002;
    /**
     * Callbacks append from engine threads while the test thread polls and prints the list, hence
     * a copy-on-write list.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    StubServer server;
    Activity activity;
    NRtcEx rtc;
    NRtcEx peer; // disposed after the test

    /** An app's capturer: it pushes the frames the test makes, of one colour (Y 200, U 90, V 160). */
    static class PushCapturer extends ExternalVideoCapturer {
        /**
         * Set when startVideoPreview makes the engine start this capturer; tests wait for it
         * before pushing frames.
         */
        boolean started;

        /**
         * Plane sizes follow I420: Y is width*height bytes with stride width, and U and V are each
         * a quarter of that with stride width/2. For 640x480 that is 307200 Y bytes and 76800
         * bytes per chroma plane.
         */
        void push(int width, int height) {
            int chroma = (width / 2) * (height / 2);
            getVideoCapturerObserver().onFrameCaptured(new VideoFrame(JavaI420Buffer.wrap(width, height,
                    filled(width * height, 200), width, filled(chroma, 90), width / 2, filled(chroma, 160), width / 2,
                    null), 0, 0), 0, false);
        }

        /**
         * Rewinding puts the position back at 0 so readers see the whole plane; 200 is stored as a
         * signed byte, which renderers mask with 255 to get 200 back.
         */
        static ByteBuffer filled(int size, int value) {
            byte[] plane = new byte[size];
            Arrays.fill(plane, (byte) value);
            return ByteBuffer.allocateDirect(size).put(plane).rewind();
        }

        /**
         * Only records state; frames come solely from push.
         */
        @Override public void startCapture(int width, int height, int framerate) { started = true; }
        @Override public void stopCapture() { started = false; }
        @Override public void changeCaptureFormat(int width, int height, int framerate) { }
        @Override public void dispose() { }
    }

    /**
     * The server must be running before its addresses are handed to NRtc.create, and permissions
     * are granted first so the engine may open the camera and microphone.
     */
    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rtc = (NRtcEx) NRtc.create(activity, "test-app-key", null, NRtcAudioTest.addresses(server),
                NRtcAudioTest.callback(events));
        Camera.CameraInfo front = new Camera.CameraInfo(); // preview needs a camera on the device
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
    }

    /**
     * Disposing the engines makes their users leave the channel; the server is stopped last.
     */
    @After
    public void tearDown() {
        if (peer != null) {
            peer.dispose();
        }
        rtc.dispose();
        server.stop();
    }

    @Test
    public void externalCapturerRenderersMuteSnapshotAndEglContext() throws Exception {
        assertEquals(0, rtc.enableVideo());
        PushCapturer capturer = new PushCapturer();
        assertEquals(0, rtc.setupVideoCapturer(capturer));
        SurfaceViewRenderer local = new SurfaceViewRenderer(activity);
        assertEquals(0, rtc.setupLocalVideoRenderer(local, NRtcConstants.VideoScalingType.SCALE_ASPECT_FIT, true));
        // Robolectric's fake holder reports no surface by itself, so its callbacks are fired here
        // to let the local renderer draw and report its first frame.
        surfaceCreated(local);
        assertEquals(0, rtc.startVideoPreview());
        waitFor(() -> capturer.started);
        capturer.push(640, 480);
        // Before joining, the local frame is reported under uid 0 at the pushed 640x480.
        waitFor(() -> events.contains("onVideoFrameResolutionChanged[0, 640, 480, 0]")
                && events.contains("onFirstVideoFrameRendered[0]"));
        List<String> peerEvents = new CopyOnWriteArrayList<>();
        peer = (NRtcEx) NRtc.create(activity, "test-app-key", null, NRtcAudioTest.addresses(server),
                NRtcAudioTest.callback(peerEvents));
        assertEquals(0, peer.enableVideo());
        assertEquals(0, peer.joinChannel(null, room, PEER));
        // Gives the peer's join time to go through, so the peer is already in the channel when
        // SELF joins.
        Thread.sleep(300);
        assertEquals(0, rtc.joinChannel(null, room, SELF));
        waitFor(() -> events.contains("onUserJoined[" + PEER + "]")
                && peerEvents.contains("onUserJoined[" + SELF + "]"));
        // The peer, in the call first, takes this user's video: the pushed picture, scaled.
        NRtcVideoSendReceiveTest.Frames seen = new NRtcVideoSendReceiveTest.Frames();
        assertEquals(0, peer.setupRemoteVideoRenderer(seen, SELF, NRtcConstants.VideoScalingType.SCALE_ASPECT_FIT, false));
        // Frames pushed before the peer's renderer is ready can be lost, so every poll pushes
        // another frame until one is rendered.
        waitFor(() -> {
            capturer.push(640, 480);
            return !seen.sizes.isEmpty();
        });
        // 640x480 aspect-fitted to the 480x320 level arrives as 424x320; scaling a one-colour
        // picture keeps Y 200, U 90, V 160.
        assertEquals("424x320 200/90/160", seen.sizes.get(0));
        TextureViewRenderer remote = new TextureViewRenderer(activity);
        assertEquals(0, rtc.setupRemoteVideoRenderer(remote, PEER, NRtcConstants.VideoScalingType.SCALE_ASPECT_FILL, false));

        // Each mute call is read back at once through the matching getter.
        assertEquals(0, rtc.muteLocalVideoStream(true));
        assertTrue(rtc.localVideoStreamMuted());
        assertEquals(0, rtc.muteLocalVideoStream(false));
        assertFalse(rtc.localVideoStreamMuted());
        assertEquals(0, rtc.muteRemoteVideoStream(PEER, true));
        assertTrue(rtc.remoteVideoStreamMuted(PEER));
        assertEquals(0, rtc.muteRemoteVideoStream(PEER, false));
        assertFalse(rtc.remoteVideoStreamMuted(PEER));
        assertEquals(0, rtc.setVideoQualityStrategy(NRtcConstants.VideoQualityStrategy.PreferFrameRate));

        // The snapshot is taken from a later frame, so one is pushed after the request.
        assertEquals(0, rtc.takeSnapshot(SELF));
        capturer.push(640, 480);
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith("onTakeSnapshotResult[" + SELF + ", true, ")));
        EglContextWrapper egl = EglContextWrapper.createEglContext();
        assertEquals(0, rtc.updateSharedEGLContext((android.opengl.EGLContext) egl.getEglContext()));
        assertEquals(0, rtc.stopVideoPreview());
        assertEquals(0, rtc.disableVideo());
    }

    /**
     * The factory's camera capturer takes Camera2 on this SDK level and starts it on the device's
     * camera; a camera that offers only LEGACY Camera2 support makes it fall back to Camera1.
     * (The host's cameras deliver no frames: frames are covered with the external capturer.)
     */
    @Test
    public void cameraCapturerStartsAndFallsBackToCamera1() throws Exception {
        // Registers a front Camera2 camera and keeps its characteristics shadow so the hardware
        // level can be changed later.
        ShadowCameraCharacteristics c = DeviceCamera.addFrontCamera2(activity);

        assertEquals(0, rtc.enableVideo());
        CameraVideoCapturer camera = VideoCapturerFactory.createCameraCapturer(true);
        assertEquals(IVideoCapturer.Type.CAMERA2, camera.getType());
        assertEquals(0, rtc.setupVideoCapturer(camera));
        assertEquals(0, rtc.startVideoPreview());
        waitFor(() -> events.contains("onVideoCapturerStarted[true]"));
        assertEquals(0, rtc.stopVideoPreview());

        events.clear();
        // The level is changed only after the first run, so only the second capturer sees a LEGACY
        // camera.
        c.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        camera = VideoCapturerFactory.createCamera2Capturer(true, true);
        assertEquals(0, rtc.setupVideoCapturer(camera));
        assertEquals(0, rtc.startVideoPreview());
        idleCamera(); // the switch to Camera1 and its start are each delayed
        waitFor(() -> events.contains("onVideoCapturerStarted[true]"));
        // The same capturer object now reports CAMERA1, showing the fallback happened inside it.
        assertEquals(IVideoCapturer.Type.CAMERA1, camera.getType());
        assertEquals(0, rtc.stopVideoPreview());
    }

    /** The device's camera, held by another app for its next {@code busyOpens} opens. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * Static, so the counts outlive a test; each run sets both before starting the preview.
         */
        static int busyOpens, opens;

        @Implementation
        protected static Camera open(int cameraId) {
            opens++;
            // Post-decrement: with busyOpens 1, the first open sees 1 and throws, and the second
            // sees 0 and succeeds, so opens ends at 2.
            if (busyOpens-- > 0) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(cameraId);
        }
    }

    /**
     * A camera busy for one open starts on Camera1's own retry, with no failure heard; one that
     * stays busy fails after that retry and the kit's one more try, and no further open follows.
     */
    @Test
    @Config(shadows = BusyCamera.class)
    public void camera1RetriesABusyCameraOnce() throws Exception {
        assertEquals(0, rtc.enableVideo());
        BusyCamera.busyOpens = 1;
        BusyCamera.opens = 0;
        CameraVideoCapturer camera = VideoCapturerFactory.createCamera1Capturer(true, true);
        assertEquals(0, rtc.setupVideoCapturer(camera));
        assertEquals(0, rtc.startVideoPreview());
        idleCamera();
        waitFor(() -> events.contains("onVideoCapturerStarted[true]"));
        assertFalse(events.toString(), events.contains("onVideoCapturerStarted[false]"));
        // One failed open and Camera1's retry, which succeeds.
        assertEquals(2, BusyCamera.opens);
        assertEquals(0, rtc.stopVideoPreview());

        events.clear();
        // Large enough that no open in this test ever succeeds.
        BusyCamera.busyOpens = Integer.MAX_VALUE;
        BusyCamera.opens = 0;
        assertEquals(0, rtc.startVideoPreview());
        idleCamera();
        // Two rounds are needed because the failure comes only after the retry and the kit's
        // further try are each delayed.
        idleCamera();
        waitFor(() -> events.contains("onVideoCapturerStarted[false]"));
        // One more round after the failure, to catch any late open or success.
        idleCamera();
        assertFalse(events.toString(), events.contains("onVideoCapturerStarted[true]"));
        // Two tries of open plus retry: 2 x 2 = 4 opens, and none after the failure.
        assertEquals(4, BusyCamera.opens);
    }

    /**
     * Three rounds, each sleeping 100 ms of real time and then running main-looper tasks due
     * within one second of looper time, so delayed posts come due.
     */
    static void idleCamera() throws InterruptedException {
        for (int i = 0; i < 3; i++) { // each switch, start or retry is delayed
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Calls surfaceCreated on every callback registered with the view's fake holder.
     */
    static void surfaceCreated(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /**
     * Gives up after 5 s of real time and fails with the events heard so far; each round runs
     * pending main-looper tasks, then sleeps 10 ms so engine threads can progress.
     */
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
