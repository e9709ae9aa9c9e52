/*
 * Maps a width and height to the index, from 1 to 7, of the closest of seven preset aspect ratios
 * kept in a shared, lazily built SparseArray, or to 0 when no preset is nearer than the ratio's
 * own value.
 */
package com.netease.nrtc.video.engine;

import android.util.SparseArray;

import com.netease.nrtc.base.Size;

/*
 *宽高比选择类，根据传进来的宽高选择一种最接近的预设宽高比
 */
public final class AspectRatioSelector {
    private static volatile SparseArray<Size> presetRatios = null;

    public static int closestRatioIndex(int width, int height) {

        // Checked here and again under initPresetRatios's lock, so concurrent first calls build
        // the table only once, and the volatile field publishes the filled array.
        if (presetRatios == null) {
            initPresetRatios();
        }

        int i = 0;//以宽高比类型为索引值
        float f = (float) width / height;//初始比率  宽高比
        // The best distance starts at the ratio itself, so 0 means no preset was closer. Example:
        // 1280x720 gives 1.78, which is nearest 16:9, so the index is 6. A height of 0 gives an
        // infinite ratio, so the result is 0.
        float mdiff = f;
        for (int j = 1; j <= 7; ++j) {
            Size preset = presetRatios.get(j);//遍历获取所有宽高比类型

            float presetRadio = (float) preset.width / (float) preset.height;//目标比例的宽高比
            if (Math.abs(presetRadio - f) < mdiff) {
                mdiff = Math.abs(presetRadio - f);
                i = j;
            }
        }
        return i;//返回和这个i对应的宽高比类型
    }

    private static synchronized void initPresetRatios() {
        if (presetRatios != null) {
            return;
        }
        SparseArray<Size> ratios = new SparseArray<Size>();
        ratios.put(1, new Size(1, 1));
        ratios.put(2, new Size(3, 2));
        ratios.put(3, new Size(2, 3));
        ratios.put(4, new Size(4, 3));
        ratios.put(5, new Size(3, 4));
        ratios.put(6, new Size(16, 9));
        ratios.put(7, new Size(9, 16));
        presetRatios = ratios;
    }
}
