package com.netease.nrtc.usb.sysfs;

/**
 * One USB device as its sysfs directory describes it. Values are the attribute files' trimmed
 * text, "" where a file is missing.
 */
public final class SysfsUsbDevice {

    /**
     * The attribute values read from one device directory, filled in by the scan.
     */
    public static final class SysfsDeviceProperties {
        public String path;
        public String busNumber;
        public String deviceNumber;
        public String deviceClass;
        public String deviceProtocol;
        public String deviceSubClass;
        public String maxPower;
        public String pid;
        public String product;
        public String manufacturer;
        public String serial;
        public String speed;
        public String vid;
        public String version;
    }

    private final SysfsDeviceProperties props;

    /**
     * names: the cache that resolves vendor and product names; the scan passes none and reads
     * the names from the device's own attribute files.
     */
    public SysfsUsbDevice(SysfsDeviceProperties props, DeviceNameCache names) {
        this.props = props;
    }

    public String getVid() {
        return props.vid;
    }

    public String getPid() {
        return props.pid;
    }

    /**
     * The device class code (bDeviceClass), e.g. "0e" for video, "ef" for miscellaneous.
     */
    public String getServiceClass() {
        return props.deviceClass;
    }

    public String getDeviceSubClass() {
        return props.deviceSubClass;
    }
}
