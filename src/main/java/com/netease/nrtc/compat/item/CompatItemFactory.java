package com.netease.nrtc.compat.item;

import com.netease.nrtc.compat.CompatInfo;

/**
 * Builds the file and remote sources, whose constructors stay package-private; both load what they
 * can while being constructed.
 */
public final class CompatItemFactory {

    private CompatItemFactory() {}

    public static CompatItem createFileItem(String path, CompatInfo info) {
        return new FileCompatItem(path, info);
    }

    /**
     * The remote source keeps its cache as "<info.key>_config" in cacheDir.
     */
    public static CompatItem createRemoteItem(String url, String cacheDir, CompatInfo info) {
        return new UrlCompatItem(url, cacheDir, info);
    }
}
