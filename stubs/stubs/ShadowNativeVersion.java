package stubs;

import com.netease.nrtc.engine.rawapi.IRtcEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native side of com.netease.nrtc.utility.NativeVersion (the maker's compiled
 * engine): the stand-in engine is built for this version of the Java side, so it reports the
 * version code that IRtcEngine declares.
 */
@Implements(className = "com.netease.nrtc.utility.NativeVersion", isInAndroidSdk = false)
public class ShadowNativeVersion {

    @Implementation
    public static int nativeBuildVersionCode() {
        return IRtcEngine.versionCode();
    }
}
