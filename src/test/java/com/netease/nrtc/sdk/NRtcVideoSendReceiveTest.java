package com.netease.nrtc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.util.SparseArray;

import com.netease.nrtc.internal.NEMediaEngineSink;
import com.netease.nrtc.internal.RemoteSubscribeLocalInfo;
import com.netease.nrtc.sdk.video.ExternalVideoRender;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.EncodedFrame;
import com.netease.nrtc.video.coding.VideoPacketCodec;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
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
 * Video through NRtc: captured frames are encoded and reach the engine's send, received frames
 * reach the remote renderer. Where the native engine would call the kit (a peer subscribed to our
 * stream, a packet arrived), the test calls the same entry point of the engine's sink.
 */
@RunWith(RobolectricTestRunner.class)
public class NRtcVideoSendReceiveTest {
    static final long SELF = 3001, PEER = 3002;
    final List<String> events = new CopyOnWriteArrayList<>();
    final List<NRtc> created = new CopyOnWriteArrayList<>();
    StubServer server;
    Activity activity;

    /** An app's renderer: it keeps each frame's size. */
    static class Frames extends ExternalVideoRender {
        final List<String> sizes = new CopyOnWriteArrayList<>();
        @Override public boolean initialize() { return true; }
        @Override public void onFrame(VideoFrame frame) {
            sizes.add(frame.getBuffer().getWidth() + "x" + frame.getBuffer().getHeight());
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
        assertEquals(0, rtc.joinChannel(null, "vroom", uid));
        waitFor(() -> heard.stream().anyMatch(e -> e.startsWith("onJoinedChannel")));
        return rtc;
    }

    static NRtcParameters meeting() {
        NRtcParameters parameters = new NRtcParameters();
        parameters.setBoolean(NRtcParameters.KEY_SESSION_MULTI_MODE, true);
        parameters.setInteger(NRtcParameters.KEY_SESSION_MULTI_MODE_USER_ROLE, NRtcConstants.UserRole.NORMAL);
        return parameters;
    }

    static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The engine behind an NRtc, as the native media engine sees it. */
    static NEMediaEngineSink sink(NRtc rtc) throws Exception {
        return (NEMediaEngineSink) field(rtc, "engine");
    }

    /** Per stream type, how many packets (of the last 90) reached the media engine's send. */
    static Map<Integer, Integer> sent(NRtc rtc) throws Exception {
        Object monitor = field(sink(rtc), "monitor");
        SparseArray<?> rates = (SparseArray<?>) field(monitor.getClass().getMethod("getMediaStats").invoke(monitor), "txVideoRates");
        Map<Integer, Integer> packets = new TreeMap<>();
        for (int i = 0; i < rates.size(); i++) {
            packets.put(rates.keyAt(i), (int) Arrays.stream((long[]) field(rates.valueAt(i), "values")).filter(v -> v > 0).count());
        }
        return packets;
    }

    /** The native engine telling the publisher which of its streams others subscribe to. */
    static void subscribers(NRtc rtc, int... types) throws Exception {
        ArrayList<RemoteSubscribeLocalInfo> list = new ArrayList<>();
        for (int type : types) {
            list.add(new RemoteSubscribeLocalInfo(type, 0));
        }
        sink(rtc).onRemoteSubscribeCallback(list);
    }

    /** A picture as the native engine hands a received packet (protocol 0) to the kit. */
    static void receive(NRtc rtc, long from, int width, int height, boolean key) throws Exception {
        EncodedFrame frame = new EncodedFrame();
        frame.width = width;
        frame.height = height;
        frame.dataLen = width * height * 3 / 2;
        frame.data = new byte[frame.dataLen];
        frame.data[4] = (byte) (key ? 5 : 1); // protocol 0 tells a key frame by its first NAL type
        byte[] packet = new byte[frame.dataLen + 24];
        int length = new VideoPacketCodec.VideoPacker().pack(frame, packet, 0);
        sink(rtc).onReceiveVideo(packet, from, 0, length, 0, true);
    }

    void push(NRtcVideoTest.PushCapturer capturer, int frames) throws Exception {
        for (int i = 0; i < frames; i++) {
            capturer.push(640, 480);
            Thread.sleep(40);
            ShadowLooper.idleMainLooper();
        }
    }

    // job: captured frames are encoded in the format the code's tables give (480x320 level at
    // 15 fps, aspect-fitted; 400 kbps from the bitrate table; openh264, the software codec, as no
    // hardware encoder is listed) and reach the media engine's send once a peer subscribes; an
    // unsubscribe stops them.
    @Test
    public void capturedFramesAreEncodedAndSentWhileSubscribed() throws Exception {
        joined(PEER, new CopyOnWriteArrayList<>(), null, null);
        NRtcVideoTest.PushCapturer capturer = new NRtcVideoTest.PushCapturer();
        NRtcEx rtc = joined(SELF, events, capturer, null);
        waitFor(() -> events.contains("onUserJoined[" + PEER + "]"));
        push(capturer, 3);
        assertEquals("{}", sent(rtc).toString());
        assertTrue(ShadowVideoNative.sendCodecs().isEmpty());

        subscribers(rtc, 0);
        push(capturer, 5);
        assertEquals(Arrays.asList("0: 1 424x320@15 400000 "), ShadowVideoNative.sendCodecs());
        waitFor(() -> events.contains("onFirstVideoFrameAvailable[" + SELF + "]"));
        assertTrue(sent(rtc).toString(), sent(rtc).get(0) > 0);

        subscribers(rtc);
        push(capturer, 5);
        assertEquals(Integer.valueOf(0), sent(rtc).get(0));
    }

    // jobs: publish is heard by the peer with the published types; simulcast sends a second stream
    // at half the size (its own bitrate from the table); unpublish stops both.
    @Test
    public void simulcastAndPublishChooseWhatIsSent() throws Exception {
        List<String> peerHeard = new CopyOnWriteArrayList<>();
        joined(PEER, peerHeard, null, meeting());
        NRtcVideoTest.PushCapturer capturer = new NRtcVideoTest.PushCapturer();
        NRtcEx rtc = create(events);
        rtc.setParameters(meeting());
        assertEquals(0, rtc.setAutoPublish(false, true));
        assertEquals(0, rtc.setLocalVideoSimulcastModel(NRtcConstants.Subscribe.PUBLISH_MODEL_DUAL_STREAM));
        assertEquals(0, rtc.enableVideo());
        assertEquals(0, rtc.setupVideoCapturer(capturer));
        assertEquals(0, rtc.startVideoPreview());
        assertEquals(0, rtc.joinChannel(null, "vroom", SELF));
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith("onJoinedChannel")));

        assertEquals(0, rtc.publishVideo());
        waitFor(() -> peerHeard.contains("onRemotePublishVideo[" + SELF + ", [0, 2]]"));
        subscribers(rtc, 0, 2);
        push(capturer, 5);
        assertEquals(new TreeSet<>(Arrays.asList("0: 1 424x320@15 400000 ", "2: 1 212x160@15 150000 ")),
                new TreeSet<>(ShadowVideoNative.sendCodecs())); // each stream registers on its own thread
        Map<Integer, Integer> sent = sent(rtc);
        assertTrue(sent.toString(), sent.get(0) > 0 && sent.get(2) > 0);

        assertEquals(0, rtc.unpublishVideo());
        push(capturer, 5);
        assertEquals("{0=0, 2=0}", sent(rtc).toString());
        waitFor(() -> peerHeard.contains("onRemoteUnpublishVideo[" + SELF + "]"));
    }

    // job: the screen sharing strategy turns simulcast off: one stream is published.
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
        assertEquals(0, rtc.joinChannel(null, "vroom", SELF));
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith("onJoinedChannel")));
        assertEquals(0, rtc.publishVideo());
        waitFor(() -> peerHeard.contains("onRemotePublishVideo[" + SELF + ", [0]]"));
    }

    // job: a packet the native engine hands over for a peer goes through the receiver's frame
    // queue (which waits for a key frame) and the decoder to the peer's renderer.
    @Test
    public void receivedFramesAreDecodedToTheRemoteRenderer() throws Exception {
        joined(PEER, new CopyOnWriteArrayList<>(), new NRtcVideoTest.PushCapturer(), null);
        NRtcEx rtc = joined(SELF, events, null, null);
        waitFor(() -> events.contains("onUserJoined[" + PEER + "]"));
        Frames remote = new Frames();
        assertEquals(0, rtc.setupRemoteVideoRenderer(remote, PEER, NRtcConstants.VideoScalingType.SCALE_ASPECT_FIT, false));

        receive(rtc, PEER, 64, 48, false);
        receive(rtc, PEER, 64, 48, true);
        waitFor(() -> remote.sizes.size() == 1);
        receive(rtc, PEER, 32, 16, false);
        waitFor(() -> remote.sizes.size() == 2);
        assertEquals(Arrays.asList("64x48", "32x16"), remote.sizes);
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
