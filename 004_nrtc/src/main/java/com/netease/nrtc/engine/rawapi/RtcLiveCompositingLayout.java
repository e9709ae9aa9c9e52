/*
 * Holds a live-stream compositing layout: an integer mode, whose values are named by the nested
 * CompositingMode constants, plus a free-form extraInfo string. The three constructors set both
 * fields, only the mode, or neither, which leaves mode 0 and an empty extraInfo.
 */
package com.netease.nrtc.engine.rawapi;

import com.netease.nrtc.base.StringUtils;

/**
 * 直播合流布局配置
 */
public class RtcLiveCompositingLayout {

    //模式布局
    public int mode = 0;    // 0:右侧分屏,1:左侧分屏,2:2*2 平铺,3: 1+2平铺, 4:拓展字段 5:纯音频
    public String extraInfo = ""; //布局内容

    public RtcLiveCompositingLayout(int paramMode, String paramExtraInfo) {
        this.mode = paramMode;
        this.extraInfo = paramExtraInfo;
    }

    public RtcLiveCompositingLayout(int paramMode) {
        this.mode = paramMode;
    }

    public RtcLiveCompositingLayout() {
    }

    /**
     * Reports only whether StringUtils.isEmpty finds extraInfo empty ("null") or not ("layout"),
     * never its content; for example, mode 2 with no extra gives "mode:2, extra:null".
     */
    public String toString() {
        return "mode:" + mode + ", extra:" + (StringUtils.isEmpty(extraInfo) ? "null" : "layout");
    }


    public interface CompositingMode {
        public final static int LAYOUT_FLOATING_RIGHT_VERTICAL = 0;    //0:右侧分屏,1:左侧分屏,2:2*2 平铺,3: 1+2平铺,4:拓展字段, 5:纯音频
        public final static int LAYOUT_FLOATING_LEFT_VERTICAL = 1;
        public final static int LAYOUT_SPLIT_SCREEN = 2;
        public final static int LAYOUT_SPLIT_SCREEN_SCALING = 3;
        public final static int LAYOUT_ENHANCE = 4;
        public final static int LAYOUT_ONLY_AUDIO = 5;
    }
}
