/*
 * Static helpers for choosing an Android MediaCodec: listing codec infos, checking a MIME type,
 * picking a color format from a preference list, and creating a codec by name. The int arrays are
 * preference lists for findSupportedColorFormat, and earlier entries win.
 */
package com.netease.nrtc.video.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import com.netease.nrtc.base.ApiLevel;
import com.netease.nrtc.base.Trace;

import java.io.IOException;

class MediaCodecHelper {

    static final int[] colorFormatsFull = new int[]{19, 21, 2141391872, 2141391873, 2141391874, 2141391875, 2141391876};

    static final int[] colorFormatsBasic = new int[]{19, 21, 2141391872, 2141391876};

    static final int[] surfaceColorFormat = new int[]{2130708361};

    /**
     * Returns null instead of throwing when the name is unknown or creation fails, so callers must
     * check for null.
     */
    static MediaCodec createCodecByName(String codecName) {
        try {
            return MediaCodec.createByCodecName(codecName);
        } catch (IOException | IllegalArgumentException e) {
            Trace.error("MediaCodecHelper", "Cannot create media codec " + codecName);
            return null;
        }
    }

    /**
     * The outer loop walks the preference list, so the result is the first preferred format the
     * codec supports, not the first one the codec lists; null means there is no overlap. Example:
     * sources {19, 21} and codec formats {21, 19} give 19.
     */
    static Integer findSupportedColorFormat(int[] sources, MediaCodecInfo.CodecCapabilities capabilities) {
        for (int source : sources) {
            int supportColor;
            int[] colorFormats = capabilities.colorFormats;
            int count = colorFormats.length;
            for (int i = 0; i < count; ++i) {
                if ((supportColor = colorFormats[i]) == source) {
                    return supportColor;
                }
            }
        }
        return null;
    }

    static boolean supportsMimeType(MediaCodecInfo info, CodecSpec codecSpec) {
        for (String type : info.getSupportedTypes()) {
            if (codecSpec.mimeType().equals(type)) {
                return true;
            }
        }
        return false;
    }

    static MediaCodecInfo[] getCodecInfos() {
        if (ApiLevel.atLeast(21)) {
            return new MediaCodecList(0).getCodecInfos();
        }
        // Before API 21 the array is filled by index, and an entry whose lookup throws stays null,
        // so callers must skip null elements.
        MediaCodecInfo[] infos = new MediaCodecInfo[MediaCodecList.getCodecCount()];
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            try {
                infos[i] = MediaCodecList.getCodecInfoAt(i);
            } catch (IllegalArgumentException e) {
                Trace.error("MediaCodecHelper", "Cannot retrieve decoder codec info " + e);
            }
        }
        return infos;
    }

}
