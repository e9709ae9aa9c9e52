/*
 * Loads a config from a serialized cache in cachePath and may start a background RemoteFetchTask
 * to refresh that cache from a URL. The cached "default" map is always merged into defaults. The
 * "extra" map is merged into extras only for the "official" key when the cache's version matches
 * the engine. A fetch starts when the cache is older than maxAge, comes from another engine
 * version, or supplied extras.
 */
package com.netease.nrtc.compat.item;

import com.netease.nrtc.compat.CompatInfo;
import com.netease.nrtc.jsonconfig.ConfigParser;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.IoUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.rawapi.IRtcEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Map;

public final class UrlCompatItem extends CompatItem {

    final String url;
    final ConfigParser parser;
    final String name;
    private final String cachePath;
    private final long maxAge;

    @SuppressWarnings("unchecked")
    UrlCompatItem(String url, String cachePath, CompatInfo info) {
        super(info);

        this.url = url;
        this.cachePath = cachePath;
        // The cache lifetime is 86,400,000 ms, which is 24 hours.
        this.maxAge = 86400000L;
        this.parser = info.parser;
        this.name = info.key;

        if (parser == null) {
            Trace.error("Compat", "prepare " + name + " config error: no parser!");
            return;
        }

        if (StringUtils.isBlank(this.url)) {
            Trace.error("Compat", "prepare " + name + " config error: url is blank!");
            return;
        }

        if (StringUtils.isBlank(this.cachePath)) {
            Trace.error("Compat", "prepare " + name + " config error: cache path is blank!");
            return;
        }

        // If the file is missing or unreadable, lastModified stays 0 and version stays 0, so the
        // freshness check below always triggers a fetch.
        File file = new File(this.cachePath, name + "_config");
        long lastModified = 0L;
        int version = 0;
        boolean extraOption = false;
        String etag = null;

        if (file.exists() && file.isFile() && file.canRead()) {
            ObjectInputStream ois = null;
            try {
                long start = System.currentTimeMillis();
                ois = new ObjectInputStream(new FileInputStream(file));
                // The read order must mirror what RemoteFetchTask writes: an int version, a UTF
                // ETag and then the map.
                version = ois.readInt();
                etag = ois.readUTF();
                Map<String, Object> options = (Map<String, Object>) ois.readObject();
                if (options != null) {
                    Map<String, Object> defaultOptions = (Map<String, Object>) options.get("default");
                    if (defaultOptions != null) {
                        merge(defaultOptions, false);
                    }
                    Map<String, Object> extraOptions = (Map<String, Object>) options.get("extra");
                    // Extras are loaded only when the version code matches, they are non-empty and
                    // the key is "official"; loading them also sets extraOption.
                    if (extraOptions != null && !extraOptions.isEmpty() && version == IRtcEngine.versionCode() && name
                            .equals("official")) {
                        extraOption = true;
                        merge(extraOptions, true);
                    }
                }

                lastModified = file.lastModified();
                Trace.info("Compat", "prepare " + name + " config from cache used " + (
                        System.currentTimeMillis() - start) + " ms");
            } catch (Exception e) {
                Trace.error("Compat", "prepare " + name + " config from cache error:" + e
                        .getMessage());
                // A corrupt cache is deleted. lastModified is still 0 at this point, so a fetch
                // follows.
                file.delete();
            } finally {
                IoUtils.close(ois);
            }
        }

        // For example, a cache written 25 hours ago gives 90,000,000 ms, which exceeds maxAge and
        // triggers a fetch. A cache from the current version that loaded extras is refetched even
        // when it is fresh.
        boolean fetch = System.currentTimeMillis() - lastModified > maxAge
                || version != IRtcEngine.versionCode() || extraOption;
        if (fetch) {
            // The fetch runs on a new unmanaged thread and the constructor returns at once, so
            // this item keeps the cached values.
            new Thread(new RemoteFetchTask(this, etag, file)).start();
        }
    }
}
