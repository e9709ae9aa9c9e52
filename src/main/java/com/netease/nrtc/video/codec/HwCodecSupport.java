/*
 * Finds a usable hardware video decoder and decides whether hardware H.264 decoding is allowed.
 * findHwDecoder checks three things in order: a decoder name and color forced through
 * FeatureFlags, a model blacklist flag for H.264, and finally a scan of the platform codec list.
 * In the scan, a decoder supporting the mime is accepted by name prefix (or exact forced name) and
 * by color format. isHwH264Available runs that scan for video/avc with the built-in prefixes.
 * isH264DecodingAllowed combines it with a static set of disabled mimes toggled by
 * disableH264Decoding and enableH264Decoding.
 */
package com.netease.nrtc.video.codec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.netease.nrtc.compat.FeatureFlags;
import com.netease.nrtc.compat.FeatureKeys;
import com.netease.nrtc.base.ArrayUtils;
import com.netease.nrtc.base.DeviceUtils2.BuildVersion;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class HwCodecSupport extends MediaCodecHelper {

    /**
     * Mime types switched off at runtime; only video/avc is added or removed here. The set is
     * static, so the setting applies process-wide.
     */
    private static Set<String> disabledDecoderMimes = new HashSet<>();

    // Name prefixes of accepted HW decoders.
    static final String[] vendorPrefixes = { "OMX.qcom.", "OMX.Exynos.", "OMX.hisi." };

    /**
     * Accepted decoder color formats in order of preference. Because the outer loop below walks
     * this list, the first entry the decoder supports wins, whatever order the decoder lists its
     * formats in.
     */
    static final List<Integer> decoderColorFormats = Arrays.asList(new Integer[]{19, 21, 2141391872, 2141391873,
            2141391874, 2141391875, 2141391876});

    static final class DecoderInfo {
        final String decoderName;
        final int colorFormat;

        DecoderInfo(String decoderName, int colorFormat) {
            this.decoderName = decoderName;
            this.colorFormat = colorFormat;
        }
    }

    // Returns the HW decoder for the mime type, or null if none is usable.
    static DecoderInfo findHwDecoder(String mime, String[] hwCodecPrefixes) {
        // Returns null below API 19.
        if (!BuildVersion.isAtLeast(19)) {
            return null;
        }
        Trace.info("VideoHwDecoderHelper", "Trying to find HW decoder for mime " + mime);
        // When both a name and a color are forced, they are returned without consulting the codec
        // list. A name alone becomes an exact-match filter in the scan, and a color alone replaces
        // the preference list.
        String compatCodecName = FeatureFlags.getValue(FeatureKeys.COMPAT_DECODER_NAME);
        int compatColor = FeatureFlags.getInt(FeatureKeys.COMPAT_DECODER_COLOR, -1);
        if (StringUtils.isNotEmpty(compatCodecName) && compatColor != -1) {
            Trace.info("VideoHwDecoderHelper", "Found compat decoder " + compatCodecName + ". Color: 0x" +
                    Integer.toHexString(compatColor));
            return (new DecoderInfo(compatCodecName, compatColor));
        }
        // This check comes after the forced-decoder return, so a fully forced decoder bypasses the
        // blacklist.
        if (mime.equals("video/avc") && FeatureFlags.isEnabled(FeatureKeys.BLACKLIST_H264_DECODER)) {
            Trace.info("VideoHwDecoderHelper", "Model: " + Build.MODEL + " has black listed H.264 decoder.");
            return null;
        }
        MediaCodecInfo[] codecInfos = null;
        // From Lollipop the regular codec list is used. Older releases enumerate by index, and an
        // index whose lookup throws leaves a null entry that is skipped below.
        if (BuildVersion.isAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            codecInfos = (new MediaCodecList(MediaCodecList.REGULAR_CODECS)).getCodecInfos();
        } else {
            codecInfos = new MediaCodecInfo[MediaCodecList.getCodecCount()];
            for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
                try {
                    codecInfos[i] = MediaCodecList.getCodecInfoAt(i);
                } catch (IllegalArgumentException e) {
                    Trace.error("VideoHwDecoderHelper", "Cannot retrieve decoder codec info " + e);
                }
            }
        }
        if (codecInfos == null) {
            Trace.info("VideoHwDecoderHelper", "Cannot retrieve decoder codec info.");
            return null;
        }

        // The first decoder in platform order that passes every filter is returned; encoders are
        // skipped.
        for (MediaCodecInfo info : codecInfos) {
            if (info == null || info.isEncoder()) {
                continue;
            }
            String name = null;
            for (String mimeType : info.getSupportedTypes()) {
                if (mimeType.equals(mime)) {
                    name = info.getName();
                    break;
                }
            }
            if (name == null) {
                continue;  // No HW support in this codec; try the next one.
            }
            Trace.info("VideoHwDecoderHelper", "Found candidate decoder " + name);

            // Check if this is supported HW decoder.
            if (!StringUtils.isNotEmpty(compatCodecName)) {
                // Without a forced name, the decoder name must start with one of hwCodecPrefixes.
                boolean matchedCodec = false;
                for (String hwCodecPrefix : hwCodecPrefixes) {
                    if (name.startsWith(hwCodecPrefix)) {
                        matchedCodec = true;
                        break;
                    }
                }
                if (!matchedCodec) {
                    continue;
                }
            } else if(!compatCodecName.equals(name)) {
                continue;
            }

            // Check if codec supports one of the accepted color formats.
            MediaCodecInfo.CodecCapabilities capabilities = null;
            try {
                // If capabilities cannot be read for this mime, that codec is skipped rather than
                // aborting the search.
                capabilities = info.getCapabilitiesForType(mime);
            } catch (IllegalArgumentException e) {
                Trace.error("VideoHwDecoderHelper", "Cannot retrieve decoder capabilities " + e);
                continue;
            }

            for (int colorFormat : capabilities.colorFormats) {
                Trace.debug("VideoHwDecoderHelper", "   Color: 0x" + Integer.toHexString(colorFormat));
            }
            // With a forced color, a decoder is accepted only if it lists that exact format, and
            // there is no fallback to the preference list.
            if (compatColor != -1) {
                if (ArrayUtils.containsInt(capabilities.colorFormats, compatColor)) {
                    Trace.info("VideoHwDecoderHelper", "Found target decoder " + name +
                            ". Compat Color: 0x" + Integer.toHexString(compatColor));
                    return new DecoderInfo(name, compatColor);
                }
                continue;
            }
            for (int supportedColorFormat : decoderColorFormats) {
                for (int codecColorFormat : capabilities.colorFormats) {
                    if (codecColorFormat == supportedColorFormat) {
                        Trace.info("VideoHwDecoderHelper", "Found target decoder " + name +
                                ". Color: 0x" +  Integer.toHexString(codecColorFormat));
                        return new DecoderInfo(name, codecColorFormat);
                    }
                }
            }
        }
        Trace.info("VideoHwDecoderHelper", "No HW decoder found for mime " + mime);
        return null;  // No HW decoder.
    }

    /**
     * Runs a full scan on every call and ignores the disabled set.
     */
    public static boolean isHwH264Available() {
        if (findHwDecoder("video/avc", vendorPrefixes) != null) {
            return true;
        }
        return false;
    }

    public static void disableH264Decoding() {
        Trace.info("VideoHwDecoderHelper", "HW H264 decoding is disabled");
        disabledDecoderMimes.add("video/avc");
    }

    public static void enableH264Decoding() {
        disabledDecoderMimes.remove("video/avc");
    }

    /**
     * False when video/avc has been disabled; otherwise the result of a fresh hardware scan.
     */
    public static boolean isH264DecodingAllowed() {
        if (disabledDecoderMimes.contains("video/avc") || !isHwH264Available()) {
            return false;
        }
        return true;
    }
}
