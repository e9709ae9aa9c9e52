package stubs;

import com.netease.nrtc.video.render.IVideoRender;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native side of NativeVideoRenderer (the maker's compiled engine): wrapping a
 * renderer hands back a handle that the native video engine (ShadowVideoNative) renders to; free
 * lets the handle go.
 */
@Implements(className = "com.netease.nrtc.video.render.NativeVideoRenderer", isInAndroidSdk = false)
public class ShadowNativeVideoRenderer {
    private static final AtomicLong HANDLES = new AtomicLong(1);
    private static final Map<Long, IVideoRender> RENDERERS = new ConcurrentHashMap<>();

    @Implementation
    protected static long nativeWrapVideoRenderer(IVideoRender renderer) {
        long handle = HANDLES.getAndIncrement();
        RENDERERS.put(handle, renderer);
        return handle;
    }

    @Implementation
    protected static void freeWrappedVideoRenderer(long nativeRenderer) {
        RENDERERS.remove(nativeRenderer);
    }

    /** The renderer behind a handle, null for 0 or a freed one. */
    static IVideoRender renderer(long handle) {
        return RENDERERS.get(handle);
    }
}
