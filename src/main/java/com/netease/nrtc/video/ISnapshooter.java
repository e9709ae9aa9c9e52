package com.netease.nrtc.video;

import android.graphics.Bitmap;

import com.netease.yunxin.base.annotation.Keep;

/**
 * SnapshotSaver implements this to write the bitmap as JPEG when saveToDisk is set.
 */
@Keep
public interface ISnapshooter {
    /**
     * 快照回调
     *
     * @param saveToDisk 是否需要保存到磁盘
     * @param bmp        Bitmap
     */
    @Keep
    public void onSnapshotData(boolean saveToDisk, Bitmap bmp);
}
