/*
 * Picks the first attached USB device whose class codes match a fixed set and returns its vendor
 * and product ids, through two interchangeable strategies behind findDevice and getDeviceCount.
 * SysfsDeviceFinder reads the kernel's USB device tree through SysfsScanner, and
 * UsbManagerDeviceFinder asks Android's UsbManager. Each takes its device snapshot once, in the
 * constructor, so a new finder is needed to see devices attached later.
 */
package com.netease.nrtc.usb.device;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.netease.nrtc.usb.device.sysfs.SysfsScanner;
import com.netease.nrtc.usb.device.sysfs.UsbDeviceEntry;

import java.util.HashMap;
import java.util.Map;

public abstract class UsbDeviceFinder {
    abstract UsbDeviceInfo findDevice();

    abstract int getDeviceCount();

    public static class SysfsDeviceFinder extends UsbDeviceFinder {
        private final Map<String, UsbDeviceEntry> entries;

        public SysfsDeviceFinder() {
            SysfsScanner scanner = new SysfsScanner();
            // Stays null if scanning throws; getDeviceCount then reports 0, and findDevice returns
            // null before it touches the map.
            Map<String, UsbDeviceEntry> entries = null;
            try {
                entries = scanner.getEntries();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.entries = entries;
        }

        @Override
        UsbDeviceInfo findDevice() {
            if (getDeviceCount() == 0) {
                return null;
            }
            // Returns the first match in the map's iteration order, which is not fixed when
            // several devices match.
            for (UsbDeviceEntry e : entries.values()) {
                if (isInterestingEntry(e)) {
                    return new UsbDeviceInfo(e.getVid(), e.getPid());
                }
            }
            return null;
        }

        @Override
        int getDeviceCount() {
            return entries != null ? entries.size() : 0;
        }

        /**
         * sysfs class codes are hex text, so "ef" and "02" parse to 239 and 2 and pass, while "0e"
         * with "01" fails on the subclass. Empty or non-hex text throws, and the entry is skipped.
         */
        private boolean isInterestingEntry(UsbDeviceEntry e) {
            String deviceClazz = e.getDeviceClass();
            String deviceSubClass = e.getDeviceSubclass();

            int cls;
            int subCls;
            try {
                cls = Integer.parseInt(deviceClazz, 16);
                subCls = Integer.parseInt(deviceSubClass, 16);
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
            if (cls != 0xEF && cls != 0xE) {
                return false;
            }
            if (subCls != 0x2) {
                return false;
            }
            return true;
        }
    }

    public static class UsbManagerDeviceFinder extends UsbDeviceFinder {
        private final HashMap<String, UsbDevice> devices;

        public UsbManagerDeviceFinder(Context context) {
            final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

            HashMap<String, UsbDevice> devices = null;
            try {
                // A null UsbManager also leaves devices null, which counts as 0.
                devices = usbManager != null ? usbManager.getDeviceList() : null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.devices = devices;
        }

        @Override
        UsbDeviceInfo findDevice() {
            if (getDeviceCount() == 0) {
                return null;
            }

            for (final UsbDevice device : devices.values()) {
                if (!hasAudioInterface(device)) {
                    continue;
                }
                return new UsbDeviceInfo(device);
            }
            return null;
        }

        @Override
        int getDeviceCount() {
            return devices != null ? devices.size() : 0;
        }

        /**
         * A device passes only if its device class is 0xEF or 0x0E and at least one of its
         * interfaces has class 0x0E.
         */
        private boolean hasAudioInterface(final UsbDevice dev) {
            final int klass = dev.getDeviceClass();
            if (klass != 0xEF && klass != 0xE) {
                return false;
            }
            final int count = dev.getInterfaceCount();
            for (int i = 0; i < count; i++) {
                if (dev.getInterface(i).getInterfaceClass() == 0xE) {
                    return true;
                }
            }
            return false;
        }
    }
}
