package com.netease.nrtc.usb.sysfs;

/**
 * The attribute files of one device directory under /sys/bus/usb/devices; each holds one value as
 * text (ids and class codes in hex, e.g. "046d", "ef").
 */
public enum SysfsAttribute {
    BUS_NUMBER("busnum"),
    DEVICE_NUMBER("devnum"),
    DEVICE_CLASS("bDeviceClass"),
    DEVICE_PROTOCOL("bDeviceProtocol"),
    DEVICE_SUBCLASS("bDeviceSubClass"),
    MAX_POWER("bMaxPower"),
    PID("idProduct"),
    PRODUCT("product"),
    MANUFACTURER("manufacturer"),
    SERIAL("serial"),
    SPEED("speed"),
    VID("idVendor"),
    VERSION("version");

    private final String fileName;

    SysfsAttribute(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
