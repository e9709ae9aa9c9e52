/*
 * Holds a live compositing mode and optional extra text. The one-argument and no-argument
 * constructors leave extraInfo as the empty string. The no-argument constructor also keeps the
 * floating-right mode default.
 */
package com.netease.nrtc.engine.rawapi;

import com.netease.nrtc.base.StringUtils;

public class RtcLiveCompositingLayout {

    /**
     * 直播画面合成模式，如悬浮右竖，悬浮左竖
     */
    public interface CompositingMode {
        int LAYOUT_FLOATING_RIGHT_VERTICAL = 0;
        int LAYOUT_FLOATING_LEFT_VERTICAL = 1;
        int LAYOUT_SPLIT_SCREEN = 2;
        int LAYOUT_SPLIT_SCREEN_SCALING = 3;
        int LAYOUT_ENHANCE = 4;
        int LAYOUT_ONLY_AUDIO = 5;
    }

    public int mode = CompositingMode.LAYOUT_FLOATING_RIGHT_VERTICAL;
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
        // Prints whether extra info exists instead of its content, e.g. mode 2 with empty extra
        // gives "mode:2, extra:null".
        return "mode:" + mode + ", extra:" + (StringUtils.isEmpty(extraInfo) ? "null" : "layout");
    }
}
