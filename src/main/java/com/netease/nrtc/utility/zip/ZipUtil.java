package com.netease.nrtc.utility.zip;

import com.netease.yunxin.nos.util.NosFiles;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Zips log and dump files for upload; the NOS helpers (yunxin.nos.util.NosFiles) write the archive.
 */
public class ZipUtil {

    public static void zip(List<String> filePaths, String zipPath) throws IOException {
        NosFiles.zip(filePaths, zipPath);
    }

    /**
     * Zips the files directly inside dir; sub-folders are left out.
     */
    public static void zip(String dir, String zipPath) throws IOException {
        List<String> paths = new ArrayList<>();
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    paths.add(file.getAbsolutePath());
                }
            }
        }
        zip(paths, zipPath);
    }
}
