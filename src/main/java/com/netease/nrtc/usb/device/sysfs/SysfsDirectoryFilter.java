/*
 * Lists and selects child directories for the sysfs scan.
 */
package com.netease.nrtc.usb.device.sysfs;

import java.io.File;

class SysfsDirectoryFilter {

    public boolean isDeviceDirectory(final File file) {
        if (!file.exists()) {
            return false;
        } else if (!file.isDirectory()) {
            return false;
        } else if (".".equals(file.getName()) || "..".equals(file.getName())) {
            return false;
        }
        return true;
    }

    public File[] listChildren(File file) {
        // Returns an empty array, not null, when the path is missing, is not a directory or cannot
        // be listed, so callers can loop without a null check.
        File[] childFiles = new File[0];
        if (file.exists()
                && file.isDirectory()
                && file.listFiles() != null
        ) {
            childFiles = file.listFiles();
        }
        return childFiles;
    }
}
