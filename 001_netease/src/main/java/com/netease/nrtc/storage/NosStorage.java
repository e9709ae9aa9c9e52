/*
 * Keeps plain strings and serialized StoredRecord objects in one private SharedPreferences file,
 * prefixing keys with "fc/" for strings and "bo/" for records so the same caller key can hold one
 * of each without collision.
 */
package com.netease.nrtc.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.nrtc.core.storage.env.SdkEnvironment;
import com.netease.nrtc.core.storage.model.StoredRecord;

public class NosStorage {

    public String getValue(String key) {
        return getPreferences().getString("fc/" + key, null);
    }

    public void putValue(String key, String value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("fc/" + key, value);
        // apply writes to disk asynchronously, so this returns before the string is persisted.
        editor.apply();
    }

    public void removeValue(String key) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove("fc/" + key);
        editor.apply();
    }

    public StoredRecord getObject(String key) {
        String str = getPreferences().getString("bo/" + key, null);
        // A missing record yields null without calling deserialize.
        return str == null ? null : StoredRecord.deserialize(str);
    }

    public void putObject(String key, StoredRecord object) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("bo/" + key, StoredRecord.serialize(object));
        // commit blocks until the record is written, unlike the asynchronous apply used for string
        // values.
        editor.commit();
    }

    public void removeObject(String key) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove("bo/" + key);
        editor.commit();
    }

    // Preferences file is kept separately for each SDK identifier.
    private SharedPreferences getPreferences() {
        String name = "NRTC_SDK_NOS_" + SdkEnvironment.getIdentifier();
        return SdkEnvironment.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
