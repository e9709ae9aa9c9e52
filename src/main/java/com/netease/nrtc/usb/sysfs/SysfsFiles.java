/*
 * Reads single-value sysfs attribute files as text. A SysfsAttributeReader is bound to one device
 * directory, and each readAttribute call appends the attribute's file name to that directory path,
 * so the path given to the constructor must end with a separator.
 */
package com.netease.nrtc.usb.sysfs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public final class SysfsFiles {

    public static final class SysfsAttributeReader {
        private final String path;

        public SysfsAttributeReader(String path) {
            this.path = path;
        }

        public String readAttribute(SysfsAttribute attribute) {
            String fileName = path + attribute.getFileName();
            File f = new File(fileName);
            StringBuilder stringBuilder = new StringBuilder(1000);
            // A missing file or a directory gives "", never null, which lets callers test isEmpty
            // directly.
            if (f.exists() && !f.isDirectory()) {
                BufferedReader br = null;
                try {
                    br = new BufferedReader(new FileReader(f));
                    char[] buf = new char[1024];
                    // The file is read in 1024-char chunks until end of stream, and only the n
                    // chars actually read are appended.
                    for (int n; (n = br.read(buf)) != -1; buf = new char[1024]) {
                        stringBuilder.append(String.valueOf(buf, 0, n));
                    }
                } catch (FileNotFoundException e) {
                    // On a read error the partial text is discarded, so the caller sees "" instead
                    // of a truncated value.
                    stringBuilder.setLength(0);
                    e.printStackTrace();
                } catch (IOException e) {
                    stringBuilder.setLength(0);
                    e.printStackTrace();
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
            // Trimming drops the trailing newline that sysfs values end with, so "1\n" becomes
            // "1".
            return stringBuilder.toString().trim();
        }
    }

    /**
     * Package-private, so only classes in this package, such as UsbSysfsScanner, can create it.
     */
    SysfsFiles() {
        super();
    }
}
