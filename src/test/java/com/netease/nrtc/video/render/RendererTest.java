/*
 * Drives a SurfaceViewRenderer as the local view and a TextureViewRenderer as the remote view
 * through the same steps. Each is initialised, attached to a session, asked for a snapshot and
 * then given a 16x16 frame; the snapshot succeeds only where a surface exists. After release, each
 * renderer is detached and free to attach again. A second test checks frame buffer rotation,
 * cropping and scaling, the display size for fit and fill, view measurement, and the mirrored
 * layout matrix.
 */
package com.netease.nrtc.video.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.Point;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.frame.NV21TextureBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSurfaceView;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RendererTest {

    @Test
    public void localAndRemoteRenderersAttachSnapshotAndRelease() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoRenderer local = new SurfaceViewRenderer(activity);
        VideoRenderer remote = new TextureViewRenderer(activity);
        for (VideoRenderer renderer : new VideoRenderer[]{local, remote}) {
            // Robolectric's EGL14 gives a context; only the SurfaceView gets a surface (its
            // holder's callbacks), so the remote renderer drops frames and its snapshot fails.
            renderer.init(null, null);
            if (renderer == local) {
                // Firing surfaceCreated on each registered callback of the fake holder gives the
                // SurfaceView its surface. The TextureView gets no such call.
                ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf((SurfaceView) local).getFakeSurfaceHolder();
                for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                    callback.surfaceCreated(holder);
                }
            }
            renderer.setMirror(true);
            renderer.setScalingType(RenderCommon.ScalingType.SCALE_ASPECT_FIT);
            assertFalse(renderer.isExternalRender());
            // Session 0 is refused.
            assertFalse(renderer.attachToSession(0));
            assertTrue(renderer.attachToSession(7));
            // Attaching again to the session already held still returns true. A different session
            // is refused while one is attached.
            assertTrue(renderer.attachToSession(7));
            assertFalse(renderer.attachToSession(8));
            assertEquals(7, renderer.getAttachedSession());
            AtomicReference<Boolean> saved = new AtomicReference<>();
            CountDownLatch snapped = new CountDownLatch(1);
            // The snapshot request is accepted before any frame exists. Its callback runs once a
            // frame is drawn, or fails for a renderer without a surface.
            assertTrue(renderer.snapshot((ok, bmp) -> {
                saved.set(ok);
                snapped.countDown();
            }));
            // A 16x16 I420 frame has 256 luma bytes with stride 16, and each chroma plane holds
            // 8*8 = 64 bytes with stride 8.
            int chroma = 8 * 8;
            renderer.renderFrame(new VideoFrame(com.netease.nrtc.video.frame.JavaI420Buffer.wrap(16, 16,
                    ByteBuffer.allocateDirect(256), 16, ByteBuffer.allocateDirect(chroma), 8,
                    ByteBuffer.allocateDirect(chroma), 8, null), 0, 0));
            // The latch waits up to 5 seconds because the callback does not run on this thread.
            assertTrue(snapped.await(5, TimeUnit.SECONDS));
            assertEquals(renderer == local, saved.get());
            renderer.release();
            // Release detaches the session, so attaching to 8, refused earlier, now succeeds.
            assertFalse(renderer.isAttachedToSession());
            assertTrue(renderer.attachToSession(8));
            renderer.release();
        }
    }

    @Test
    public void frameRotationScalingAndLayout() {
        NV21TextureBuffer texture = new NV21TextureBuffer(640, 360, VideoFrame.TextureBuffer.Type.OES, 3,
                new Matrix(), null, null);
        // A -90 transform swaps the dimensions: 640x360 becomes 360x640.
        VideoFrame.Buffer turned = NV21TextureBuffer.transform(texture, false, true, -90);
        assertEquals(360, turned.getWidth());
        assertEquals(640, turned.getHeight());
        VideoFrame frame = new VideoFrame(turned, 270, 0);
        // The frame's rotation of 270 swaps them back, so the rotated width is 640.
        assertEquals(640, frame.getRotatedWidth());
        // Crops a 360x320 region at the origin and scales it to 180x160.
        VideoFrame.Buffer scaled = turned.cropAndScale(0, 0, 360, 320, 180, 160);
        assertEquals(180, scaled.getWidth());
        assertEquals(16, scaled.getFormat());

        // Fitting 16:9 into 1080x1920 keeps the full width, and the height is 1080 / (16/9) =
        // 607.5, expected as 608.
        assertEquals(new Point(1080, 608), RenderCommon.getDisplaySize(RenderCommon.ScalingType.SCALE_ASPECT_FIT, 16 / 9f, 1080, 1920));
        // Fill takes the whole 1080x1920 area.
        assertEquals(new Point(1080, 1920), RenderCommon.getDisplaySize(RenderCommon.ScalingType.SCALE_ASPECT_FILL, 16 / 9f, 1080, 1920));
        RenderCommon.VideoLayoutMeasure measure = new RenderCommon.VideoLayoutMeasure();
        measure.setScalingType(RenderCommon.ScalingType.SCALE_ASPECT_FIT);
        int spec = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST);
        // With both dimensions capped at 1080, a square 480x480 frame fitted scales up to
        // 1080x1080.
        assertEquals(new Point(1080, 1080), measure.measure(spec, spec, 480, 480));

        // The result is a column-major 4x4 matrix. Mirroring puts -1 at index 0 to flip x and 1 at
        // index 12, the x translation, mapping x to 1 - x.
        float[] gl = RenderCommon.getLayoutMatrix(true, 1f, 1f);
        assertEquals(-1f, gl[0], 1e-6);
        assertEquals(1f, gl[12], 1e-6);
    }
}
