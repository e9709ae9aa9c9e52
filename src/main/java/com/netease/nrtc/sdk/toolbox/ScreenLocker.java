/*
 * Public, concrete form of the abstract ScreenLockerView with no added behavior; each constructor
 * passes its arguments straight to the matching parent constructor.
 */
package com.netease.nrtc.sdk.toolbox;

import android.content.Context;
import android.util.AttributeSet;

import com.netease.nrtc.util.ScreenLockerView;

public class ScreenLocker extends ScreenLockerView {
    public ScreenLocker(final Context context) {
        super(context);
    }

    public ScreenLocker(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ScreenLocker(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
