/*
 * Debug-event listener that casts each event it receives and hands it to the wrapped renderer.
 */
package com.netease.nrtc.video.channel;

import com.netease.nrtc.debug.EventListener;
import com.netease.nrtc.debug.SenderRendererAvailableReq;

/**
 * 将调试事件转交给渲染器处理
 */
final class RendererAvailableForwarder implements EventListener {

	private final SenderRenderer.DebugTagRenderer listener;

	RendererAvailableForwarder(SenderRenderer.DebugTagRenderer listener) {
		this.listener = listener;
	}

	@Override
	public void onEvent(Object event) {
		// The cast assumes only SenderRendererAvailableReq events reach this listener; any other
		// type throws ClassCastException.
		listener.onAvailableReq((SenderRendererAvailableReq) event);
	}
}
