/*
 * Lets native code ask the app's class loader for the full path of a native library by its short
 * name.
 */
package com.netease.nrtc.base;

import com.netease.nrtc.base.annotation.KeepForNative;

import dalvik.system.BaseDexClassLoader;

@KeepForNative
public class JniUtils {
    @KeepForNative
    public static String findLibrary(String name) {
        ClassLoader loader = JniUtils.class.getClassLoader();
        if (loader instanceof BaseDexClassLoader) {
            return ((BaseDexClassLoader) loader).findLibrary(name);
        }
        // Any other kind of loader gives an empty string, not null.
        return "";
    }
}
