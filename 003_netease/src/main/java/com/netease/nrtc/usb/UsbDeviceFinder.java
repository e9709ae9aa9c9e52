/*
 * Picks the first USB device that looks like a video-class camera, from either the Android
 * UsbManager device list or the entries ProcUsbReader returns. Each finder reads its source once,
 * in its constructor, and keeps that snapshot; find and count work only from it, so devices
 * plugged in later need a new finder. A failed read is printed and leaves the snapshot null, which
 * count reports as zero and find as null. find builds its UsbDeviceRef from the UsbDevice itself
 * or from the entry's vendor and product ids.
 */
package com.netease.nrtc.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.netease.nrtc.internal.usb.proc.ProcUsbReader;
import com.netease.nrtc.internal.usb.proc.UsbDeviceInfo;

import java.util.HashMap;
import java.util.Map;

public abstract class UsbDeviceFinder {
    abstract UsbDeviceRef find();

    abstract int count();

    public static class UsbManagerFinder extends UsbDeviceFinder {
        private final HashMap<String, UsbDevice> devices;

        public UsbManagerFinder(Context context) {
            // getSystemService may give null and getDeviceList is guarded too, so the finder still
            // builds with no device list.
            UsbManager um = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> list = null;
            try {
                list = um != null ? um.getDeviceList() : null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            devices = list;
        }

        @Override
        UsbDeviceRef find() {
            // count() doubles as the null check, so the loop below never sees a null map.
            if (count() == 0) {
                return null;
            }
            // HashMap order is unspecified, so when several cameras are attached which one is
            // returned is not fixed.
            for (UsbDevice device : devices.values()) {
                if (hasVideoInterface(device)) {
                    return new UsbDeviceRef(device);
                }
            }
            return null;
        }

        @Override
        int count() {
            return devices != null ? devices.size() : 0;
        }

        private boolean hasVideoInterface(UsbDevice device) {
            int deviceClass = device.getDeviceClass();
            // Devices whose device-level class is neither misc nor video are rejected before any
            // interface is looked at.
            if (deviceClass != UsbConstants.USB_CLASS_MISC && deviceClass != UsbConstants.USB_CLASS_VIDEO) {
                return false;
            }
            int interfaceCount = device.getInterfaceCount();
            for (int i = 0; i < interfaceCount; i++) {
                UsbInterface uInf = device.getInterface(i);
                int codeInf = uInf.getInterfaceClass();
                if (codeInf == UsbConstants.USB_CLASS_VIDEO) {
                    return true;
                }
            }
            return false;
        }
    }

    public static class SysfsFinder extends UsbDeviceFinder {
        private final Map<String, UsbDeviceInfo> entries;

        public SysfsFinder() {
            ProcUsbReader reader = new ProcUsbReader();
            Map<String, UsbDeviceInfo> out = null;
            try {
                out = reader.readDevices();
            } catch (Exception e) {
                e.printStackTrace();
            }
            entries = out;
        }

        @Override
        UsbDeviceRef find() {
            if (count() == 0) {
                return null;
            }
            for (UsbDeviceInfo device : entries.values()) {
                if (isVideoEntry(device)) {
                    return new UsbDeviceRef(device.getVendorId(), device.getProductId());
                }
            }
            return null;
        }

        @Override
        int count() {
            return entries != null ? entries.size() : 0;
        }

        private boolean isVideoEntry(UsbDeviceInfo entry) {
            // class and subclass are stored as hex strings
            String cls = entry.getDeviceClass();
            String sub = entry.getDeviceSubClass();
            int code, codeSub;
            try {
                // A null, empty or non-hex string makes parseInt throw; only this entry is then
                // skipped, and the search goes on.
                code = Integer.parseInt(cls, 16);
                codeSub = Integer.parseInt(sub, 16);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            boolean ret = code == UsbConstants.USB_CLASS_MISC || code == UsbConstants.USB_CLASS_VIDEO;
            if (!ret) {
                return false;
            } else {
                // Only class misc or video with subclass 2 matches; unlike UsbManagerFinder, no
                // interfaces are examined here.
                return codeSub == 2;
            }
        }
    }
}
