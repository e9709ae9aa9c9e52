/*
 * Reorders received video frames in a fixed array sorted by frame id and hands them out in
 * decoding order, with key frames (frameType 1) gating what may be output. A producer calls
 * addFrame, which stores the frame through offer and then, for in-order arrivals, updates delay
 * and frame-interval estimates in jitterStats under that object's own lock. Consumers call poll or
 * pollResponse to take the next frame or null. All buffer state is guarded by one ReentrantLock,
 * and frames rejected on entry or skipped on exit collect in droppedFrames until
 * drainDroppedFrames takes them. A change in a frame's flag clears the buffer and its counters
 * through reset.
 */
package com.netease.nrtc.video;

import android.os.SystemClock;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.video.engine.jitter.FrameInfo;
import com.netease.nrtc.video.engine.jitter.JitterBuffer;
import com.netease.nrtc.video.engine.jitter.JitterConfig;
import com.netease.nrtc.video.engine.jitter.JitterStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public final class VideoJitterBuffer {
    private final ReentrantLock lock;
    /**
     * Becomes true once a key frame has been output; until then both poll methods search only for
     * a key frame. reset sets it back to false.
     */
    private volatile boolean keyPopped;
    public KeyFrameListener keyFrameListener;
    private int capacity;
    /**
     * Live frames occupy buffer[head, tail), ascending by frameId, so tail - head is the number
     * buffered.
     */
    public volatile int head;
    public volatile int tail;
    private Frame[] buffer;
    /**
     * Id expected next; it stays -1 until the first key frame is output, and offer rejects any
     * frame whose id is below it.
     */
    private volatile long nextFrameId;
    private volatile long lastTimestamp;
    /**
     * Number of key frames between head and tail. offer increments it, and it is decremented
     * whenever a key frame leaves by output or eviction.
     */
    private volatile int keyFrameCount;
    private volatile int lastGroupId;
    /**
     * Flag of the current stream; -1 means none yet, so the first frame always triggers reset.
     * reset logs statistics only when this is 0 or more.
     */
    private volatile int flag;
    private volatile int inDropCount;
    private volatile int outDropCount;
    private volatile int outKeyCount;
    private volatile int hitNextCount;
    private volatile int hitNextKeyCount;
    private volatile int hitGroupCount;
    private volatile int hitGroupL0Count;
    private volatile int hitGroupL1Count;
    private volatile int outNullCount;
    private volatile int outCount;
    private volatile int inCount;
    private volatile long statStartTime;
    /**
     * Frames discarded on entry or skipped on exit wait here until drainDroppedFrames hands them
     * out.
     */
    private List<Frame> droppedFrames = new ArrayList<>();
    /**
     * Orders by ascending frameId; equal ids compare as 0, so duplicates end up next to each
     * other.
     */
    private final Comparator<Frame> frameIdComparator = new Comparator<Frame>() {
        @Override
        public int compare(Frame f0, Frame f1) {
            if (f0 == f1) {
                return 0;
            } else if (f0.frameId < f1.frameId) {
                return -1;
            } else if (f0.frameId == f1.frameId) {
                return 0;
            } else {
                return 1;
            }
        }
    };
    public long traceId;
    /**
     * True at start, after reset, and after poll finds the buffer empty. offer clears it once two
     * frames are held, so output resumes only when at least two frames are buffered.
     */
    public volatile boolean isBuffering;
    /**
     * Read only by pollResponse, where it forces a key frame request on every call.
     */
    public volatile boolean needKeyFrame;
    public volatile int jitterState;
    public volatile int frameFlag;

    public volatile int jitterMode;
    public volatile int stallCount;
    public volatile int skipCount;

    public long reserved;

    public long startTime;
    public long endTime;

    public JitterBuffer jitterStats = new JitterBuffer();

    public boolean enabled = true;
    private JitterConfig config = new JitterConfig();
    public long baseTime = 0;

    private long lastArrivalMs = 0;

    public VideoJitterBuffer(long id, KeyFrameListener listener) {
        this.isBuffering = true;
        this.lock = new ReentrantLock();
        this.keyPopped = false;
        this.nextFrameId = -1L;
        this.lastTimestamp = -1L;
        this.keyFrameCount = 0;
        this.lastGroupId = -1;
        this.flag = -1;
        this.frameFlag = 0;
        this.inDropCount = 0;
        this.outDropCount = 0;
        this.outKeyCount = 0;
        this.hitNextCount = 0;
        this.hitNextKeyCount = 0;
        this.hitGroupCount = 0;
        this.hitGroupL0Count = 0;
        this.hitGroupL1Count = 0;
        this.outNullCount = 0;
        this.outCount = 0;
        this.inCount = 0;
        this.statStartTime = 0;
        this.needKeyFrame = false;
        // Holds at most 45 frames; offer evicts or rejects once this many are buffered.
        this.capacity = 45;
        this.keyFrameListener = listener;
        this.traceId = id;
        this.buffer = new Frame[this.capacity];
        this.head = 0;
        this.tail = 0;
        this.reserved = 0;
        this.startTime = 0;
        this.endTime = 0;
        this.jitterMode = 0;
        this.stallCount = 0;
        this.jitterState = 0;
        this.skipCount = 0;

        this.config.enabled = false;
        this.config.strategy = JitterStrategy.kVideoJBStrategy1;
        this.config.id = 0;
        this.enabled = true;

        // The id passed in replaces the 0 set just above; the config values are then copied into
        // jitterStats.jitterStats while holding that object's lock.
        this.config.id = id;
        this.config.enabled = false;
        JitterBuffer jb = this.jitterStats;
        jb.lock.lock();
        try {
            jb.jitterStats.id = this.config.id;
            jb.jitterStats.strategy = this.config.strategy;
            jb.jitterStats.enabled = this.config.enabled;
        } finally {
            jb.lock.unlock();
        }
    }

    public final int addFrame(Frame frame) {
        // offer returns 0 when the frame was stored and -1 when it was null, stale or rejected
        // because the buffer was full.
        int result = offer(frame);
        // After the sort in offer, buffer[tail - 1] holds the highest buffered id, so this logs
        // only a jump larger than 1 past it.
        if ((frame.frameId - this.buffer[this.tail - 1].frameId) > 1) {
            Trace.debug("VideoBuffer", this.traceId, "#R #lost_frame #to_long #add frame frame object.mFrameId " + frame.frameId + "mArray[mLast-1].mFrameId  " + this.buffer[this.tail - 1].frameId);
        }

        long currMilliseconds = SystemClock.elapsedRealtime();
        // The first call just records the arrival time. Later calls log the interval since the
        // previous arrival and flag gaps over 200 ms.
        if (this.lastArrivalMs == 0) {
            lastArrivalMs = currMilliseconds;
        } else {
            long dif = currMilliseconds - this.lastArrivalMs;
            Trace.debug("VideoBuffer", this.traceId, "#R #add frame reve frame dif " + dif);
            if (dif > 200) {
                Trace.debug("VideoBuffer", this.traceId, "#to_long #R #add frame reve frame to long  dif " + dif);
            }
        }
        lastArrivalMs = currMilliseconds;

        Trace.debug("VideoBuffer", this.traceId, "#R #add frame object.mFrameId   " + frame.frameId + "mArray[mLast-1].mFrameId  " + this.buffer[this.tail - 1].frameId);
        // The statistics below are updated only when the new frame is the highest id in the
        // buffer; a frame that sorted in below an existing one returns early.
        if (this.jitterStats == null || this.buffer[this.tail - 1] == null || frame.frameId != this.buffer[this.tail - 1].frameId) {
            Trace.debug("VideoBuffer", this.traceId, "#R #lost_order_frame #add frame frame object.mFrameId " + frame.frameId + "mArray[mLast-1].mFrameId  " + this.buffer[this.tail - 1].frameId);
            return result;
        }
        if (!this.enabled) {
            return result;
        }
        FrameInfo info = new FrameInfo();
        info.captureTime = frame.timestamp;
        info.receiveTime = frame.receiveTime;
        info.frameId = frame.frameId;
        JitterBuffer jb = this.jitterStats;
        jb.lock.lock();
        try {
            // A positive id means an earlier frame was recorded. A gap in ids, an id going
            // backwards, or more than 500 ms between arrivals is logged.
            if (jb.currentFrame.frameId > 0) {
                long frame_id_diff = info.frameId - jb.currentFrame.frameId;
                long rcvd_diff = info.receiveTime - jb.currentFrame.receiveTime;
                if (frame_id_diff > 1 || frame_id_diff < 0 || rcvd_diff > 500) {
                    Trace.info("NrtcVideoJitter", String.format("[JB][recv][%d]recv_interval=%d,frame_id_diff=%d\n", jb.jitterStats.id, rcvd_diff, frame_id_diff));
                }
            }
            // renderIntervalEstimate is incremented once per recorded frame below, so zero means
            // no previous frame exists and the delay state starts from zero.
            if (jb.renderIntervalEstimate != 0) {
                // One-way delay variation relative to the previous frame
                long owdv = (info.receiveTime - jb.currentFrame.receiveTime) - (info.captureTime - jb.currentFrame.captureTime);

                jb.bufferStats.delay += owdv;
                jb.bufferStats.history.add(jb.bufferStats.delay);
                // Keeps only the latest 50 accumulated delay values.
                if (jb.bufferStats.history.size() > 50) {
                    jb.bufferStats.history.remove(0);
                }

                double beta = 0.9;
                double eta = 1 - beta;
                // The peak jumps straight up to a higher delay and otherwise decays toward it.
                // Example: peak 100 and delay 50 give 0.9 * 100 + 0.1 * 50 = 95.
                if (jb.bufferStats.delay >= jb.bufferStats.peakDelay) {
                    jb.bufferStats.peakDelay = jb.bufferStats.delay;
                } else {
                    jb.bufferStats.peakDelay = (long)(beta * (double)jb.bufferStats.peakDelay + eta * (double)jb.bufferStats.delay);
                }
            } else {
                jb.bufferStats.delay = 0;
                jb.bufferStats.peakDelay = 0;
            }

            jb.delayParams.recentFrames.add(info);
            // The list is kept sorted by jb.frameComparator and trimmed to 15 by removing element
            // 0.
            Collections.sort(jb.delayParams.recentFrames, jb.frameComparator);
            if (jb.delayParams.recentFrames.size() > 15) {
                jb.delayParams.recentFrames.remove(0);
            }

            // Average capture interval per frame over the recent window, clamped to [40, 200] ms
            long avgDiff = 0L;
            int fsize = jb.delayParams.recentFrames.size();
            FrameInfo lastFrame = jb.delayParams.recentFrames.get(fsize - 1);
            FrameInfo firstFrame = jb.delayParams.recentFrames.get(0);
            // This divides by the number of gaps between ids. For example, ids 100..114 spanning
            // 924 ms give 924 / 14 = 66 ms. A single frame gives 0, which is then clamped to 40.
            long meanIdChange = lastFrame.frameId - firstFrame.frameId;
            long capturedDelta = lastFrame.captureTime - firstFrame.captureTime;
            avgDiff = meanIdChange > 0 ? capturedDelta / meanIdChange : 0L;
            if (avgDiff < 40) {
                avgDiff = 40L;
            }
            if (avgDiff > 200) {
                avgDiff = 200L;
            }
            jb.delayParams.frameInterval = avgDiff;

            // currentFrame becomes the reference for the next call's delay and gap checks.
            jb.currentFrame.captureTime = info.captureTime;
            jb.currentFrame.receiveTime = info.receiveTime;
            jb.currentFrame.frameId = info.frameId;
            jb.currentFrame.decodeTime = info.decodeTime;
            jb.currentFrame.renderTime = info.renderTime;

            jb.renderIntervalEstimate++;
        } finally {
            jb.lock.unlock();
        }
        Trace.debug("VideoBuffer", this.traceId, "#R #add frame");
        return result;
    }
    public final int size() {
        try {
            this.lock.lock();
            return this.tail - this.head;
        }finally {
            this.lock.unlock();
        }
    }
    /**
     * Tries these steps in order: return null while buffering; on an empty buffer, start
     * buffering; before the first key frame, search for one; if the expected id is at head, output
     * it; otherwise skip to a buffered key frame, or, with none buffered, fall back on group
     * rules. Any path that outputs nothing counts in outNullCount.
     */
    public final Frame poll() {
        Frame i = null;
        Frame frame_tmp = null;
        lock.lock();
        try {
            if (isBuffering) {
                Trace.debug("VideoBuffer", this.traceId, "poll2#is buffering -> null");
                this.outNullCount++;
                return null;
            }
            if (tail <= head) {
                isBuffering = true;
                Trace.debug("VideoBuffer", this.traceId, "poll2#buffer size is 0, buffering -> null");
                this.outNullCount++;
                return null;
            }
            if (!keyPopped) {
                if (keyFrameCount != 0) {
                    // Frames passed over before the key frame are counted and listed as dropped,
                    // and head moves past the key frame. If no key frame is buffered, null is
                    // returned.
                    for (int j = head; j < tail; j++) {
                        frame_tmp = this.buffer[j];
                        if (frame_tmp != null && frame_tmp.frameType == 1) {
                            i = frame_tmp;
                            keyPopped = true;
                            nextFrameId = i.frameId + 1;
                            lastTimestamp = i.timestamp;
                            keyFrameCount--;
                            lastGroupId = i.groupId;
                            head = j + 1;
                            Trace.debug("VideoBuffer", this.traceId, "poll2#key not pop, has key pop. next -> " + this.nextFrameId);
                            this.outKeyCount++;
                            this.outCount++;
                            return i;
                        } else {
                            this.outDropCount++;
                            droppedFrames.add(frame_tmp);
                        }
                    }
                }
            } else {
                // In-order case: the frame at head carries exactly the expected id.
                Frame frame = buffer[head];
                if (frame != null && frame.frameId == nextFrameId) {
                    this.nextFrameId = frame.frameId + 1;
                    this.lastTimestamp = frame.timestamp;
                    if (frame.frameType == 1) {
                        this.keyFrameCount--;
                        this.lastGroupId = frame.groupId;
                        this.outKeyCount++;
                    }
                    this.head = this.head + 1;
                    Trace.debug("VideoBuffer", this.traceId, "poll2#hit frame " + frame.frameId + ", next -> " + this.nextFrameId);
                    this.hitNextCount++;
                    this.outCount++;
                    return frame;
                } else {
                    // Next frame is missing: skip ahead to the next buffered key frame
                    if (keyFrameCount > 0){
                        Frame retFrame = null;
                        boolean isFindKey = false;
                        int j = 0;

                        // Every frame from head up to the key frame is skipped and recorded as
                        // dropped. Example: head 4 with the key frame at 7 adds 3 to outDropCount.
                        for (int i1 = head; i1 < tail; i1++) {
                            retFrame = this.buffer[i1];
                            if (retFrame.frameType == 1) {
                                isFindKey = true;
                                j = i1;
                                break;
                            }
                        }
                        if (isFindKey) {
                            this.nextFrameId = retFrame.frameId + 1;
                            this.lastTimestamp = retFrame.timestamp;
                            this.keyFrameCount = keyFrameCount - 1;
                            this.outDropCount += j - this.head;
                            for (int i1 = head; i1 < j; i1++) {
                                droppedFrames.add(buffer[i1]);
                            }
                            this.hitNextKeyCount++;
                            this.outKeyCount++;
                            this.outCount++;
                            this.lastGroupId = retFrame.groupId;
                            this.head = j + 1;
                            Trace.debug("VideoBuffer", this.traceId, "poll2#miss next frame, but has key frame pop. next -> " + this.nextFrameId);
                            return retFrame;
                        }

                    }else {
                        // No key frame is buffered. If the newest frame belongs to another group
                        // than the last output, the method only asks for a key frame, and only
                        // when more than 3 frames wait or the newest frame is 300 ms or more past
                        // the last output timestamp. Otherwise it waits.
                        frame_tmp = buffer[head];
                        long last_blank = buffer[tail - 1].timestamp - lastTimestamp;
                        if (buffer[tail - 1].groupId != lastGroupId) {
                            if (((tail - head) > 3 || last_blank >= 300) && keyFrameListener != null) {
                                keyFrameListener.requestKeyFrame(traceId);
                            }
                        } else if ((tail - head) >= 5) {
                            nextFrameId = frame_tmp.frameId + 1;
                            lastTimestamp = frame_tmp.timestamp;
                            head = head + 1;
                            Trace.debug("VideoBuffer", this.traceId, "poll2#miss next frame, but hit group（size >= 5). next -> " + this.nextFrameId);
                            this.hitGroupCount++;
                            this.outCount++;
                            return frame_tmp;
                        }else if ((tail - head) >= 3) {
                            Frame retFrame = null;
                            int j = 0;
                            for (int i1 = head; i1 < tail; i1++) {
                                Frame candidate = this.buffer[i1];
                                if (candidate.temporalLayer == 0) {
                                    retFrame = candidate;
                                    j = i1;
                                    break;
                                }
                            }
                            if (retFrame != null) {
                                this.outDropCount += j - this.head;
                                this.hitGroupL0Count++;
                                this.outCount++;
                                this.head = j + 1;
                                this.nextFrameId = retFrame.frameId + 1;
                                this.lastTimestamp = retFrame.timestamp;
                                Trace.debug("VideoBuffer", this.traceId, "poll2#miss next frame, but hit group（hit t0). next -> " + this.nextFrameId);
                                return retFrame;
                            }
                        }
                    }
                }

            }
            this.outNullCount++;
        }finally {
            lock.unlock();
        }
        return null;
    }
    /**
     * Variant of poll that asks for key frames more readily: on every call while needKeyFrame is
     * set, whenever no key frame has been output yet, and when the expected frame is missing with
     * no key frame buffered. It has no group or temporal-layer fallback and does not update
     * lastTimestamp or lastGroupId.
     */
    public final Frame pollResponse() {
        lock.lock();
        try{
            if (isBuffering) {
                Trace.debug("VideoBuffer", this.traceId, "poll# #reponse is buffering -> null");
                this.outNullCount++;
                return null;
            }
            if (keyFrameListener != null && needKeyFrame) {
                keyFrameListener.requestKeyFrame(traceId);
                Trace.debug("VideoBuffer", this.traceId, "#R #reponse request key frame");
            }
            // Unlike poll, an empty buffer here does not switch back to buffering.
            if (tail <= head) {
                this.outNullCount++;
                return null;
            }
            if (!keyPopped) {
                if (keyFrameCount != 0) {
                    for (int j = head; j < tail; j++) {
                        Frame frame = this.buffer[j];
                        if (frame != null && frame.frameType == 1) {
                            keyPopped = true;
                            nextFrameId = frame.frameId + 1;
                            keyFrameCount--;
                            head = j + 1;
                            Trace.debug("VideoBuffer", this.traceId, "poll# #reponse key not pop, has key pop. next -> " + this.nextFrameId);
                            this.outCount++;
                            this.outKeyCount++;
                            return frame;
                        } else {
                            this.outDropCount++;
                            droppedFrames.add(frame);
                            Trace.debug("VideoBuffer", this.traceId, "poll# #reponse is not have fist I frame mHasKeyPop is " + this.keyPopped);
                        }
                    }
                }
                // No key frame buffered yet: ask the sender for one
                if (keyFrameListener != null) {
                    keyFrameListener.requestKeyFrame(traceId);
                    Trace.debug("VideoBuffer", this.traceId, "poll# #reponse (JB) request key frame. next-> " + this.nextFrameId);
                }
            } else {
                Frame frame = buffer[head];
                if (frame != null && frame.frameId == nextFrameId) {
                    nextFrameId = frame.frameId + 1;
                    if (frame.frameType == 1) {
                        keyFrameCount--;
                        this.outKeyCount++;
                        Trace.debug("VideoBuffer", this.traceId,  "poll# #reponse hit Keyframe " + frame.frameId + ", next  -> " + this.nextFrameId);
                    }
                    head = head + 1;
                    // Logs the backlog when more than 4 frames remain after this one.
                    if ((tail - head) > 4) {
                        Trace.debug("VideoBuffer", this.traceId, "poll# #reponse JB buffer num is " + (tail - head));
                    }
                    this.outCount++;
                    this.hitNextCount++;
                    return frame;
                } else {
                    // Next frame is missing: skip ahead to the next buffered key frame
                    if (keyFrameCount > 0){
                        Frame retFrame = null;
                        boolean isFindKey = false;
                        int j = 0;

                        for (int i = head; i < tail; i++) {
                            retFrame = this.buffer[i];
                            if (retFrame.frameType == 1) {
                                isFindKey = true;
                                Trace.debug("VideoBuffer", this.traceId, "poll# #reponse hit Keyframe ");
                                j = i;
                                break;
                            }
                        }
                        if (isFindKey) {
                            nextFrameId = retFrame.frameId + 1;
                            keyFrameCount = keyFrameCount - 1;
                            this.outDropCount += j - this.head;
                            for (int i = head; i < j; i++) {
                                droppedFrames.add(buffer[i]);
                            }
                            this.hitNextKeyCount++;
                            this.outKeyCount++;
                            this.outCount++;
                            this.head = j + 1;
                            return retFrame;
                        }

                    }else if(keyFrameListener != null && !needKeyFrame) {
                        keyFrameListener.requestKeyFrame(traceId);
                    }
                }
            }
            this.outNullCount++;
        }finally{
            lock.unlock();
        }
        return null;
    }
    /**
     * Logs the counters of the finished stream when a flag was set, then empties the buffer and
     * restarts the statistics clock. droppedFrames and lastTimestamp are left as they are.
     */
    public final void reset() {
        this.lock.lock();
        try {
            if (this.flag >= 0) {
                StringBuilder builder = new StringBuilder();
                builder.append("Statistic {");
                builder.append(" OutNull:").append(this.outNullCount);
                builder.append(" OutKey:").append(this.outKeyCount);
                builder.append(" OutDrop:").append(this.outDropCount);
                builder.append(" InDrop:").append(this.inDropCount);
                builder.append(" HitNext:").append(this.hitNextCount);
                builder.append(" HitNextKey:").append(this.hitNextKeyCount);
                builder.append(" HitGroup:").append(this.hitGroupCount);
                builder.append(" HitGroupL0:").append(this.hitGroupL0Count);
                builder.append(" HitGroupL1:").append(this.hitGroupL1Count);
                builder.append(" Out:").append(this.outCount);
                builder.append(" In:").append(this.inCount);
                builder.append(" Flag:").append(this.flag);
                builder.append(" Duration:").append(SystemClock.elapsedRealtime() - this.statStartTime);
                builder.append(" }");
                Trace.info("VideoBuffer", builder.toString());
            }
            // Releases references to the old frames as well as rewinding the indexes.
            Arrays.fill(this.buffer, null);
            this.head = 0;
            this.tail = 0;
            this.keyPopped = false;
            this.lastGroupId = -1;
            this.nextFrameId = -1;
            this.keyFrameCount = 0;
            this.isBuffering = true;
            this.flag = -1;
            this.frameFlag = 0;
            this.inDropCount = 0;
            this.outDropCount = 0;
            this.outKeyCount = 0;
            this.hitNextCount = 0;
            this.hitNextKeyCount = 0;
            this.hitGroupCount = 0;
            this.hitGroupL0Count = 0;
            this.hitGroupL1Count = 0;
            this.outNullCount = 0;
            this.outCount = 0;
            this.inCount = 0;
            this.statStartTime = SystemClock.elapsedRealtime();
        }finally {
            this.lock.unlock();
        }
    }

    public final boolean hasDroppedFrames() {
        lock.lock();
        try {
            return droppedFrames.size() > 0;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Copies and clears under the lock, so each dropped frame is returned by exactly one call.
     */
    public final List<Frame> drainDroppedFrames() {
        lock.lock();
        try {
            List<Frame> frames = new ArrayList<>(droppedFrames);
            droppedFrames.clear();
            return frames;
        } finally {
            lock.unlock();
        }
    }

    private int offer(Frame frame) {
        if (frame == null) {
            return -1;
        }
        this.lock.lock();
        this.inCount = this.inCount + 1;
        // A frame with a different flag starts a new stream: the buffer is reset and bit 0 of the
        // new flag sets frameFlag. reset can take the lock again because ReentrantLock allows the
        // holding thread to re-enter.
        if (frame.flag != this.flag) {
            reset();
            this.flag = frame.flag;
            if ((this.flag & 1) != 0) {
                this.frameFlag = 1;
            } else {
                this.frameFlag = 0;
            }
        }
        try {
            if (this.inCount == 1 && frame.frameType != 1 && this.keyFrameListener != null) {
                this.keyFrameListener.requestKeyFrame(this.traceId);
            }
            // Ids below the expected id have already been passed; before the first key frame is
            // output nextFrameId is -1, so no frame is stale.
            if (frame.frameId < this.nextFrameId) {
                Trace.debug("VideoBuffer", this.traceId, "offer# current < next  " + frame.frameId + ". next->" + nextFrameId);
                this.inDropCount++;
                droppedFrames.add(frame);
                return -1;
            }
            // An empty buffer rewinds both indexes so it fills again from slot 0.
            if (tail == head) {
                tail = 0;
                head = 0;
            }
            // Full: an important oldest frame is kept and a new frame that is not important is
            // rejected; otherwise the oldest frame is evicted, keeping keyFrameCount in step.
            if (tail - head >= capacity) {
                this.inDropCount++;
                Frame dFrame = this.buffer[this.head];
                if (dFrame.important && !frame.important) {
                    droppedFrames.add(frame);
                    Trace.debug("VideoBuffer", this.traceId,
                            "offer# full drop  " + frame.frameId + ". next->" + nextFrameId);
                    return -1;
                }
                if (dFrame.frameType == 1) {
                    keyFrameCount--;
                }
                head = head + 1;
                Trace.debug("VideoBuffer", this.traceId,
                        "offer# full drop  " + dFrame.frameId + ". next->" + nextFrameId);
            }
            // At the array end the live frames move to the front. Example: head 20, tail 45 moves
            // 25 frames to slots 0 to 24, giving head 0, tail 25.
            if (tail >= capacity) {
                int size = tail - head;
                System.arraycopy(buffer, head, buffer, 0, size);
                head = 0;
                tail = size;
            }
            buffer[tail++] = frame;
            // Appending and then sorting keeps the range ordered by id, so a late frame takes its
            // place among the buffered ones.
            Arrays.sort(buffer, head, tail, frameIdComparator);
            if (tail - head >= 2) {
                isBuffering = false;
            }
            if (frame.frameType == 1) {
                keyFrameCount++;
            }
        } finally {
            this.lock.unlock();
        }
        return 0;
    }


    /**
     * Called from poll, pollResponse and offer while the buffer's lock is held, with the traceId
     * given to the constructor.
     */
    public interface KeyFrameListener {
        void requestKeyFrame(long traceId);
    }
}
