package com.netease.nrtc.rec.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.netease.nrtc.rec.LocalRecorder;
import com.netease.nrtc.utility.ThreadStrategyProvider;
import com.netease.nrtc.voice.VoiceEngine;
import com.netease.nrtc.voice.codec.AudioCodecSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.ShadowVoiceEngineNative;

@RunWith(RobolectricTestRunner.class)
public class RecEngineTest {
    private final List<String> events = new ArrayList<>();

    @Test
    public void audioRecordingWritesAndReportsItsFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VoiceEngine voice = new VoiceEngine(context, null, null, null);
        assertTrue(voice.initialize());
        // What RtcEngineImpl does as the recorder's controller: attach the handle to the voice engine.
        LocalRecorder.AvRecordController controller = new LocalRecorder.AvRecordController() {
            public boolean attachAvRecorder(long uid, long handle) { return voice.setAvRecorder(uid, handle); }
            public boolean attachAudioRecorder(long handle) { return voice.setAudioRecorder(handle, false); }
        };
        LocalRecorder.RecordListener listener = new LocalRecorder.RecordListener() {
            public void onAVRecordingStart(long uid, String filePath) { }
            public void onAudioRecordingStart(String filePath) { events.add("start " + filePath); }
            public void onAVRecordingCompletion(long uid, String filePath) { }
            public void onAudioRecordingCompletion(String filePath) { events.add("done " + filePath); }
            public void onLowStorageSpaceWarning(long freeBytes) { }
        };
        RecEngine rec = new RecEngine();
        assertFalse(rec.startAudioRecording());
        assertTrue(rec.init(controller, listener, new File(context.getCacheDir(), "rec").getPath()));
        assertTrue(rec.startAudioRecording());
        assertTrue(rec.startAudioRecording());
        assertEquals(1, events.size());

        voice.setExternalAudioSource(true);
        assertTrue(voice.startSend(0, AudioCodecSettings.createDefault()));
        byte[] tenMs = new byte[320];
        tenMs[1] = 1;
        File file = new File(events.get(0).substring("start ".length()));
        for (int i = 0; i < 10; i++) {
            assertEquals(0, voice.pushFrame(tenMs, 160, 16000, 1, 2, false));
        }
        long end = System.currentTimeMillis() + 5000;
        while (ShadowVoiceEngineNative.last.capturedBytes < 3200) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        voice.stopSend(new ThreadStrategyProvider().getStrategy(true));
        assertTrue(rec.stopAudioRecording());
        assertEquals(List.of("start " + file, "done " + file), events);
        assertTrue(file.length() >= 44 + 3200);
        rec.release();
        assertFalse(rec.startAudioRecording());
        ShadowLooper.idleMainLooper();
    }
}
