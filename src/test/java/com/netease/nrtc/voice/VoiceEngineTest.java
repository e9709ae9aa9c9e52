package com.netease.nrtc.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.robolectric.RuntimeEnvironment;

import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.utility.ThreadStrategyProvider;
import com.netease.nrtc.voice.codec.AudioCodecSettings;
import com.netease.nrtc.voice.device.compat.AudioDeviceController;
import com.netease.nrtc.voice.effect.AudioEffectLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.ShadowVoiceEngineNative;

@RunWith(RobolectricTestRunner.class)
public class VoiceEngineTest {
    private final List<String> events = new ArrayList<>();
    private Context context;
    private VoiceEngine voice;

    private final AudioEventListener listener = new AudioEventListener() {
        public void onAudioDeviceEvent(int event, String desc) { events.add("device " + event); }
        public boolean onAudioFrameFilter(AudioFrame audioFrame) { return true; }
        public void onReportSpeaker(int count, long[] uids, int[] volumes, int totalVolume) { }
        public void onAudioMixingEvent(int event) { events.add("mixing " + event); }
        public void onAudioMixingProgressUpdated(AudioMixing m) { events.add("progress " + m.getCurrentMs() + "/" + m.getDurationMs()); }
        public void onAudioEffectPreload(int effectId, int result) { events.add("preload " + effectId + " " + result); }
        public void onAudioEffectPlayEvent(int effectId, int event) { events.add("effect " + effectId + " " + event); }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        voice = new VoiceEngine(context, null, listener, null);
        assertTrue(voice.initialize());
    }

    @Test
    public void audioControlsReachTheEngineAndTheAudioManager() {
        ShadowVoiceEngineNative engine = ShadowVoiceEngineNative.last;
        voice.setMute(true);
        assertTrue(engine.muted && voice.isMuted());
        voice.setPlayoutVolume(7);
        assertTrue(voice.setMixingEnabled(7));
        voice.stopReceiving(7);
        assertFalse(voice.setMixingEnabled(7));
        voice.setMicrophoneMute(true);
        assertTrue(voice.isMicrophoneMuted());
        voice.onDeviceChanged(AudioDeviceController.WIRED_HEADSET, AudioDeviceController.SPEAKER_PHONE);
        assertEquals(1, engine.route);

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        List<Integer> devices = new ArrayList<>();
        AudioDeviceController device = AudioDeviceController.getInstance(context);
        device.start(AudioDeviceController.SPEAKER_PHONE, false, AudioManager.AUDIOFOCUS_GAIN,
                (selected, previous, available, forced) -> devices.add(selected));
        assertTrue(am.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        device.setAudioRoute(AudioDeviceController.EARPIECE);
        assertFalse(am.isSpeakerphoneOn());
        am.setWiredHeadsetOn(true);
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        ShadowLooper.idleMainLooper();
        device.selectAudioDevice(AudioDeviceController.SPEAKER_PHONE);
        assertEquals(0, device.getAudioRoute());
        assertEquals(List.of(0, 2, 1, 0), devices);
        device.stop();
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
    }

    @Test
    public void audioEffectsPreloadPlayAndStop() {
        AudioEffectLoader loader = AudioEffectLoader.create(listener);
        loader.preload(1, new File(context.getCacheDir(), "missing.wav").getPath());
        waitFor(() -> events.contains("preload 1 3204"));
        assertEquals(0, voice.playAudioEffect(1, 2, true, 0.5f));
        assertTrue(ShadowVoiceEngineNative.last.playingEffects.contains(1));
        assertEquals(0, voice.stopPlayAudioEffect(1));
        assertEquals(-1, voice.stopPlayAudioEffect(1));
        loader.release();
    }

    @Test
    public void externalAudioReachesTheEngine() throws Exception {
        ShadowVoiceEngineNative engine = ShadowVoiceEngineNative.last;
        byte[] tenMs = new byte[320];
        assertEquals(-700, voice.pushFrame(tenMs, 160, 16000, 1, 2, false));
        voice.setExternalAudioSource(true);
        assertTrue(voice.startSend(0, AudioCodecSettings.createDefault()));
        for (int i = 0; i < 10; i++) {
            assertEquals(0, voice.pushFrame(tenMs, 160, 16000, 1, 2, false));
        }
        waitFor(() -> engine.capturedBytes > 0);
        assertTrue(voice.stopSend(new ThreadStrategyProvider().getStrategy(true)));
        assertEquals(0, voice.setExternalAudioMixingStream(true, false));
        assertEquals(0, voice.pushExternalAudioMixingStream(tenMs, 320, 16000, 1));
        assertEquals(320, engine.pushedMixingBytes);
        assertEquals(0, voice.startPlayCapturedAudio());
        assertTrue(engine.playingCapturedAudio);
    }

    @Test
    public void rulesRejectWhatIsNotThere() throws Exception {
        // Effects: an empty path and a full cache are refused at once.
        AudioEffectLoader loader = AudioEffectLoader.create(listener);
        loader.preload(9, "");
        assertEquals(List.of("preload 9 3204"), events);
        // Mixing: a missing file, seeking and pausing without mixing, a second pause.
        assertEquals(-1, voice.startAudioMixing("/no/such.wav", false, false, 1, 1f));
        assertEquals(-1, voice.seekAudioMixing(10));
        assertEquals(-1, voice.pauseAudioMixing());
        assertEquals(0, voice.startAudioMixing(wav(8000, 200).getPath(), false, false, 1, 1f));
        assertEquals(0, voice.pauseAudioMixing());
        assertEquals(-1, voice.pauseAudioMixing());
        assertEquals(-1, voice.seekAudioMixing(5000));
        // External audio: pushing while no sender exists, and a sample rate the recorder refuses.
        voice.setExternalAudioSource(true);
        assertEquals(-501, voice.pushFrame(new byte[320], 160, 16000, 1, 2, false));
        assertTrue(voice.startSend(0, AudioCodecSettings.createDefault()));
        try {
            voice.pushFrame(new byte[320], 160, 11025, 1, 2, false);
            throw new AssertionError("11025 Hz accepted");
        } catch (IllegalArgumentException expected) {
        }
        voice.stopSend(new ThreadStrategyProvider().getStrategy(true));
        loader.release();
    }

    private File wav(int rate, int ms) throws Exception {
        int dataLen = rate * ms / 1000 * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataLen).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataLen);
        File f = File.createTempFile("mix", ".wav", context.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b.array());
        }
        return f;
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
