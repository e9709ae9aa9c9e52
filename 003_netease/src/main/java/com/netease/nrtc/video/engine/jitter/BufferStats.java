package com.netease.nrtc.video.engine.jitter;

class BufferStats {
}
