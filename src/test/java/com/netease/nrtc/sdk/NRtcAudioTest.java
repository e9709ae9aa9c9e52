/*
 * End-to-end audio tests for NRtc under Robolectric. Each test creates a kit whose services all
 * point at one StubServer and reads the shadow voice engine made for it to see what the kit asked
 * of the engine. A proxy callback records every call as a "name[args]" string. Peers are further
 * kits joining the same room, and waitFor polls a condition while idling the main looper. The
 * tests cover muting and routing, effects, file mixing, recording, AV recording through
 * MediaMuxer, external audio with per-user and mixed playout, speaker reports and a stereo frame
 * filter. Helpers build level tones, WAV files with matching extractor tracks, and the server
 * addresses.
 */
package com.netease.nrtc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaFormat;

import com.netease.nrtc.sdk.audio.AudioFrame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import stubs.ShadowVoiceEngineNative;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NRtcAudioTest {
    // Each test its own channel: the users of an earlier test leave theirs only as their engines dispose.
    final String room = "room-" + System.nanoTime();
    /**
     * SELF is this kit's uid, and PEER is the uid of the kit joined by joinWithPeer.
     */
    static final long SELF = 1001, PEER = 1002;
    final List<String> events = new CopyOnWriteArrayList<>();
    StubServer server;
    Application app;
    NRtcEx rtc;
    ShadowVoiceEngineNative voice; // this kit's voice engine (a peer has its own)

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        server.start();
        app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // ShadowVoiceEngineNative.last is the most recently created shadow, so it has to be read
        // right after this create, before any peer creates its own.
        rtc = (NRtcEx) NRtc.create(app, "test-app-key", null, addresses(server), callback(events));
        voice = ShadowVoiceEngineNative.last;
    }

    @After
    public void tearDown() {
        // Disposing is how this kit's user leaves the room, as the room field's comment relies on.
        rtc.dispose();
        server.stop();
    }

    @Test
    public void audioControlsReachTheEngineAndTheAudioManager() throws Exception {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(0, rtc.setExternalAudioSource(true)); // this user sends a tone that the test pushes
        NRtcEx peer = (NRtcEx) joinWithPeer();
        try {
            // Once joined, the shadow engine receives from the peer, and the system audio mode is
            // in-communication.
            assertTrue(voice.receiving.contains(PEER));
            assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());

            // The peer hears this user's tone, and silence once it is muted.
            List<Integer> heard = new CopyOnWriteArrayList<>();
            // Records the level of each frame the peer gets from SELF.
            assertTrue(peer.registerRemoteAudioCallBack(SELF, (uid, frame) -> heard.add(level(frame))));
            byte[] tone = tone(1000);
            // The push is repeated on each poll until the peer hears 1000. 160 samples of 16 kHz
            // mono at 2 bytes each is the 320-byte tone.
            waitFor(() -> rtc.pushExternalAudioData(tone, 160, 16000, 1, 2, false) == 0
                    && heard.contains(1000));
            assertEquals(0, rtc.muteLocalAudioStream(true));
            assertTrue(voice.muted && rtc.localAudioStreamMuted());
            // After muting, the same pushes must bring the last heard level down to 0.
            waitFor(() -> rtc.pushExternalAudioData(tone, 160, 16000, 1, 2, false) == 0
                    && heard.get(heard.size() - 1) == 0);
            assertEquals(0, rtc.muteLocalAudioStream(false));
            assertFalse(voice.muted || rtc.localAudioStreamMuted());
            assertEquals(0, rtc.muteRemoteAudioStream(PEER, true));
            // With a single peer, muting it also makes all remote streams count as muted, and the
            // engine stops receiving from it.
            assertTrue(rtc.remoteAudioStreamMuted(PEER) && rtc.allRemoteAudioStreamMuted());
            assertFalse(voice.receiving.contains(PEER));
            // Unmuting all clears the per-user mute as well and brings the peer back into
            // receiving.
            assertEquals(0, rtc.muteAllRemoteAudioStream(false));
            assertFalse(rtc.remoteAudioStreamMuted(PEER) || rtc.allRemoteAudioStreamMuted());
            assertTrue(voice.receiving.contains(PEER));
            assertEquals(0, rtc.setMicrophoneMute(true));
            assertTrue(rtc.isMicrophoneMute());

            assertEquals(0, rtc.setSpeaker(false));
            // Turning the speaker off also turns the AudioManager's speakerphone off and routes
            // the engine to the earpiece. Selecting SPEAKER_PHONE below reverses both.
            assertFalse(rtc.speakerEnabled() || am.isSpeakerphoneOn());
            assertEquals(NRtcConstants.AudioDevice.EARPIECE, voice.route);
            rtc.selectAudioDevice(NRtcConstants.AudioDevice.SPEAKER_PHONE);
            assertTrue(rtc.speakerEnabled() && am.isSpeakerphoneOn());
            assertEquals(NRtcConstants.AudioDevice.SPEAKER_PHONE, voice.route);
        } finally {
            peer.dispose();
        }
    }

    @Test
    public void audioEffectPreloadPlayAndStop() throws Exception {
        // 200 ms of 16 kHz silence: a 6400-byte data chunk behind a 44-byte header.
        rtc.preloadAudioEffect(1, wav(16000, 200).getPath());
        waitFor(() -> events.contains("onAudioEffectPreload[1, 3201]"));
        assertEquals(0, rtc.playAudioEffect(1, 2, true, 1.5f));
        assertTrue(voice.playingEffects.contains(1));
        assertEquals(0, rtc.stopPlayAudioEffect(1));
        assertFalse(voice.playingEffects.contains(1));
    }

    @Test
    public void audioMixingFromAFile() throws Exception {
        String file = wav(16000, 1000).getPath();
        // Volumes reach the engine rounded to one decimal and capped at 1: 0.46 gives 0.5 here,
        // while 1.3 gives 1 and 0.24 gives 0.2 further down.
        assertEquals(0, rtc.startAudioMixing(file, false, false, 1, 0.46f));
        assertEquals(file, voice.mixingFile);
        assertEquals(0.5f, voice.mixingPlaybackVolume, 0);
        assertEquals(0, rtc.pauseAudioMixing());
        assertTrue(voice.mixingPaused);
        assertEquals(0, rtc.resumeAudioMixing());
        assertFalse(voice.mixingPaused);
        // The clock moves on 1 s so that the seek to 500 ms gets its own progress report.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); // progress is reported at most every 300 ms
        assertEquals(0, rtc.seekAudioMixing(500));
        assertEquals(0, rtc.setAudioMixingPlaybackVolume(1.3f));
        assertEquals(0, rtc.setAudioMixingSendVolume(0.24f));
        assertEquals(1f, voice.mixingPlaybackVolume, 0);
        assertEquals(0.2f, voice.mixingSendVolume, 0);
        assertEquals(0, rtc.stopAudioMixing());
        // Exactly three callbacks arrive: a device event, the progress of 500 out of 1000 from the
        // seek, and a finishing device event after stop.
        waitFor(() -> events.size() == 3);
        assertEquals(List.of("onDeviceEvent[3101, ]", "onAudioMixingProgressUpdated[500, 1000]",
                "onDeviceEvent[3104, audio mixing finished]"), events);
        // An empty path is refused with -400.
        assertEquals(-400, rtc.startAudioMixing("", false, false, 1, 1f));
    }

    @Test
    public void audioRecordingToAFile() throws Exception {
        NRtc peer = joinWithPeer();
        assertEquals(0, rtc.startAudioRecording());
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith("onAudioRecordingStart")));
        String started = events.stream().filter(e -> e.startsWith("onAudioRecordingStart")).findFirst().get();
        // The recording's path is the callback's only argument, taken from inside the brackets.
        File file = new File(started.substring("onAudioRecordingStart[".length(), started.length() - 1));
        long captured = voice.capturedBytes;
        // 3200 bytes is 100 ms of 16 kHz 16-bit mono. The wait is for that much audio captured
        // after the start event.
        waitFor(() -> voice.capturedBytes > captured + 3200);
        assertEquals(0, rtc.stopAudioRecording());
        waitFor(() -> events.contains("onAudioRecordingCompletion[" + file + "]"));
        // The file must hold more than a 44-byte header plus the 3200 bytes waited for.
        assertTrue(file.length() > 44 + 3200);
        peer.dispose();
    }

    @Test
    public void audioVideoRecordingThroughTheMuxer() throws Exception {
        // Video on: the recorded user's pictures (the capturer's, Y 200) go to the file with its
        // audio (the microphone's silence, 0).
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo()); // preview needs a camera on the device
        assertEquals(0, rtc.enableVideo());
        // The test pushes frames to this capturer itself; each push(640, 480) delivers one
        // picture.
        NRtcVideoTest.PushCapturer capturer = new NRtcVideoTest.PushCapturer();
        assertEquals(0, rtc.setupVideoCapturer(capturer));
        assertEquals(0, rtc.startVideoPreview());
        waitFor(() -> capturer.started);
        NRtc peer = joinWithPeer();
        try {
            assertEquals(0, rtc.startAVRecording(SELF));
            waitFor(() -> events.stream().anyMatch(e -> e.startsWith("onAVRecordingStart[" + SELF + ", ")));
            String started = events.stream().filter(e -> e.startsWith("onAVRecordingStart")).findFirst().get();
            // onAVRecordingStart notes "uid, path", so the path is what follows ", " up to the
            // closing bracket.
            File file = new File(started.substring(started.indexOf(", ") + 2, started.length() - 1));
            assertTrue(file.getName().endsWith(".mp4"));
            // Robolectric's MediaMuxer writes each sample's bytes as they come (no MP4 boxes).
            waitFor(() -> {
                capturer.push(640, 480);
                // Each poll pushes one more frame until both byte counts reach their thresholds.
                return count(file, 0) >= 3200 && count(file, 200) >= 424 * 320;
            });
            assertEquals(0, rtc.stopAVRecording(SELF));
            waitFor(() -> events.contains("onAVRecordingCompletion[" + SELF + ", " + file + "]"));
            assertTrue(count(file, 0) >= 3200 && count(file, 200) >= 424 * 320);
        } finally {
            peer.dispose();
        }
    }

    /** The bytes of a file that have a value. */
    static int count(File file, int value) {
        // Reads the whole file and compares each byte with value cast to byte, so 200 matches the
        // signed byte -56. An IOException becomes an AssertionError.
        int n = 0;
        try {
            for (byte b : Files.readAllBytes(file.toPath())) {
                n += b == (byte) value ? 1 : 0;
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return n;
    }

    @Test
    public void externalAudioSourceMixingStreamAndPlayback() throws Exception {
        assertEquals(0, rtc.setExternalAudioSource(true));
        List<String> heard = new CopyOnWriteArrayList<>();
        // Frames played out locally are noted as "play <level>".
        assertTrue(rtc.registerPlayAudioCallBack(frame -> heard.add("play " + level(frame))));
        // The two peers, 1002 and 1003, send the levels 1000 and 300.
        long[] uids = {PEER, PEER + 1};
        int[] tones = {1000, 300};
        NRtcEx[] peers = new NRtcEx[2];
        try {
            for (int i = 0; i < 2; i++) { // two users in the channel, each sending its own tone
                List<String> peerEvents = new CopyOnWriteArrayList<>();
                peers[i] = (NRtcEx) NRtc.create(app, "test-app-key", null, addresses(server), callback(peerEvents));
                assertEquals(0, peers[i].setExternalAudioSource(true));
                assertEquals(0, peers[i].joinChannel(null, room, uids[i]));
                waitFor(() -> peerEvents.stream().anyMatch(e -> e.startsWith("onJoinedChannel")));
                // Each peer's frames are noted as "remote <uid> <level>". The callbacks are
                // registered before SELF joins.
                assertTrue(rtc.registerRemoteAudioCallBack(uids[i], (uid, frame) -> heard.add("remote " + uid + " " + level(frame))));
            }
            assertEquals(0, rtc.joinChannel(null, room, SELF));
            waitFor(() -> events.contains("onUserJoined[" + uids[0] + "]") && events.contains("onUserJoined[" + uids[1] + "]"));
            // 320 zero bytes is 10 ms of 16 kHz mono silence, sent by SELF.
            byte[] tenMs = new byte[320];
            // Each peer pushes 50 frames, 500 ms of its tone.
            for (int f = 0; f < 50; f++) {
                for (int i = 0; i < 2; i++) {
                    assertEquals(0, peers[i].pushExternalAudioData(tone(tones[i]), 160, 16000, 1, 2, false));
                }
            }
            for (int i = 0; i < 10; i++) { // sent once more than 60 ms are queued; then a cycle each 10 ms
                assertEquals(0, rtc.pushExternalAudioData(tenMs, 160, 16000, 1, 2, false));
            }
            // Each playout cycle pulls each user's frame (the remote callback hears it) and plays
            // their mix once (the play callback hears the sum).
            waitFor(() -> heard.contains("play 1300"));
            assertTrue(heard.contains("remote " + uids[0] + " 1000") && heard.contains("remote " + uids[1] + " 300"));
            // Walks heard in order. The remote levels add up until a play entry, which must equal
            // their sum, and the sum then restarts. For example, remote 1000 and remote 300 are
            // followed by play 1300.
            int sum = 0;
            for (String h : heard) {
                int value = Integer.parseInt(h.substring(h.lastIndexOf(' ') + 1));
                if (h.startsWith("remote")) {
                    sum += value;
                } else {
                    assertEquals(heard.toString(), sum, value);
                    sum = 0;
                }
            }
            // The three flags turn up in the shadow as send on and render off, and the 320 bytes
            // pushed next are counted in full.
            assertEquals(0, rtc.setExternalAudioMixingStream(true, true, false));
            assertTrue(voice.externalMixingSend && !voice.externalMixingRender);
            assertEquals(0, rtc.pushExternalAudioMixingStream(tenMs, 320, 16000, 1));
            assertEquals(320, voice.pushedMixingBytes);
            assertEquals(0, rtc.startPlayCapturedAudio());
            assertTrue(voice.playingCapturedAudio);
            assertEquals(0, rtc.stopPlayCapturedAudio());
            assertFalse(voice.playingCapturedAudio);
        } finally {
            // A slot stays null if its create never ran, so only the peers actually made are
            // disposed.
            for (NRtc peer : peers) {
                if (peer != null) {
                    peer.dispose();
                }
            }
        }
    }

    /** 10 ms of 16 kHz mono audio, every sample at one level. */
    static byte[] tone(int level) {
        // 320 bytes hold 160 little-endian 16-bit samples, each set to level.
        ByteBuffer tone = ByteBuffer.allocate(320).order(ByteOrder.LITTLE_ENDIAN);
        while (tone.hasRemaining()) {
            tone.putShort((short) level);
        }
        return tone.array();
    }

    /** A frame's first sample (the tests' tones are level). */
    static int level(AudioFrame frame) {
        // duplicate() gives an independent byte order, so the frame's own buffer keeps its order.
        // getShort(0) reads the first sample by absolute index.
        return frame.getData().duplicate().order(ByteOrder.LITTLE_ENDIAN).getShort(0);
    }

    @Test
    public void speakerReportsNameThePeerAndTheLoudnessHeard() throws Exception {
        // Speaker reports are switched on before anyone joins.
        rtc.setParameter(NRtcParameters.KEY_AUDIO_REPORT_SPEAKER, true);
        assertEquals(0, rtc.setExternalAudioSource(true));
        NRtc peer = joinWithPeer();
        // A sample at a byte position divisible by 4 gets 1000 and every other sample gets -700,
        // so the two values alternate.
        ByteBuffer tone = ByteBuffer.allocate(320).order(ByteOrder.LITTLE_ENDIAN);
        while (tone.hasRemaining()) {
            tone.putShort((short) (tone.position() % 4 == 0 ? 1000 : -700));
        }
        for (int i = 0; i < 10; i++) {
            assertEquals(0, rtc.pushExternalAudioData(tone.array(), 160, 16000, 1, 2, false));
        }
        // The local user (uid 0 in the voice engine) is reported under its own uid.
        waitFor(() -> events.contains("onReportSpeaker[2, [" + PEER + ", " + SELF + "], [0, 1000], 0]"));
        peer.dispose();
    }

    @Test
    public void audioFrameFilterHearsStereoFramesInSamplesPerChannel() throws Exception {
        // 10 ms of 16 kHz stereo is 640 bytes: 160 samples in each of 2 channels.
        List<String> filtered = new CopyOnWriteArrayList<>();
        NRtcCallback notes = callback(events);
        // The proxy answers onAudioFrameFilter itself, noting "channels x samples per channel" and
        // returning true. Every other call is forwarded to the recording callback.
        NRtcEx filtering = (NRtcEx) NRtc.create(app, "test-app-key", null, addresses(server), (NRtcCallback) Proxy.newProxyInstance(
                NRtcCallback.class.getClassLoader(), new Class<?>[]{NRtcCallbackEx.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onAudioFrameFilter")) {
                        AudioFrame frame = (AudioFrame) args[0];
                        filtered.add(frame.getChannels() + "x" + frame.getSamplesPerChannel());
                        return true;
                    }
                    return method.invoke(notes, args);
                }));
        List<String> peerEvents = new CopyOnWriteArrayList<>();
        NRtc peer = NRtc.create(app, "test-app-key", null, addresses(server), callback(peerEvents));
        try {
            filtering.setParameter(NRtcParameters.KEY_AUDIO_FRAME_FILTER, true);
            assertEquals(0, filtering.setExternalAudioSource(true));
            assertEquals(0, peer.joinChannel(null, room, PEER));
            waitFor(() -> peerEvents.stream().anyMatch(e -> e.startsWith("onJoinedChannel")));
            assertEquals(0, filtering.joinChannel(null, room, SELF));
            waitFor(() -> events.contains("onUserJoined[" + PEER + "]"));
            for (int i = 0; i < 10; i++) { // sent once more than 60 ms are queued
                // 640 zero bytes of 16 kHz stereo; the filter must see them as 2 channels of 160
                // samples.
                assertEquals(0, filtering.pushExternalAudioData(new byte[640], 320, 16000, 2, 2, false));
            }
            waitFor(() -> !filtered.isEmpty());
            assertEquals("2x160", filtered.get(0));
        } finally {
            filtering.dispose();
            peer.dispose();
        }
    }

    /**
     * A second kit (another user's app) is in the channel first, then this one joins. (Both kits
     * share the process's audio device controller; the one connected first drives it.)
     */
    NRtc joinWithPeer() throws Exception {
        List<String> peerEvents = new CopyOnWriteArrayList<>();
        // The peer joins first and waits for its own onJoinedChannel. This kit then joins and
        // waits until it sees the peer arrive.
        NRtc peer = NRtc.create(app, "test-app-key", null, addresses(server), callback(peerEvents));
        assertEquals(0, peer.joinChannel(null, room, PEER));
        waitFor(() -> peerEvents.stream().anyMatch(e -> e.startsWith("onJoinedChannel")));
        assertEquals(0, rtc.joinChannel(null, room, SELF));
        waitFor(() -> events.contains("onUserJoined[" + PEER + "]"));
        return peer;
    }

    static NRtcServerAddresses addresses(StubServer server) {
        // Every service address is set to its own route on the one StubServer.
        NRtcServerAddresses a = new NRtcServerAddresses();
        a.channelServer = server.url(StubServer.CHANNEL);
        a.netDetectServer = server.url(StubServer.DETECT);
        a.statisticsServer = server.url(StubServer.STATISTICS);
        a.functionServer = server.url(StubServer.FUNCTIONS);
        a.roomServer = server.url(StubServer.ROOMS);
        a.compatServer = server.url(StubServer.COMPAT);
        a.nosLbsServer = server.url(StubServer.NOS_LBS);
        a.nosDefaultUploadSever = server.url(StubServer.NOS_UPLOAD);
        a.nosTokenServer = server.url(StubServer.NOS_TOKEN);
        a.reLoginConfigServer = server.url(StubServer.REJOIN);
        a.eventReportServer = server.url(StubServer.EVENTS);
        return a;
    }

    /** A callback that notes each call as "name[args]". */
    static NRtcCallback callback(List<String> events) {
        return (NRtcCallback) Proxy.newProxyInstance(NRtcCallback.class.getClassLoader(),
                new Class<?>[]{NRtcCallbackEx.class}, (proxy, method, args) -> {
                    // Object's methods are answered here and not noted: equals is identity,
                    // hashCode is 0 and toString is "callback".
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "callback";
                    }
                    // Arrays.deepToString gives "[a, b]", so a call is noted as, for example,
                    // onUserJoined[1002], while a call with no arguments is just its name.
                    events.add(method.getName() + (args == null ? "" : Arrays.deepToString(args)));
                    // Methods returning boolean get false; all others get null.
                    return method.getReturnType() == boolean.class ? false : null;
                });
    }

    /**
     * A WAV file of silence; Robolectric's extractor hands its PCM out as the file's one track and
     * its raw decoder copies it through, as a device's would.
     */
    public static File wav(int rate, int ms) throws Exception {
        // 2 bytes per sample of mono audio: 16000 Hz for 200 ms gives 3200 samples, or 6400 bytes.
        int dataLen = rate * ms / 1000 * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN);
        // The canonical 44-byte header. The RIFF size is 36 + data, followed by a 16-byte fmt
        // chunk: PCM format 1, 1 channel, the rate, a byte rate of rate × 2, a block align of 2
        // and 16 bits. Last comes the data chunk's length.
        b.put("RIFF".getBytes()).putInt(36 + dataLen).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataLen);
        File f = File.createTempFile("sound", ".wav", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b.array());
        }
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, 1);
        format.setLong(MediaFormat.KEY_DURATION, ms * 1000L);
        // The extractor serves dataLen zero bytes for this path, whatever the file itself holds.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.getAbsolutePath()), format, new byte[dataLen]);
        // The raw decoder copies each input buffer straight to its output, with 4096-byte buffers.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, new ShadowMediaCodec.CodecConfig(4096, 4096,
                (in, out) -> out.put(in)));
        return f;
    }

    /**
     * Checks the condition every 10 ms for up to 5 s, idling the main looper each round. On
     * timeout it fails with the events heard so far.
     */
    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; heard " + events, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
