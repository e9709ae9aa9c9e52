/*
 * Carries a net-detect result with its uuid, handler and code to the main looper; run passes all
 * four unchanged to NetDetector.deliverResult.
 */
package com.netease.nrtc;

import com.netease.nrtc.engine.rawapi.IRtcNetDetectHandler;
import com.netease.nrtc.engine.rawapi.RtcNetDetectResult;

/**
 * Posted by NetDetector.postResult to the main looper; hands the result to the handler there.
 */
final class DetectResultPoster implements Runnable {
    /**
     * The fields are final and set only in the constructor, so run delivers exactly the values
     * captured when the task was posted.
     */
    private final RtcNetDetectResult result;
    private final String uuid;
    private final IRtcNetDetectHandler handler;
    private final int code;

    DetectResultPoster(RtcNetDetectResult result, String uuid, IRtcNetDetectHandler handler, int code) {
        this.result = result;
        this.uuid = uuid;
        this.handler = handler;
        this.code = code;
    }

    @Override
    public final void run() {
        NetDetector.deliverResult(result, uuid, handler, code);
    }
}
