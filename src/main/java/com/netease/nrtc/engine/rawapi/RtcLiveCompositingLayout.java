/*
 * Layout for compositing a live stream, made of an integer mode from CompositingMode and optional
 * extra layout text.
 */
package com.netease.nrtc.engine.rawapi;

import com.netease.nrtc.base.StringUtils;

public class RtcLiveCompositingLayout {

    public int mode = 0;
    /**
     * Stays "" when built with the one-argument or no-argument constructor, but the two-argument
     * constructor may store null.
     */
    public String extraInfo = "";

    public RtcLiveCompositingLayout(int mode, String extraInfo) {
        this.mode = mode;
        this.extraInfo = extraInfo;
    }

    public RtcLiveCompositingLayout(int mode) {
        this.mode = mode;
    }

    public RtcLiveCompositingLayout() {

    }

    @Override
    public String toString() {
        // The extra text itself is never printed; an empty value prints "null" and anything else
        // prints "layout".
        return "mode:" + mode + ", extra:" + (StringUtils.isEmpty(extraInfo) ? "null" : "layout");
    }

    public interface CompositingMode {
        /**
         * 浮动布局，竖排居右
         */
        int LAYOUT_FLOATING_RIGHT_VERTICAL = 0;
        /**
         * 浮动布局，竖排居左
         */
        int LAYOUT_FLOATING_LEFT_VERTICAL = 1;
        /**
         * 分屏布局
         */
        int LAYOUT_SPLIT_SCREEN = 2;

        /**
         * 分屏布局（缩放）
         */
        int LAYOUT_SPLIT_SCREEN_SCALING = 3;

        /**
         * 增强布局
         */
        int LAYOUT_ENHANCE = 4;

        /**
         * 纯音频布局
         */
        int LAYOUT_ONLY_AUDIO = 5;
    }
}
