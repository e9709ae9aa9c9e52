/*
 * Extends RtcLiveCompositingLayout with numeric layout Mode constants and accessors that read and
 * write the inherited mode and extraInfo fields directly.
 */
package com.netease.nrtc.sdk.video;

import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.engine.rawapi.RtcLiveCompositingLayout;

public class LiveCompositingLayout extends RtcLiveCompositingLayout {

    /** 排版模式：
     *      0、LAYOUT_FLOATING_RIGHT_VERTICAL 浮动布局，右侧纵向排列
     *      1、LAYOUT_FLOATING_LEFT_VERTICAL 浮动布局，左侧纵向排列
     *      2、LAYOUT_SPLIT_SCREEN 分屏
     *      3、LAYOUT_SPLIT_SCREEN_SCALING 分屏（缩放）
     *      4、LAYOUT_ENHANCE 自由排版
     *      5、LAYOUT_ONLY_AUDIO 纯音频
     */
    public interface Mode {
        /**
         * These are plain ints, and setMode does not check them, so any value can be stored.
         */
        int LAYOUT_FLOATING_RIGHT_VERTICAL = 0;
        int LAYOUT_FLOATING_LEFT_VERTICAL  = 1;
        int LAYOUT_SPLIT_SCREEN            = 2;
        int LAYOUT_SPLIT_SCREEN_SCALING    = 3;
        int LAYOUT_ENHANCE                 = 4;
        int LAYOUT_ONLY_AUDIO              = 5;
    }

    public LiveCompositingLayout(int mode, String extraInfo) {
        super(mode, extraInfo);
    }

    public LiveCompositingLayout(int mode) {
        super(mode);
    }

    public LiveCompositingLayout() {
        super();
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    @Override
    public String toString() {
        // The extra info text itself is never printed. The output shows "null" when extraInfo is
        // empty and the literal "layout" otherwise. The cast selects the CharSequence overload of
        // isEmpty.
        return "mode:" + mode + ", extra:" + (StringUtils.isEmpty((CharSequence) extraInfo) ? "null" : "layout");
    }
}
