/*
 * Static helpers for locating Android MediaCodec components: listing codec infos, creating a codec
 * by name, and matching a codec's capabilities against preferred color formats and a codec type's
 * MIME string. The color-format arrays are priority lists that findColorFormat reads in order.
 */
package com.netease.nrtc.video.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import com.netease.nrtc.base.DeviceUtils2;
import com.netease.nrtc.base.Trace;

import java.io.IOException;

class MediaCodecHelper {
    // Common color formats
    static final int[] supportedColorFormats = {
            19,
            21,
            2141391872,
            47,
            2141391873,
            2141391874,
            2141391875,
            2141391876
    };

    // Color formats accepted for byte buffer input
    static final int[] compatColorFormats = {
            19,
            21,
            2141391872,
            2141391876
    };

    static final int[] surfaceColorFormats = {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
    };

    /**
     * Returns null instead of throwing when the name is unknown or creation fails, so callers must
     * null-check the result.
     */
    static MediaCodec createCodec(String codecName) {
        try {
            return MediaCodec.createByCodecName(codecName);
        } catch (IOException | IllegalArgumentException e) {
            Trace.logError("MediaCodecHelper", "Cannot create media codec " + codecName);
            return null;
        }
    }

    static MediaCodecInfo[] listCodecInfos() {
        MediaCodecInfo[] codecInfos;
        if (DeviceUtils2.isAtLeastLollipop()) {
            codecInfos = (new MediaCodecList(MediaCodecList.REGULAR_CODECS)).getCodecInfos();
        } else {
            // Before Lollipop the array is sized up front and filled by index, and a slot whose
            // lookup throws stays null, so callers have to skip null entries.
            codecInfos = new MediaCodecInfo[MediaCodecList.getCodecCount()];
            for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
                try {
                    codecInfos[i] = MediaCodecList.getCodecInfoAt(i);
                } catch (IllegalArgumentException e) {
                    Trace.logError("MediaCodecHelper", "Cannot retrieve decoder codec info " + e);
                }
            }
        }
        return codecInfos;
    }

    static Integer findColorFormat(final int[] targetColorFormats, final MediaCodecInfo.CodecCapabilities caps) {
        int[] colorFormats = caps.colorFormats;
        // The target list drives the outer loop, so the result is the earliest format in
        // targetColorFormats that the codec offers, whatever order the codec lists them in; null
        // means the two lists share no format.
        for (int format : targetColorFormats) {
            for (int color : colorFormats) {
                if (color == format) {
                    return color;
                }
            }
        }
        return null;
    }

    static boolean supportsMimeType(final MediaCodecInfo info,
                                    final VideoCodecType type) {
        String[] supportedTypes = info.getSupportedTypes();
        for (String supportedType : supportedTypes) {
            // Exact, case-sensitive match against each MIME type the codec reports.
            if (type.mimeType().equals(supportedType)) {
                return true;
            }
        }
        return false;
    }
}
