/*
 * Debug event carrying a single renderer tag string, fixed at construction.
 */
package com.netease.nrtc.debug;

import com.netease.yunxin.base.annotation.Keep;

@Keep
public class SenderRendererTagConfirmEvent extends NRtcDebugEvent {

    private final String tag;

    @Keep
    public SenderRendererTagConfirmEvent(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
