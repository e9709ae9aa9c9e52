package com.netease.yunxin.nos.f;

import com.netease.yunxin.nos.sdk.NosComponent;
import com.netease.yunxin.nos.sdk.NosFacade;

/**
 * The uploader: a hands out the one instance, which carries the component set up now.
 */
public class a {
    public NosComponent a;

    public static final class a_2 {
        private static final com.netease.yunxin.nos.f.a INSTANCE = new com.netease.yunxin.nos.f.a();

        public static com.netease.yunxin.nos.f.a a() {
            INSTANCE.a = NosFacade.getNosComponent();
            return INSTANCE;
        }
    }
}
