/*
 * Converts upload tokens to and from JSON text, either one object per token or an array of them.
 * Both directions go through the private pair tokenToJson and jsonToToken, so those two methods
 * hold the only mapping between fields and keys. Adding a field means adding a key constant and
 * changing both methods. NosJson does the parsing and the string reads and writes, while the two
 * numeric fields are written with JSONObject.put directly. Apart from JSON, the class is a mutable
 * holder whose setters do no validation.
 */
package com.netease.yunxin.nos.sdk;

import android.text.TextUtils;

import com.netease.yunxin.nos.util.NosJson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds an upload token and its target. It is stored as JSON under the keys bucket, token, obj,
 * expire, scene and file_expire.
 */
public class NosToken {

    private String scene;
    private long fileExpire;

    private String token;
    private String bucket;
    /**
     * expire is an int and fileExpire is a long, and each is read back by the NosJson reader of
     * the same width in jsonToToken, so changing either type means changing that reader too.
     */
    private int expire;
    private String objectName;

    /**
     * These constants are the stored format. Renaming one makes JSON saved earlier load without
     * that field.
     */
    private static final String KEY_BUCKET = "bucket";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_OBJ_NAME = "obj";
    private static final String KEY_EXPIRE = "expire";
    private static final String KEY_SCENE = "scene";
    private static final String KEY_FILE_EXPIRE = "file_expire";

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public long getFileExpire() {
        return fileExpire;
    }

    public void setFileExpire(long fileExpire) {
        this.fileExpire = fileExpire;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public int getExpire() {
        return expire;
    }

    public void setExpire(int expire) {
        this.expire = expire;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    /**
     * Never returns null. Empty input gives an empty list. A parse error partway through returns
     * the tokens read before it.
     */
    public static ArrayList<NosToken> load(String json) {

        ArrayList<NosToken> nosTokenList = new ArrayList<NosToken>();

        if (TextUtils.isEmpty(json)) {
            return nosTokenList;
        }

        try {

            JSONArray nosTokenJsonArray = NosJson.parseArray(json);

            // getJSONObject throws if an element is not an object, and the catch then returns what
            // was collected so far. For example, [{"bucket":"a"},5,{"bucket":"b"}] yields only the
            // first token.
            for (int i = 0; i < nosTokenJsonArray.length(); i ++) {
                NosToken nosToken = jsonToToken(nosTokenJsonArray.getJSONObject(i));

                if (nosToken != null) {
                    nosTokenList.add(nosToken);
                }
            }

            return nosTokenList;

        } catch (Exception e) {
            return nosTokenList;
        }
    }

    /**
     * Null entries are skipped. The list itself must not be null.
     */
    public static String save(List<NosToken> nosTokenList) {
        JSONArray jsonArray = new JSONArray();
        for (NosToken nosToken : nosTokenList) {
            JSONObject token = tokenToJson(nosToken);
            if (token != null) {
                jsonArray.put(token);
            }
        }

        return jsonArray.toString();
    }

    /**
     * A null token throws here, because tokenToJson returns null for it.
     */
    public static String saveTokenToString(NosToken nosToken) {
        return tokenToJson(nosToken).toString();
    }

    /**
     * Returns null when NosJson.parseObject(data) yields no object.
     */
    public static NosToken parseTokenFromString(String data) {
        return jsonToToken(NosJson.parseObject(data));
    }

    private static JSONObject tokenToJson(NosToken nosToken) {
        if (nosToken == null) {
            return null;
        }

        JSONObject tokenJsonObject = new JSONObject();
        NosJson.put(tokenJsonObject , KEY_BUCKET , nosToken.bucket);
        NosJson.put(tokenJsonObject , KEY_TOKEN , nosToken.token);
        NosJson.put(tokenJsonObject , KEY_OBJ_NAME , nosToken.objectName);
        // The key is a non-null constant, so put does not throw here. The catch only satisfies the
        // checked exception.
        try {
            tokenJsonObject.put(KEY_EXPIRE , nosToken.expire);
        } catch (JSONException e) {
        }
        NosJson.put(tokenJsonObject , KEY_SCENE , nosToken.scene);
        try {
            tokenJsonObject.put(KEY_FILE_EXPIRE , nosToken.fileExpire);
        } catch (JSONException e) {
        }
        return tokenJsonObject;
    }

    private static NosToken jsonToToken(JSONObject tokenJsonObject) {
        if (tokenJsonObject == null) {
            return null;
        }

        NosToken nosToken = new NosToken();
        // Each key is read on its own, so a missing key affects only its field. A non-null object,
        // even {}, always produces a token here, never null, with each absent field holding
        // whatever NosJson returns for a missing key.
        nosToken.bucket = NosJson.getString(tokenJsonObject , KEY_BUCKET);
        nosToken.token = NosJson.getString(tokenJsonObject , KEY_TOKEN);
        nosToken.objectName = NosJson.getString(tokenJsonObject, KEY_OBJ_NAME);
        nosToken.expire = NosJson.getInt(tokenJsonObject , KEY_EXPIRE);
        nosToken.scene = NosJson.getString(tokenJsonObject , KEY_SCENE);
        // Reading fileExpire as a long matches the long that tokenToJson writes, so values beyond
        // the int range survive a save and load.
        nosToken.fileExpire = NosJson.getLong(tokenJsonObject , KEY_FILE_EXPIRE);
        return nosToken;
    }

}
