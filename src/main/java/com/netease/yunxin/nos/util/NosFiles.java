package com.netease.yunxin.nos.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File helpers of the NOS SDK.
 */
public class NosFiles {

    /**
     * The folder the SDK writes its temporary zips to, made if missing.
     */
    public static String zipDir(Context context) {
        File dir = new File(context.getCacheDir(), "nos");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * Zips the files, each under its own name, into zipPath.
     */
    public static void zip(List<String> filePaths, String zipPath) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
            byte[] buf = new byte[8192];
            for (String path : filePaths) {
                File file = new File(path);
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                }
                out.closeEntry();
            }
        }
    }
}
