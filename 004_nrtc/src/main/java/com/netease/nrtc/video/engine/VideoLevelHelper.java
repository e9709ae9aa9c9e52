/*
 * Chooses the video encoder type and a quality value from resolution, device performance level,
 * network type and hardware-codec support. getLevelForResolution turns a pixel count into a level
 * from 1 to 7, and getCodecLevel with mapLevelToCodec translates such a level into the value that
 * the other methods return. selectEncoder returns 4 when it takes the hardware path, and
 * isHardwareLevel recognises that value. The static hardwareEncoderFlag, when true, makes
 * selectEncoder and getLevelForDevice enable the hardware encoder helper and rely on its
 * isSupported result instead of their size and network rules.
 */
package com.netease.nrtc.video.engine;

import android.content.Context;

import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.compat2.CompatManager;
import com.netease.nrtc.compat2.ConfigKeys;
import com.netease.nrtc.utility.DeviceUtils;
import com.netease.nrtc.utility.network.NetworkUtils;
import com.netease.nrtc.video.codec.VideoHardwareDecoderHelper;
import com.netease.nrtc.video.codec.VideoHardwareEncoderHelper;

import java.util.concurrent.atomic.AtomicBoolean;

public final class VideoLevelHelper {
    /**
     * When true, this forces the hardware-encoder path in selectEncoder and getLevelForDevice.
     * Both call get() on it, so it must be assigned before either method runs.
     */
    public static AtomicBoolean hardwareEncoderFlag;

    public static AtomicBoolean hardwareDecoderFlag;

    /**
     * 根据分辨率选择一种等级
     *
     * @param w
     * @param h
     * @return
     */
    public static int getLevelForResolution(int w, int h) {
        // Rejects zero or negative areas. Examples: 640x480 gives 307200 and level 4, 1280x720
        // gives 921600 and level 5, 1920x1080 gives 2073600 and level 7, and anything larger falls
        // back to 5.
        Preconditions.checkArgument((w * h) > 0);
        long pixel = w * h;
        if (pixel <= 38400L) {
            return 1;
        } else if (pixel <= 101376L) {
            return 2;
        } else if (pixel <= 153600L) {
            return 3;
        } else if (pixel <= 307200L) {
            return 4;
        } else if (pixel <= 518400L) {
            return 6;
        } else if (pixel <= 921600L) {
            return 5;
        } else if (pixel <= 2073600L) {
            return 7;
        } else {
            return 5;
        }
    }

    /**
     * Levels 1 to 7 map to fixed values (level 4 gives 6, level 7 gives 11). Any other level
     * passes codec through unchanged.
     */
    public static int mapLevelToCodec(int level, int codec) {
        switch (level) {
            case 1:
                return 2;
            case 2:
                return 4;
            case 3:
                return 5;
            case 4:
                return 6;
            case 5:
                return 10;
            case 6:
                return 8;
            case 7:
                return 11;
            default:
                return codec;
        }
    }

    /**
     * 根据等级 获取编解码器呢
     *
     * @param level
     * @return
     */
    private static int getCodecLevel(int level) {
        // The default of 6 covers unknown levels. Because mapLevelToCodec uses the same table, the
        // switch only matters for that default; for example, getCodecLevel(9) returns 6.
        int codec = 6;
        switch (level) {
            case 1:
                codec = 2;
                break;
            case 2:
                codec = 4;
                break;
            case 3:
                codec = 5;
                break;
            case 4:
                codec = 6;
                break;
            case 5:
                codec = 10;
                break;
            case 6:
                codec = 8;
                break;
            case 7:
                codec = 11;
                break;
            default:
                break;
        }
        return mapLevelToCodec(level, codec);
    }

    /**
     * 是否支持硬编
     *
     * @param enabled
     */
    public static void setHardwareEncoderEnabled(boolean enabled) {
        if (enabled) {
            VideoHardwareEncoderHelper.enable();
        } else {
            VideoHardwareEncoderHelper.disable();
        }
    }

    /**
     * 是否支持硬解
     *
     * @param enabled
     */
    public static void setHardwareDecoderEnabled(boolean enabled) {
        if (enabled) {
            VideoHardwareDecoderHelper.enable();
        } else {
            VideoHardwareDecoderHelper.disable();
        }
    }

    /**
     * 自动选择一种编解码器
     *
     * @param context
     * @param w
     * @param h
     * @param hasBFrames
     */
    public static int selectEncoder(Context context, int w, int h, boolean hasBFrames) {
        String encoder;
        //看看是否配置了自定义的编码器
        if ((CompatManager.isEnabled(ConfigKeys.videoEncoder))
                && (StringUtils.isNotEmpty(encoder = (String) CompatManager.getObject(ConfigKeys.videoEncoder)))) {
            return com.netease.nrtc.video.codec.CodecNameMapper.toCodecType(encoder);
        }
        // Hardware support together with the h264HwEncoderName config returns 4 before any size
        // check.
        if ((VideoHardwareEncoderHelper.isSupported()) && (CompatManager.isEnabled(ConfigKeys.h264HwEncoderName))) {
            return 4;
        }
        boolean hardWarencoder = false;
        if (!hardwareEncoderFlag.get()) {
            //没有定制
            long pixel = w * h;
            if (pixel <= 153600) {
                hardWarencoder = false;
            } else if ((pixel > 153600) && (pixel < 307200) && (DeviceUtils.getPerformanceLevel() >= 7)
                    && (NetworkUtils.getNetworkType(context.getApplicationContext()) != 10)) {
                hardWarencoder = false;
            } else {
                hardWarencoder = VideoHardwareEncoderHelper.isSupported();
            }
        } else {
            VideoHardwareEncoderHelper.enable();
            hardWarencoder = VideoHardwareEncoderHelper.isSupported();
        }
        if (hardWarencoder) {
            return 4;
        }
        // Software fallback: 5 when B-frames are allowed, otherwise 1.
        if (hasBFrames) {
            return 5;
        }
        return 1;
    }

    /**
     * With B-frames the cap is getCodecLevel(7), which is 11. Otherwise performance level 1 gives
     * 2, levels 2 and 3 give 4, levels 4 and 5 give 5, and everything else gives 6.
     */
    public static int getMaxLevel(boolean hasBFrames) {
        if (hasBFrames) {
            return getCodecLevel(7);
        } else {
            switch (DeviceUtils.getPerformanceLevel()) {
                case 1:
                    return getCodecLevel(1);
                case 2:
                case 3:
                    return getCodecLevel(2);
                case 4:
                case 5:
                    return getCodecLevel(3);
                default:
                    return getCodecLevel(4);
            }
        }
    }

    /**
     * 获取编码器支持的最大画质等级
     *
     * @param context
     * @param hasBFrames
     * @return
     */
    public static int getLevelForDevice(Context context, boolean hasBFrames) {
        boolean hardWarEncoder = false;
        int level = 0;
        // Performance level sets the starting value: 1 gives 2, 2 to 5 give 4, 6 and 7 give 6, 8
        // to 10 give 10 with a usable hardware encoder or 6 without, and anything else gives 6.
        switch (DeviceUtils.getPerformanceLevel()) {
            case 1:
                level = getCodecLevel(1);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                level = getCodecLevel(2);
                break;
            case 6:
            case 7:
                level = getCodecLevel(4);
                break;
            case 8:
            case 9:
            case 10:
                // Without the forced flag, hardware is only considered on network types 20 or 10.
                if (!hardwareEncoderFlag.get()) {
                    int network = NetworkUtils.getNetworkType(context.getApplicationContext());
                    if ((network == 20) || (network == 10)) {
                        hardWarEncoder = VideoHardwareEncoderHelper.isSupported();
                    } else {
                        hardWarEncoder = false;
                    }
                } else {
                    VideoHardwareEncoderHelper.enable();
                    hardWarEncoder = VideoHardwareEncoderHelper.isSupported();
                }
                if (hardWarEncoder) {
                    level = getCodecLevel(5);
                } else {
                    level = getCodecLevel(4);
                }
                break;
            default:
                level = getCodecLevel(4);
                break;
        }
        int networkType = level;
        boolean flag1 = hasBFrames;
        int net_type = NetworkUtils.getNetworkType(context.getApplicationContext());
        // Values above 6 are cut back when the network is neither 10 nor 20: to 5 with B-frames,
        // otherwise to 6. Example: performance level 9 with the flag set, hardware supported and
        // network 30 starts at 10 and ends at 6 without B-frames.
        if ((networkType > getCodecLevel(4)) && (net_type != 10) && (net_type != 20)) {
            if (flag1) {
                networkType = getCodecLevel(3);
            } else {
                networkType = getCodecLevel(4);
            }
        }
        // A value above 10 becomes 6 with B-frames, or 10 otherwise.
        if (networkType > getCodecLevel(5)) {
            if (flag1) {
                networkType = getCodecLevel(4);
            } else {
                networkType = getCodecLevel(5);
            }
        }
        return networkType;
    }

    /**
     * 判断编码器类型是否为硬件编码
     *
     * @param level
     * @return
     */
    public static boolean isHardwareLevel(int level) {
        // Only 4, the value selectEncoder returns for the hardware encoder, yields true; every
        // other input, including unknown ones, yields false.
        switch (level) {
            case 1:
                return false;
            case 2:
                return false;
            case 3:
                return false;
            case 4:
                return true;
            case 5:
                return false;
        }
        return false;
    }
}
