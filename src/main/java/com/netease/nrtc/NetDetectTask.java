/*
 * Looks up detection targets for one request by querying detector.detectUrl with the app key
 * (timeout 3000) and starts native probes through NetDetector.addTasks. Only the first TURN and
 * first proxy address in the JSON are used. The requested type goes in as a one-element set, count
 * as the fourth argument (lossRate) and a try count of 1. Any outcome other than started tasks is
 * posted back under the request uuid: -1 for no response, the HTTP code, -2 for an empty body, -3
 * for bad JSON, -4 for no TURN address, or the body's own code.
 */
package com.netease.nrtc;

import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.http.HttpUtil;
import com.netease.nrtc.engine.rawapi.IRtcNetDetectHandler;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NetDetectTask implements Runnable {
    private final NetDetector detector;
    private final String appKey;
    private final IRtcNetDetectHandler handler;
    private final String uuid;
    private final int taskType;
    private final int repeatCount;

    NetDetectTask(NetDetector detector, String appKey, IRtcNetDetectHandler handler, String uuid, int taskType,
                  int repeatCount) {
        this.detector = detector;
        this.appKey = appKey;
        this.handler = handler;
        this.uuid = uuid;
        this.taskType = taskType;
        this.repeatCount = repeatCount;
    }

    @Override
    public final void run() {
        NetDetector detect = this.detector;
        String appKey = this.appKey;
        IRtcNetDetectHandler remoteHandler = this.handler;
        String uuid = this.uuid;
        int taskType = this.taskType;
        int count = this.repeatCount;
        int responseCode = 0;
        HttpUtil.HttpResult response = HttpUtil.getWithTimeout(detect.detectUrl + "?appkey=" + appKey, 3000);
        if (response == null) {
            detect.postResult(remoteHandler, uuid, -1, null);
        } else if (response.code != 200) {
            detect.postResult(remoteHandler, uuid, response.code, null);
        } else if (StringUtils.isEmpty(response.res)) {
            detect.postResult(remoteHandler, uuid, -2, null);
        } else {
            try {
                JSONObject jsonObject = new JSONObject(response.res);
                responseCode = jsonObject.optInt("code");
                if (responseCode == 200) {
                    JSONArray turnArray = jsonObject.optJSONArray("turnaddrs");
                    HashSet<String> servers = new HashSet<>();
                    // Only the first entry of each array is kept; for example, turnaddrs ["a","b"]
                    // yields servers {"a"}.
                    if (turnArray != null && turnArray.length() > 0) {
                        servers.add(turnArray.getString(0));
                    }

                    JSONArray proxyArray = jsonObject.optJSONArray("proxyaddrs");
                    Set<String> proxys = new HashSet<>();
                    if (proxyArray != null && proxyArray.length() > 0) {
                        proxys.add(proxyArray.getString(0));
                    }

                    HashSet<Integer> types = new HashSet<>();
                    types.add(taskType);
                    // A missing or empty turnaddrs list gives -4, while an empty proxy set still
                    // starts direct tasks with an empty proxyIp.
                    if (servers.isEmpty()) {
                        responseCode = -4;
                    } else {
                        detect.addTasks(servers, proxys, types, count, 1, remoteHandler, uuid, 0);
                    }
                }
            } catch (JSONException e) {
                // getString can throw as well, so a malformed array entry also ends as -3.
                responseCode = -3;
            }
            // Success posts nothing here; results arrive later per task through
            // NetDetector.onDetectResult.
            if (responseCode != 200) {
                detect.postResult(remoteHandler, uuid, responseCode, null);
            }
        }

    }
}
