/*
 * Writes the single strategy integer under the qos_strategy key of a report JSON; the nested
 * Placeholder class has no members.
 */
package com.netease.nrtc.monitor.statistics;

import org.json.JSONException;
import org.json.JSONObject;

public final class QosStrategy implements JsonWritable {

    public int strategy;

    @Override
    public final void fillJson(final JSONObject jsonObject) throws JSONException {
        jsonObject.put("qos_strategy", strategy);
    }

    public final class Placeholder {

    }

}
