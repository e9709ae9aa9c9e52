/*
 * Receives snapshot bitmaps and, when saving is requested, writes them as full-quality JPEG files
 * under the app's external "snapshot" directory. It then reports either success with the file path
 * or failure to the callback. The target path is built first, and saveBitmap writes only when both
 * the bitmap and the path are present. A snapshot without saving, missing storage permission or an
 * unavailable directory therefore all end in onResult(false, null).
 */
package com.netease.nrtc.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.netease.nrtc.base.PermissionUtils;
import com.netease.nrtc.base.StringUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class SnapshotSaver implements ISnapshooter {

    public interface SnapshotCallback {
        void onResult(boolean success, String path);
    }

    /**
     * Static, so every instance shares it; it keeps file names distinct when several snapshots
     * fall within the same second.
     */
    private static AtomicInteger snapshotCounter = new AtomicInteger(0);

    private Context context;
    private SnapshotCallback callback;

    public SnapshotSaver(Context context, SnapshotCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onSnapshotData(boolean saveToDisk, Bitmap bmp) {
        String path = null;
        if (saveToDisk) {
            path = buildSnapshotPath(context);
        }
        deliverResult(path, bmp);
    }

    private void deliverResult(String path, Bitmap bmp) {
        String result = saveBitmap(path, bmp);
        if (callback != null) {
            if (StringUtils.isNotEmpty(result)) {
                callback.onResult(true, result);
            } else {
                callback.onResult(false, null);
            }
        }
    }

    private String saveBitmap(String path, Bitmap bmp) {

        if (bmp != null && !TextUtils.isEmpty(path)) {
            String filePath = null;
            BufferedOutputStream bos = null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The whole JPEG is encoded into memory before the file is opened.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            try {
                bos = new BufferedOutputStream(new FileOutputStream(path));
                byte[] buffer = baos.toByteArray();
                bos.write(buffer);
                bos.flush();
                bos.close();
                // The path is returned only after the write and flush complete; any exception
                // leaves it null.
                filePath = path;
            } catch (Exception e) {
                filePath = null;
                e.printStackTrace();
            } finally {
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The bitmap is recycled after every write attempt, successful or not, so callers
                // must not reuse it. When no write is attempted, it is left as is.
                bmp.recycle();
            }

            return filePath;
        }
        return null;
    }

    private String buildSnapshotPath(Context context) {
        File file;

        String path = null;
        // Without storage permission or an external files directory there is nowhere to write, and
        // returning null makes the callback report failure.
        if (!PermissionUtils.hasStoragePermission(context) || context.getExternalFilesDir("snapshot") == null) {
            return path;
        }
        file = context.getExternalFilesDir("snapshot");

        if (file != null) {
            path = file.getAbsolutePath();
        }

        if (StringUtils.isNotEmpty(path)) {
            SimpleDateFormat format1 = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
            String date = format1.format(new Date());
            // The name takes the form snapshot_<yyyy_MM_dd_HH_mm_ss>_<counter>.jpeg inside that
            // directory.
            String fileName = path + "/" + "snapshot" + "_" + date + "_" + snapshotCounter.getAndIncrement() + ".jpeg";
            file = new File(fileName);

            if (file.exists()) {
                file.delete();
            }

            return file.getAbsolutePath();
        } else {
            return null;
        }
    }
}
