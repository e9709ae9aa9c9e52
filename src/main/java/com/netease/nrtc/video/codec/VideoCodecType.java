package com.netease.nrtc.video.codec;

/**
 * The video codecs that the hardware helpers look up by name (valueOf) and by MIME type.
 */
enum VideoCodecType {
    H264("video/avc"),
    H265("video/hevc");

    private final String mimeType;

    VideoCodecType(String mimeType) {
        this.mimeType = mimeType;
    }

    String mimeType() {
        return mimeType;
    }
}
