/*
 * Collects login details through setters and writes them as one flat JSON object. writeTo is
 * package-private, so only code in this package, such as LoginReporter, turns the details into
 * report fields.
 */
package com.netease.nrtc.reporter.login;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a login report tells: who joined which channel, how, and the login's result.
 */
public class LoginReportInfo {
    private String uid;
    private String channel;
    private boolean multiMode;
    private boolean serverAudioRecord;
    private boolean serverVideoRecord;
    private int serverRecordMode;
    private boolean serverRecordSpeaker;
    private String sessionId;
    private int bweMode;
    private int resultCode;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setMultiMode(boolean multiMode) {
        this.multiMode = multiMode;
    }

    public void setServerAudioRecord(boolean serverAudioRecord) {
        this.serverAudioRecord = serverAudioRecord;
    }

    public void setServerVideoRecord(boolean serverVideoRecord) {
        this.serverVideoRecord = serverVideoRecord;
    }

    public void setServerRecordMode(int serverRecordMode) {
        this.serverRecordMode = serverRecordMode;
    }

    public void setServerRecordSpeaker(boolean serverRecordSpeaker) {
        this.serverRecordSpeaker = serverRecordSpeaker;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setBweMode(int bweMode) {
        this.bweMode = bweMode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    void writeTo(JSONObject json) throws JSONException {
        // org.json's put with a null value removes the key, so an unset uid, channel or sessionId
        // is left out of the JSON rather than written as null.
        json.put("uid", uid);
        // JSON keys differ from field names here: channel goes out as "cid", and multiMode goes
        // out as "meeting".
        json.put("cid", channel);
        json.put("meeting", multiMode);
        json.put("server_audio_record", serverAudioRecord);
        json.put("server_video_record", serverVideoRecord);
        json.put("server_record_mode", serverRecordMode);
        json.put("server_record_speaker", serverRecordSpeaker);
        json.put("session_id", sessionId);
        json.put("bwe_mode", bweMode);
        // Every field is written on each call, so an instance that is reused reports the last
        // value given to each setter; a setter never called leaves false or 0.
        json.put("result", resultCode);
    }
}
