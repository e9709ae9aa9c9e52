package stubs;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.stats.DecodeStatInfo;
import com.netease.nrtc.stats.EncodeStatInfo;
import com.netease.nrtc.video.FrameEncodedCallback;
import com.netease.nrtc.video.frame.JavaI420Buffer;
import com.netease.nrtc.video.render.IVideoRender;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native video engine behind VideoNative (the maker's compiled engine), one per
 * sender and per receiver: registerSendCodec keeps the send format; each frame to encode comes
 * back through the registered FrameEncodedCallback as its I420 planes (the stand-in has none of
 * the native codecs: the payload is the raw picture, the first frame after a register or a
 * key-frame request is marked key, frame type 1), and goes as well to the sender's recording hub
 * registered by registerAVRecording (ShadowVideoSenderRec); a frame to render is read back as an
 * I420 picture of its width and height and handed to the registered renderer.
 * {@link #sendCodecs} lists each send format registered.
 */
@Implements(className = "com.netease.nrtc.video.VideoNative", isInAndroidSdk = false)
public class ShadowVideoNative {
    private static final AtomicLong HANDLES = new AtomicLong(1);
    private static final List<String> SEND_CODECS = new CopyOnWriteArrayList<>();

    private FrameEncodedCallback sender;
    private volatile long render;
    private volatile boolean keyFrame = true;
    private volatile int streamType;
    private volatile long rec; // a sender's recording hub

    /** Each send format registered, as "stream type: codec type WxH@fps bitrate option". */
    public static List<String> sendCodecs() {
        return SEND_CODECS;
    }

    @Implementation
    protected long createNative(long videoCallContext) {
        return HANDLES.getAndIncrement();
    }

    @Implementation
    protected void disposeNative(long nativeHandle) {
        sender = null;
        render = 0;
    }

    @Implementation
    protected int registerSendCodec(long handle, int codecType, int width, int height, float frameRate,
                                    int bitrate, int maxBitrate, int cpuLevel, boolean highProfile, String option,
                                    int streamType) {
        SEND_CODECS.add(streamType + ": " + codecType + " " + width + "x" + height + "@" + (int) frameRate + " " + bitrate
                + " " + option);
        this.streamType = streamType;
        keyFrame = true;
        return 0;
    }

    @Implementation
    protected int registerReceiveCodec(long handle, int codecType, int width, int height) {
        return 0;
    }

    @Implementation
    protected int setBitrate(long handle, int bitrate) {
        return 0;
    }

    @Implementation
    protected int setFrameRate(long handle, float frameRate) {
        return 0;
    }

    @Implementation
    protected int requestKeyFrame(long handle) {
        keyFrame = true;
        return 0;
    }

    @Implementation
    protected boolean registerAVRecording(long handle, long recording) {
        rec = recording;
        return true;
    }

    @Implementation
    protected void registerSender(long handle, FrameEncodedCallback cb) {
        sender = cb;
    }

    @Implementation
    protected void registerRender(long handle, long renderer) {
        render = renderer;
    }

    @Implementation
    protected void setVideoHwAcceleration(long handle, Object hwAcceleration) {
    }

    @Implementation
    protected int onFrameEncode(long handle, VideoFrame.Buffer frame, long timestamp, int angle, int format) {
        FrameEncodedCallback cb = sender;
        if (cb == null) {
            return -1;
        }
        VideoFrame.I420Buffer i420 = frame.toI420();
        int width = i420.getWidth(), height = i420.getHeight();
        int chromaWidth = (width + 1) / 2, chromaHeight = (height + 1) / 2;
        ByteBuffer out = ByteBuffer.allocateDirect(width * height + 2 * chromaWidth * chromaHeight);
        copy(i420.getDataY(), i420.getStrideY(), width, height, out);
        copy(i420.getDataU(), i420.getStrideU(), chromaWidth, chromaHeight, out);
        copy(i420.getDataV(), i420.getStrideV(), chromaWidth, chromaHeight, out);
        i420.release();
        byte type = (byte) (keyFrame ? 1 : 0);
        keyFrame = false;
        ShadowVideoSenderRec.encoded(rec, streamType, out.duplicate().rewind(), width, height, type == 1,
                timestamp * 1000);
        return cb.onEncoded(out, out.capacity(), width, height, type, (byte) 0, timestamp, angle, 0);
    }

    @Implementation
    protected int onRemoteFrameRending(long handle, byte[] buf, int len, boolean key, int width, int height,
                                       int angle, long timestamp, boolean lastFrameLost) {
        int chroma = ((width + 1) / 2) * ((height + 1) / 2);
        if (width <= 0 || height <= 0 || len < width * height + 2 * chroma) {
            return -1;
        }
        IVideoRender renderer = ShadowNativeVideoRenderer.renderer(render);
        if (renderer != null) {
            ByteBuffer picture = ByteBuffer.allocateDirect(len);
            picture.put(buf, 0, len).rewind();
            VideoFrame frame = new VideoFrame(JavaI420Buffer.convert(picture, width, height, null), angle, timestamp);
            renderer.renderFrame(frame);
            frame.release();
        }
        return 0;
    }

    @Implementation
    protected EncodeStatInfo getEncodeStat(long nativeHandle) {
        return EncodeStatInfo.obtain(); // the stand-in keeps no statistics
    }

    @Implementation
    protected DecodeStatInfo getDecodeStat(long nativeHandle) {
        return DecodeStatInfo.obtain();
    }

    private static void copy(ByteBuffer plane, int stride, int width, int height, ByteBuffer out) {
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                out.put(plane.get(row * stride + col));
            }
        }
    }
}
