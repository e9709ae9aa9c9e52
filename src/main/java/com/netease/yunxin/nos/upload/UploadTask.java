/*
 * Uploads one file and reports the result through the callback, which may be null. The caller sets
 * token before run, and run reads its bucket, object name and token string. The links come from
 * NosLbs and are tried in order. The file is streamed at a fixed length with progress after each
 * chunk. The first 200 answer ends with onSuccess; otherwise onFailure gets the last code and
 * error.
 */
package com.netease.yunxin.nos.upload;

import com.netease.yunxin.nos.net.NosLbs;
import com.netease.yunxin.nos.util.NosLog;
import com.netease.yunxin.nos.sdk.NosComponent;
import com.netease.yunxin.nos.sdk.NosFacade;
import com.netease.yunxin.nos.sdk.NosToken;
import com.netease.yunxin.nos.sdk.UploadCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * One upload: the file is posted whole to each upload link in turn, with the token in
 * "x-nos-token", until one answers 200; success hands on the download url, else the last failure.
 */
public class UploadTask implements Runnable {
    private final NosComponent component;
    private final String filePath;
    private final Object tag;
    private final UploadCallback callback;
    /**
     * Must be set before run; run reads it outside any try block.
     */
    public NosToken token;

    public UploadTask(NosComponent component, String filePath, Object tag, UploadCallback callback) {
        this.component = component;
        this.filePath = filePath;
        this.tag = tag;
        this.callback = callback;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        File file = new File(filePath);
        // A missing file or a directory fails with -1 before lbs is asked.
        if (!file.isFile()) {
            fail(-1, "file not found: " + filePath);
            return;
        }
        List<String> links = NosLbs.getInstance().getUploadLinks(component, token.getBucket());
        // These stay as -1 and "no upload link" when the link list is empty. code keeps the last
        // status any link answered, while error describes the last link's failure, so the two can
        // come from different links.
        int code = -1;
        String error = "no upload link";
        for (String link : links) {
            HttpURLConnection conn = null;
            try {
                // The object name is URL-encoded; the query sends the whole file as one piece at
                // offset 0.
                conn = (HttpURLConnection) new URL(link + "/" + token.getBucket() + "/"
                        + URLEncoder.encode(token.getObjectName(), "UTF-8") + "?offset=0&complete=true&version=1.0").openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(30000);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                // The body is streamed rather than held in memory, and the declared length must
                // equal the bytes written.
                conn.setFixedLengthStreamingMode(file.length());
                conn.setRequestProperty("x-nos-token", token.getToken());
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                long sent = 0;
                try (OutputStream out = conn.getOutputStream(); InputStream in = new FileInputStream(file)) {
                    byte[] buf = new byte[32 * 1024];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        sent += n;
                        if (callback != null) {
                            // Example: a 102400-byte file reports 32768, 65536, 98304 and 102400.
                            callback.onProgress(tag, sent, file.length());
                        }
                    }
                }
                code = conn.getResponseCode();
                if (code == 200) {
                    NosLog.log("NosUpload", "uploaded " + token.getObjectName() + " to " + link);
                    if (callback != null) {
                        callback.onSuccess(tag, NosFacade.buildFormatUrl(token));
                    }
                    // Returning skips fail; finally still disconnects.
                    return;
                }
                error = "upload answered " + code;
            } catch (Exception e) {
                error = e.toString();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // Logged, then the next link is tried.
            NosLog.log("NosUpload", link + ": " + error);
        }
        fail(code, error);
    }

    @SuppressWarnings("unchecked")
    private void fail(int code, String error) {
        if (callback != null) {
            callback.onFailure(tag, code, error);
        }
    }
}
