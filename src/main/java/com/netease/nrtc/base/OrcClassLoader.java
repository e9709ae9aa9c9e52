/*
 * Returns the class loader that loaded this class, typed as Object.
 */
package com.netease.nrtc.base;

import com.netease.yunxin.base.annotation.Keep;

@Keep
public class OrcClassLoader {
    @Keep
    static Object getClassLoader() {
        return OrcClassLoader.class.getClassLoader();
    }
}
