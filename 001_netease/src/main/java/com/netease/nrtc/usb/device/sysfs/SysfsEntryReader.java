/*
 * Builds one UsbDeviceEntry from a sysfs device directory by reading each attribute file named by
 * SysfsAttribute under it. readEntry binds a SysfsAttributeReader to the directory path and feeds
 * each attribute's trimmed text into the entry builder. A missing or unreadable attribute comes
 * back as an empty string, not as an error.
 */
package com.netease.nrtc.usb.device.sysfs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

class SysfsEntryReader {

    public UsbDeviceEntry readEntry(final File directory) {

        // The trailing separator matters: readAttribute appends the attribute file name directly
        // to this string.
        String path = directory.getAbsolutePath() + File.separator;

        SysfsAttributeReader reader = new SysfsAttributeReader(path);

        String busNumber = reader.readAttribute(SysfsAttribute.BUS_NUMBER);
        String deviceNumber = reader.readAttribute(SysfsAttribute.DEVICE_NUMBER);

        // Bus and device numbers are the only required attributes. If either is empty the method
        // returns null, which SysfsScanner skips, while the other fields may be empty.
        if (busNumber.isEmpty() || deviceNumber.isEmpty()) {
            return null;
        } else {
            return new UsbDeviceEntry.UsbDeviceEntryBuilder()
                    .withPath(path)
                    .withBusNumber(busNumber)
                    .withDeviceNumber(deviceNumber)
                    .withDeviceClass(reader.readAttribute(SysfsAttribute.DEVICE_CLASS))
                    .withDeviceProtocol(reader.readAttribute(SysfsAttribute.DEVICE_PROTOCOL))
                    .withDeviceSubclass(reader.readAttribute(SysfsAttribute.DEVICE_SUBCLASS))
                    .withMaxPower(reader.readAttribute(SysfsAttribute.MAX_POWER))
                    .withPid(reader.readAttribute(SysfsAttribute.PID))
                    .withProduct(reader.readAttribute(SysfsAttribute.PRODUCT))
                    .withManufacturer(reader.readAttribute(SysfsAttribute.MANUFACTURER))
                    .withSerial(reader.readAttribute(SysfsAttribute.SERIAL))
                    .withSpeed(reader.readAttribute(SysfsAttribute.SPEED))
                    .withVid(reader.readAttribute(SysfsAttribute.VID))
                    .withVersion(reader.readAttribute(SysfsAttribute.VERSION))
                    .build();
        }
    }

    private static class SysfsAttributeReader {
        private final String path;

        SysfsAttributeReader(String path) {
            this.path = path;
        }

        /**
         * Returns the whole file trimmed, so "ef\n" becomes "ef". A missing path, a directory or
         * any read error gives "", because the builder is emptied on the error path; callers test
         * isEmpty, never null.
         */
        private String readAttribute(final SysfsAttribute attribute) {
            final String filePath = path + attribute.getFileName();
            final File f = new File(filePath);

            StringBuilder builder = new StringBuilder(1000);
            BufferedReader reader = null;
            if (f.exists()
                    && !f.isDirectory()
            ) {

                try {
                    reader = new BufferedReader(new FileReader(f));

                    int bufferSize = 1024;
                    char[] buffer = new char[bufferSize];

                    int n;
                    // Reads in 1024-char chunks until read returns -1, appending only the n chars
                    // actually read.
                    for (; (n = reader.read(buffer)) != -1; buffer = new char[bufferSize]) {
                        builder.append(String.valueOf(buffer, 0, n));
                    }
                } catch (FileNotFoundException e) {
                    builder.setLength(0);
                    e.printStackTrace();
                } catch (IOException e) {
                    builder.setLength(0);
                    e.printStackTrace();
                } finally {
                    // Closing in finally releases the file handle on both the success path and the
                    // error paths.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            return builder.toString().trim();
        }
    }
}
