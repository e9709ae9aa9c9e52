/*
 * Integer codes for crop ratios: 0 means no cropping, and 1 to 6 number the ratios in listed order
 * rather than encode them.
 */
package com.netease.nrtc.engine.rawapi;

/**
 * 视频裁剪比例参数。
 */
public interface RtcVideoCropRatio {
    int CROP_RATIO_NONE = 0;
    int CROP_RATIO_16_9 = 1; // 16:9
    int CROP_RATIO_4_3 = 2;  // 4:3
    int CROP_RATIO_3_2 = 3;  // 3:2
    int CROP_RATIO_1_1 = 4;  // 1:1
    int CROP_RATIO_16_10 = 5;  // 16:10
    int CROP_RATIO_9_8 = 6;  // 9:8
}
