/*
 * Debug request whose listener replies through deliver with a Result holding a collection of tags
 * and a single tag; the callback given to the constructor receives it.
 */
package com.netease.nrtc.debug;

import com.netease.yunxin.base.annotation.Keep;

import java.util.Collection;

@Keep
public class SenderRendererAvailableReq extends DebugRequest<SenderRendererAvailableReq.Result> {
    @Keep
    public static class Result {
        private Collection<String> tags;
        private String tag;

        /**
         * Stores the collection reference as passed, so getTags returns that same object and later
         * changes to it show through.
         */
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
