// Stands in for the maker's event-report library (com.netease.yunxin.report.sdk): only the members
// the kit calls.
package com.netease.yunxin.report.sdk.event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event to report. reportClass names the reporter that carries it (CycleEventReporter or
 * ImmediatelyEventReporter); extraJson writes its fields.
 */
public abstract class AbsEvent {

    public abstract Class reportClass();

    public abstract void extraJson(JSONObject json) throws JSONException;

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        extraJson(json);
        return json;
    }
}
