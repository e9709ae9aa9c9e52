/*
 * Translates between codec name strings and the integer codec types in both directions, and pairs
 * a type with a hardware decode mode in HwCodecSetting. The two switches are inverses for the five
 * known pairs, and any other input maps to -1 or "unknown", so adding a codec means editing both
 * switches.
 */
package com.netease.nrtc.video.codec;

import com.netease.nrtc.video.codecpolicy.VideoCodecPolicy;

public class CodecNameMapper {
    public static int codecNameToType(String str) {
        // A null str throws NullPointerException here, because switching on a String dereferences
        // it.
        switch (str) {
            case "hw_h264":return 4;
            case "ffmpeg":return 2;
            case "openh264":return 1;
            case "x264":return 5;
            case "i420":return 3;
        }
        return -1;
    }

    public static String typeToCodecName(int type) {
        switch (type) {
            case 4: return "hw_h264";
            case 2: return "ffmpeg";
            case 1: return "openh264";
            case 5: return "x264";
            case 3: return "i420";
        }

        return "unknown";
    }


    public static class HwCodecSetting {

        private final int type;
        private final VideoCodecPolicy.HwDecType mode;

        public HwCodecSetting(final int type, final VideoCodecPolicy.HwDecType mode) {
            this.type = type;
            this.mode = mode;
        }

        public HwCodecSetting(final int type) {
            // The mode comes from the type alone: 4 ("hw_h264") gets HW_H264_BUF and every other
            // type gets HW_H264_DISABLE, so isTexture can only be true for a setting built with
            // the two-argument constructor.
            this(type, modeForType(type));
        }

        private static VideoCodecPolicy.HwDecType modeForType(final int type) {
            switch (type) {
                case 4: return VideoCodecPolicy.HwDecType.HW_H264_BUF;
                default:
                    return VideoCodecPolicy.HwDecType.HW_H264_DISABLE;
            }
        }

        public int getType() {
            return type;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            HwCodecSetting that = (HwCodecSetting) o;

            if (type != that.type) return false;
            return mode == that.mode;

        }

        @Override
        public int hashCode() {
            // Uses the same two fields that equals compares, so equal settings hash alike; for
            // example, type 4 with a null mode hashes to 31 * 4 = 124.
            return 31 * type + (mode != null ? mode.hashCode(): 0);
        }

        public boolean isTexture() {
            return mode == VideoCodecPolicy.HwDecType.HW_H264_TEX;
        }

        public boolean matchesType(final int type) {
            return this.type == type;
        }

        public String getName() {
            return typeToCodecName(type);
        }

        public boolean isDisabled() {
            return mode == VideoCodecPolicy.HwDecType.HW_H264_DISABLE;
        }
    }
}
