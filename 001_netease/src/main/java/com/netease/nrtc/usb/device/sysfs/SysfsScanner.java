/*
 * Walks the sysfs USB devices directory and maps each child device directory's name to the entry
 * parsed from it. Each getEntries call rescans, using SysfsDirectoryFilter to list and select
 * directories and SysfsEntryReader to parse them.
 */
package com.netease.nrtc.usb.device.sysfs;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SysfsScanner {

    private final HashMap<String, UsbDeviceEntry> entries;
    private final SysfsEntryReader reader;
    private final SysfsDirectoryFilter filter;
    private final String rootPath;

    public SysfsScanner() {
        this("/sys/bus/usb/devices/");
    }

    public SysfsScanner(final String rootPath) {
        this.rootPath = rootPath;
        entries = new HashMap<>();
        reader = new SysfsEntryReader();
        filter = new SysfsDirectoryFilter();
    }

    /**
     * The returned map is a read-only view of the shared field, so a later getEntries call clears
     * and refills what earlier callers hold.
     */
    public Map<String, UsbDeviceEntry> getEntries() {
        scan(rootPath);
        return Collections.unmodifiableMap(entries);
    }

    private void scan(final String usbDevicesPath) {
        entries.clear();
        final File f = new File(usbDevicesPath);
        final File[] filesInUsbDevice = filter.listChildren(f);
        for (final File entry : filesInUsbDevice) {
            if (filter.isDeviceDirectory(entry)) {
                final UsbDeviceEntry usbDeviceEntry = reader.readEntry(entry.getAbsoluteFile());
                if (usbDeviceEntry != null) {
                    final String key = entry.getName();
                    entries.put(key, usbDeviceEntry);
                }
            }
        }
    }
}
