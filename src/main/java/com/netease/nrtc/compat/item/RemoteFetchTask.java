/*
 * Downloads a remote config for a UrlCompatItem on its own thread and refreshes the cache file
 * that the item reads on construction. A stored ETag is sent as If-None-Match. On 200 the parsed
 * map is written with the engine version code and the new ETag. On 304 only the cache file's time
 * is touched. The running item's maps are never updated here, so new data takes effect the next
 * time a UrlCompatItem is built.
 */
package com.netease.nrtc.compat.item;

import com.netease.nrtc.base.IoUtils;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.rawapi.IRtcEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

final class RemoteFetchTask implements Runnable {

    private final UrlCompatItem item;
    private final String etag;
    private final File cacheFile;

    RemoteFetchTask(UrlCompatItem item, String etag, File cacheFile) {
        this.item = item;
        this.etag = etag;
        this.cacheFile = cacheFile;
    }

    @Override
    public final void run() {
        long start = System.currentTimeMillis();
        HttpURLConnection conn = null;
        ObjectOutputStream oos = null;
        try {
            conn = (HttpURLConnection) new URL(item.url).openConnection();
            // Only the connect timeout is set; reading the response has no timeout here.
            conn.setConnectTimeout(5000);
            if (StringUtils.isNotEmpty(etag)) {
                conn.setRequestProperty("If-None-Match", etag);
            }
            int code = conn.getResponseCode();
            // An empty parsed map is not written, so any existing cache survives a response with
            // no values.
            if (code == 200) {
                Map<String, Object> values = item.parser.parseStream(conn.getInputStream());
                conn.disconnect();
                if (!values.isEmpty()) {
                    if (cacheFile.exists()) {
                        cacheFile.delete();
                    }

                    oos = new ObjectOutputStream(new FileOutputStream(cacheFile));
                    // The layout is an int version code, a UTF ETag (empty string when absent) and
                    // then the map object, matching the order UrlCompatItem reads them in.
                    oos.writeInt(IRtcEngine.versionCode());
                    String etag = conn.getHeaderField("ETag");
                    oos.writeUTF(etag == null ? "" : etag);
                    oos.writeObject(values);
                    oos.flush();

                    Trace.info("Compat", "prepare " + item.name + " config from server: updated(" + (
                            System.currentTimeMillis() - start) + "ms)");
                } else {
                    Trace.info("Compat", "prepare " + item.name + " config from server: flush error");
                }
            } else if (code == 304) {
                // A 304 resets the file's modified time so the cache counts as fresh for another
                // maxAge period.
                cacheFile.setLastModified(System.currentTimeMillis());

                Trace.info("Compat", "prepare " + item.name + " config from server: unmodified");
            } else {
                Trace.info("Compat", "prepare " + item.name + " config from server: http error code " + code);
            }
        } catch (Exception e) {
            Trace.error("Compat", "prepare " + item.name + " config from server: " + e.getMessage());
        } finally {
            IoUtils.close(oos);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
