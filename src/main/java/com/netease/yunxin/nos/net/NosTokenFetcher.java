/*
 * Asks the component's token URL for a token, sending appkey, bucket and obj as query parameters,
 * and parses the JSON answer into a NosToken. A network failure, a non-200 answer, unreadable JSON
 * or a token without its token string all give null.
 */
package com.netease.yunxin.nos.net;

import android.net.Uri;

import com.netease.yunxin.nos.util.NosJson;
import com.netease.yunxin.nos.util.NosLog;
import com.netease.yunxin.nos.sdk.NosComponent;
import com.netease.yunxin.nos.sdk.NosFacade;
import com.netease.yunxin.nos.sdk.NosToken;

import org.json.JSONObject;

/**
 * Asks the token server for an upload token of the object; null when it gives none.
 */
public class NosTokenFetcher {

    public static NosToken fetch(String bucket, String objectName) {
        NosComponent component = NosFacade.getNosComponent();
        // appendQueryParameter encodes the values, so object names with spaces or slashes stay one
        // parameter.
        String url = Uri.parse(component.getTokenURL()).buildUpon()
                .appendQueryParameter("appkey", component.getAppKey())
                .appendQueryParameter("bucket", bucket)
                .appendQueryParameter("obj", objectName).build().toString();
        String body = NosHttp.request(url, null, null);
        JSONObject json = body == null ? null : NosJson.parseObject(body);
        if (json == null) {
            return null;
        }
        // The token may come bare or under "data".
        JSONObject data = json.optJSONObject("data");
        NosToken token = NosToken.parseTokenFromString((data != null ? data : json).toString());
        NosLog.log("NosToken", "token for " + bucket + "/" + objectName + ": " + (token != null && token.getToken() != null));
        // A parsed token with a null token string is treated as no token.
        return token != null && token.getToken() != null ? token : null;
    }
}
