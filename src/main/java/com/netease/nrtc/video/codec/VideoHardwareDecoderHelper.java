/*
 * Picks a hardware MediaCodec decoder for a video codec type and wraps it in a
 * VideoHardwareDecoder. createDecoder maps the codec name to a VideoCodecType and calls
 * findDecoder. On KitKat or newer, findDecoder first tries decoder settings stored in ConfigStore,
 * stops if the config blacklists the type, and otherwise scans the device codec list for a
 * matching decoder. A static set of disabled MIME types, changed by disableH264 and enableH264, is
 * read only by isH264Enabled, so createDecoder ignores it.
 */
package com.netease.nrtc.video.codec;

import android.media.MediaCodecInfo;
import android.os.Build;

import com.netease.nrtc.config.ConfigKey;
import com.netease.nrtc.config.ConfigStore;
import com.netease.nrtc.base.ArrayUtils;
import com.netease.nrtc.base.DeviceUtils2;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.yunxin.base.annotation.Keep;

import java.util.HashSet;
import java.util.Set;

@Keep
public class VideoHardwareDecoderHelper extends MediaCodecHelper {

    /**
     * Holds a chosen decoder's name and color format, plus a slice height that only the stored
     * H264 settings can fill; createDecoder does not pass the slice height on.
     */
    static class DecoderInfo {
        final String name;
        final int colorFormat;
        final Integer sliceHeight;

        DecoderInfo(String name, int colorFormat, Integer sliceHeight) {
            this.name = name;
            this.colorFormat = colorFormat;
            this.sliceHeight = sliceHeight;
        }
    }

    /**
     * Shared static state: adding or removing the H264 MIME type only changes what isH264Enabled
     * reports.
     */
    private static Set<String> disabledMimeTypes = new HashSet<>();

    public static void disableH264() {
        Trace.logInfo("VideoHardwareDecoderHelper", "HW H264 decoding is disabled");
        disabledMimeTypes.add(VideoCodecType.H264.mimeType());
    }

    public static void enableH264() {
        Trace.logInfo("VideoHardwareDecoderHelper", "HW H264 decoding is enabled");
        disabledMimeTypes.remove(VideoCodecType.H264.mimeType());
    }

    public static boolean isH264Supported() {
        // Passes false for surface, so a stored decoder counts only if its stored color format is
        // in supportedColorFormats.
        return findDecoder(VideoCodecType.H264, false) != null;
    }

    public static boolean isH264Enabled() {
        return !disabledMimeTypes.contains(VideoCodecType.H264.mimeType()) && isH264Supported();
    }

    @Keep
    public static VideoHardwareDecoder createDecoder(String codecName, boolean surfaceMode, long nativeContext, long nativeDecoder) {
        // valueOf throws IllegalArgumentException unless codecName exactly matches an enum
        // constant name such as "H264".
        VideoCodecType codecType = VideoCodecType.valueOf(codecName);
        DecoderInfo info = findDecoder(codecType, surfaceMode);
        if (info == null) {
            return null;
        }
        // The decoder gets only the name and color format; any stored slice height is dropped
        // here.
        return new VideoHardwareDecoder(info.name, codecType, info.colorFormat, nativeContext, nativeDecoder);
    }

    private static DecoderInfo findDecoder(VideoCodecType codecType, boolean surface) {
        // Below KitKat, no hardware decoder is ever offered.
        if (!DeviceUtils2.isAtLeastKitKat()) {
            return null;
        }

        // Stored settings win over the blacklist: a stored decoder is returned even when the type
        // is blacklisted.
        DecoderInfo decoder = findCompatDecoder(codecType, surface);
        if (decoder != null) {
            Trace.logInfo("VideoHardwareDecoderHelper", "Found compat decoder " + decoder.name + ". Color: 0x" + Integer.toHexString(decoder.colorFormat) + ". Surface: " + surface);
            return decoder;
        }

        if (isBlacklisted(codecType)) {
            Trace.logInfo("VideoHardwareDecoderHelper", "Model: " + Build.MODEL + " has black listed hw decoder.");
            return null;
        }

        MediaCodecInfo[] codecInfos = listCodecInfos();
        if (codecInfos == null) {
            Trace.logInfo("VideoHardwareDecoderHelper", "Cannot retrieve codec info.");
            return null;
        }

        // The first entry in list order that passes every check is used.
        for (MediaCodecInfo allowed : codecInfos) {
            if (allowed == null) {
                continue;
            }

            if (isEncoderInfo(allowed)) {
                continue;
            }

            DecoderInfo info = createDecoderInfo(allowed, codecType);
            if (info != null) {
                Trace.logInfo("VideoHardwareDecoderHelper", "Found target decoder " + info.name + ". Color: 0x" + Integer.toHexString(info.colorFormat));
                return info;
            }
        }

        return null;
    }

    // Decoder settings taken from the stored compatibility configuration, if any.
    private static DecoderInfo findCompatDecoder(VideoCodecType codecType, boolean surface) {
        String decoderName = null;
        // -1 marks "no stored format"; in surface mode it is not checked and can be returned as
        // is.
        int colorFormat = -1;
        Integer sliceHeight = null;
        // Types other than H264 and H265 leave decoderName null, so null is returned.
        switch (codecType) {
            case H264:
                decoderName = ConfigStore.getObject(ConfigKey.H264_DECODER_NAME);
                colorFormat = ConfigStore.getInt(ConfigKey.H264_DECODER_COLOR_FORMAT, -1);
                sliceHeight = ConfigStore.getObject(ConfigKey.H264_DECODER_SLICE_HEIGHT);
                break;

            case H265: {
                decoderName = ConfigStore.getObject(ConfigKey.H265_DECODER_NAME);
                colorFormat = ConfigStore.getInt(ConfigKey.H265_DECODER_COLOR_FORMAT, -1);
                break;
            }

            default:
                break;
        }

        // Surface mode needs only a non-empty stored name; buffer mode also requires the stored
        // color format to be in supportedColorFormats.
        if (surface) {
            if (StringUtils.isNotEmpty(decoderName)) {
                return new DecoderInfo(decoderName, colorFormat, sliceHeight);
            }
        } else {
            if (StringUtils.isNotEmpty(decoderName) && ArrayUtils.contains(MediaCodecHelper.supportedColorFormats, colorFormat)) {
                return new DecoderInfo(decoderName, colorFormat, sliceHeight);
            }
        }
        return null;
    }

    private static boolean isBlacklisted(VideoCodecType codecType) {
        switch (codecType) {
            case H264:
                return ConfigStore.getBoolean(ConfigKey.H264_DECODER_BLACKLISTED, false);

            // H265 is never blacklisted, so the codec-list scan always runs for it.
            case H265:
            default:
                return false;
        }
    }

    private static boolean isEncoderInfo(MediaCodecInfo info) {
        return info != null && info.isEncoder();
    }

    private static DecoderInfo createDecoderInfo(MediaCodecInfo info, VideoCodecType codecType) {
        if (!supportsMimeType(info, codecType)) {
            return null;
        }
        Integer result = null;
        // getCapabilitiesForType can throw for an unsupported type; the exception is logged and
        // treated as no usable color format.
        try {
            result = findColorFormat(MediaCodecHelper.supportedColorFormats, info.getCapabilitiesForType(codecType.mimeType()));
        } catch (Exception e) {
            Trace.logWarn("VideoHardwareDecoderHelper", "isSupportedCodec failed:" + e);
        }

        if (result == null) {
            return null;
        }

        // Capable decoders are still rejected unless their name has a listed vendor prefix, e.g. a
        // name starting with "OMX.google." fails.
        if (!hasVendorPrefix(info, codecType)) {
            return null;
        }

        return new DecoderInfo(info.getName(), result, null);
    }

    private static boolean hasVendorPrefix(MediaCodecInfo info, VideoCodecType codecType) {
        String name = info.getName();
        switch (codecType) {
            case H264:
                // H264 accepts four vendor prefixes while H265 accepts only two; any other type
                // matches none.
                return name.startsWith("OMX.qcom.") || name.startsWith("OMX.Exynos.") || name.startsWith("OMX.sprd.") || name.startsWith("OMX.hisi.");

            case H265:
                return name.startsWith("OMX.qcom.") || name.startsWith("OMX.hisi.");

            default:
                return false;
        }
    }
}
