package com.netease.yunxin.nos.a;

import com.netease.yunxin.nos.c.d;
import com.netease.yunxin.nos.c.h;
import com.netease.yunxin.nos.sdk.NosComponent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Where to upload: the upload links that the lbs server gives for a bucket, asked once and kept
 * until setup resets them, with the component's default link last.
 */
public class b {
    private static final b INSTANCE = new b();
    private List<String> links;

    public static b a() {
        return INSTANCE;
    }

    public synchronized void b() {
        links = null;
    }

    public synchronized List<String> a(NosComponent component, String bucket) {
        if (links == null) {
            List<String> found = new ArrayList<>();
            String body = g.a(component.getLbsLink() + "?version=1.0&bucketname=" + bucket, null, null);
            JSONObject json = body == null ? null : d.a(body);
            JSONArray upload = json == null ? null : json.optJSONArray("upload");
            for (int i = 0; upload != null && i < upload.length(); i++) {
                found.add(upload.optString(i));
            }
            h.b("NosLbs", "lbs links " + found);
            if (upload != null) {
                links = found;
            }
        }
        List<String> result = links == null ? new ArrayList<String>() : new ArrayList<>(links);
        if (component.getUploadDefaultLink() != null && !result.contains(component.getUploadDefaultLink())) {
            result.add(component.getUploadDefaultLink());
        }
        return result;
    }
}
