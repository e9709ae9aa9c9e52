package stubs;

import com.netease.nrtc.muxer.MediaMuxerHelper;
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
 * completion with that file. An audio-video recording (the voice engine attaches it for a uid,
 * ShadowVoiceEngineNative.registerAVRecording) is written to its MP4 file through the kit's
 * MediaMuxerHelper, begun at its first sample, which reports its start with the file: audio alone
 * while only audio comes, and begun again with audio and video tracks once the sender's recording
 * hub hands it the local video's encoded pictures (ShadowVideoSenderRec). No AAC encoder is at
 * hand, so the captured PCM frames are the audio track's samples. The AV flush releases the muxer
 * and reports the completion with the file.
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
    private final Map<Long, AvFile> avFiles = new HashMap<>();

    /** One user's audio-video file. */
    private static class AvFile {
        ShadowRecEngine recorder;
        long uid;
        File file;
        MediaMuxerHelper muxer;
        long ptsUs;
        int sampleRate, channels; // of the audio track, once it has one
        boolean video;

        /** The muxer (again) from the file's start, in a MediaMuxerHelper mode; the first reports the start. */
        void begin(int mode) {
            if (muxer != null) {
                muxer.release();
            } else {
                recorder.callback("onAVRecordingStart", ClassParameter.from(long.class, uid),
                        ClassParameter.from(String.class, file.getPath()));
            }
            muxer = new MediaMuxerHelper();
            muxer.init(file.getPath(), mode);
        }
    }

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
        if (type == 1) {
            AvFile av;
            synchronized (avFiles) {
                av = avFiles.remove(uid);
            }
            if (av != null) {
                synchronized (av) {
                    if (av.muxer != null) {
                        av.muxer.release();
                    }
                }
                callback("onAVRecordingCompletion", ClassParameter.from(long.class, uid),
                        ClassParameter.from(String.class, av.file.getPath()));
            }
            return;
        }
        File file = audioFile;
        if (file == null) {
            return;
        }
        writeWav(file);
        audioFile = null;
        callback("onAudioRecordingCompletion", ClassParameter.from(String.class, file.getPath()));
    }

    @Implementation
    protected void dispose(long handle) {
        synchronized (recorders) {
            recorders.remove(handle);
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

    /**
     * The voice engine starts handing a user's audio to the recorder: that user's file is named
     * (it begins with its first sample).
     */
    static boolean attachAv(long handle, long uid) {
        ShadowRecEngine r;
        synchronized (recorders) {
            r = recorders.get(handle);
        }
        if (r == null) {
            return false;
        }
        AvFile av = new AvFile();
        av.recorder = r;
        av.uid = uid;
        av.file = new File(r.dir, uid + "-" + System.currentTimeMillis() + ".mp4");
        synchronized (r.avFiles) {
            r.avFiles.putIfAbsent(uid, av);
        }
        return true;
    }

    private static AvFile avFile(long handle, long uid) {
        ShadowRecEngine r;
        synchronized (recorders) {
            r = recorders.get(handle);
        }
        if (r == null) {
            return null;
        }
        synchronized (r.avFiles) {
            return r.avFiles.get(uid);
        }
    }

    static void writeAv(long handle, long uid, byte[] data, int sampleRate, int channels) {
        AvFile av = avFile(handle, uid);
        if (av == null) {
            return;
        }
        synchronized (av) {
            if (av.sampleRate == 0) {
                if (av.muxer == null) {
                    av.begin(2);
                }
                av.sampleRate = sampleRate;
                av.channels = channels;
                av.muxer.addAudioTrack(sampleRate, channels, aacConfig(sampleRate, channels));
            }
            av.muxer.writeAudio(ByteBuffer.wrap(data), data.length, av.ptsUs);
            av.ptsUs += data.length / 2 / channels * 1000000L / sampleRate;
        }
    }

    /** An encoded picture of the user's video: the file takes a video track at the first. */
    static void writeVideo(long handle, long uid, ByteBuffer picture, int width, int height, boolean key, long ptsUs) {
        AvFile av = avFile(handle, uid);
        if (av == null) {
            return;
        }
        synchronized (av) {
            if (!av.video) {
                av.video = true;
                av.begin(0);
                if (av.sampleRate != 0) {
                    av.muxer.addAudioTrack(av.sampleRate, av.channels, aacConfig(av.sampleRate, av.channels));
                }
                av.muxer.addVideoTrack(width, height, null, null);
            }
            av.muxer.writeVideo(picture, picture.remaining(), ptsUs, key);
        }
    }

    /**
     * The AAC-LC AudioSpecificConfig (the track's csd-0) for a sample rate and channel count.
     */
    private static ByteBuffer aacConfig(int sampleRate, int channels) {
        int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
        int index = 4;
        for (int i = 0; i < rates.length; i++) {
            if (rates[i] == sampleRate) {
                index = i;
            }
        }
        int config = (2 << 11) | (index << 7) | (channels << 3);
        return ByteBuffer.wrap(new byte[]{(byte) (config >> 8), (byte) config});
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
