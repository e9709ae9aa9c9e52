package com.netease.nrtc.base;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FileUtils {
    /**
     * Creates the directory and its parents when missing; fails when the path cannot be a
     * directory.
     */
    public static void ensureDirectory(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create directory " + dir.getAbsolutePath());
        }
    }

    /**
     * Deletes each listed file; a null list or a missing file is skipped.
     */
    public static void deleteFiles(List<String> paths) {
        if (paths == null) {
            return;
        }
        for (String path : paths) {
            if (path != null) {
                new File(path).delete();
            }
        }
    }
}
