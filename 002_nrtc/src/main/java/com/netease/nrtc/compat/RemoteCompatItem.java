/*
 * Keeps a server-provided config in a disk cache and loads it at construction. The cache file key
 * + "_config" under cachePath holds the engine version, the ETag and the parsed map. Its "default"
 * section goes to defaults, and under gray conditions its "extra" section goes to extras. A
 * RefreshTask thread starts when the cache is too old, from another engine version, or gray.
 * fetchFromServer only rewrites or touches the file, so new data takes effect at the next
 * construction.
 */
package com.netease.nrtc.compat;

import com.netease.nrtc.base.IoUtils;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.config.parser.CompatParser;
import com.netease.nrtc.engine.rawapi.IRtcEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class RemoteCompatItem extends CompatItem {

    private final String url;

    private final String cachePath;

    /**
     * Compared against a difference of System.currentTimeMillis values, so it is in milliseconds.
     */
    private final long maxAge;

    private final String name;

    private final CompatParser parser;

    RemoteCompatItem(String url, String cachePath, long maxAge, CompatInfo info) {
        super(info);
        this.url = url;
        this.cachePath = cachePath;
        this.maxAge = maxAge;
        this.parser = info.parser;
        this.name = info.key;
        prepareFromCache();
    }

    public void prepareFromCache() {
        if (parser == null) {
            Trace.error("Compat", "prepare " + name + " config error: no parser!");
            return;
        }
        if (StringUtils.isBlank(url)) {
            Trace.error("Compat", "prepare " + name + " config error: url is blank!");
            return;
        }
        if (StringUtils.isBlank(cachePath)) {
            Trace.error("Compat", "prepare " + name + " config error: cache path is blank!");
            return;
        }

        // With no readable cache these stay 0, so the interval equals the current epoch time and
        // the version check forces a refresh unless versionCode() is 0.
        int version = 0;
        long lastModify = 0;
        Map<String, Map<String, Object>> config = null;

        boolean gray = false;
        String eTag = null;

        File cacheFile = new File(cachePath, name + "_config");
        if (cacheFile.exists() && cacheFile.isFile() && cacheFile.canRead()) {
            ObjectInputStream oisCache = null;
            try {
                long start = System.currentTimeMillis();
                oisCache = new ObjectInputStream(new FileInputStream(cacheFile));
                // The read order must mirror fetchFromServer's writes: int version, then the UTF
                // ETag, then the map.
                version = oisCache.readInt();
                eTag = oisCache.readUTF();
                config = (Map<String, Map<String, Object>>) oisCache.readObject();
                if (config != null) {
                    Map<String, Object> map = config.get("default");
                    if (map != null) {
                        addItems(map, false);
                    }
                    Map<String, Object> grayMap = config.get("extra");
                    // Extras apply only when the section is non-empty, the cache came from the
                    // running engine version and the key is "official". Gray mode then forces a
                    // refresh below.
                    if (grayMap != null && !grayMap.isEmpty() && version == IRtcEngine.versionCode()
                            && name.equals("official")) {
                        gray = true;
                        addItems(grayMap, true);
                    }
                }
                // The file's own time dates the cache, which is why a 304 reply only touches the
                // file.
                lastModify = cacheFile.lastModified();
                Trace.info("Compat", "prepare " + name + " config from cache used " + (System.currentTimeMillis() - start) + " ms");
            } catch (Exception e) {
                Trace.error("Compat", "prepare " + name + " config from cache error:" + e.getMessage());
                cacheFile.delete();
            } finally {
                IoUtils.closeQuietly(oisCache);
            }
        }

        // Example: maxAge 3600000 and a cache touched 7200000 ms ago give interval 7200000 >
        // maxAge, so a refresh starts even though the version matches.
        long interval = System.currentTimeMillis() - lastModify;
        boolean needRefresh = interval > maxAge
                || version != IRtcEngine.versionCode()
                || gray;
        Trace.info("Compat", name + " compat need refresh? (interval=" + interval +
                ", lastVer=" + version + ", currentVer=" + IRtcEngine.versionCode() + ", gray=" + gray);
        if (needRefresh) {
            new Thread(new RefreshTask(this, eTag, cacheFile)).start();
        }
    }

    final void fetchFromServer(String eTag, File cacheFile) {
        ObjectOutputStream oosCache = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(this.url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            // A cache stores "" when the server sent no ETag, so that case makes an unconditional
            // request.
            if (StringUtils.isNotEmpty(eTag)) {
                connection.setRequestProperty("If-None-Match", eTag);
                Trace.info("Compat", "request new " + name + " compat from server(" + eTag + ")");
            }
            int code = connection.getResponseCode();
            if (code == 200) { // response new compat
                Map<String, Map<String, Object>> config = parser.parseStream(connection.getInputStream());
                String newETag = connection.getHeaderField("ETag");
                connection.disconnect();
                // An empty result leaves the existing cache file as it was.
                if (!config.isEmpty()) {
                    if (cacheFile.exists()) {
                        if (!cacheFile.delete()) { // remove old
                            Trace.error("Compat", "prepare " + name + " config from server: delete old config error");
                        }
                    }
                    oosCache = new ObjectOutputStream(new FileOutputStream(cacheFile));
                    // Writing the running engine version lets the next prepareFromCache pass its
                    // version check.
                    oosCache.writeInt(IRtcEngine.versionCode());
                    oosCache.writeUTF(newETag == null ? "" : newETag);
                    oosCache.writeObject(config);
                    oosCache.flush();
                    Trace.info("Compat", "prepare " + name + " config from server: updated(" + newETag + ")");
                } else {
                    Trace.info("Compat", "prepare " + name + " config from server: flush error");
                }
            } else if (code == 304) { // not modified, update last modify
                // Setting the file time to now restarts the maxAge interval without rewriting the
                // content.
                cacheFile.setLastModified(System.currentTimeMillis());
                Trace.info("Compat", "prepare " + name + " config from server: unmodified");
            } else {
                // Other status codes are only logged, so the next start decides again from the
                // same cache age and version.
                Trace.info("Compat", "prepare " + name + " config from server: http error code " + code);
            }
        } catch (Exception e) {
            Trace.error("Compat", "prepare " + name + " config from server: " + e.getMessage());
        } finally {
            IoUtils.closeQuietly(oosCache);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
