package com.netease.nrtc.usb.sysfs;

/**
 * Vendor and product names for the devices UsbSysfsScanner finds. The scan reads names from each
 * device's own attribute files, so the cache starts, and stays, empty.
 */
public final class DeviceNameCache {
}
