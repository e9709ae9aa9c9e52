/*
 * Entry point for uploads. setupOnce installs one process-wide NosComponent, and every other call
 * depends on it; without it, uploads fail through the callback with code -1. The single-file
 * uploadSync fetches a token when none is given and runs an UploadTask on the caller's thread. The
 * list overload zips the files into a temporary archive and wraps the callback so the archive is
 * deleted on any ending. It then reuses the single-file path.
 */
package com.netease.yunxin.nos.sdk;

import android.annotation.SuppressLint;
import android.util.Log;

import com.netease.yunxin.nos.net.NosLbs;
import com.netease.yunxin.nos.net.NosTokenFetcher;
import com.netease.yunxin.nos.upload.UploadTask;
import com.netease.yunxin.nos.upload.Uploader;
import com.netease.yunxin.nos.util.NosFiles;
import com.netease.yunxin.nos.util.NosLog;

import java.io.File;
import java.util.List;

public class NosFacade {

    private static final String TAG = "NosFacade";
    private static final String BUCKET_NAME_PLACE_HOLDER = "{bucket}";
    private static final String OBJECT_PLACE_HOLDER      = "{object}";


    /**
     * Written only in setupOnce. A Builder-made component holds only the application context.
     */
    @SuppressLint("StaticFieldLeak")
    private static NosComponent sNosComponent;

    /**
     * A null argument is ignored. An existing component is kept unless overWrite is true, so calls
     * with false do nothing after the first one succeeds.
     */
    public static synchronized void setupOnce(NosComponent nosComponent, boolean overWrite) {

        if (nosComponent == null) {
            return;
        }

        if (sNosComponent != null && !overWrite) {
            return;
        }

        // The log callback is switched before the message is logged, so the setup line reaches the
        // new component's callback. overLay records whether an earlier component is being
        // replaced.
        boolean overLay = sNosComponent != null;
        NosLog.callback = nosComponent.getLogCallback();
        NosLog.log(TAG, "setup nos sdk , build info [ branch :master , commit : e561be4 , date : Thu Aug 13 15:06:17 2020 , host : builder@build-machine.example ] , overWrite : " + overLay);

        sNosComponent = nosComponent;
        NosLbs.getInstance().reset();
    }


    public static NosComponent getNosComponent() {
        return sNosComponent;
    }

    /**
     * The upload blocks the calling thread. Every outcome goes through uploadCallback, which may
     * be null. A directory path is rejected. A null token falls back to NosTokenFetcher.fetch(bucket, objectName),
     * and if that is still null the call fails with -1.
     */
    public static void uploadSync(String bucket, String objectName, String filePath, Object tag, NosToken nosToken, UploadCallback uploadCallback) {
        if (!checkComponent(tag, uploadCallback)) {
            return;
        }

        // Directories are rejected before any token fetch is attempted.
        if (new File(filePath).isDirectory()) {
            if (uploadCallback != null) {
                uploadCallback.onFailure(tag , -1 , "file is dir , try zip or use #uploadSync(List<String> , Object , NosToken , UploadCallback)");
            }
            return;
        }

        if (nosToken == null) {
            nosToken = NosTokenFetcher.fetch(bucket , objectName);
        }

        // The task is configured from the held uploader's component, not from sNosComponent
        // directly.
        Uploader uploader = Uploader.Holder.get();

        if (nosToken == null) {
            if (uploadCallback != null) {
                uploadCallback.onFailure(tag, -1, "token is null");
            }
            return;
        }

        // runs the upload task on the calling thread
        UploadTask uploadTask = new UploadTask(uploader.component, filePath, tag, uploadCallback);
        uploadTask.token = nosToken;
        uploadTask.run();
    }


    public static void uploadSync(String bucket, String objectName, List<String> filePaths, Object tag, NosToken nosToken, UploadCallback uploadCallback) {

        if (!checkComponent(tag, uploadCallback)) {
            return;
        }


        // The nanoTime prefix keeps repeated or concurrent calls from sharing one archive name in
        // the zip directory.
        String saveDirPath = NosFiles.zipDir(sNosComponent.getContext());
        File zipFile = new File(saveDirPath, System.nanoTime() + "_nos.zip");

        // Deletes the archive on success, failure or cancel and then forwards the event; progress
        // is only forwarded. Each forward is skipped when the caller gave no callback.
        UploadCallback callbackWrapper = new UploadCallback() {
            @Override
            public void onProgress(Object tag, long byteUploaded, long byteCount) {
                if (uploadCallback == null) {
                    return;
                }

                uploadCallback.onProgress(tag, byteUploaded, byteCount);
            }

            @Override
            public void onSuccess(Object tag, String url) {
                if (zipFile.exists()) {
                    zipFile.delete();
                }

                if (uploadCallback == null) {
                    return;
                }

                uploadCallback.onSuccess(tag, url);
            }

            @Override
            public void onFailure(Object tag, int code, String errorMsg) {
                if (zipFile.exists()) {
                    zipFile.delete();
                }

                if (uploadCallback == null) {
                    return;
                }

                uploadCallback.onFailure(tag, code, errorMsg);
            }

            @Override
            public void onCanceled(Object cancelTag) {
                if (zipFile.exists()) {
                    zipFile.delete();
                }

                if (uploadCallback == null) {
                    return;
                }

                uploadCallback.onCanceled(cancelTag);
            }
        };

        // A zip error goes through the wrapper, which removes any partial archive and reports code
        // -1 with the stack trace as the message.
        try {
            NosFiles.zip(filePaths, zipFile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            callbackWrapper.onFailure(tag, -1, Log.getStackTraceString(e));
            return;
        }

        // A missing token, or a failed fetch, also reaches the wrapper here, so the archive is
        // deleted in that case too.
        uploadSync(bucket , objectName , zipFile.getAbsolutePath(), tag, nosToken, callbackWrapper);
    }


    /**
     * With no component, the default format is returned with its placeholders intact and nosToken
     * is not read. Otherwise every placeholder is replaced: "{bucket}/{object}" with bucket "b"
     * and object "o" gives "b/o".
     */
    public static String buildFormatUrl(NosToken nosToken) {
        if (sNosComponent == null) {
            return NosComponent.DOWNLOAD_URL_FORMAT_DEFAULT;
        }
        return sNosComponent.getDownloadUrlFormat()
                .replace(BUCKET_NAME_PLACE_HOLDER, nosToken.getBucket())
                .replace(OBJECT_PLACE_HOLDER, nosToken.getObjectName());
    }


    /**
     * Reports the missing setup through the callback with code -1 when a callback is given.
     * Callers return as soon as this is false.
     */
    private static boolean checkComponent(Object tag, UploadCallback uploadCallback) {
        if (sNosComponent == null) {
            if (uploadCallback != null) {
                uploadCallback.onFailure(tag, -1, "please call setup(NosComponent nosComponent) first");
            }
            return false;
        }
        return true;
    }

}
