package stubs;

import com.netease.nrtc.rec.impl.RecEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the native local recorder behind RecEngine (the maker's compiled engine). A
 * handle records into the directory given to create: once the voice engine attaches it
 * (ShadowVoiceEngineNative.registerAudioRecording) it reports the start with its file, keeps the
 * captured PCM it is handed, and on flush writes it as a 16-bit WAV file and reports the
 * completion with that file. An AV flush writes and reports the user's file the same way.
 */
@Implements(className = "com.netease.nrtc.rec.impl.RecEngine", isInAndroidSdk = false)
public class ShadowRecEngine {
    private static final Map<Long, ShadowRecEngine> recorders = new HashMap<>();
    private static long nextHandle = 1;

    @RealObject
    private RecEngine realObject;
    private File dir;
    public int audioType;
    private File audioFile;
    private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    private int sampleRate = 16000;
    private int channels = 1;

    @Implementation
    protected long create(String filePath, boolean useMp4, int audioType) {
        dir = new File(filePath);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return 0;
        }
        this.audioType = audioType;
        synchronized (recorders) {
            recorders.put(nextHandle, this);
            return nextHandle++;
        }
    }

    @Implementation
    protected void setAudioType(long handle, int type) {
        audioType = type;
    }

    @Implementation
    protected void flush(long handle, long uid, int type) {
        File file = type == 2 ? audioFile : new File(dir, "av_" + uid + ".wav");
        if (file == null) {
            return;
        }
        writeWav(file);
        if (type == 2) {
            audioFile = null;
            callback("onAudioRecordingCompletion", ClassParameter.from(String.class, file.getPath()));
        } else {
            callback("onAVRecordingCompletion", ClassParameter.from(long.class, uid),
                    ClassParameter.from(String.class, file.getPath()));
        }
    }

    @Implementation
    protected void dispose(long handle) {
        synchronized (recorders) {
            recorders.remove(handle);
        }
    }

    static boolean exists(long handle) {
        synchronized (recorders) {
            return recorders.containsKey(handle);
        }
    }

    /**
     * The voice engine starts handing captured audio to the recorder: a new audio file begins.
     */
    static boolean attach(long handle) {
        ShadowRecEngine r;
        synchronized (recorders) {
            r = recorders.get(handle);
        }
        if (r == null) {
            return false;
        }
        synchronized (r.pcm) {
            r.pcm.reset();
            r.audioFile = new File(r.dir, "audio_" + System.currentTimeMillis() + ".wav");
        }
        r.callback("onAudioRecordingStart", ClassParameter.from(String.class, r.audioFile.getPath()));
        return true;
    }

    static void write(long handle, byte[] data, int sampleRate, int channels) {
        ShadowRecEngine r;
        synchronized (recorders) {
            r = recorders.get(handle);
        }
        if (r != null) {
            synchronized (r.pcm) {
                r.sampleRate = sampleRate;
                r.channels = channels;
                r.pcm.write(data, 0, data.length);
            }
        }
    }

    private void writeWav(File file) {
        byte[] data;
        synchronized (pcm) {
            data = pcm.toByteArray();
        }
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(sampleRate)
                .putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
                .put("data".getBytes()).putInt(data.length);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(h.array());
            out.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void callback(String name, ClassParameter<?>... args) {
        ReflectionHelpers.callInstanceMethod(realObject, name, args);
    }
}
