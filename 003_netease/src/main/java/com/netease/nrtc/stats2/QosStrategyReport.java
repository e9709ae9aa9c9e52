/*
 * Writes the qosStrategy field, as last assigned by its owner, into the JSON report.
 */
package com.netease.nrtc.stats2;

import org.json.JSONException;
import org.json.JSONObject;

public final class QosStrategyReport implements JsonReporter {

    // 当前的QoS策略
    public int qosStrategy;

    @Override
    public void populate(JSONObject top) throws JSONException {
        top.put("qos_strategy", qosStrategy);
    }

    public final class Strategy {}
}
