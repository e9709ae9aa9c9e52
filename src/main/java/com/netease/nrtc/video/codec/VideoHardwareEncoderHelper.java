/*
 * Chooses a hardware video encoder for a codec type, builds a VideoHardwareEncoder from it, and
 * computes an H.264 level from resolution, frame rate and bitrate. findEncoder first tries an
 * encoder named in ConfigStore. Unless config marks the type blacklisted, it then scans the device
 * codec list for the first encoder that supports the MIME type, offers a byte-buffer or surface
 * color format, and has a known vendor name prefix. The static disabled set, toggled by
 * disableH264 and enableH264, is read only by isH264Enabled; createEncoder does not consult it.
 */
package com.netease.nrtc.video.codec;

import android.media.MediaCodecInfo;
import android.os.Build;

import com.netease.nrtc.base.ArrayUtils;
import com.netease.nrtc.base.DeviceUtils2;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.yunxin.base.annotation.Keep;
import com.netease.nrtc.config.ConfigKey;
import com.netease.nrtc.config.ConfigStore;
import com.netease.nrtc.engine.impl.EngineGlobals;
import com.netease.nrtc.video.gl.EglBase14;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Helper class for creating HW encoder, and for querying capabilities and parameters.
 */
@Keep
public class VideoHardwareEncoderHelper extends MediaCodecHelper {
    // max macroblocks per second, max frame size in macroblocks, max dimension in macroblocks,
    // max bitrate (kbps), level
    static int[][] encoderLimitTable = {
            {1485, 99, 28, 64, 1},
            {1485, 99, 28, 128, 2},
            {3000, 396, 56, 192, 4},
            {6000, 396, 56, 384, 8},
            {11880, 396, 56, 768, 16},
            {11880, 396, 56, 2000, 32},
            {19800, 792, 79, 4000, 64},
            {20250, 1620, 113, 4000, 128},
            {40500, 1620, 113, 10000, 256},
            {108000, 3600, 169, 14000, 512},
            {216000, 5120, 202, 20000, 1024},
            {245760, 8192, 256, 20000, 2048},
            {245760, 8192, 256, 50000, 4096},
            {522240, 8704, 263, 50000, 8192},
            {589824, 22080, 420, 135000, 16384},
            {983040, 36864, 543, 240000, 32768},
            {2073600, 36864, 543, 240000, 65536}
    };

    /**
     * Static and shared by all callers; adding H264 twice or removing it when absent has no
     * further effect.
     */
    private static Set<String> disabledMimeTypes = new HashSet<>();

    public static void disableH264() {
        Trace.logInfo("VideoHardwareEncoderHelper", "HW H264 encoding is disabled");
        disabledMimeTypes.add(VideoCodecType.H264.mimeType());
    }

    public static void enableH264() {
        Trace.logInfo("VideoHardwareEncoderHelper", "HW H264 encoding is enabled");
        disabledMimeTypes.remove(VideoCodecType.H264.mimeType());
    }

    /**
     * @return true if a hardware H264 encoder is available on this device
     */
    public static boolean isH264Supported() {
        // Runs the full findEncoder search, config reads and codec scan included, on every call;
        // nothing is cached.
        return findEncoder(VideoCodecType.H264) != null;
    }

    public static boolean isH264Enabled() {
        // The disabled check comes first, so a disabled type short-circuits and skips the codec
        // scan.
        return !disabledMimeTypes.contains(VideoCodecType.H264.mimeType()) && isH264Supported();
    }

    static class CompatEncoderInfo {
        final String codecName;
        final Integer colorFormat;
        final Integer surfaceFormat;
        Map<String, Object> params;

        CompatEncoderInfo(String codecName, Integer colorFormat, Integer surfaceFormat, Map<String, Object> params) {
            this.codecName = codecName;
            this.colorFormat = colorFormat;
            this.params = params;
            this.surfaceFormat = surfaceFormat;
        }

        @Override
        public String toString() {
            // Null formats print as "00" instead of a hex value.
            String colorFormatHex = "00";
            if (colorFormat != null) {
                colorFormatHex = Integer.toHexString(colorFormat);
            }
            String surfaceFormatHex = "00";
            if (surfaceFormat != null) {
                surfaceFormatHex = Integer.toHexString(surfaceFormat);
            }
            String paramString = "{}";
            if (params != null) {
                paramString = params.toString();
            }
            return "Name:" + codecName + ". Color: 0x" + colorFormatHex + ". Surface: 0X" + surfaceFormatHex + ". Params: " + paramString;
        }
    }

    @Keep
    public static VideoHardwareEncoder createEncoder(String type, boolean force, EglBase14.Context ctx, long notifyContext) {
        // Enum valueOf needs the exact constant name, such as "H264"; any other string throws
        // IllegalArgumentException before any lookup.
        VideoCodecType videoCodecType = VideoCodecType.valueOf(type);
        CompatEncoderInfo encoderInfo = findEncoder(videoCodecType);
        if (encoderInfo == null) {
            return null;
        }
        // The vendor workaround flag is set only when the caller forces it and the chosen
        // encoder's name and API level qualify.
        return new VideoHardwareEncoder(encoderInfo.codecName,
                videoCodecType,
                encoderInfo.surfaceFormat,
                encoderInfo.colorFormat,
                null,
                getDefaultFps(videoCodecType),
                force && needsVendorWorkaround(encoderInfo),
                notifyContext,
                ctx);
    }

    private static CompatEncoderInfo findEncoder(final VideoCodecType type) {
        // Below KitKat no hardware encoder is offered, not even a configured one.
        if (!DeviceUtils2.isAtLeastKitKat()) {
            return null;
        }

        // A configured encoder wins outright and also bypasses the blacklist check below.
        final CompatEncoderInfo compatInfo = findCompatEncoder(type);
        if (compatInfo != null) {
            Trace.logInfo("VideoHardwareEncoderHelper", "Found compat encoder " + compatInfo.toString());
            return compatInfo;
        }

        // Skip hardware encoding if it is black listed
        if (isBlacklisted(type)) {
            Trace.logInfo("VideoHardwareEncoderHelper", "Model: " + Build.MODEL + " has black listed hw encoder.");
            return null;
        }

        MediaCodecInfo[] codecInfos = listCodecInfos();
        if (codecInfos == null) {
            Trace.logInfo("VideoHardwareEncoderHelper", "Cannot retrieve codec info.");
            return null;
        }

        // Codecs are tried in platform list order, and the first one that passes every test in
        // buildCompatEncoderInfo is returned.
        for (MediaCodecInfo codecInfo : codecInfos) {
            if (codecInfo == null) {
                continue;
            }

            if (!isEncoder(codecInfo)) {
                continue;
            }

            Trace.logDebug("VideoHardwareEncoderHelper", "Found available encoder " + codecInfo.getName());
            final CompatEncoderInfo encoderInfo = buildCompatEncoderInfo(codecInfo, type);
            if (encoderInfo != null) {
                Trace.logInfo("VideoHardwareEncoderHelper", "Found target encoder " + encoderInfo.toString());
                return encoderInfo;
            }
        }
        return null;
    }

    private static CompatEncoderInfo findCompatEncoder(final VideoCodecType type) {
        String encoderName = null;
        int colorFormat = -1;
        int surfaceFormat = -1;
        // Only H264 reads config keys; for H265 encoderName stays null, so this returns null and
        // the device scan decides.
        switch (type) {
            case H264:
                encoderName = ConfigStore.get(ConfigKey.HW_ENCODER_NAME);
                colorFormat = ConfigStore.getInt(ConfigKey.HW_ENCODER_COLOR_FORMAT, -1);
                surfaceFormat = ConfigStore.getInt(ConfigKey.HW_ENCODER_SURFACE_FORMAT, -1);
                break;
            case H265:
                break;
        }

        if (StringUtils.isNotEmpty(encoderName)) {
            Integer surfaceFormatInteger = null;
            Integer colorFormatInteger = null;

            // A configured format is kept only if it appears in the matching list; if neither
            // format survives, the configured name is ignored.
            if (ArrayUtils.contains(surfaceColorFormats, surfaceFormat)) {
                surfaceFormatInteger = surfaceFormat;
            }

            if (ArrayUtils.contains(compatColorFormats, colorFormat)) {
                colorFormatInteger = colorFormat;
            }

            if (colorFormatInteger != null || surfaceFormatInteger != null) {
                return new CompatEncoderInfo(encoderName, colorFormatInteger, surfaceFormatInteger, Collections.<String, Object>emptyMap());
            }
        }
        return null;
    }

    private static boolean isBlacklisted(final VideoCodecType type) {
        switch (type) {
            case H264:
                return ConfigStore.getBoolean(ConfigKey.HW_ENCODER_BLACKLISTED, false) == true;
            case H265:
                return false;
        }
        return false;
    }

    private static boolean isEncoder(final MediaCodecInfo codecInfo) {
        return codecInfo != null && codecInfo.isEncoder();
    }

    private static CompatEncoderInfo buildCompatEncoderInfo(final MediaCodecInfo codecInfo, final VideoCodecType type) {
        if (!supportsMimeType(codecInfo, type)) {
            return null;
        }

        // Byte-buffer and surface formats are looked up independently, and an encoder needs only
        // one of them to qualify.
        Integer colorFormat = findColorFormat(compatColorFormats, codecInfo.getCapabilitiesForType(type.mimeType()));
        Integer surfaceFormat = findColorFormat(surfaceColorFormats, codecInfo.getCapabilitiesForType(type.mimeType()));

        if (colorFormat == null && surfaceFormat == null) {
            return null;
        }

        // The vendor filter runs after the capability checks, so an encoder with matching formats
        // but any other name prefix is still rejected.
        if (!isKnownVendorEncoder(codecInfo, type)) {
            return null;
        }

        return new CompatEncoderInfo(codecInfo.getName(), colorFormat, surfaceFormat, Collections.<String, Object>emptyMap());
    }

    private static boolean isKnownVendorEncoder(final MediaCodecInfo codecInfo, final VideoCodecType type) {
        String name = codecInfo.getName();
        switch (type) {
            case H264:
                return name.startsWith("OMX.qcom.") ||
                        name.startsWith("OMX.Exynos.") ||
                        name.startsWith("OMX.sprd.") ||
                        name.startsWith("OMX.hisi.");
            case H265:
                return name.startsWith("OMX.qcom.") || name.startsWith("OMX.hisi.");
        }
        return false;
    }

    private static int getDefaultFps(VideoCodecType type) {
        int fps = 20;
        switch (type) {
            case H264:
                // In low-energy mode H264 defaults to 5 fps instead of 20.
                fps = EngineGlobals.lowEnergy ? 5 : 20;
                break;
            case H265:
                fps = 20;
                break;

            default:
                throw new IllegalArgumentException("Unsupported VideoCodecType " + type);
        }
        return fps;
    }

    private static boolean needsVendorWorkaround(final CompatEncoderInfo compatEncoderInfo) {
        String encoderName = compatEncoderInfo.codecName;
        // qcom and hisi need Lollipop and Exynos needs Marshmallow; sprd encoders pass
        // isKnownVendorEncoder but never get the workaround.
        if (DeviceUtils2.isAtLeastLollipop() && encoderName.startsWith("OMX.qcom.")) {
            return true;
        }
        if (DeviceUtils2.isAtLeastMarshmallow() && encoderName.startsWith("OMX.Exynos.")) {
            return true;
        }
        if (DeviceUtils2.isAtLeastLollipop() && encoderName.startsWith("OMX.hisi.")) {
            return true;
        }
        return false;
    }

    /**
     * Computes the H.264 level that fits the given resolution, frame rate and bitrate for the
     * given profile. If no known level fits, 0 is returned.
     *
     * @param fps      frame rate
     * @param bitrate  bits per second
     * @param profile  AVC profile
     */
    static int computeEncoderLevel(int width, int height, int fps, int bitrate, int profile) {
        int i, j;
        switch (profile) {
            case 8: // High
            case 524288: // Constrained High
            {
                // This divisor turns bits per second into the value compared with the table's kbps
                // column: 1000 by default, 1250 for the two High profiles and 3000 for High 10.
                // Higher profiles therefore fit more bitrate into each level; for example,
                // 2,500,000 bps at High gives 2000.
                j = 1250;
                break;
            }
            case 16: // High 10
            {
                j = 3000;
                break;
            }
            default:
                j = 1000;
        }
        i = ceilDiv(bitrate, j);
        // get width and height in blocks
        int widthBlocks = ceilDiv(width, 16);
        int heightBlocks = ceilDiv(height, 16);

        // get macroblocks per second
        int blocksPerSec = widthBlocks * heightBlocks * fps;

        // calculate size compared against this level.
        int levelSize = Math.max(widthBlocks, heightBlocks);
        // Compared column by column with the first four entries of each table row, so this order
        // must match the table's column order.
        int[] level = {blocksPerSec, widthBlocks * heightBlocks, levelSize, i};

        int l = 0;
        // Rows are scanned from the lowest level up, and the first row whose four limits all cover
        // the computed values wins. For example, 640x480 at 30 fps and 1,000,000 bps with a
        // default profile gives {36000, 1200, 40, 1000}; the first fit is the row with 40500, so
        // the result is 256.
        for (int[] table : encoderLimitTable) {
            boolean isFit = true;
            for (int index = 0; index < table.length - 1; index++) {
                if (level[index] > table[index]) {
                    isFit = false;
                    break;
                }
            }
            if (isFit) {
                l = table[table.length - 1];
                break;
            }
        }
        return l;
    }

    /**
     * Rounds up for every sign combination. With a positive divisor a non-negative dividend is
     * raised by divisor − 1 (640/16 becomes 655/16 = 40), while a negative dividend already
     * truncates upward. With a negative divisor only a negative dividend needs the divisor + 1
     * shift (-7/-2 becomes -8/-2 = 4). A zero divisor throws ArithmeticException.
     */
    private static int ceilDiv(int divident, int denormalized) {
        if (denormalized < 0) {
            if (divident < 0) {
                divident += denormalized + 1;
            }
            return (divident / denormalized);
        }
        if (divident >= 0) {
            divident += denormalized - 1;
        }
        return (divident / denormalized);
    }
}
