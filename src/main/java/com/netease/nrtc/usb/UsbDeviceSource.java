/*
 * Finds a USB video device by one of two routes behind a shared findDevice/getDeviceCount
 * contract. UsbManagerSource takes the Android UsbManager device list and checks each device's
 * class and interfaces. SysfsDeviceSource walks the sysfs USB device directories itself, reads
 * their attributes with SysfsAttributeReader, and keeps the results as SysfsUsbDevice objects in a
 * UsbSysfsScanner map. Both take their device set once in the constructor, so an existing instance
 * does not see later plugging or unplugging. Both return the first match as a UsbDeviceInfo, or
 * null.
 */
package com.netease.nrtc.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.netease.nrtc.usb.sysfs.SysfsAttribute;
import com.netease.nrtc.usb.sysfs.SysfsFiles.SysfsAttributeReader;
import com.netease.nrtc.usb.sysfs.SysfsUsbDevice;
import com.netease.nrtc.usb.sysfs.SysfsUsbDevice.SysfsDeviceProperties;
import com.netease.nrtc.usb.sysfs.UsbSysfsScanner;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class UsbDeviceSource {
    /**
     * 获取一个 UsbDeviceInfo 实例，如果为 null － 说明没有可用的 视频 usb 设备
     */
    public abstract UsbDeviceInfo findDevice();

    /**
     * 获取 usb device list 实例的大小
     */
    public abstract int getDeviceCount();


    public static final class UsbManagerSource extends UsbDeviceSource {
        /**
         * Null when the USB service is unavailable. getDeviceCount then reports 0, and findDevice
         * checks that count before iterating, which keeps it from touching the null map.
         */
        private final HashMap<String, UsbDevice> devices;

        public UsbManagerSource(Context context) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            devices = usbManager != null ? usbManager.getDeviceList() : null;
        }

        @Override
        public UsbDeviceInfo findDevice() {
            if (getDeviceCount() == 0) {
                return null;
            }
            // HashMap iteration order is unspecified, so when several video devices are attached,
            // which one is returned is not fixed.
            for (final UsbDevice device : devices.values()) {
                if (matchDevice(device)) {
                    return new UsbDeviceInfo(device);
                }
            }
            return null;
        }


        @Override
        public int getDeviceCount() {
            return devices != null ? devices.size() : 0;
        }

        private boolean matchDevice(final UsbDevice usbDevice) {
            boolean matched = false;
            int deviceClass = usbDevice.getDeviceClass();
            /**
             * 要么是miscellaneous
             *
             * */
            if (deviceClass == UsbConstants.USB_CLASS_MISC || deviceClass == UsbConstants.USB_CLASS_VIDEO) {
                int count = usbDevice.getInterfaceCount();
                for (int i = 0; i < count; i++) {
                    if (usbDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                        matched = true;
                        break;
                    }
                }
            }

            return matched;
        }
    }


    public static final class SysfsDeviceSource extends UsbDeviceSource {
        private final Map<String, SysfsUsbDevice> devices;

        public SysfsDeviceSource() {
            UsbSysfsScanner scanner = new UsbSysfsScanner();
            // If the scan throws, this stays null, leaving devices null and the count at 0.
            Map map = null;
            try {
                // 扫描 sysfs 下的 usb 设备目录，读取各设备的属性
                scanner.devices.clear();
                File base = new File(scanner.rootPath);
                File[] children;
                // A missing or unlistable root directory gives an empty child list, so the map
                // ends up empty rather than the scan failing.
                if (base.exists() && base.isDirectory() && base.listFiles() != null) {
                    children = base.listFiles();
                } else {
                    children = new File[0];
                }

                int len = children.length;

                for (int i = 0; i < len; i++) {
                    File f = children[i];
                    if (f.exists() && f.isDirectory() && !".".equals(f.getName()) && !"..".equals(f.getName())) {
                        f = f.getAbsoluteFile();
                        // The trailing separator is required because SysfsAttributeReader joins
                        // this path and the attribute file name by plain concatenation.
                        String path = f.getAbsolutePath() + File.separator;
                        SysfsUsbDevice usbDevice = null;
                        SysfsAttributeReader reader = new SysfsAttributeReader(path);
                        String busNumber = reader.readAttribute(SysfsAttribute.BUS_NUMBER);
                        String deviceNumber = reader.readAttribute(SysfsAttribute.DEVICE_NUMBER);
                        // readAttribute returns "" for a missing file, so directories that lack a
                        // bus number or a device number are skipped.
                        if (busNumber.isEmpty() || deviceNumber.isEmpty()) {
                            continue;
                        }

                        SysfsDeviceProperties props = new SysfsDeviceProperties();
                        props.path = path;
                        props.busNumber = busNumber;
                        props.deviceNumber = deviceNumber;
                        props.deviceClass = reader.readAttribute(SysfsAttribute.DEVICE_CLASS);
                        props.deviceProtocol = reader.readAttribute(SysfsAttribute.DEVICE_PROTOCOL);
                        props.deviceSubClass = reader.readAttribute(SysfsAttribute.DEVICE_SUBCLASS);
                        props.maxPower = reader.readAttribute(SysfsAttribute.MAX_POWER);
                        props.pid = reader.readAttribute(SysfsAttribute.PID);
                        props.product = reader.readAttribute(SysfsAttribute.PRODUCT);
                        props.manufacturer = reader.readAttribute(SysfsAttribute.MANUFACTURER);
                        props.serial = reader.readAttribute(SysfsAttribute.SERIAL);
                        props.speed = reader.readAttribute(SysfsAttribute.SPEED);
                        props.vid = reader.readAttribute(SysfsAttribute.VID);
                        props.version = reader.readAttribute(SysfsAttribute.VERSION);
                        usbDevice = new SysfsUsbDevice(props, null);
                        if (usbDevice != null) {
                            String name = f.getName();
                            // Devices are keyed by their directory name under the root.
                            scanner.devices.put(name, usbDevice);
                        }
                    }
                }
                // The unmodifiable view is backed by the scanner's map, and that scanner is local
                // to this constructor, so nothing changes the map afterwards.
                map = Collections.unmodifiableMap(scanner.devices);
            } catch (Exception e) {
                e.printStackTrace();
            }
            devices = map;
        }

        @Override
        public UsbDeviceInfo findDevice() {
            if (getDeviceCount() == 0) {
                return null;
            }
            for (final SysfsUsbDevice usbDevice : devices.values()) {
                if (SysfsDeviceSource.isVideoDevice(usbDevice)) {
                    return new UsbDeviceInfo(usbDevice.getVid(), usbDevice.getPid());
                }
            }
            return null;
        }

        @Override
        public int getDeviceCount() {
            return devices != null ? devices.size() : 0;
        }

        private static boolean isVideoDevice(SysfsUsbDevice device) {
            // Both values come from sysfs as text and are parsed as hex below.
            String cls = device.getServiceClass();
            String subCls = device.getDeviceSubClass();

            int devClass;
            int devSubClass;
            try {
                // Example: class "0e" parses to 14, which is USB_CLASS_VIDEO, and "ef" parses to
                // 239, which is USB_CLASS_MISC; either one matches only when the subclass is also
                // 0x02. An empty or malformed string throws, and the device is then treated as not
                // video.
                devClass = Integer.parseInt(cls, 16);
                devSubClass = Integer.parseInt(subCls, 16);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            /**
             * @link UsbConstants.USB_CLASS_VIDEO
             * @link UsbConstants.USB_CLASS_MISC
             */
            return (devClass == UsbConstants.USB_CLASS_VIDEO || devClass == UsbConstants.USB_CLASS_MISC) &&
                    devSubClass == 0x02;
        }
    }
}
