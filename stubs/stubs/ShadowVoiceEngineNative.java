package stubs;

import com.netease.nrtc.stats.AudioConfigStats;
import com.netease.nrtc.stats.AudioStats;
import com.netease.nrtc.voice.frame.WrappedNativeAudioFrame;
import com.netease.nrtc.voice.internal.AudioNativeCallback;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native voice engine behind VoiceEngineNative (the maker's compiled engine): it
 * hands out a handle, keeps the state that the Java side sets (send mute, receiving and playing
 * channels, mixing, effects, external mixing stream, captured-audio playout, route) and counts the
 * captured and pushed bytes that reach it. Mixing plays a file that exists: it reports its
 * progress in microseconds from the WAV header and the mixing events started (1) and finished (4,
 * when it is stopped). Captured audio goes on to the local recorder attached by
 * registerAudioRecording (ShadowRecEngine) and, as it is, to the sender (onSendAudioFrame; silence
 * while muted), and to the local user's (uid 0) audio-video recorder attached by
 * registerAVRecording; each captured frame also pulls one frame of every playing channel for
 * playout (onGetAudioFrame) and plays their sum (onPlayAudioFrame). With speaker reports on, a
 * timer thread (ended when they are turned off or the engine is disposed) reports every second the
 * loudest sample heard since the last report (0..32767) of each receiving channel, of the local
 * user (uid 0; 0 when muted) and of the channels' mixed playout (onReportSpeaker).
 */
@Implements(className = "com.netease.nrtc.voice.VoiceEngineNative", isInAndroidSdk = false)
public class ShadowVoiceEngineNative {
    public static ShadowVoiceEngineNative last;
    private static long nextHandle = 1;

    public AudioNativeCallback callback;
    public boolean muted;
    public final Set<Long> receiving = java.util.concurrent.ConcurrentHashMap.newKeySet();
    public String mixingFile;
    public boolean mixingPaused;
    public long mixingDurationUs;
    public float mixingPlaybackVolume = 1f;
    public float mixingSendVolume = 1f;
    public final Set<Integer> playingEffects = new HashSet<>();
    public boolean externalMixingSend;
    public boolean externalMixingRender;
    public long pushedMixingBytes;
    public long capturedBytes;
    public boolean playingCapturedAudio;
    public int route = -1;
    public long audioRecorder;
    public final java.util.Map<Long, Long> avRecorders = new java.util.concurrent.ConcurrentHashMap<>();
    public boolean reportSpeaker;
    private Thread speakerReporter;
    private static final long MIXED = -1; // the key of the mixed playout's level
    private final java.util.Map<Long, Integer> levels = new java.util.concurrent.ConcurrentHashMap<>();

    @Implementation
    protected long create(AudioNativeCallback callback, long start, int clientType) {
        this.callback = callback;
        last = this;
        return nextHandle++;
    }

    @Implementation
    protected void dispose(long handle) {
        setReportSpeaker(handle, false);
    }

    @Implementation
    protected int recordDataIsAvailable(long handle, ByteBuffer data, int length, int unused, int channels, int sampleRate, int device) {
        capturedBytes += length;
        byte[] pcm = new byte[length];
        data.duplicate().rewind().get(pcm); // read from the buffer's start, as native code does
        if (audioRecorder != 0) {
            ShadowRecEngine.write(audioRecorder, pcm, sampleRate, channels);
        }
        Long avRecorder = avRecorders.get(0L); // the local user's audio-video file
        if (avRecorder != null) {
            ShadowRecEngine.writeAv(avRecorder, 0, pcm, sampleRate, channels);
        }
        // Sent as it came (no codec here; silence while muted), then each playing channel's audio
        // is pulled for playout.
        WrappedNativeAudioFrame frame = WrappedNativeAudioFrame.obtain();
        frame.getData().clear();
        frame.getData().put(muted ? new byte[length] : pcm).flip();
        frame.setSamplesPerChannel(length / 2 / channels);
        frame.setSampleRateHz(sampleRate);
        frame.setNumChannels(channels);
        callback.onSendAudioFrame(0, frame);
        frame.recycle();
        hear(0L, peak(ByteBuffer.wrap(pcm).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer()));
        int[] mix = null;
        for (Long chatId : receiving.toArray(new Long[0])) {
            WrappedNativeAudioFrame played = callback.onGetAudioFrame(chatId, length / 2 / channels);
            if (played != null) {
                java.nio.ShortBuffer samples = played.getData().duplicate().rewind()
                        .order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                samples.limit(Math.min(samples.limit(), played.getSamplesPerChannel() * played.getNumChannels()));
                hear(chatId, peak(samples.duplicate()));
                mix = mix == null ? new int[samples.remaining()] : Arrays.copyOf(mix, Math.max(mix.length, samples.remaining()));
                for (int i = 0; samples.hasRemaining(); i++) {
                    mix[i] += samples.get();
                }
            }
        }
        if (mix != null) {
            int loudest = 0;
            WrappedNativeAudioFrame mixed = WrappedNativeAudioFrame.obtain(); // the frame played
            ByteBuffer out = mixed.getData();
            out.clear();
            for (int sample : mix) {
                loudest = Math.max(loudest, Math.min(Math.abs(sample), Short.MAX_VALUE));
                short clipped = (short) Math.max(Short.MIN_VALUE, Math.min(sample, Short.MAX_VALUE));
                out.put((byte) clipped).put((byte) (clipped >> 8));
            }
            out.flip();
            mixed.setSamplesPerChannel(mix.length / channels);
            mixed.setSampleRateHz(sampleRate);
            mixed.setNumChannels(channels);
            callback.onPlayAudioFrame(mixed);
            mixed.recycle();
            hear(MIXED, loudest);
        }
        return 0;
    }

    @Implementation
    protected synchronized void setReportSpeaker(long handle, boolean enable) {
        reportSpeaker = enable;
        if (enable && speakerReporter == null) {
            speakerReporter = new Thread(this::reportSpeakers, "speaker-report");
            speakerReporter.setDaemon(true);
            speakerReporter.start();
        } else if (!enable && speakerReporter != null) {
            speakerReporter.interrupt();
            speakerReporter = null;
        }
    }

    @Implementation
    protected boolean isReportSpeakerEnabled(long handle) {
        return reportSpeaker;
    }

    private void reportSpeakers() {
        try {
            while (true) {
                Thread.sleep(1000);
                Long[] chats = receiving.toArray(new Long[0]);
                long[] uids = new long[chats.length + 1];
                int[] volumes = new int[uids.length];
                for (int i = 0; i < chats.length; i++) {
                    uids[i] = chats[i];
                    volumes[i] = take(chats[i]);
                }
                volumes[chats.length] = muted ? 0 : take(0L); // uids[chats.length] is 0, the local user
                callback.onReportSpeaker(uids.length, uids, volumes, take(MIXED));
            }
        } catch (InterruptedException e) {
            // speaker reports turned off or the engine disposed
        }
    }

    private void hear(long uid, int level) {
        levels.merge(uid, level, Math::max);
    }

    private int take(long uid) {
        Integer level = levels.remove(uid);
        return level == null ? 0 : level;
    }

    private static int peak(java.nio.ShortBuffer samples) {
        int loudest = 0;
        while (samples.hasRemaining()) {
            loudest = Math.max(loudest, Math.min(Math.abs(samples.get()), Short.MAX_VALUE));
        }
        return loudest;
    }

    @Implementation
    protected boolean registerAudioRecording(long handle, long recorderHandle, boolean enable) {
        if (recorderHandle != 0 && !ShadowRecEngine.attach(recorderHandle)) {
            return false;
        }
        audioRecorder = recorderHandle;
        return true;
    }

    @Implementation
    protected boolean registerAVRecording(long handle, long uid, long recorderHandle) {
        if (recorderHandle == 0) {
            avRecorders.remove(uid);
            return true;
        }
        if (!ShadowRecEngine.attachAv(recorderHandle, uid)) {
            return false;
        }
        avRecorders.put(uid, recorderHandle);
        return true;
    }

    @Implementation
    protected int startReceiving(long handle, long chatId) {
        receiving.add(chatId);
        return 0;
    }

    @Implementation
    protected int stopReceiving(long handle, long chatId) {
        return receiving.remove(chatId) ? 0 : -1;
    }

    @Implementation
    protected int startPlayoutOnChannel(long handle, long chatId) {
        return receiving.add(chatId) ? 0 : -1;
    }

    @Implementation
    protected int stopPlayoutOnChannel(long handle, long chatId) {
        return receiving.remove(chatId) ? 0 : -1;
    }

    @Implementation
    protected boolean playing(long handle, long chatId) {
        return receiving.contains(chatId);
    }

    @Implementation
    protected void setMute(long handle, boolean mute) {
        muted = mute;
    }

    @Implementation
    protected boolean isMute(long handle) {
        return muted;
    }

    @Implementation
    protected int startAudioMixing(long handle, String path, boolean recycle, boolean mixplay, int times, float volume) {
        File file = new File(path);
        if (mixingFile != null || !file.isFile() || file.length() < 44) {
            return -1;
        }
        mixingFile = path;
        mixingPaused = false;
        mixingPlaybackVolume = volume;
        mixingDurationUs = wavDurationUs(file);
        callback.onAudioMixingEvent(1);
        return 0;
    }

    @Implementation
    protected int stopAudioMixing(long handle) {
        if (mixingFile == null) {
            return -1;
        }
        mixingFile = null;
        callback.onAudioMixingEvent(4);
        return 0;
    }

    @Implementation
    protected int pauseAudioMixing(long handle) {
        if (mixingFile == null || mixingPaused) {
            return -1;
        }
        mixingPaused = true;
        return 0;
    }

    @Implementation
    protected int resumeAudioMixing(long handle) {
        if (mixingFile == null || !mixingPaused) {
            return -1;
        }
        mixingPaused = false;
        return 0;
    }

    @Implementation
    protected int seekAudioMixing(long handle, long positionMs) {
        if (mixingFile == null || positionMs < 0 || positionMs * 1000 > mixingDurationUs) {
            return -1;
        }
        callback.onAudioMixingProgress(positionMs * 1000, mixingDurationUs);
        return 0;
    }

    @Implementation
    protected int setMixingStreamPlaybackVolume(long handle, float volume) {
        mixingPlaybackVolume = volume;
        return 0;
    }

    @Implementation
    protected int setMixingStreamSendVolume(long handle, float volume) {
        mixingSendVolume = volume;
        return 0;
    }

    @Implementation
    protected int playAudioEffect(long handle, int id, int times, boolean sendEnabled, float ratio) {
        return playingEffects.add(id) ? 0 : -1;
    }

    @Implementation
    protected int stopPlayAudioEffect(long handle, int id) {
        return playingEffects.remove(id) ? 0 : -1;
    }

    @Implementation
    protected int setExternalAudioMixingStream(long handle, boolean send, boolean render) {
        externalMixingSend = send;
        externalMixingRender = render;
        return 0;
    }

    @Implementation
    protected int pushExternalAudioMixingStreamData(long handle, byte[] data, int length, int sampleRate, int channels) {
        if (!externalMixingSend && !externalMixingRender) {
            return -1;
        }
        pushedMixingBytes += length;
        return 0;
    }

    @Implementation
    protected int startPlayCapturedAudio(long handle) {
        playingCapturedAudio = true;
        return 0;
    }

    @Implementation
    protected int stopPlayCapturedAudio(long handle) {
        playingCapturedAudio = false;
        return 0;
    }

    @Implementation
    protected void notifyAudioRouter(long handle, int route, boolean inputChanged) {
        this.route = route;
    }

    // No codec or audio processing runs in the stand-in, so its statistics are the empty ones.
    @Implementation
    protected AudioStats getAudioStats(long handle) {
        return AudioStats.obtain();
    }

    @Implementation
    protected AudioConfigStats getAudioConfigStats(long handle) {
        return AudioConfigStats.obtain();
    }

    @Implementation
    protected int inputSampleRate(long handle) {
        return 16000;
    }

    @Implementation
    protected int inputChannels(long handle) {
        return 1;
    }

    /**
     * Data bytes after the 44-byte header at the header's rate and channel count.
     */
    private static long wavDurationUs(File file) {
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(file, "r")) {
            byte[] h = new byte[44];
            raf.readFully(h);
            ByteBuffer b = ByteBuffer.wrap(h).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            int channels = b.getShort(22);
            int rate = b.getInt(24);
            return (file.length() - 44) * 1000000L / (rate * channels * 2L);
        } catch (Exception e) {
            return 0;
        }
    }
}
