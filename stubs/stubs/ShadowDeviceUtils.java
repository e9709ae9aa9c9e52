package stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native side of com.netease.nrtc.device.DeviceUtils (the maker's compiled
 * engine): the CPU count is the host's, as the native call reads it from the device.
 */
@Implements(className = "com.netease.nrtc.device.DeviceUtils", isInAndroidSdk = false)
public class ShadowDeviceUtils {

    @Implementation
    public static int getCpuCount() {
        return Runtime.getRuntime().availableProcessors();
    }
}
