/*
 * Keeps the upload links in one process-wide instance. The first getUploadLinks call asks the
 * component's lbs link for the bucket and caches the "upload" array. Each call returns a new list
 * with the component's default link appended when it is missing. The cache ignores the bucket, so
 * later buckets get the first answer until reset.
 */
package com.netease.yunxin.nos.net;

import com.netease.yunxin.nos.util.NosJson;
import com.netease.yunxin.nos.util.NosLog;
import com.netease.yunxin.nos.sdk.NosComponent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Where to upload: the upload links that the lbs server gives for a bucket, asked once and kept
 * until setup resets them, with the component's default link last.
 */
public class NosLbs {
    private static final NosLbs INSTANCE = new NosLbs();
    private List<String> links;

    public static NosLbs getInstance() {
        return INSTANCE;
    }

    public synchronized void reset() {
        links = null;
    }

    public synchronized List<String> getUploadLinks(NosComponent component, String bucket) {
        // A failed request or an answer without "upload" leaves links null, so the next call asks
        // again. An empty array is cached.
        if (links == null) {
            List<String> found = new ArrayList<>();
            String body = NosHttp.request(component.getLbsLink() + "?version=1.0&bucketname=" + bucket, null, null);
            JSONObject json = body == null ? null : NosJson.parseObject(body);
            JSONArray upload = json == null ? null : json.optJSONArray("upload");
            for (int i = 0; upload != null && i < upload.length(); i++) {
                found.add(upload.optString(i));
            }
            NosLog.log("NosLbs", "lbs links " + found);
            if (upload != null) {
                links = found;
            }
        }
        // A copy, so callers and the appended default never change the cache.
        List<String> result = links == null ? new ArrayList<String>() : new ArrayList<>(links);
        // Example: lbs gives [A, B] and the default is D, so the result is [A, B, D]. If lbs
        // failed it is [D], and with no default it is empty.
        if (component.getUploadDefaultLink() != null && !result.contains(component.getUploadDefaultLink())) {
            result.add(component.getUploadDefaultLink());
        }
        return result;
    }
}
