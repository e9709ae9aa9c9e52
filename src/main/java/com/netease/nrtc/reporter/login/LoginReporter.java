/*
 * Adapts a LoginReportInfo to BaseReporter: the info's fields go into a nested object under
 * "login", and the other hooks are empty.
 */
package com.netease.nrtc.reporter.login;

import android.content.Context;

import com.netease.nrtc.reporter.BaseReporter;

import java.io.OutputStream;
import java.io.PrintWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports a login to the channel, with its result; it carries no file.
 */
public class LoginReporter extends BaseReporter {
    private final LoginReportInfo info;

    public LoginReporter(Context context, LoginReportInfo info) {
        super(context);
        this.info = info;
    }

    @Override
    public void prepare() {
    }

    @Override
    public void addPrivateFiled(JSONObject json) throws JSONException {
        JSONObject login = new JSONObject();
        // info is read when the JSON is built, not when the reporter is made, so setters called in
        // between still show in the report.
        info.writeTo(login);
        json.put(eventName(), login);
    }

    @Override
    public void addFilePart(PrintWriter writer, OutputStream outputStream) {
    }

    @Override
    public void dispose() {
    }

    @Override
    public String eventName() {
        return "login";
    }
}
