/*
 * Debug request for the available sender renderer tags. The responder passes a Result to the
 * callback through resp. That Result holds a collection of tags plus a single tag.
 */
package com.netease.nrtc.debug;

import com.netease.yunxin.base.annotation.Keep;

import java.util.Collection;

@Keep
public class SenderRendererAvailableReq extends NRtcDebugReq<SenderRendererAvailableReq.Result> {


    @Keep
    public static class Result {
        private Collection<String> tags;
        private String tag;
        public Result(Collection<String> tags, String tag) {
            this.tags = tags;
            this.tag = tag;
        }
        @Keep
        public Collection<String> getTags() {
            return tags;
        }
        @Keep
        public String getTag() {
            return tag;
        }
    }

    @Keep
    public SenderRendererAvailableReq(DebugReqCallback<Result> callback) {
        super(callback);
    }
}
