/*
 * Builds one process-wide compatibility store and answers typed lookups by ConfigKey from it. init
 * first gives the shared JSON filter this device's category keys. It then adds sources in a fixed
 * sequence: an overwrite flag item, the app's local nrtc.cfg if present, an official remote URL
 * that carries device details in its query, and the builtin SDK item. Later calls can register
 * extra remote or file sources, reload the store and load an audio-profile collection, or change
 * the flag item's mode. Every public method is synchronized on the class, and every read falls
 * back to a default, null or false when init has not run or clear has dropped the instance.
 */
package com.netease.nrtc.compat2;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.http.UrlEncoder.StringEncoder;
import com.netease.nrtc.compat2.ConfigKeys.ConfigKey;
import com.netease.nrtc.compat.item.BuiltinCompatItem;
import com.netease.nrtc.compat.CompatInfo;
import com.netease.nrtc.compat.item.CompatItemFactory;
import com.netease.nrtc.compat.item.FlagCompatItem;
import com.netease.nrtc.engine.impl.EngineGlobals;
import com.netease.nrtc.jsonconfig.JsonConfigParser;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.RtcChannelProfile;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public final class CompatManager {
    /**
     * Shared by the local, custom and official sources. Its categories are the device keys set in
     * init, and its values pass through ConfigKeys.converter.
     */
    private static final JsonConfigParser defaultFilter = new JsonConfigParser(ConfigKeys.converter);
    /**
     * The overwrite and sdk sources carry no filter, unlike the other three.
     */
    private static final CompatInfo overwriteSource = new CompatInfo("overwrite", 0, null);
    private static final CompatInfo localSource = new CompatInfo("local", 1, defaultFilter);
    private static final CompatInfo customSource = new CompatInfo("custom", 2, defaultFilter);
    private static final CompatInfo officialSource = new CompatInfo("official", 3, defaultFilter);
    private static final CompatInfo sdkSource = new CompatInfo("sdk", 4, null);
    /**
     * Null until init runs and again after clear, so every read checks it before touching store.
     */
    private static CompatManager instance = null;

    private final com.netease.nrtc.compat.CompatManager store;
    private final DeviceInfo deviceInfo;

    private CompatManager(Context context) {
        this.store = new com.netease.nrtc.compat.CompatManager();
        this.deviceInfo = DeviceInfo.create(context);
    }

    public static DeviceInfo getDeviceInfo() {
        return instance != null ? instance.deviceInfo : null;
    }

    public static synchronized void init(Context context, String officialUrl) {
        // Only the first call after start or after clear builds the instance; later calls do
        // nothing, even with another URL.
        if (instance == null) {
            long begin = SystemClock.elapsedRealtime();
            instance = new CompatManager(context);
            Trace.info("Compat", "UvcId -> " + instance.deviceInfo.getUvcId());

            // device keys used to match compat entries
            List<String> keys = new LinkedList<>();
            String uvcId = instance.deviceInfo.getUvcId();
            // With manufacturer M, board B, model D and UVC id vid:pid this yields common, M, D,
            // B, vid:pid, M#D, M#B, B#D, M#B#D and M#B#D#vid:pid. Without a UVC id both id entries
            // are skipped, leaving eight keys.
            keys.add("common");
            keys.add(DeviceInfo.getManufacturer());
            keys.add(DeviceInfo.getModel());
            keys.add(DeviceInfo.getBoard());
            if (!StringUtils.isEmpty(uvcId)) {
                keys.add(uvcId);
            }
            keys.add(DeviceInfo.getManufacturer() + "#" + DeviceInfo.getModel());
            keys.add(DeviceInfo.getManufacturer() + "#" + DeviceInfo.getBoard());
            keys.add(DeviceInfo.getBoard() + "#" + DeviceInfo.getModel());
            keys.add(DeviceInfo.getManufacturer() + "#" + DeviceInfo.getBoard() + "#" + DeviceInfo.getModel());
            if (!StringUtils.isEmpty(uvcId)) {
                keys.add(DeviceInfo.getManufacturer() + "#" + DeviceInfo.getBoard() + "#" + DeviceInfo.getModel() + "#" + instance.deviceInfo.getUvcId());
            }
            // Set before any item is added, so the filter shared by the local, custom and official
            // items already holds this device's keys. defaultFilter is static, so a later init
            // after clear replaces these keys.
            defaultFilter.setCategories(keys);

            instance.store.addItem(new FlagCompatItem(overwriteSource));
            // check application's local compat file
            String compatFile = getLocalFile(context);
            if (!StringUtils.isEmpty(compatFile)) {
                Trace.info("Compat", "register file compat from " + compatFile);
                instance.store.addItem(CompatItemFactory.createFileItem(compatFile, localSource));
            }
            // check official compat server
            if (!StringUtils.isEmpty(officialUrl)) {
                Trace.info("Compat", "register official compat");
                // The remote item gets a cache directory under nrtc_config, or the internal cache
                // when external storage is unavailable.
                String queryString = buildQueryString(instance.deviceInfo);
                instance.store.addItem(CompatItemFactory.createRemoteItem(officialUrl + "?" + queryString, getCacheDirectory(context), officialSource));
            }
            // builtin compat
            Trace.info("Compat", "register builtin compat");
            instance.store.addItem(new BuiltinCompatItem(sdkSource));

            long consume = SystemClock.elapsedRealtime() - begin;
            Trace.info("Compat", "compat initialized used " + consume + " ms");
        }
    }

    /**
     * Builds key=value pairs joined with &, then passes the whole string, separators included,
     * through StringEncoder with UTF-8. Empty optional fields are skipped; for example, when only
     * the model D is known the text is clientType=1&sdkVersion=V&model=D. Returns null if encoding
     * throws.
     */
    private static String buildQueryString(DeviceInfo deviceInfo) {
        StringBuilder sb = new StringBuilder();
        sb.append("clientType=").append(1);
        sb.append("&sdkVersion=").append(IRtcEngine.versionName());
        if (StringUtils.isNotEmpty(DeviceInfo.getManufacturer())) {
            sb.append("&manufacturer=").append(DeviceInfo.getManufacturer());
        }
        if (StringUtils.isNotEmpty(DeviceInfo.getBoard())) {
            sb.append("&board=").append(DeviceInfo.getBoard());
        }
        if (StringUtils.isNotEmpty(DeviceInfo.getModel())) {
            sb.append("&model=").append(DeviceInfo.getModel());
        }
        if (StringUtils.isNotEmpty(deviceInfo.getUvcId())) {
            sb.append("&uvcId=").append(deviceInfo.getUvcId());
        }
        if (StringUtils.isNotEmpty(EngineGlobals.appKey)) {
            sb.append("&appKey=").append(EngineGlobals.appKey);
        }
        // Only engine client type 6 adds a sub type; every other type adds nothing.
        switch (EngineGlobals.clientType) {
            case 6:
                sb.append("&clientSubType=TV");
                break;
            default:
                break;
        }

        Trace.debug("Compat", "query string->" + sb.toString());
        String query = null;
        try {
            query = StringEncoder.encode(sb.toString(), "UTF-8");
        } catch (Exception e) {
            Trace.error("Compat", e.getMessage());
        }
        return query;
    }

    /**
     * Passes the reload flag to the store, then loads the collection for profile 0 (voip) or 1
     * (music). Any other profile reloads without loading a collection, and the call does nothing
     * before init.
     */
    public static synchronized void applyGrayRelease(boolean reload, int profile) {
        if (instance != null) {
            Trace.info("Compat", "load grayReleased:" + reload + ", audioProfile:"
                    + RtcChannelProfile.toString(profile));
            instance.store.reload(reload);
            switch (profile) {
                case 0:
                    instance.store.load(ConfigKeys.audioProfileVoip);
                    break;
                case 1:
                    instance.store.load(ConfigKeys.audioProfileMusic);
                    break;
            }
        }
    }

    public static synchronized void registerRemoteCompat(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // URLs without an http prefix are dropped silently, as are calls made before init.
        if (!(url.startsWith("http") || url.startsWith("https"))) {
            return;
        }

        if (instance != null) {
            // Remote entries registered here use customSource, unlike the official URL given to
            // init.
            instance.store.addItem(CompatItemFactory.createRemoteItem(url, getCacheDirectory(context), customSource));
        }
    }

    public static synchronized void registerLocalCompat(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        if (instance != null) {
            // Uses localSource, the same source as the nrtc.cfg found by init.
            instance.store.addItem(CompatItemFactory.createFileItem(filePath, localSource));
        }
    }

    public static synchronized void setCompatMode(int mode) {
        if (instance == null) {
            return;
        }
        // Silently ignored once clear has set flagItem to null.
        if (instance.store.flagItem == null) {
            return;
        }
        instance.store.flagItem.settings.mode = mode;
    }

    public static synchronized boolean isEnabled(ConfigKey key) {
        // Collection keys always report false; their contents are reached through getList or
        // applyGrayRelease.
        if (instance != null && !key.collection) {
            return instance.store.has(key.name);
        }
        return false;
    }

    public static synchronized boolean getBoolean(ConfigKey key) {
        // An absent or failed lookup yields false; a found value is unboxed from the stored
        // Boolean.
        return getValue(key, Boolean.FALSE);
    }

    public static synchronized int getInt(ConfigKey key, int defValue) {
        return getValue(key, defValue);
    }

    public static synchronized float getFloat(ConfigKey key, float defValue) {
        return getValue(key, defValue);
    }

    public static synchronized void clear() {
        if (instance != null) {
            // Empties the store's items and flag item while holding the store's lock. Dropping the
            // instance afterwards makes the next init rebuild the store, the device info and the
            // filter categories.
            synchronized (instance.store.lock) {
                instance.store.items.clear();
                instance.store.flagItem = null;
            }
            instance = null;
        }
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> T getObject(ConfigKey key) {
        if (instance != null && !key.collection) {
            return (T) instance.store.find(key.name);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static synchronized <T> T getValue(ConfigKey key, T defValue) {
        // Reads instance once into a local. Collection keys and a missing instance return defValue
        // without touching the store.
        CompatManager compat = instance;
        if (compat == null || key.collection) {
            return defValue;
        }

        // The try covers find, so a lookup that throws also yields defValue.
        try {
            Object value = compat.store.find(key.name);
            return value != null ? (T) value : defValue;
        } catch (Exception e) {
            return defValue;
        }
    }

    public static synchronized <T> List<T> getList(ConfigKey key) {
        // Unlike the other reads, this does not check key.collection, so any key name is passed to
        // findAll. Returns null before init.
        return instance == null ? null : instance.store.findAll(key.name);
    }

    private static String getCacheDirectory(Context context) {
        File dir = context.getExternalFilesDir("nrtc_config");
        // getExternalFilesDir returns null when shared storage is unavailable, so the internal
        // cache directory is used instead.
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir.getAbsolutePath();
    }

    private static String getLocalFile(Context context) {
        File dir = context.getExternalFilesDir("nrtc_config");
        // There is no internal fallback here: without external storage no local file is looked up.
        if (dir == null) {
            return null;
        }

        File file = new File(dir, "nrtc.cfg");
        return file.exists() && file.isFile() ? file.getAbsolutePath() : null;
    }
}
