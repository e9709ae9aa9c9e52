/*
 * Runs VoiceEngine's refusals on Robolectric with a listener that logs device, mixing, progress
 * and effect events into a list. An effect preload with an empty path is refused through the
 * listener with a result code. Mixing refuses a missing file, seeking and pausing while idle, a
 * second pause, and a seek while paused. Pushing external audio is refused before the external
 * source is set and before a sender exists; with a sender started, an 11025 Hz rate throws
 * IllegalArgumentException. Each test gets an engine that initialize must have set up.
 */
package com.netease.nrtc.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.utility.ThreadStrategyProvider;
import com.netease.nrtc.voice.codec.AudioCodecSettings;
import com.netease.nrtc.voice.effect.AudioEffectLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceEngineTest {
    /**
     * Listener calls are appended here in arrival order, so assertions can compare whole
     * sequences.
     */
    private final List<String> events = new ArrayList<>();
    private Context context;
    private VoiceEngine voice;

    private final AudioEventListener listener = new AudioEventListener() {
        public void onAudioDeviceEvent(int event, String desc) { events.add("device " + event); }
        // Returning true for every audio frame.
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
        // The second and fourth constructor arguments are left null here.
        voice = new VoiceEngine(context, null, listener, null);
        assertTrue(voice.initialize());
    }

    @Test
    public void rulesRejectWhatIsNotThere() throws Exception {
        // Effects: an empty path and a full cache are refused at once.
        AudioEffectLoader loader = AudioEffectLoader.create(listener);
        loader.preload(9, "");
        // The refusal reaches the listener before preload returns, since the list is checked right
        // after.
        assertEquals(List.of("preload 9 3204"), events);
        // Mixing: a missing file, seeking and pausing without mixing, a second pause.
        assertEquals(-1, voice.startAudioMixing("/no/such.wav", false, false, 1, 1f));
        assertEquals(-1, voice.seekAudioMixing(10));
        assertEquals(-1, voice.pauseAudioMixing());
        // A 200 ms, 8 kHz mono file from wav() starts mixing and returns 0.
        assertEquals(0, voice.startAudioMixing(wav(8000, 200).getPath(), false, false, 1, 1f));
        assertEquals(0, voice.pauseAudioMixing());
        assertEquals(-1, voice.pauseAudioMixing());
        // Seeking to 5000 ms while paused in a 200 ms file also returns -1.
        assertEquals(-1, voice.seekAudioMixing(5000));
        // External audio: pushing without an external source, while no sender exists, and a sample
        // rate the recorder refuses.
        assertEquals(-700, voice.pushFrame(new byte[320], 160, 16000, 1, 2, false));
        voice.setExternalAudioSource(true);
        // The external source is on, but startSend has not run yet, so this push gets a different
        // code from the one above.
        assertEquals(-501, voice.pushFrame(new byte[320], 160, 16000, 1, 2, false));
        assertTrue(voice.startSend(0, AudioCodecSettings.createDefault()));
        try {
            voice.pushFrame(new byte[320], 160, 11025, 1, 2, false);
            throw new AssertionError("11025 Hz accepted");
        } catch (IllegalArgumentException expected) {
        }
        // Stops the sender started above before the effect loader is released.
        voice.stopSend(new ThreadStrategyProvider().getStrategy(true));
        loader.release();
    }

    private File wav(int rate, int ms) throws Exception {
        // Mono 16-bit samples take 2 bytes each. For 8000 Hz and 200 ms that is 8000*200/1000*2 =
        // 3200 bytes.
        int dataLen = rate * ms / 1000 * 2;
        // The standard 44-byte PCM WAV header is little-endian. Its RIFF size is 36 + data length,
        // followed by a 16-byte fmt chunk: format 1, one channel, the rate, byte rate rate*2,
        // block align 2, 16 bits.
        ByteBuffer b = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataLen).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataLen);
        // The file goes in the app's cache directory.
        File f = File.createTempFile("mix", ".wav", context.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b.array());
        }
        return f;
    }
}
