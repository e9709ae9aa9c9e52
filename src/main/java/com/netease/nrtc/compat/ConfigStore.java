package com.netease.nrtc.compat;

import android.content.Context;

import com.netease.nrtc.compat2.CompatManager;
import com.netease.nrtc.compat2.ConfigKeys;
import com.netease.nrtc.compat2.DeviceInfo;
import com.netease.nrtc.config.AccountInfo;

import java.util.List;

/**
 * The device compat settings as the engine, audio and video code read them: the calls go to the
 * process-wide CompatManager, which fetches the settings from the compat server, keeps them in its
 * cache directory and answers lookups across its sources. Until init, every read gives the default.
 */
public class ConfigStore {

    protected ConfigStore() {}

    /**
     * Registers the sources once: the local file, the compat server at url and the builtin
     * defaults. The server's answer is cached on disk and used from the next init on.
     */
    public static void init(Context context, String url) {
        CompatManager.init(context, url);
    }

    public static void initialize(Context context, String url) {
        CompatManager.init(context, url);
    }

    /**
     * Applies the gray-release extras or not, then the audio profile section of the channel
     * profile (0 voip, 1 music).
     */
    public static void setGrayConfig(boolean grayReleased, int channelProfile) {
        CompatManager.applyGrayRelease(grayReleased, channelProfile);
    }

    public static void set(boolean grayReleased, int channelProfile) {
        CompatManager.applyGrayRelease(grayReleased, channelProfile);
    }

    /**
     * Drops every source; the next init builds them again from the cache.
     */
    public static void reset() {
        CompatManager.clear();
    }

    public static void loadServerConfig(Context context, String url) {
        CompatManager.registerRemoteCompat(context, url);
    }

    public static void loadLocalConfig(String path) {
        CompatManager.registerLocalCompat(path);
    }

    /**
     * The audio device in use picks the overwrite values (see FlagCompatItem).
     */
    public static void setDeviceId(int device) {
        CompatManager.setCompatMode(device);
    }

    public static AccountInfo getAccountInfo() {
        DeviceInfo info = CompatManager.getDeviceInfo();
        return info != null ? new AccountInfo(info) : null;
    }

    public static boolean contains(ConfigKeys.ConfigKey key) {
        return CompatManager.isEnabled(key);
    }

    public static boolean has(ConfigKeys.ConfigKey key) {
        return CompatManager.isEnabled(key);
    }

    public static boolean isEnabled(ConfigKeys.ConfigKey key) {
        return CompatManager.isEnabled(key);
    }

    public static <T> T get(ConfigKeys.ConfigKey key) {
        return CompatManager.getObject(key);
    }

    public static <T> T getValue(ConfigKeys.ConfigKey key) {
        return CompatManager.getObject(key);
    }

    public static <T> T getObject(ConfigKeys.ConfigKey key) {
        return CompatManager.getObject(key);
    }

    public static <T> T get(ConfigKeys.ConfigKey key, T defValue) {
        T value = CompatManager.getObject(key);
        return value != null ? value : defValue;
    }

    public static <T> T getOrDefault(ConfigKeys.ConfigKey key, T defValue) {
        return get(key, defValue);
    }

    public static int getInt(ConfigKeys.ConfigKey key, int defValue) {
        return CompatManager.getInt(key, defValue);
    }

    public static boolean getBoolean(ConfigKeys.ConfigKey key, boolean defValue) {
        return get(key, defValue);
    }

    public static <T> List<T> getList(ConfigKeys.ConfigKey key) {
        return CompatManager.getList(key);
    }
}
