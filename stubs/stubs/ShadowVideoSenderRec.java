package stubs;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native side of VideoSenderRec (the maker's compiled engine): the sender's
 * recording hub. It hands out a handle, keeps the video type that is being recorded
 * (nativeSetRecording; 404 = Unknown: no active sender) and the audio-video recorder that the
 * local video goes to (nativeRegisterAVRecording, 0 detaches). A sender's encoder is handed the
 * hub (nativeGetRec) and hands it each encoded picture (ShadowVideoNative); the pictures of the
 * recorded type go on to the recorder as the local user's (uid 0) video (ShadowRecEngine).
 */
@Implements(className = "com.netease.nrtc.video.channel.VideoSenderRec", isInAndroidSdk = false)
public class ShadowVideoSenderRec {
    private static final int UNKNOWN = 404;
    private static final Map<Long, long[]> recs = new HashMap<>(); // handle -> {type, av recorder}
    private static long nextHandle = 1;

    @Implementation
    protected static long nativeCreate() {
        synchronized (recs) {
            recs.put(nextHandle, new long[]{UNKNOWN, 0});
            return nextHandle++;
        }
    }

    @Implementation
    protected static void nativeDispose(long handle) {
        synchronized (recs) {
            recs.remove(handle);
        }
    }

    @Implementation
    protected static void nativeSetRecording(long handle, int type) {
        synchronized (recs) {
            long[] r = recs.get(handle);
            if (r != null) {
                r[0] = type;
            }
        }
    }

    @Implementation
    protected static void nativeRegisterAVRecording(long handle, long avRecording) {
        synchronized (recs) {
            long[] r = recs.get(handle);
            if (r != null) {
                r[1] = avRecording;
            }
        }
    }

    @Implementation
    protected static long nativeGetRec(long handle, int type) {
        return handle;
    }

    /** An encoded picture of a stream type, from an encoder that was handed this hub. */
    static void encoded(long handle, int type, ByteBuffer picture, int width, int height, boolean key, long ptsUs) {
        long avRecording;
        synchronized (recs) {
            long[] r = recs.get(handle);
            avRecording = r != null && r[0] == type ? r[1] : 0;
        }
        if (avRecording != 0) {
            ShadowRecEngine.writeVideo(avRecording, 0, picture, width, height, key, ptsUs);
        }
    }
}
