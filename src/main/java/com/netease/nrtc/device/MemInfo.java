package com.netease.nrtc.device;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.IoUtils.StreamUtils;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Total RAM in bytes, read once from /proc/meminfo.
 */
public class MemInfo {
    private static volatile long memTotalBytes = 0;

    public static long getTotalMemory() {
        // Zero means not yet read, so a failed read is retried on the next call.
        if (memTotalBytes != 0)
            return memTotalBytes;
        synchronized(MemInfo.class) {
            if (memTotalBytes != 0)
                return memTotalBytes;
            try {
                FileInputStream fstream = new FileInputStream("/proc/meminfo");
                try {
                    long memTotalKb = findMemValue("MemTotal", fstream);
                    // The file gives kB. For example, "MemTotal: 3912344 kB" becomes 4006240256
                    // bytes.
                    memTotalBytes = memTotalKb * 1024;
                    Trace.i("MemInfo", "RAM:" + memTotalBytes/(1024*1024) + " MB");
                } finally {
                    StreamUtils.closeQuietly(fstream);
                }
            } catch (IOException e) {
                // Ignored.
            }
        }
        return memTotalBytes;
    }

    /**
     * The tag must start a line. Byte 0 counts as a line head because the first line has no
     * preceding newline.
     */
    private static int findMemValue(String srcTag, FileInputStream fis) {
        int i, j;
        // Only the first 1k bytes of the file are searched.
        byte[] mem = new byte[1024];
        try {
            // On end of file r is -1, the loop is skipped and the result is 0.
            int r = fis.read(mem);     // r = bytes read
            for (i = 0; i < r; i++) {
                if (mem[i] == 0x0a || i == 0) {     // if is line head or first byte
                    if (mem[i] == 0x0a) {           // is line head
                        i++;
                    }
                    for (j = i; j < r; j++) {       // match the tag from the line head
                        if (mem[j] != srcTag.charAt(j - i)) {   // if don't match
                            break;
                        }
                        if (j - i == srcTag.length() - 1) {     // if all matched
                            // j is the last tag byte; the value follows on the same line.
                            return parseDigitsAt(mem, j);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch(NumberFormatException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /* parse digits from tag index */
    private static int parseDigitsAt(byte[] mem, int i0) {
        // find next digit
        int i = i0;
        // Stops at the newline, so a line with no digits gives 0.
        while(i < mem.length && mem[i] != 0x0a ) { 
            if( Character.isDigit(mem[i])) { // if find first digit
                i0 = i; // record the start position
                i++;
                while(i < mem.length && Character.isDigit(mem[i])) { // find until non digit
                    i++;
                }
                // Each byte becomes one char with a zero high byte.
                return Integer.parseInt( new String(mem, 0, i0, i-i0) );
            }
            i++;
        }
        return 0;
    }

}
