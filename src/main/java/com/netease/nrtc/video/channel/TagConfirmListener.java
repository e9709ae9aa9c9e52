/*
 * Bridges tag-confirm events from the debug bridge to the DebugTagRenderer, casting each event, so
 * the renderer switches tag and restarts collection.
 */
package com.netease.nrtc.video.channel;

import com.netease.nrtc.debug.EventListener;
import com.netease.nrtc.debug.SenderRendererTagConfirmEvent;

final class TagConfirmListener implements EventListener {
    private final SenderRenderer.DebugTagRenderer renderer;

    TagConfirmListener(SenderRenderer.DebugTagRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void onEvent(Object event) {
        this.renderer.onTagConfirm((SenderRendererTagConfirmEvent) event);
    }
}
