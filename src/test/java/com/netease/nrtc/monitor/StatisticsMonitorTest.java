/*
 * Drives StatisticsMonitor with an anonymous MonitorListener that plays the engine, and with a
 * StubServer route as the statistics endpoint. A tick is made by advancing Robolectric's system
 * clock by 2 s and then waiting until the listener has received one more SessionStats. Reports
 * that reach the server are parsed back as JSON. The first test follows engine figures into
 * SessionStats, into the report sent after 30 ticks and into the one sent at stop. The second
 * checks that rx arrays are padded while no remote user is active and that some tx keys are left
 * out while uploads are not allowed.
 */
package com.netease.nrtc.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.netease.nrtc.base.function.UidConsumer;
import com.netease.nrtc.engine.impl.EngineGlobals;
import com.netease.nrtc.monitor.statistics.AudioJbStatistics;
import com.netease.nrtc.monitor.statistics.SessionStatistics;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.stats.AVSyncStat;
import com.netease.nrtc.stats.AudioRxInfo;
import com.netease.nrtc.video.codecpolicy.FrameStatistics;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StatisticsMonitorTest {
    private final StubServer server = new StubServer();
    /**
     * reportSession adds to this list while the test polls its size, so it uses a list that can be
     * shared across threads.
     */
    private final List<SessionStats> sessions = new CopyOnWriteArrayList<>();
    /** What the engine hands in each tick. */
    private volatile boolean uploadAllowed = true;
    private volatile boolean remoteActive = true;
    /**
     * Running totals handed out by getAudioRxInfo; each call adds 5 gaps and 95 normal packets.
     */
    private long gaps;
    private long normals;

    private final StatisticsMonitor.MonitorListener engine = new StatisticsMonitor.MonitorListener() {
        public boolean isSessionActive() { return true; }
        public void reportSession(SessionStats stats) { sessions.add(stats); }
        public void fillAudioJbStatistics(AudioJbStatistics.Builder builder) { builder.audioJbMode(2); }
        // The rtt of 30 and the bitrate of 500 for simulcast stream 0 reappear in the assertions
        // below.
        public void fillSessionStatistics(SessionStatistics.Builder builder) {
            builder.rtt(30).videoFrameRate(15).videoEncode(0, 15, 1, 5, 640, 480, 1, 0).simulcastBitrate(0, 500);
        }
        // Runs the task at once on the calling thread with uid 2, whatever skipSelf says.
        public void postTask(UidConsumer task, boolean skipSelf) {
            task.accept(2L);
        }
        public boolean isUploadAllowed() { return uploadAllowed; }
        public HashSet<Long> getSubscribedUids() { return new HashSet<>(); }
        // uid 2 is always written, but while remoteActive is false the returned count of 0 says no
        // remote user is active.
        public int fillActiveUids(long[] uids) {
            uids[0] = 2L;
            return remoteActive ? 1 : 0;
        }
        public AudioRxInfo getAudioRxInfo(long uid) {
            // Cumulative counts: each tick 5 gaps in 100 packets.
            AudioRxInfo info = AudioRxInfo.obtain();
            // gaps += 5 yields the new total, so the ticks report 5, 10, 15 and so on. The first
            // tick's audioFreeze and the first report entry's gap are both 5.
            info.setGapPacketCount(gaps += 5);
            info.setNormalPacketCount(normals += 95);
            return info;
        }
        public FrameStatistics getVideoRxInfo(long uid) { return new FrameStatistics(); }
        public AVSyncStat getAvSyncStat(long uid) { return AVSyncStat.obtain(); }
    };
    private StatisticsMonitor monitor;

    @Before
    public void setUp() throws Exception {
        EngineGlobals.appContext = RuntimeEnvironment.getApplication();
        server.start();
        monitor = new StatisticsMonitor("key", server.url(StubServer.STATISTICS), engine);
        // Local user 1 and remote user 2 are registered before start, and uid 2 is the key the rx
        // entries are filed under.
        monitor.addLocalUser(1L);
        monitor.addRemoteUser(2L);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each round advances the clock by 2 s and waits up to 2000 × 5 ms = 10 s for one more
     * SessionStats. A round that times out does not fail; the loop simply moves on.
     */
    private void ticks(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            int before = sessions.size();
            ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
            for (int w = 0; w < 2000 && sessions.size() == before; w++) {
                Thread.sleep(5);
            }
        }
    }

    /**
     * Waits up to 1000 × 10 ms for request number index, then parses its body. If the request
     * never came, get(index) throws.
     */
    private JSONObject awaitReport(int index) throws Exception {
        for (int i = 0; i < 1000 && server.requests(StubServer.STATISTICS).size() <= index; i++) {
            Thread.sleep(10);
        }
        return new JSONObject(server.requests(StubServer.STATISTICS).get(index).text());
    }

    @Test
    public void engineNumbersReachTheSessionStatsAndTheStatisticsServer() throws Exception {
        // The 1200 bytes recorded before start come back as the first tick's txBytes.
        monitor.getMediaStats().addVideoSend(0, 1200);
        monitor.start();

        ticks(1);
        SessionStats stats = sessions.get(0);
        assertEquals(0, stats.sessionState);
        assertEquals(1200, stats.txBytes);
        assertEquals(5, stats.audioFreeze);
        assertEquals(500, stats.simulcastVideos.get(0).txVideoEncodedBitrate);
        assertEquals(15, stats.simulcastVideos.get(0).txVideoEncodedFrameRate);

        // Every 30 ticks the collected samples go to the statistics server.
        ticks(29);
        // 1 + 29 = 30 ticks, so the first report carries 30 samples.
        JSONObject report = awaitReport(0);
        assertEquals(30, report.getInt("samples"));
        assertEquals(30, report.getJSONObject("tx").getInt("rtt"));
        assertEquals(30, report.getJSONObject("rx").getJSONArray("audio").length());
        // The first audio entry is keyed by the remote uid "2", and its gap of 5 matches the first
        // tick.
        assertEquals(5, report.getJSONObject("rx").getJSONArray("audio").getJSONObject(0).getJSONObject("2").getInt("gap"));

        monitor.stop();
        // Polls for up to 200 × 5 ms until the latest SessionStats shows state 2, the state
        // expected after stop.
        for (int i = 0; i < 200 && sessions.get(sessions.size() - 1).sessionState != 2; i++) {
            Thread.sleep(5);
        }
        assertEquals(2, sessions.get(sessions.size() - 1).sessionState);
        // Stopping sends what was collected since the last report.
        assertEquals(0, awaitReport(1).getInt("samples"));
    }

    @Test
    public void reportRules() throws Exception {
        // No remote user active for the first 10 ticks, and uploads never allowed.
        uploadAllowed = false;
        remoteActive = false;
        monitor.start();
        // 10 ticks with no active remote user, then 20 with one, for the 30 samples of the first
        // report.
        ticks(10);
        remoteActive = true;
        ticks(20);

        JSONObject report = awaitReport(0);
        // The rx arrays are padded at the front to one entry per sample.
        JSONArray audio = report.getJSONObject("rx").getJSONArray("audio");
        assertEquals(30, audio.length());
        // Entry 9 is the last inactive tick and comes out as an empty object. Entry 10 is the
        // first active tick and holds one key.
        assertEquals(0, audio.getJSONObject(9).length());
        assertEquals(1, audio.getJSONObject(10).length());
        // While uploads are not allowed, the excluded tx keys are left out.
        assertFalse(report.getJSONObject("tx").has("set_v_fps"));
        assertTrue(report.getJSONObject("tx").has("rtt"));
        monitor.stop();
        // Waits for the report sent on stop before tearDown stops the server.
        awaitReport(1);
    }
}
