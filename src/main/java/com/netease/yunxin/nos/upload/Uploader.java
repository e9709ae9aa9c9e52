package com.netease.yunxin.nos.upload;

import com.netease.yunxin.nos.sdk.NosComponent;
import com.netease.yunxin.nos.sdk.NosFacade;

/**
 * The uploader: Holder hands out the one instance, which carries the component set up now.
 */
public class Uploader {
    public NosComponent component;

    public static final class Holder {
        private static final Uploader INSTANCE = new Uploader();

        public static Uploader get() {
            INSTANCE.component = NosFacade.getNosComponent();
            return INSTANCE;
        }
    }
}
