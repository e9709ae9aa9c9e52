package com.netease.nrtc.utility;

/**
 * The version code that the native library nrtc_sdk was built with. RtcEngineImpl compares it
 * with IRtcEngine.versionCode() once the library is loaded and refuses a library of another build.
 */
public class NativeVersion {

    public static native int nativeBuildVersionCode();
}
