/*
 * Loads a config file's "default" section into the item's defaults, using a serialized cache
 * stored beside the file. The cache holds the source file's last-modified time followed by the
 * parsed map. It is used only when that time still matches the file, and otherwise the file is
 * parsed again and the cache rewritten. A missing parser, blank path or unreadable file leaves the
 * defaults empty.
 */
package com.netease.nrtc.compat.item;

import android.os.SystemClock;

import com.netease.nrtc.compat.CompatInfo;
import com.netease.nrtc.jsonconfig.ConfigParser;
import com.netease.nrtc.base.IoUtils;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

public final class FileCompatItem extends CompatItem {

    private final String path;
    private final ConfigParser parser;
    private final String name;

    @SuppressWarnings("unchecked")
    FileCompatItem(String path, CompatInfo info) {
        super(info);
        this.path = path;
        this.parser = info.parser;
        this.name = info.key;

        if (parser == null) {
            Trace.error("Compat", "prepare " + name + " config error: no parser!");
            return;
        }

        if (StringUtils.isBlank(path)) {
            Trace.error("Compat", "prepare " + name + " config error: file path is blank!");
            return;
        }

        long start = SystemClock.elapsedRealtime();

        Map<String, Object> values;
        File file = new File(path);
        if (!file.exists() || !file.isFile() || !file.canRead()) {
            Trace.error("Compat", "prepare " + name + " config error: file error!");
            return;
        }

        // The cache sits in the same directory as the source and is named after the info key plus
        // "_config", so two items sharing a key and directory share one cache.
        File cacheFile = new File(file.getParentFile(), name + "_config");
        if (cacheFile.exists() && cacheFile.isFile() && cacheFile.canRead()) {
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(new FileInputStream(cacheFile));
                long timestamp = ois.readLong();
                // The cached map is trusted only when the stored time equals the file's current
                // last-modified time. If not, control falls through and the file is re-parsed.
                if (file.lastModified() == timestamp) {
                    values = (Map<String, Object>) ois.readObject();
                    if (values != null) {
                        Map<String, Object> defaultValues = (Map<String, Object>) values.get("default");
                        if (defaultValues != null) {
                            merge(defaultValues, false);
                        }
                    }

                    Trace.info("Compat", "prepare " + name + " config from cache used " + (
                            SystemClock.elapsedRealtime() - start) + " ms");
                    return;
                }
            } catch (IOException | ClassNotFoundException e) {
                cacheFile.delete();
                Trace.error("Compat", "prepare " + name + " config from cache error: exception " + e
                        .getMessage());
            } finally {
                IoUtils.close(ois);
            }
        }

        ObjectOutputStream oos = null;
        try {
            // Only the "default" sub-map is merged, but the whole parsed map is written to the
            // cache.
            values = (Map<String, Object>) parser.parseFile(path);
            if (values != null) {
                Map<String, Object> defaultValues = (Map<String, Object>) values.get("default");
                if (defaultValues != null) {
                    merge(defaultValues, false);
                }
            }

            if (cacheFile.exists()) {
                cacheFile.delete();
            }
            oos = new ObjectOutputStream(new FileOutputStream(cacheFile));
            // The layout is a long timestamp and then the map object, and it must match the read
            // order above.
            oos.writeLong(file.lastModified());
            oos.writeObject(values);
            oos.flush();

            Trace.info("Compat", "prepare " + name + " config from file used " + (
                    SystemClock.elapsedRealtime() - start) + " ms");
        } catch (IOException e) {
            Trace.error("Compat", "prepare " + name + " config from file error: " + e.getMessage());
        } finally {
            IoUtils.close(oos);
        }
    }
}
