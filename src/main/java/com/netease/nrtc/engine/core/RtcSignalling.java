/*
 * Exchanges small state-sync commands between call members as JSON strings: key-frame requests,
 * mute, camera, mode and a combined status. Each command is acknowledged, and resends are timed.
 * send and handleMessage only check started and queue work on one single-thread executor, so
 * sequence, syncStates, timer and listener are handled on that thread. The one exception is the
 * Timer callback, which just queues a SignallingTimeoutTask back onto it. Outgoing text leaves
 * through listener.onMessage, and pendingAcks maps each serial to its retry task until every
 * receiver acks or the retries run out. start must come before send.
 */
package com.netease.nrtc.engine.core;

import com.netease.nrtc.base.Trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 信令通道处理实现
 */
public final class RtcSignalling {

    /**
     * 信令枚举类
     */
    public enum SignallingCommand {
        /**
         * Arguments are tag, resend delay, retry count, broadcast and stateful. A zero delay means
         * dispatch never arms a resend, so key-frame requests and ACKs are sent once and never
         * tracked.
         */
        REQ_VIDEO_KEY_FRAME(1, 0, 0, false, false),
        /**
         * Five retries give up to six sends, spaced 300 ms apart, before SignallingTimeoutTask
         * logs the timeout.
         */
        SYNC_AUDIO_MUTE(2, 300, 5, true, true),
        SYNC_VIDEO_CAMERA(3, 300, 10, true, true),
        SYNC_MODE(4, 300, 10, true, true),
        /**
         * Not broadcast, so dispatch addresses it only to the first receiver still waiting to ack.
         */
        SYNC_ALL_STATUS(10, 300, 10, false, true),
        ACK(100, 0, 0, false, false);

        public int mTag;
        /**
         * Milliseconds, passed straight to Timer.schedule as the wait before a resend check.
         */
        public int mTimeout;
        public int mRetry;
        public boolean mBroadcast;
        public boolean mStateful;

        SignallingCommand(int tag, int timeout, int retry, boolean broadCast, boolean stateful) {
            mTag = tag;
            mTimeout = timeout;
            mRetry = retry;
            mBroadcast = broadCast;
            mStateful = stateful;
        }
    }

    /**
     * 信令同步状态类
     */
    static final class SyncState {
        /**
         * Boxed so that null can mean a field is not carried. A combined status message encodes
         * and applies only its non-null fields, while each single-field command expects its own
         * field to be set.
         */
        Integer mode;
        Boolean mute;
        Boolean camera;
        Boolean record;

        /**
         * Serial of the last applied update for each field. -1 means nothing has been applied yet,
         * so the first message is accepted even when its serial is 0.
         */
        long muteSerial;
        long cameraSerial;
        long modeSerial;
        long recordSerial;

        SyncState() {
            muteSerial = -1;
            cameraSerial = -1;
            modeSerial = -1;
            recordSerial = -1;
        }

        /**
         * Builds an outgoing state with record fixed to false.
         */
        SyncState(boolean mute, boolean camera, int mode) {
            this();
            this.mode = mode;
            this.mute = mute;
            this.camera = camera;
            this.record = false;
        }
    }

    /**
     * 信令通道消息
     */
    static final class SignallingMessage {
        long serial;
        int tag;
        SyncState state;
        boolean stateful;

        // delivery and retry settings
        boolean broadcast;
        int timeout;
        int retry;
        /**
         * The same list object that was given to send. ACK handling removes uids from it, so the
         * caller's list shrinks and non-broadcast resends move on to the next remaining receiver.
         */
        List<Long> receivers;
    }

    /**
     * Runs on the Timer thread and only queues a SignallingTimeoutTask, so retry bookkeeping stays
     * on the executor thread with the rest of the state.
     */
    final class RetryTimerTask extends TimerTask {

        SignallingMessage message;

        RetryTimerTask(SignallingMessage msg) {
            message = msg;
        }

        @Override
        public final void run() {
            executor.execute(new SignallingTimeoutTask(RtcSignalling.this, message));
        }
    }

    /**
     * 信令通道回调
     */
    public interface SignallingListener {
        void onKeyFrameRequested(long from);

        void onMuteChanged(long from, boolean mute);

        void onCameraChanged(long from, boolean camera);

        void onModeChanged(long from, int mode);

        void onMessage(String message, long to);
    }

    /**
     * Read and written only inside synchronized methods. It changes before the queued setup or
     * teardown work runs.
     */
    private boolean started = false;

    /**
     * Next outgoing serial, incremented only on the executor thread; it is also the key used in
     * pendingAcks.
     */
    long sequence = 0L;
    Timer timer;
    SignallingListener listener;
    /**
     * Kept so that start can restore listener after shutdown has set it to null.
     */
    private final SignallingListener initialListener;

    /**
     * Keyed by serial. An entry stays until all its receivers ack or the timeout task claims it.
     */
    ConcurrentHashMap<Long, RetryTimerTask> pendingAcks = new ConcurrentHashMap<>();
    /**
     * Last applied sync state for each member, keyed by uid; it is read and written only from
     * tasks on the executor.
     */
    Map<Long, SyncState> syncStates = new HashMap<>();

    /**
     * A single thread runs queued tasks one at a time in submission order, so setup queued by
     * start finishes before any send queued after it.
     */
    final Executor executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public final Thread newThread(Runnable r) {
            return new Thread(r, "nrtc_signalling");
        }
    });

    /**
     * @param in 回调
     */
    public RtcSignalling(SignallingListener in) {
        listener = in;
        initialListener = in;
    }

    /**
     * 启动信令通道处理，进行信令定时器和数据初始化，完成信令消息定时重发之类
     */
    public final synchronized void start() {
        Trace.log("RtcSignalling", "start");
        if (!started) {
            executor.execute(new Runnable() {
                @Override
                public final void run() {
                    // A new Timer is built on every start because the one from a previous shutdown
                    // was cancelled and cannot schedule again.
                    timer = new Timer("nrtc_signalling_timer");
                    listener = initialListener;
                    pendingAcks.clear();
                    syncStates.clear();
                }
            });
            started = true;
        }
    }

    /**
     * 释放资源
     */
    public final synchronized void shutdown() {
        Trace.log("RtcSignalling", "shutdown start");
        if (started) {
            executor.execute(new Runnable() {
                @Override
                public final void run() {
                    // Resends already scheduled are dropped, and a timeout task queued after this
                    // runnable finds pendingAcks empty and returns.
                    timer.cancel();
                    pendingAcks.clear();
                    syncStates.clear();
                    listener = null;
                }
            });
            started = false;
            Trace.log("RtcSignalling", "shutdown done");
        } else {
            Trace.log("RtcSignalling", "shutdown no start");
        }
    }

    /**
     * @param command   信令命令
     * @param state     信令新状态
     * @param receviers 需要接收此处消息的接收者
     * @return 0代表成功，-1代表失败
     */
    public final synchronized int send(final SignallingCommand command, final SyncState state, final List<Long> receviers) {
        // Returns -1 for a null command, an empty receiver list or a stopped channel. 0 only means
        // the work was queued, not that it was delivered.
        if (command == null || receviers.size() == 0 || !started) {
            return -1;
        }
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                final SignallingMessage message = new SignallingMessage();
                // The serial is taken on the executor, so serials stay unique and increasing even
                // with several callers.
                message.serial = sequence++;
                message.tag = command.mTag;
                message.broadcast = command.mBroadcast;
                message.retry = command.mRetry;
                message.receivers = receviers;
                message.timeout = command.mTimeout;
                message.state = state;
                message.stateful = command.mStateful;
                dispatch(message);
            }
        });
        return 0;
    }

    /**
     * @param msg  消息体
     * @param from 消息发送者
     * @return 0代表处理成功，其他代表处理失败
     */
    public final synchronized int handleMessage(final String msg, final long from) {
        if (!started) {
            return -1;
        }
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                // decodeMessage never returns null; an unparsable string comes back with tag 0 and
                // no state.
                final SignallingMessage message = decodeMessage(msg);
                if (message.tag == SignallingCommand.ACK.mTag) {
                    final long serial = message.serial;
                    final long uid = from;

                    // An ACK takes its sender off the pending list, and the entry is dropped only
                    // once the list is empty. The timer task is not cancelled, so when it fires
                    // SignallingTimeoutTask finds no entry and stops.
                    RetryTimerTask timer = pendingAcks.get(serial);
                    if (timer != null) {
                        // uid is a long, so it boxes to Long and List.remove(Object) removes it by
                        // value, not by index.
                        timer.message.receivers.remove(uid);
                        if (timer.message.receivers.size() == 0) {
                            pendingAcks.remove(serial);
                        }
                    }
                } else {
                    final long uid = from;
                    final SignallingMessage signal = message;
                    // Every message except a key-frame request is acknowledged before it is
                    // applied, stale serials included, so the sender stops resending even when
                    // this side ignores the update.
                    if (signal.serial >= 0 && signal.tag != SignallingCommand.REQ_VIDEO_KEY_FRAME.mTag) {
                        SignallingMessage ack = new SignallingMessage();
                        ack.tag = SignallingCommand.ACK.mTag;
                        ack.serial = signal.serial;
                        ack.broadcast = false;
                        ack.timeout = 0;
                        ack.retry = 0;
                        ack.stateful = false;
                        List<Long> targets = new ArrayList<>();
                        targets.add(uid);
                        ack.receivers = targets;

                        dispatch(ack);
                    }

                    if (signal.tag == SignallingCommand.REQ_VIDEO_KEY_FRAME.mTag) {
                        if (listener != null) {
                            listener.onKeyFrameRequested(uid);
                        }
                    } else if (signal.state == null) {
                        Trace.log("RtcSignalling", "invalid command ->" + signal.tag);
                    } else if (signal.tag == SignallingCommand.SYNC_AUDIO_MUTE.mTag) {
                        SyncState state = syncStates.get(uid);
                        if (state == null) {
                            state = new SyncState();
                        }
                        // Stale or repeated serials are dropped here after they were already
                        // acknowledged. Example: with mute=true stored at serial 3, serial 5 with
                        // mute=true moves muteSerial to 5 without a callback, while serial 2 is
                        // ignored entirely.
                        if (signal.serial > state.muteSerial) {
                            // notify on the first update or when the value changes
                            boolean notify = !(state.muteSerial >= 0 && (state.muteSerial < 0 || state.mute == signal.state.mute));
                            state.muteSerial = signal.serial;
                            state.mute = signal.state.mute;
                            syncStates.put(uid, state);

                            if (listener != null && notify) {
                                listener.onMuteChanged(uid, state.mute);
                            }
                        }
                    } else if (signal.tag == SignallingCommand.SYNC_VIDEO_CAMERA.mTag) {
                        SyncState state = syncStates.get(uid);
                        if (state == null) {
                            state = new SyncState();
                        }
                        // Same stale-serial and change rule as for mute, applied to camera.
                        if (signal.serial > state.cameraSerial) {
                            boolean notify = !(state.cameraSerial >= 0 && (state.cameraSerial < 0 || state.camera == signal.state.camera));
                            state.cameraSerial = signal.serial;
                            state.camera = signal.state.camera;
                            syncStates.put(uid, state);

                            if (listener != null && notify) {
                                listener.onCameraChanged(uid, state.camera);
                            }
                        }
                    } else if (signal.tag == SignallingCommand.SYNC_MODE.mTag) {
                        SyncState state = syncStates.get(uid);
                        if (state == null) {
                            state = new SyncState();
                        }
                        // mode is set whenever modeSerial is at least 0, so equals is only reached
                        // with a non-null stored mode.
                        if (signal.serial > state.modeSerial) {
                            boolean notify = !(state.modeSerial >= 0 && (state.modeSerial < 0 || state.mode.equals(signal.state.mode)));
                            state.modeSerial = signal.serial;
                            state.mode = signal.state.mode;
                            syncStates.put(uid, state);

                            if (listener != null && notify) {
                                listener.onModeChanged(uid, state.mode);
                            }
                        }
                    } else if (signal.tag == SignallingCommand.SYNC_ALL_STATUS.mTag) {
                        // Each carried field is checked against its own last serial. One combined
                        // message can therefore update mode yet leave alone a mute that a newer
                        // single message already set. Callbacks fire in the order mode, camera,
                        // mute, and absent fields keep their stored values.
                        SyncState state = syncStates.get(uid);
                        if (state == null) {
                            state = new SyncState();
                        }
                        if (signal.state.mode != null && signal.serial > state.modeSerial) {
                            boolean notify = !(state.modeSerial >= 0 && (state.modeSerial < 0 || state.mode.equals(signal.state.mode)));
                            state.modeSerial = signal.serial;
                            state.mode = signal.state.mode;
                            if (listener != null && notify) {
                                listener.onModeChanged(uid, state.mode);
                            }
                        }
                        if (signal.state.camera != null && signal.serial > state.cameraSerial) {
                            boolean notify = !(state.cameraSerial >= 0 && (state.cameraSerial < 0 || state.camera.equals(signal.state.camera)));
                            state.cameraSerial = signal.serial;
                            state.camera = signal.state.camera;
                            if (listener != null && notify) {
                                listener.onCameraChanged(uid, state.camera);
                            }
                        }
                        if (signal.state.mute != null && signal.serial > state.muteSerial) {
                            boolean notify = !(state.muteSerial >= 0 && (state.muteSerial < 0 || state.mute.equals(signal.state.mute)));
                            state.muteSerial = signal.serial;
                            state.mute = signal.state.mute;
                            if (listener != null && notify) {
                                listener.onMuteChanged(uid, state.mute);
                            }
                        }
                        // Stored even when nothing changed, so a new member gets an entry with
                        // every serial still at -1.
                        syncStates.put(uid, state);
                    } else {
                        Trace.log("RtcSignalling", "unsupported command ->" + signal.tag);
                    }
                }
            }
        });
        return 0;
    }

    /**
     * 清理对应成员的同步状态缓存
     *
     * @param uid 用户memberID
     */
    final synchronized void removeSyncState(long uid) {
        if (started) {
            final long id = uid;
            executor.execute(new Runnable() {
                @Override
                public final void run() {
                    syncStates.remove(id);
                }
            });
        }
    }

    /**
     * @param message 要发送的信令消息体
     */
    final void dispatch(SignallingMessage message) {
        // Broadcast messages go to target 0, and others go to the first receiver still in the
        // list.
        if (listener != null) {
            listener.onMessage(encodeMessage(message), message.broadcast ? 0 : message.receivers.get(0));
        }
        // Zero-timeout messages are never put in pendingAcks, so they are never resent.
        if (message.timeout <= 0) {
            return;
        }
        try {
            RetryTimerTask task = new RetryTimerTask(message);
            // Timer.schedule throws once the timer is cancelled; the catch then leaves the message
            // untracked, so it is not resent.
            timer.schedule(task, task.message.timeout);
            // Registered after scheduling, under the same serial on every resend.
            pendingAcks.put(message.serial, task);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes {"c":tag,"v":{"serial":n,...}} with only the fields the tag uses; for example,
     * mute=true at serial 4 gives {"c":2,"v":{"serial":4,"mute":true}}. Returns null if building
     * the JSON fails.
     */
    private static String encodeMessage(SignallingMessage message) {
        try {
            JSONObject signal = new JSONObject();
            signal.put("c", message.tag);

            JSONObject values = new JSONObject();
            values.put("serial", message.serial);
            if (message.tag == SignallingCommand.SYNC_AUDIO_MUTE.mTag) {
                values.put("mute", message.state.mute);
            }
            if (message.tag == SignallingCommand.SYNC_VIDEO_CAMERA.mTag) {
                values.put("camera", message.state.camera);
            }
            if (message.tag == SignallingCommand.SYNC_MODE.mTag) {
                values.put("mode", message.state.mode);
            }
            if (message.tag == SignallingCommand.SYNC_ALL_STATUS.mTag) {
                if (message.state.mute != null) {
                    values.put("mute", message.state.mute);
                }
                if (message.state.camera != null) {
                    values.put("camera", message.state.camera);
                }
                if (message.state.mode != null) {
                    values.put("mode", message.state.mode);
                }
                if (message.state.record != null) {
                    values.put("record", message.state.record);
                }
            }
            signal.put("v", values);
            return signal.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Never returns null. Unparsable text leaves tag 0 and a null state, and a missing v leaves
     * serial 0 and a null state. A missing serial inside v stays 0. For the single-field commands,
     * a missing field throws to the outer catch, leaving serial 0 and state null.
     */
    static SignallingMessage decodeMessage(String message) {
        SignallingMessage msg = new SignallingMessage();
        try {
            JSONObject signal = new JSONObject(message);
            int tag = signal.getInt("c");
            msg.tag = tag;
            if (signal.isNull("v")) {
                return msg;
            }

            long serial = 0;
            SyncState state = new SyncState();
            JSONObject values = signal.getJSONObject("v");
            if (!values.isNull("serial")) {
                serial = values.getLong("serial");
            }
            if (tag == SignallingCommand.SYNC_AUDIO_MUTE.mTag) {
                state.mute = values.getBoolean("mute");
            }
            if (tag == SignallingCommand.SYNC_VIDEO_CAMERA.mTag) {
                state.camera = values.getBoolean("camera");
            }
            if (tag == SignallingCommand.SYNC_MODE.mTag) {
                state.mode = values.getInt("mode");
            }
            // Each combined field is read on its own, so a missing one stays null without
            // discarding the others.
            if (tag == SignallingCommand.SYNC_ALL_STATUS.mTag) {
                try {
                    state.mute = values.getBoolean("mute");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    state.camera = values.getBoolean("camera");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    state.mode = values.getInt("mode");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    state.record = values.getBoolean("record");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            msg.serial = serial;
            msg.state = state;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }
}
