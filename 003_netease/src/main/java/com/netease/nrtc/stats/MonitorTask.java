/*
 * Runs one sampling pass of a StatisticsMonitor, then reposts itself on the monitor's handler 2000
 * ms later, whether or not sampling ran. While the callback reports it is running, the pass holds
 * the monitor's lock the whole time. It refreshes per-uid voice and video counters through the rx
 * poll, copies the active uids' entries into 30-slot history rings, and samples CPU, memory and
 * traffic. It then updates rate counters and per-peer bitrates, uploads the reports every 30th
 * pass, fills sessionStats and publishes it through updateSessionState(0).
 */
package com.netease.nrtc.stats;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.listener.RxStatsListener;
import com.netease.nrtc.engine.context.AppContextHolder;
import com.netease.nrtc.engine.rawapi.VideoRxStatistics;
import com.netease.nrtc.engine.rawapi.VoiceRxStatistics;
import com.netease.nrtc.stats.report.RateCounter;
import com.netease.nrtc.stats2.SessionStatistic;

import java.util.Locale;

public final class MonitorTask implements Runnable {

    final StatisticsMonitor monitor;

    public MonitorTask(StatisticsMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        if (monitor.listener.isRunning()) {
            StatisticsMonitor sm = monitor;
            synchronized (sm.lock) {
                sm.listener.onFrameStats(sm.rawStats.recorder);
                // onRxStream refreshes one uid's voice entry through collectVoiceStats, then its
                // video counters. The nested synchronized on the same lock is reentrant when the
                // callback invokes it on this thread.
                sm.listener.pollRxStats(new RxStatsListener() {
                    @Override
                    public void onRxStream(long uid) {
                        sm.collectVoiceStats(uid);
                        int[] counts = sm.listener.getVideoPacketCounts(uid);
                        // Index 0 is the cumulative received count and index 1 the decoded count.
                        // A null or shorter array leaves the uid's video entry untouched.
                        if (counts != null && counts.length >= 2) {
                            int received = counts[0];
                            int decoded = counts[1];
                            synchronized (sm.lock) {
                                VideoRxStatistics stats = sm.videoRxStats.get(uid);
                                if (stats != null) {
                                    stats = (VideoRxStatistics) stats.clone();
                                }
                                // Only uids that already have an entry are updated. A missing one
                                // is logged and nothing is stored, so this path never creates
                                // video entries.
                                if (stats == null) {
                                    sm.videoRxStats.remove(uid);
                                    Trace.error("StatisticsMonitor", "collect video raw stats error, stat is null");
                                    return;
                                }
                                // Per-pass deltas from the cumulative counters, clamped at zero
                                // when a counter goes backwards: 500 received after 420 gives 80,
                                // and 300 after 420 gives 0.
                                int receivedPeriod = Math.max(received - stats.receivePacketCount, 0);
                                int decodedPeriod = Math.max(decoded - stats.decodedPacketCount, 0);
                                stats.receivePacketCount = received;
                                stats.decodedPacketCount = decoded;
                                stats.receivePacketCountPeriod = receivedPeriod;
                                stats.decodedPacketCountPeriod = decodedPeriod;
                                sm.videoRxStats.put(uid, stats);
                            }
                        }
                    }
                });

                // Only the first count slots written by getActiveUids are read, so count is relied
                // on not to exceed 10.
                long[] uids = new long[10];
                int count = sm.listener.getActiveUids(uids);

                // voice stats of the currently active streams
                sm.lastVoiceStats.clear();
                // Sums this pass's deltas over active uids only. For example, 3 gap packets out of
                // 60 gives audioFreeze 3 * 100 / 60 = 5 by integer division, and no packets gives
                // 0.
                int gapPeriod = 0;
                int totalPeriod = 0;
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        VoiceRxStatistics stats = sm.voiceRxStats.get(uids[i]);
                        if (stats != null) {
                            sm.lastVoiceStats.put(uids[i], stats);
                            gapPeriod += stats.gapPacketCountPeriod;
                            totalPeriod += stats.gapPacketCountPeriod + stats.normalPacketCountPeriod
                                    + stats.plcPacketCountPeriod;
                        }
                    }
                }
                sm.sessionStats.rxBytes = sm.rawStats.rxBytes;
                sm.sessionStats.txBytes = sm.rawStats.txBytes;
                sm.sessionStats.audioFreeze = totalPeriod == 0 ? 0 : gapPeriod * 100 / totalPeriod;
                SessionStatistic raw = sm.rawStats;
                // The snapshot is cloned into the ring, so the clear() on the next pass does not
                // empty stored slots. A sampleIndex of 31 writes slot 1.
                raw.voiceRxHistory[raw.sampleIndex % 30] = sm.lastVoiceStats.clone();

                // video stats of the currently active streams
                sm.lastVideoStats.clear();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        VideoRxStatistics stats = sm.videoRxStats.get(uids[i]);
                        if (stats != null) {
                            sm.lastVideoStats.put(uids[i], stats);
                        }
                    }
                }
                raw.videoRxHistory[raw.sampleIndex % 30] = sm.lastVideoStats.clone();

                // The tick count is bumped before the memory and traffic samples, so both log on
                // the same pass whenever it reaches a multiple of 30.
                TickCounter.ticks += 1;
                sm.cpuMonitor.sample();
                MemoryMonitor memory = sm.memoryMonitor;
                // These runnables are only queued on the memory monitor's handler. The pssMb and
                // availMemMb values logged and copied below therefore come from earlier updates.
                memory.handler.post(new MemoryMonitor$1(memory, AppContextHolder.context));
                memory.handler.post(new MemoryMonitor$2(memory, AppContextHolder.context));
                if (TickCounter.ticks % 30 == 0) {
                    Trace.info("MemoryMonitor", String.format(Locale.US,
                            "memory monitor stats [app memory use: %s mb, total memory available: %s mb]",
                            Long.valueOf(memory.pssMb), Long.valueOf(memory.availMemMb)));
                }
                sm.traffic.sample();

                raw.videoTxCounter.update();
                raw.audioTxCounter.update();
                raw.videoRxCounter.update();
                raw.audioRxCounter.update();

                // histories are ring buffers of 30 samples
                int slot = raw.sampleIndex % 30;
                raw.audioTxRateHistory[slot] = raw.audioTxCounter.packetsPerSecond();
                raw.videoTxRateHistory[slot] = raw.videoTxCounter.packetsPerSecond();
                int size = raw.peerStats.size();
                // Every known peer gets a bitrate in both rings on each pass. A peer without a
                // counter records 0, so the slot never keeps a value from 30 passes earlier.
                for (int i = 0; i < size; i++) {
                    long uid = raw.peerStats.keyAt(i);
                    SessionStatistic.PeerStats peer = raw.peerStats.valueAt(i);
                    RateCounter audio = raw.audioRxCountersByUid.get(uid);
                    if (audio != null) {
                        audio.update();
                        peer.audioBitrateHistory[slot] = audio.bitrate();
                    } else {
                        peer.audioBitrateHistory[slot] = 0L;
                    }
                    RateCounter video = raw.videoRxCountersByUid.get(uid);
                    if (video != null) {
                        video.update();
                        peer.videoBitrateHistory[slot] = video.bitrate();
                    } else {
                        peer.videoBitrateHistory[slot] = 0L;
                    }
                }

                // Incremented after this pass's slots are written. The upload fires when the new
                // index is a multiple of 30, about every 60 s at the 2000 ms repeat.
                raw.sampleIndex++;
                // upload once every 30 samples
                if (raw.sampleIndex % 30 == 0) {
                    sm.uploadStats();
                }

                sm.sessionStats.rxAudioPacketsPerSecond = sm.rawStats.audioRxCounter.packetsPerSecond();
                sm.sessionStats.txAudioPacketsPerSecond = sm.rawStats.audioTxCounter.packetsPerSecond();
                sm.sessionStats.txAudioEncodedBitrate = sm.rawStats.audioTxCounter.bitrate();
                sm.sessionStats.txAudioSentBitrate = sm.rawStats.audioTxSentBitrate;
                sm.sessionStats.rxVideoPacketsPerSecond = sm.rawStats.videoRxCounter.packetsPerSecond();
                sm.sessionStats.txVideoPacketsPerSecond = sm.rawStats.videoTxCounter.packetsPerSecond();
                sm.sessionStats.txVideoEncodedBitrate = sm.rawStats.videoTxCounter.bitrate();
                sm.sessionStats.txVideoSentBitrate = sm.rawStats.videoTxSentBitrate;
                sm.sessionStats.sysCpuRate = sm.cpuMonitor.getSysCpuRate();
                sm.sessionStats.appCpuRate = sm.cpuMonitor.getAppCpuRate();
                sm.sessionStats.appCpuFreq = sm.cpuMonitor.getAppCpuFreq();
                sm.sessionStats.sysMemoryAvailable = sm.memoryMonitor.availMemMb;
                sm.sessionStats.appMemoryUse = sm.memoryMonitor.pssMb;
            }
            // Outside the synchronized block; updateSessionState takes the lock itself.
            monitor.updateSessionState(0);
        }
        // Reposted unconditionally, so polling of isRunning continues until stop() removes the
        // task and quits the looper.
        monitor.handler.postDelayed(this, 2000);
    }
}
