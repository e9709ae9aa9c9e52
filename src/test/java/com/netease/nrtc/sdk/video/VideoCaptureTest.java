/*
 * Tests two capture paths on Robolectric. In the first, an app-side capturer pushes I420 frames
 * through the observer passed to initialize. That observer hands each frame straight to a
 * SurfaceViewRenderer built on an EGL context taken from EglContextWrapper. The renderer's events
 * must show one first-frame event and one size change for two identical frames. In the second,
 * VideoFrameHandler writes two frames to a y4m file, and FileVideoCapturer replays it on the
 * SurfaceTextureHelper's looper. The test steps that looper until three frames have arrived.
 */
package com.netease.nrtc.sdk.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.opengl.EGLContext;

import com.netease.nrtc.sdk.common.EglContextWrapper;
import com.netease.nrtc.utility.video.VideoFrameHandler;
import com.netease.nrtc.video.capture.FileVideoCapturer;
import com.netease.nrtc.video.frame.JavaI420Buffer;
import com.netease.nrtc.video.gl.EglBase14;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;
import com.netease.nrtc.video.render.RendererEvents;
import com.netease.nrtc.video.render.SurfaceViewRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoCaptureTest {

    /** An app's capturer: it pushes the frames the test makes to the observer the kit hands in. */
    static class PushCapturer extends ExternalVideoCapturer {
        /**
         * Set by startCapture and cleared by stopCapture, so the test can check that startCapture
         * reached this capturer.
         */
        boolean started;

        void push(VideoFrame frame) {
            // Sends the frame to whatever observer initialize stored, so calls must come after
            // initialize. The fixed 15 and false fill the observer's second and third parameters,
            // which the observers in this file ignore.
            getVideoCapturerObserver().onFrameCaptured(frame, 15, false);
        }

        @Override public void startCapture(int width, int height, int framerate) { started = true; }
        @Override public void stopCapture() { started = false; }
        @Override public void changeCaptureFormat(int width, int height, int framerate) { }
        @Override public void dispose() { }
    }

    /**
     * Wraps zero-filled direct buffers as an I420 frame with timestamp 0, so width and height
     * should be even. For 640x480 the luma plane is 307200 bytes with stride 640, and each chroma
     * plane is 320*240 = 76800 bytes with stride 320.
     */
    static VideoFrame frame(int width, int height, int rotation) {
        int chroma = (width / 2) * (height / 2);
        return new VideoFrame(JavaI420Buffer.wrap(width, height, ByteBuffer.allocateDirect(width * height), width,
                ByteBuffer.allocateDirect(chroma), width / 2, ByteBuffer.allocateDirect(chroma), width / 2, null),
                rotation, 0);
    }

    @Test
    public void externalCapturerFramesReachLocalRenderer() throws Exception {
        // A set-up activity supplies the Context the SurfaceView needs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The engine's own shared EGL context (Robolectric's EGL14 answers with fake handles),
        // handed on to the capturer and the renderer as the video engine does.
        EglContextWrapper shared = EglContextWrapper.createEglContext();
        assertTrue(shared.isEGL14Supported());
        // The cast is valid only because the assertion above confirmed the wrapper holds an EGL14
        // context.
        EglBase14.Context context = new EglBase14.Context((EGLContext) shared.getEglContext());
        assertNotNull(context.getRawContext());
        SurfaceViewRenderer local = new SurfaceViewRenderer(activity);
        List<String> events = new ArrayList<>();
        local.init(context, new RendererEvents() {
            @Override public void onFirstFrameRendered() { events.add("first"); }
            @Override public void onFrameResolutionChanged(int w, int h, int r) { events.add(w + "x" + h + "@" + r); }
            @Override public void onRenderFps(int fps) { }
        });
        PushCapturer capturer = new PushCapturer();
        SurfaceTextureHelper helper = SurfaceTextureHelper.create("VideoCapturer", context);
        // This observer stands where the engine would: each captured frame goes directly to the
        // local renderer, on the calling thread.
        capturer.initialize(activity.getApplicationContext(), helper, new IVideoCapturer.VideoCapturerObserver() {
            @Override public void onCapturerStarted(boolean success) { }
            @Override public void onCapturerStopped() { }
            @Override public int onFrameCaptured(VideoFrame f, int skipped, boolean key) {
                local.renderFrame(f);
                return 0;
            }
        });
        assertEquals(IVideoCapturer.Type.EXTERNAL, capturer.getType());
        capturer.startCapture(640, 480, 15);
        assertTrue(capturer.started);
        capturer.push(frame(640, 480, 90));
        capturer.push(frame(640, 480, 90));
        capturer.stopCapture();
        // Two frames of the same size and rotation give exactly one first-frame event and one
        // resolution event. The renderer reports the unrotated 640x480 together with the rotation
        // 90, and the second frame adds nothing.
        assertEquals(List.of("first", "640x480@90"), events);
        // The shared context is released last, after the renderer and helper made from it.
        // Afterwards the wrapper must hand back null.
        local.release();
        helper.dispose();
        shared.release();
        assertNull(shared.getEglContext());
    }

    @Test
    public void fileCapturerReplaysDumpedFrames() throws Exception {
        File file = File.createTempFile("dump", ".y4m");
        VideoFrameHandler dumper = new VideoFrameHandler(file.getPath(), 320, 240, 15, null);
        dumper.writeFrame(frame(320, 240, 0));
        dumper.writeFrame(frame(320, 240, 0));
        dumper.close();
        // The expected length counts 39 bytes once, then per frame a 6-byte marker and 320*240*3/2
        // = 115200 bytes of I420 data (76800 luma plus two 19200-byte chroma planes): 39 +
        // 2*115206 = 230451.
        assertEquals(39 + 2 * (6 + 320 * 240 * 3 / 2), file.length());

        FileVideoCapturer capturer = new FileVideoCapturer(file.getPath());
        // This helper gets no shared EGL context.
        SurfaceTextureHelper helper = SurfaceTextureHelper.create("VideoCapturer", null);
        // Three callbacks are awaited though the dump holds only two frames, so the test passes
        // only if the capturer keeps delivering frames after the second.
        CountDownLatch frames = new CountDownLatch(3);
        capturer.initialize(RuntimeEnvironment.getApplication(), helper, new IVideoCapturer.VideoCapturerObserver() {
            @Override public void onCapturerStarted(boolean success) { }
            @Override public void onCapturerStopped() { }
            @Override public int onFrameCaptured(VideoFrame f, int skipped, boolean key) {
                // The frames were dumped with rotation 0, so the rotated width stays 320.
                assertEquals(320, f.getRotatedWidth());
                frames.countDown();
                return 0;
            }
        });
        capturer.startCapture(320, 240, 30);
        // Advances the helper's looper 100 ms of virtual time per step, for at most 50 steps (5
        // seconds), and stops early once all three frames have arrived.
        for (int i = 0; i < 50 && frames.getCount() > 0; i++) {
            Shadows.shadowOf(helper.getHandler().getLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(0, frames.getCount());
        capturer.dispose();
        helper.dispose();
    }
}
