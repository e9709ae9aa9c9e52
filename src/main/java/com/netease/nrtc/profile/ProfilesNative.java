/*
 * Static native entry points of the profiler. ProfileManager's NativeProfiler forwards each
 * tracker call to one of them. Each tracker's init calls nativeInit: the no-op tracker passes
 * useEmpty true and no getter, and the other passes false with a ProfilesPlatformNative that wraps
 * its ProfileData.
 */
package com.netease.nrtc.profile;

import com.netease.yunxin.base.annotation.Keep;

@Keep
class ProfilesNative {
    @Keep
    static native void nativeInit(boolean useEmpty,ProfilesPlatformNative platformGetter);

    @Keep
    static native void nativeStart();

    @Keep
    static native void nativeStop();

    /**
     * Returns a token that must later be passed to nativeEnd to close this span.
     */
    @Keep
    static native String nativeBegin(String category, String name, String tag,int level);

    /**
     * The token it returns is closed with nativeEnd, the same as a token from nativeBegin.
     */
    @Keep
    static native String nativeBeginMultiThread(String category, String name, String tag,int level);

    @Keep
    static native void nativeEnd(String token);

    @Keep
    static native void nativeBeginWithId(String category, String name, String tag, String id,int level);

    @Keep
    static native void nativeEndWithId(String category, String name, String tag, String id);

    @Keep
    static native void nativeDuration(String category, String name, String tag,int level);

    @Keep
    static native void nativeCost(String category, String name, String tag,int cost,int level);

    @Keep
    static native void nativeJitter(String category, String name, String tag,int value,int level);
}
