/*
 * Hooks that BaseReporter calls to prepare, fill event fields, write file parts, name the event
 * and clean up after sending.
 */
package com.netease.nrtc.reporter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.json.JSONException;
import org.json.JSONObject;

public interface Reporter {

    void prepare();

    void addPrivateFiled(JSONObject json) throws JSONException;

    void addFilePart(PrintWriter writer, OutputStream outputStream) throws IOException;

    void dispose() throws Exception;

    String eventName();

}
