package com.netease.nrtc.video.channel;

import static org.junit.Assert.assertEquals;

import com.netease.nrtc.debug.DebugEventBridge;
import com.netease.nrtc.debug.SenderRendererAvailableReq;
import com.netease.nrtc.debug.SenderRendererTagConfirmEvent;
import com.netease.nrtc.engine.impl.EngineGlobals;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.process.FrameContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The dev build's debug bridge: a tool asks the preview renderer which tags it has seen and
 * confirms the one to show; the bridge hands both to the renderer's listeners on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class SenderRendererDebugBridgeTest {
    @Test
    public void theRendererAnswersRequestsAndFollowsTheConfirmedTag() {
        DebugEventBridge bridge = new DebugEventBridge();
        EngineGlobals.debugBridge = bridge;
        List<String> rendered = new CopyOnWriteArrayList<>();
        SenderRenderer.DebugTagRenderer renderer = new SenderRenderer.DebugTagRenderer() {
            @Override
            public void renderTagged(String tag, FrameContext ctx, VideoFrame frame) {
                rendered.add(tag);
            }
        };
        EngineGlobals.debugBridge = null;
        renderer.deliverFrame("TagFromCapture", null, null);
        renderer.deliverFrame("TAG_RENDERER_FINAL", null, null);
        assertEquals(List.of("TAG_RENDERER_FINAL"), rendered);

        List<String> answers = new CopyOnWriteArrayList<>();
        bridge.fireEvent(new SenderRendererAvailableReq(resp -> answers.add(resp.getTags() + " " + resp.getTag())));
        assertEquals(List.of(), answers); // delivered on the main looper, not on the firing call
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("[TagFromCapture, TAG_RENDERER_FINAL] TAG_RENDERER_FINAL"), answers);

        bridge.fireEvent(new SenderRendererTagConfirmEvent("TagFromCapture"));
        ShadowLooper.idleMainLooper();
        renderer.deliverFrame("TagFromCapture", null, null);
        renderer.deliverFrame("TAG_RENDERER_FINAL", null, null);
        assertEquals(List.of("TAG_RENDERER_FINAL", "TagFromCapture"), rendered);

        bridge.clearListeners(); // the kit's dispose: requests are no longer answered
        bridge.fireEvent(new SenderRendererAvailableReq(resp -> answers.add("late")));
        ShadowLooper.idleMainLooper();
        assertEquals(1, answers.size());
    }
}
