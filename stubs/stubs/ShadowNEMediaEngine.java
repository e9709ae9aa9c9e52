package stubs;

import com.netease.nrtc.internal.ConnectInfo;
import com.netease.nrtc.internal.LoginExtraConfig;
import com.netease.nrtc.internal.LoginResInfo;
import com.netease.nrtc.internal.NEMediaEngine;
import com.netease.nrtc.internal.NEMediaEngineConfig;
import com.netease.nrtc.internal.NEMediaEngineSink;
import com.netease.nrtc.internal.PeopleJoinInfo;
import com.netease.nrtc.internal.PublishVideoProfile;
import com.netease.nrtc.internal.RemoteSubscribeLocalInfo;
import com.netease.nrtc.internal.SessionInfo;
import com.netease.nrtc.stats.AVSyncStat;
import com.netease.nrtc.stats.AudioRxInfo;
import com.netease.nrtc.stats.NetStatInfo;
import com.netease.nrtc.stats.RemoteClientStats;
import com.netease.nrtc.stats.VideoJitterStats;
import com.netease.nrtc.voice.frame.WrappedNativeAudioFrame;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stands in for the native media engine behind NEMediaEngine (the maker's compiled engine): create
 * hands back a handle; login admits the user to its channel, then answers through the sink's
 * onLogin with code 200, and the users of one channel (in this process) hear of each other through
 * onPeopleJoined / onPeopleLeft (in a two-party call, not a meeting, the two are first connected
 * through onConnected), of each other's network quality once on joining (empty statistics:
 * nothing measured) and of each other's published video streams; a subscribe is granted for a
 * stream that its user publishes, and the publisher hears which of its stream types are now taken
 * (onRemoteSubscribeCallback, also on unsubscribe); a video packet sent by one user reaches each
 * user that subscribed to that stream type of it (onReceiveVideo, in the order sent); audio sent
 * by one user is there for the others to take, and each packet sent and taken is counted to the
 * engine (onSendAudioSignal / onReceivedAudioSignal, on the audio's thread, and the packets taken
 * of a user in its audio receive info); relogin answers onReLogin and then onLogin; logout leaves
 * the channel and ends with onLogoutFinished (a disposed engine leaves too); the session info
 * names the channel and user of the login. The sink is called from a thread of its own, as the
 * engine's threads call it. {@link #loginConfig} shows what a user's login carried;
 * {@link #dropConnection} is the server losing a user.
 */
@Implements(value = NEMediaEngine.class, isInAndroidSdk = false)
public class ShadowNEMediaEngine {
    private static final AtomicLong HANDLES = new AtomicLong(1);
    private static final Map<Long, Map<Long, ShadowNEMediaEngine>> CHANNELS = new ConcurrentHashMap<>();
    private static final Map<Long, NEMediaEngineConfig> LOGINS = new ConcurrentHashMap<>();
    private static final ExecutorService VIDEO = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "media-engine-video");
        thread.setDaemon(true);
        return thread;
    });

    private NEMediaEngineSink sink;
    private long channelId, uid;
    private NEMediaEngineConfig config;
    private volatile ArrayList<Integer> published;
    private final Map<Long, Integer> subscribed = new ConcurrentHashMap<>();
    private final Map<Long, Queue<Object[]>> audio = new ConcurrentHashMap<>();
    private int audioSent;
    private final Map<Long, Long> taken = new ConcurrentHashMap<>(); // audio packets taken of each user

    @Implementation
    protected long nativeCreate(NEMediaEngineSink sink) {
        this.sink = sink;
        return HANDLES.getAndIncrement();
    }

    @Implementation
    protected int nativeDispose(long handle) {
        leave();
        return 0;
    }

    @Implementation
    protected int nativeLogin(long handle, NEMediaEngineConfig config, LoginExtraConfig extraConfig) {
        channelId = config.getChannelId();
        uid = config.getClientId();
        this.config = config;
        LOGINS.put(uid, config);
        Map<Long, ShadowNEMediaEngine> users = CHANNELS.computeIfAbsent(channelId, k -> new ConcurrentHashMap<>());
        call(() -> {
            synchronized (users) {
                // In the channel before the answer, so that what the login leads to (a publish)
                // comes from a known user.
                ArrayList<ShadowNEMediaEngine> earlier = new ArrayList<>(users.values());
                users.put(uid, this);
                sink.onLogin(new LoginResInfo(200, null, null, null, true, "127.0.0.1"));
                for (ShadowNEMediaEngine other : earlier) {
                    if (!config.isMeetingMode()) {
                        sink.onConnected(connectInfo(other));
                        other.sink.onConnected(other.connectInfo(this));
                    }
                    sink.onPeopleJoined(other.uid, other.joinInfo());
                    other.sink.onPeopleJoined(uid, joinInfo());
                    sink.onNetQualityChange(other.uid, 0, NetStatInfo.obtain());
                    other.sink.onNetQualityChange(uid, 0, NetStatInfo.obtain());
                    if (other.published != null) {
                        sink.onRemotePublishVideo(other.uid, other.published);
                    }
                }
            }
        });
        return 0;
    }

    // Audio goes from each user to the others of its channel, one queue per sender, at the
    // sender's rate: {pcm, samples per channel, rate, channels, sequence number}.
    @Implementation
    protected int nativeSendAudio(long handle, WrappedNativeAudioFrame frame) {
        ByteBuffer src = frame.getData().duplicate();
        src.rewind();
        byte[] pcm = new byte[Math.min(src.remaining(), frame.getSamplesPerChannel() * frame.getNumChannels() * 2)];
        src.get(pcm);
        Object[] sent = {pcm, frame.getSamplesPerChannel(), frame.getSampleRateHz(), frame.getNumChannels(),
                ++audioSent};
        sink.onSendAudioSignal(audioSent, pcm.length);
        for (ShadowNEMediaEngine other : others()) {
            Queue<Object[]> queue = other.audio.computeIfAbsent(uid, k -> new ConcurrentLinkedQueue<>());
            queue.offer(sent);
            if (queue.size() > 50) {
                queue.poll();
            }
        }
        return 0;
    }

    @Implementation
    protected WrappedNativeAudioFrame nativeGetAudio(long handle, long fromUid, int outSampleRate) {
        Queue<Object[]> queue = audio.get(fromUid);
        Object[] next = queue == null ? null : queue.poll();
        if (next == null) {
            return null;
        }
        WrappedNativeAudioFrame frame = WrappedNativeAudioFrame.obtain();
        ByteBuffer data = frame.getData();
        data.clear();
        data.put((byte[]) next[0]);
        data.flip();
        frame.setSamplesPerChannel((Integer) next[1]);
        frame.setSampleRateHz((Integer) next[2]);
        frame.setNumChannels((Integer) next[3]);
        taken.merge(fromUid, 1L, Long::sum);
        sink.onReceivedAudioSignal(fromUid, (Integer) next[4], ((byte[]) next[0]).length, 0, 0, 0, 0);
        return frame;
    }

    @Implementation
    protected void nativeSetNewConfig(long handle, NEMediaEngineConfig config) {
        this.config = config;
        LOGINS.put(uid, config);
    }

    @Implementation
    protected SessionInfo nativeGetSessionInfo(long handle) {
        SessionInfo info = SessionInfo.obtain();
        info.setSessionId(channelId + "-" + uid);
        info.setTurnIp(config.getTurnIp());
        info.setProxyIp(config.getProxyIp());
        return info;
    }

    // Nothing but the audio packets taken is measured, so the other statistics are the empty ones.
    @Implementation
    protected RemoteClientStats nativeGetUserStats(long handle, long nsTimeStamp) {
        return RemoteClientStats.obtain();
    }

    @Implementation
    protected VideoJitterStats nativeGetVideoJitterBufferStats(long handle, long nsTimeStamp) {
        return VideoJitterStats.obtain();
    }

    @Implementation
    protected NetStatInfo nativeGetNetStatInfo(long handle) {
        return NetStatInfo.obtain();
    }

    // The audio packets taken of a user are its normal (in time) ones.
    @Implementation
    protected AudioRxInfo nativeGetAudioRxInfo(long handle, long engineSn) {
        AudioRxInfo info = AudioRxInfo.obtain();
        info.setNormalPacketCount(taken.getOrDefault(engineSn, 0L));
        return info;
    }

    @Implementation
    protected AVSyncStat nativeGetAVSyncStat(long handle, long engineSn) {
        return AVSyncStat.obtain();
    }

    // The channel's video streams: a publish reaches the other users, a subscribe is granted for a
    // stream type that its user publishes (else -1).
    @Implementation
    protected int nativePublishVideo(long handle, ArrayList<PublishVideoProfile> profiles) {
        Map<Integer, PublishVideoProfile> results = new HashMap<>();
        ArrayList<Integer> types = new ArrayList<>();
        for (PublishVideoProfile profile : profiles) {
            results.put(profile.getType(), profile);
            types.add(profile.getType());
        }
        published = types;
        call(() -> {
            sink.onPublishVideoResult(results, 0);
            for (ShadowNEMediaEngine other : others()) {
                other.sink.onRemotePublishVideo(uid, types);
            }
        });
        return 0;
    }

    @Implementation
    protected int nativeUnpublishVideo(long handle) {
        published = null;
        call(() -> {
            sink.onUnpublishVideoResult(0);
            for (ShadowNEMediaEngine other : others()) {
                other.sink.onRemoteUnpublishVideo(uid);
            }
        });
        return 0;
    }

    @Implementation
    protected int nativeSubscribeVideo(long handle, long peerUid, int type) {
        ShadowNEMediaEngine peer = CHANNELS.getOrDefault(channelId, Map.of()).get(peerUid);
        ArrayList<Integer> offered = peer == null ? null : peer.published;
        int code = offered != null && offered.contains(type) ? 0 : -1;
        if (code == 0) {
            subscribed.put(peerUid, type);
        }
        call(() -> sink.onSubscribeVideoResult(peerUid, type, code));
        if (code == 0) {
            peer.tellSubscribers();
        }
        return 0;
    }

    @Implementation
    protected int nativeUnsubscribeVideo(long handle, long peerUid) {
        Integer type = subscribed.remove(peerUid);
        call(() -> sink.onUnsubscribeVideoResult(peerUid, type == null ? -1 : type, type == null ? -1 : 0));
        ShadowNEMediaEngine peer = CHANNELS.getOrDefault(channelId, Map.of()).get(peerUid);
        if (type != null && peer != null) {
            peer.tellSubscribers();
        }
        return 0;
    }

    /**
     * A publisher hears the stream types of it that the users of its channel now subscribe to (on
     * the video thread, so that the last change is heard last).
     */
    private void tellSubscribers() {
        VIDEO.execute(() -> {
            ArrayList<RemoteSubscribeLocalInfo> taken = new ArrayList<>();
            for (ShadowNEMediaEngine other : others()) {
                Integer type = other.subscribed.get(uid);
                if (type != null && !taken.contains(new RemoteSubscribeLocalInfo(type, 0))) {
                    taken.add(new RemoteSubscribeLocalInfo(type, 0));
                }
            }
            sink.onRemoteSubscribeCallback(taken);
        });
    }

    // A sent packet goes, copied, to each user subscribed to that stream type of the sender, on
    // the video thread, so that the packets arrive in the order sent.
    @Implementation
    protected int nativeSendVideo(long handle, byte[] data, int length, int streamType, int frameType,
            int codecType, int timestamp) {
        for (ShadowNEMediaEngine other : others()) {
            Integer type = other.subscribed.get(uid);
            if (type != null && type == streamType) {
                byte[] copy = Arrays.copyOf(data, length);
                VIDEO.execute(() -> other.sink.onReceiveVideo(copy, uid, streamType, length, 0, true));
            }
        }
        return 0;
    }

    @Implementation
    protected int nativeSubscribeActiveAudio(long handle) {
        call(() -> sink.onSubscribeAudioResult(0));
        return 0;
    }

    @Implementation
    protected int nativeUnsubscribeActiveAudio(long handle) {
        call(() -> sink.onUnsubscribeAudioResult(0));
        return 0;
    }

    // A relogin is answered as such and then with the login's result, which ends the reconnecting.
    @Implementation
    protected int nativeRelogin(long handle) {
        LoginResInfo answer = new LoginResInfo(200, null, null, null, true, "127.0.0.1");
        call(() -> {
            sink.onReLogin(answer);
            sink.onLogin(answer);
        });
        return 0;
    }

    @Implementation
    protected int nativeLogout(long handle, int saveSession, int saveInterval, int saveScope) {
        leave();
        call(() -> sink.onLogoutFinished());
        return 0;
    }

    /** Logged out or gone: the user is no longer in its channel, and the others hear so. */
    private void leave() {
        Map<Long, ShadowNEMediaEngine> users = CHANNELS.get(channelId);
        if (users != null) {
            synchronized (users) {
                if (users.remove(uid, this)) {
                    for (ShadowNEMediaEngine other : users.values()) {
                        other.call(() -> other.sink.onPeopleLeft(uid, 0));
                        if (subscribed.remove(other.uid) != null) {
                            other.tellSubscribers();
                        }
                    }
                }
            }
        }
    }

    @Resetter
    public static void reset() {
        CHANNELS.clear();
        LOGINS.clear();
    }

    /** The config of the last login of a user (or the new config handed to it since), or null. */
    public static NEMediaEngineConfig loginConfig(long uid) {
        return LOGINS.get(uid);
    }

    /** The server loses a logged-in user of a channel: its engine hears onServerDisconnected. */
    public static void dropConnection(long channelId, long uid, int reason) {
        ShadowNEMediaEngine user = CHANNELS.getOrDefault(channelId, Map.of()).get(uid);
        if (user != null) {
            user.call(() -> user.sink.onServerDisconnected(reason));
        }
    }

    private Iterable<ShadowNEMediaEngine> others() {
        ArrayList<ShadowNEMediaEngine> others = new ArrayList<>(CHANNELS.getOrDefault(channelId, Map.of()).values());
        others.remove(this);
        return others;
    }

    private PeopleJoinInfo joinInfo() {
        return new PeopleJoinInfo(NEMediaEngine.getVersion(), config.getClientType(), 1);
    }

    /** What a two-party call's peer brings: its codecs, resolution, network, screen and system. */
    private ConnectInfo connectInfo(ShadowNEMediaEngine peer) {
        NEMediaEngineConfig c = peer.config;
        return ConnectInfo.create(peer.uid, c.getVoipMode(), c.getVideoResolution(), c.getVideoParameter(),
                c.getAudioParameter(), NEMediaEngine.getVersion(), NEMediaEngine.getVersion(), c.getNetType(),
                c.getScreenResolution(), c.getOsType());
    }

    private void call(Runnable callback) {
        new Thread(callback, "media-engine-" + uid).start();
    }
}
