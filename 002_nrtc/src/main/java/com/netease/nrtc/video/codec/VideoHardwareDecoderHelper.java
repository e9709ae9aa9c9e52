/*
 * Picks a hardware MediaCodec decoder for a video codec type and builds a VideoHardwareDecoder
 * around it. createDecoder and the support checks all go through findDecoder, which runs four
 * checks in order. It needs KitKat or later, then prefers a decoder name and color format read
 * from configuration, then applies a per-model H.264 blacklist flag. Last, it scans the device
 * codec list for the first decoder whose MIME type, color format and vendor name prefix all match.
 * disabledMimeTypes is static state changed by the enable and disable methods, and only
 * isH264HwEnabled reads it.
 */
package com.netease.nrtc.video.codec;

import android.media.MediaCodecInfo;
import android.os.Build;

import com.netease.nrtc.base.CodecSupport;
import com.netease.nrtc.base.SdkVersion;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.annotation.NativeMember;
import com.netease.nrtc.config.ConfigKeys;
import com.netease.nrtc.config.ConfigReader;

import java.util.HashSet;
import java.util.Set;

@NativeMember
public class VideoHardwareDecoderHelper extends HwCodecCatalog {

    /**
     * Result of a decoder search: the MediaCodec component name and the color format paired with
     * it.
     */
    static class CodecMatch {
        final String name;
        final int colorFormat;

        CodecMatch(String name, int colorFormat) {
            this.name = name;
            this.colorFormat = colorFormat;
        }
    }

    /**
     * MIME types switched off at runtime. createDecoder and isH264HwSupported do not read this
     * set, so disabling changes only what isH264HwEnabled reports.
     */
    private static Set<String> disabledMimeTypes = new HashSet<>();

    // Java 层动态配置硬件视频解码
    public static void disableH264HwDecoding() {
        Trace.info("VideoHardwareDecoderHelper", "HW H264 decoding is disabled");
        disabledMimeTypes.add(VideoCodecType.H264.mimeType());
    }

    public static void enableH264HwDecoding() {
        Trace.info("VideoHardwareDecoderHelper", "HW H264 decoding is enabled");
        disabledMimeTypes.remove(VideoCodecType.H264.mimeType());
    }

    /**
     * Searches with hasTexture false, so a configured compat decoder counts only if its color
     * format passes the CodecSupport check.
     */
    public static boolean isH264HwSupported() {
        return findDecoder(VideoCodecType.H264, false) != null;
    }

    public static boolean isH264HwEnabled() {
        return !disabledMimeTypes.contains(VideoCodecType.H264.mimeType()) && isH264HwSupported();
    }

    @NativeMember
    public static VideoHardwareDecoder createDecoder(String videoCodec, boolean renderOnly, long nativeContext, long traceId) {

        VideoCodecType codecType = VideoCodecType.valueOf(videoCodec);
        CodecMatch match = findDecoder(codecType, renderOnly);
        if (match == null) {
            return null;
        }
        return new VideoHardwareDecoder(match.name, codecType, match.colorFormat, nativeContext, traceId);
    }

    private static CodecMatch findDecoder(VideoCodecType codecType, boolean hasTexture) {
        // Below KitKat no hardware decoder is offered at all.
        if (!SdkVersion.isKitKatOrHigher()) {
            return null;
        }

        // 首先获取compat的硬件编解码器
        CodecMatch compatMatch = findCompatDecoder(codecType, hasTexture);
        if (compatMatch != null) {
            Trace.info("VideoHardwareDecoderHelper", "Found compat decoder " + compatMatch.name + ". Color: 0x" + Integer.toHexString(compatMatch.colorFormat) + ". Surface: " + hasTexture);
            return compatMatch;
        }

        // The blacklist is checked only after the configured decoder, so a decoder named in
        // configuration is still used on a blacklisted model.
        if (isModelBlacklisted(codecType)) {
            Trace.info("VideoHardwareDecoderHelper", "Model: " + Build.MODEL + " has black listed hw decoder.");
            return null;
        }

        MediaCodecInfo[] codecs = listCodecInfos();
        if (codecs == null) {
            Trace.info("VideoHardwareDecoderHelper", "Cannot retrieve codec info.");
            return null;
        }

        // Codec list order decides: the first non-encoder entry that passes matchTargetDecoder
        // wins, and later entries are not examined.
        for (MediaCodecInfo info : codecs) {
            if (info != null && !isEncoderInfo(info)) {
                CodecMatch match = matchTargetDecoder(info, codecType);
                if (match != null) {
                    Trace.info("VideoHardwareDecoderHelper", "Found target decoder " + match.name + ". Color: 0x" + Integer.toHexString(match.colorFormat));
                    return match;
                }
            }
        }

        return null;
    }

    /**
     * With a texture, the configured name alone is enough, and the color format stays -1 when none
     * is configured. Without a texture, the color format must also pass CodecSupport for
     * catalogKey. Codec types other than H264 and H265 read no configuration and leave the name
     * null.
     */
    private static CodecMatch findCompatDecoder(VideoCodecType codecType, boolean hasTexture) {
        String customCodecName = null;
        int customColorFormat = -1;

        switch (codecType) {
            case H264:
                customCodecName = (String) ConfigReader.readObject(ConfigKeys.h264HwDecoderName);
                customColorFormat = ConfigReader.readInt(ConfigKeys.h264HwDecoderColor, -1);
                break;
            case H265:
                customCodecName = (String) ConfigReader.readObject(ConfigKeys.h265HwDecoderName);
                customColorFormat = ConfigReader.readInt(ConfigKeys.h265HwDecoderColor, -1);
                break;
        }

        if (hasTexture) {
            if (StringUtils.isNotEmpty(customCodecName)) {
                return new CodecMatch(customCodecName, customColorFormat);
            }
        } else {
            if (StringUtils.isNotEmpty(customCodecName) && CodecSupport.isColorFormatSupported(catalogKey, customColorFormat)) {
                return new CodecMatch(customCodecName, customColorFormat);
            }
        }
        return null;
    }

    /**
     * Only H.264 has a configurable blacklist flag; every other codec type reports not
     * blacklisted.
     */
    private static boolean isModelBlacklisted(VideoCodecType codecType) {
        switch (codecType) {
            case H264:
                return ConfigReader.readBoolean(ConfigKeys.hwDecoderH264Blacklist, false);
            case H265:
                return false;
            default:
                return false;
        }
    }

    private static boolean isEncoderInfo(MediaCodecInfo info) {
        return info != null && info.isEncoder();
    }

    /**
     * A decoder matches when it handles the codec MIME type, offers a color format that
     * findColorFormat accepts for catalogKey, and has a supported vendor prefix. The returned
     * color format is the one findColorFormat picked.
     */
    private static CodecMatch matchTargetDecoder(MediaCodecInfo info, VideoCodecType codecType) {
        if (!isCodecTypeMatch(info, codecType)) {
            return null;
        }

        // check color format
        MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(codecType.mimeType());
        Integer colorFormat = findColorFormat(catalogKey, capabilities);
        if (colorFormat == null) {
            return null;
        }

        if (!hasSupportedVendorPrefix(info, codecType)) {
            return null;
        }
        return new CodecMatch(info.getName(), colorFormat);
    }

    /**
     * H.264 accepts names starting with either of two OMX vendor prefixes, and H.265 only the
     * first of them. Any other codec type gets false.
     */
    private static boolean hasSupportedVendorPrefix(MediaCodecInfo info, VideoCodecType codecType) {
        String name = info.getName();

        switch (codecType) {
            case H264: {
                return name.startsWith("OMX.qcom.")
                        || name.startsWith("OMX.Exynos.");
            }
            case H265: {
                return name.startsWith("OMX.qcom.");
            }
            default:
                break;
        }
        return false;
    }
}
