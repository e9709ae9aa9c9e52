package stubs;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native side of VideoSenderRec (the maker's compiled engine): the sender's
 * recording hub. It hands out a handle, keeps the video type that is being recorded
 * (nativeSetRecording; 404 = Unknown: no active sender) and the audio-video recorder that the
 * local video goes to (nativeRegisterAVRecording, 0 detaches). ShadowRecEngine asks it whether a
 * recorder has a video stream, which decides the muxer's tracks.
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

    /**
     * Whether the local video of a sender goes to this audio-video recorder.
     */
    static boolean recordsVideo(long avRecording) {
        synchronized (recs) {
            for (long[] r : recs.values()) {
                if (r[1] == avRecording && r[0] != UNKNOWN) {
                    return true;
                }
            }
            return false;
        }
    }
}
