/*
 * Loads the "default" section of a local config file into defaults, once, from the constructor.
 * The parsed map is cached as a serialized file named key + "_config" beside the source, holding
 * the source's modification time followed by the map. The cache replaces parsing only while that
 * time still matches the source. A stale or corrupt cache leads to a fresh parse and a rewrite.
 * Extras are never filled here.
 */
package com.netease.nrtc.compat;

import android.os.SystemClock;

import com.netease.nrtc.base.IoUtils;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.config.parser.CompatParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

public class FileCompatItem extends CompatItem {

    private final String name;

    private final String path;

    private final CompatParser parser;

    FileCompatItem(String path, CompatInfo info) {
        super(info);
        this.path = path;
        this.parser = info.parser;
        this.name = info.key;
        prepareFromFile();
    }

    public void prepareFromFile() {
        // A missing parser or a blank path returns with defaults left empty.
        if (parser == null) {
            Trace.error("Compat", "prepare " + name + " config error: no parser!");
            return;
        }
        if (StringUtils.isBlank(path)) {
            Trace.error("Compat", "prepare " + name + " config error: file path is blank!");
            return;
        }

        Map<String, Map<String, Object>> config = null;
        long start = SystemClock.elapsedRealtime();
        File configFile = new File(path);
        // The source must be a readable regular file even when a cache exists, because its
        // timestamp decides whether the cache is valid.
        if (configFile.exists() && configFile.isFile() && configFile.canRead()) {
            File cacheDir = configFile.getParentFile();
            File cacheConfigFile = new File(cacheDir, name + "_config");
            if (cacheConfigFile.exists() && cacheConfigFile.isFile() && cacheConfigFile.canRead()) {
                ObjectInputStream ois = null;
                try {
                    ois = new ObjectInputStream(new FileInputStream(cacheConfigFile));
                    // The read order must mirror the writer below: the long timestamp first, then
                    // the map object.
                    long lastModify = ois.readLong();
                    // the cache is only used while it matches the config file's modification time
                    if (configFile.lastModified() == lastModify) {
                        config = (Map<String, Map<String, Object>>) ois.readObject();
                        if (config != null) {
                            Map<String, Object> d = config.get("default");
                            if (d != null) {
                                addItems(d, false);
                            }
                        }
                        Trace.info("Compat", "prepare " + name + " config from cache used " + (SystemClock.elapsedRealtime() - start) + " ms");
                        return;
                    }
                } catch (IOException | ClassNotFoundException e) {
                    cacheConfigFile.delete();
                    Trace.error("Compat", "prepare " + name + " config from cache error: exception " + e.getMessage());
                } finally {
                    IoUtils.closeQuietly(ois);
                }
            }
            ObjectOutputStream oos = null;
            try {
                config = parser.parseFile(path);
                if (config != null) {
                    Map<String, Object> d = config.get("default");
                    if (d != null) {
                        addItems(d, false);
                    }
                }
                if (cacheConfigFile.exists()) {
                    cacheConfigFile.delete();
                }
                oos = new ObjectOutputStream(new FileOutputStream(cacheConfigFile));
                // Stores the source's modification time at parse time, so any later edit to the
                // source changes its time and invalidates this cache.
                oos.writeLong(configFile.lastModified());
                oos.writeObject(config);
                oos.flush();
                Trace.info("Compat", "prepare " + name + " config from file used " + (SystemClock.elapsedRealtime() - start) + " ms");
            } catch (IOException e) {
                Trace.error("Compat", "prepare " + name + " config from file error: " + e.getMessage());
            } finally {
                IoUtils.closeQuietly(oos);
            }
        } else {
            Trace.error("Compat", "prepare " + name + " config error: file error!");
        }
    }
}
