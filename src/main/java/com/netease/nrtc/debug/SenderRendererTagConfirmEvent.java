/*
 * Debug event carrying one tag string to listeners registered for this class; unlike requests, it
 * holds no callback for a reply.
 */
package com.netease.nrtc.debug;

import com.netease.yunxin.base.annotation.Keep;

@Keep
public class SenderRendererTagConfirmEvent extends DebugEvent {
    private final String tag;

    @Keep
    public SenderRendererTagConfirmEvent(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
