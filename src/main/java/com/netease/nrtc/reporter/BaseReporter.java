/*
 * Base for reports uploaded as multipart HTTP posts on a shared thread pool. report queues
 * doReport, which calls prepare, posts a JSON header part followed by the subclass's file parts
 * when isCommit allows, and calls dispose when checkResult accepts the response. The header part
 * holds common fields, stamped with the creation time and the session id current at construction,
 * plus an event object filled by addPrivateFiled. Subclasses write files through writeFile and can
 * remove them with deleteFile.
 */
package com.netease.nrtc.reporter;

import android.content.Context;
import android.text.TextUtils;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.http.HttpClient;
import com.netease.nrtc.base.http.HttpClient.HttpResponse;
import com.netease.nrtc.device.DeviceUtils;
import com.netease.nrtc.monitor.FunctionServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseReporter implements Reporter {

    public static final String TAG = "BaseReporter";
    /**
     * BOUNDARY prefixed with two dashes, as each part's delimiter line must be.
     */
    private static final String BOUNDARYSTR = "------WebKitFormBoundaryyEePCbPKpBvrs9OE";
    private static final String LINE_FEED = "\r\n";
    private static final String BOUNDARY = "----WebKitFormBoundaryyEePCbPKpBvrs9OE";
    private static final String OCTET_STREAM = "Content-Type: " + "application/octet-stream";

    private static final String REPORT_HEADER = "reporterHeader";
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Clamps CPU_COUNT - 1 to between 2 and 4 threads: 8 cores give min(7,4)=4, and 2 cores give
     * max(2,1)=2.
     */
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
    /**
     * Static, so every reporter instance shares the pool.
     */
    private static Executor executor = Executors.newScheduledThreadPool(CORE_POOL_SIZE);
    private static final String SDK_TYPE = "nrtc";
    public Context context;
    private String session;
    private long time;

    private static String sSessionId = null;

    public BaseReporter(Context context) {
        this.context = context;
        time = System.currentTimeMillis();
        // The session id is copied at construction; a later setSessionId affects only reporters
        // created afterwards.
        session = sSessionId;
    }

    public void report() {
        executor.execute(() -> doReport());
    }


    public JSONObject createCommonJson() throws JSONException {
        JSONObject common = new JSONObject();
        common.put("ver", "2.0");
        common.put("sdk_type", SDK_TYPE);
        common.put("time", time);
        if (session != null)
            common.put("session_id", session);
        common.put("device_id", DeviceUtils.getDeviceId(context));
        return common;
    }

    /**
     * httpResponse stays null when isCommit is false, and checkResult receives it as is;
     * exceptions from checkResult or dispose are printed, not rethrown.
     */
    protected void doReport() {
        prepare();
        HttpResponse httpResponse = null;
        if (isCommit()) {
            httpResponse = sendRequest();
        }
        try {
            if (checkResult(httpResponse)) {
                dispose();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected boolean isCommit() {
        return true;
    }

    /**
     * The default accepts any response, including null, so dispose runs after every report.
     */
    protected boolean checkResult(HttpResponse httpResponse) {
        return true;
    }

    private HttpResponse sendRequest() {
        HashMap<String, String> head = new HashMap<>();
        head.put("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        // The callback writes the header part first, then the subclass's file parts, into the
        // multipart body.
        final HttpResponse httpResponse = HttpClient.postMultipart(FunctionServer.getServerUrl(), BOUNDARY, LINE_FEED, head, (writer, outputStream) -> {
            addCommonPart(writer);
            addFilePart(writer, outputStream);
        });

        // A null response logs code 0 and an empty result.
        Trace.logInfo(TAG, "reporter event=" + eventName() + " code="
                + (httpResponse != null ? httpResponse.statusCode : 0) + " result=" + (httpResponse != null ? httpResponse.body : ""));

        return httpResponse;
    }

    private void addCommonPart(PrintWriter writer) {
        JSONObject common = buildCommonPart();
        //write the header form field
        writer.append(BOUNDARYSTR).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + REPORT_HEADER + "\"").append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.append(common.toString()).append(LINE_FEED);
        writer.flush();
    }

    /**
     * A JSONException leaves only the fields put before it, and the part is still sent.
     */
    private JSONObject buildCommonPart() {
        JSONObject json = new JSONObject();
        try {
            json.put("common", createCommonJson());
            JSONObject event = new JSONObject();
            addPrivateFiled(event);
            json.put("event", event);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * A null file writes nothing. The text headers are flushed through the writer before the raw
     * bytes go to outputStream, so they come before the file data in the body; the trailing line
     * feed ends the part.
     */
    protected void writeFile(PrintWriter writer, OutputStream outputStream, String fieldName, String fileName, File file) throws IOException {
        if (file == null)
            return;
        //write the file form field
        writer.append(BOUNDARYSTR).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"").append(LINE_FEED);
        writer.append(OCTET_STREAM).append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.flush();
        FileInputStream inputStream = new FileInputStream(file);
        try {
            byte[] buf = new byte[4096];
            int len;
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            outputStream.flush();  // file bytes must be written before the writer continues
        } finally {
            inputStream.close();
        }
        writer.append(LINE_FEED);
        writer.flush();
    }

    public void deleteFile(String filePath) {
        Trace.logInfo(TAG, "delete file path");
        if (TextUtils.isEmpty(filePath)) {
            Trace.logInfo(TAG, "delete file path empty");
            return;
        }
        File dir = new File(filePath);
        deleteFile(dir);
    }

    /**
     * listFiles returns null for a plain file, so the else branch deletes plain files and empty
     * directories. A directory with children has its files deleted and its subdirectories recursed
     * into, while the directory itself is deleted only if it was empty when listed.
     */
    private void deleteFile(File file) {
        File[] childFiles = file.listFiles();
        if (childFiles != null && childFiles.length > 0) {
            for (File child : childFiles) {
                if (!child.isDirectory()) {
                    child.delete(); // 如果是文件则删除文件
                } else {
                    // 如果是文件夹，递归调用
                    deleteFile(child);
                }
            }
        } else {
            file.delete();
        }
    }

    /**
     * Applies to reporters constructed after the call.
     */
    public static void setSessionId(String sessionId) {
        sSessionId = sessionId;
    }
}
