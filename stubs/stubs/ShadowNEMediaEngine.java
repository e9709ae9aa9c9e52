package stubs;

import com.netease.nrtc.internal.LoginExtraConfig;
import com.netease.nrtc.internal.LoginResInfo;
import com.netease.nrtc.internal.NEMediaEngine;
import com.netease.nrtc.internal.NEMediaEngineConfig;
import com.netease.nrtc.internal.NEMediaEngineSink;
import com.netease.nrtc.internal.PeopleJoinInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stands in for the native media engine behind NEMediaEngine (the maker's compiled engine): create
 * hands back a handle; login admits the user to its channel and answers through the sink's onLogin
 * with code 200, and the users of one channel (in this process) hear of each other through
 * onPeopleJoined / onPeopleLeft; relogin answers onReLogin; logout leaves the channel and ends with
 * onLogoutFinished. The sink is called from a thread of its own, as the engine's threads call it.
 */
@Implements(value = NEMediaEngine.class, isInAndroidSdk = false)
public class ShadowNEMediaEngine {
    private static final AtomicLong HANDLES = new AtomicLong(1);
    private static final Map<Long, Map<Long, ShadowNEMediaEngine>> CHANNELS = new ConcurrentHashMap<>();

    private NEMediaEngineSink sink;
    private long channelId, uid;
    private int clientType;

    @Implementation
    protected long nativeCreate(NEMediaEngineSink sink) {
        this.sink = sink;
        return HANDLES.getAndIncrement();
    }

    @Implementation
    protected int nativeDispose(long handle) {
        return 0;
    }

    @Implementation
    protected int nativeLogin(long handle, NEMediaEngineConfig config, LoginExtraConfig extraConfig) {
        channelId = config.getChannelId();
        uid = config.getClientId();
        clientType = config.getClientType();
        Map<Long, ShadowNEMediaEngine> users = CHANNELS.computeIfAbsent(channelId, k -> new ConcurrentHashMap<>());
        call(() -> {
            sink.onLogin(new LoginResInfo(200, null, null, null, true, "127.0.0.1"));
            synchronized (users) {
                for (ShadowNEMediaEngine other : users.values()) {
                    sink.onPeopleJoined(other.uid, other.joinInfo());
                    other.sink.onPeopleJoined(uid, joinInfo());
                }
                users.put(uid, this);
            }
        });
        return 0;
    }

    @Implementation
    protected int nativeRelogin(long handle) {
        call(() -> sink.onReLogin(new LoginResInfo(200, null, null, null, true, "127.0.0.1")));
        return 0;
    }

    @Implementation
    protected int nativeLogout(long handle, int saveSession, int saveInterval, int saveScope) {
        Map<Long, ShadowNEMediaEngine> users = CHANNELS.get(channelId);
        if (users != null) {
            synchronized (users) {
                if (users.remove(uid, this)) {
                    for (ShadowNEMediaEngine other : users.values()) {
                        other.call(() -> other.sink.onPeopleLeft(uid, 0));
                    }
                }
            }
        }
        call(() -> sink.onLogoutFinished());
        return 0;
    }

    @Resetter
    public static void reset() {
        CHANNELS.clear();
    }

    private PeopleJoinInfo joinInfo() {
        return new PeopleJoinInfo(NEMediaEngine.getVersion(), clientType, 1);
    }

    private void call(Runnable callback) {
        new Thread(callback, "media-engine-" + uid).start();
    }
}
