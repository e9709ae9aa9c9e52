/*
 * Sends a device-info event (app key, SDK version, platform, compat id, OS API level,
 * manufacturer, model) with no file part. A failed response starts a retry. `RetryTask`, posted
 * through `HandlerUtils`, calls `startTimer`, whose 60 s countdown with 15 s steps calls `report`
 * again on each tick and at finish. Once `retryTimer` is set, later failures schedule no further
 * retries. `dispose` sets `disposed` and cancels the timer.
 */
package com.netease.nrtc.reporter.deviceinfo;

import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;

import com.netease.nrtc.account.AccountInfo;
import com.netease.nrtc.base.HandlerUtils;
import com.netease.nrtc.base.http.HttpClient;
import com.netease.nrtc.engine.impl.EngineGlobals;
import com.netease.nrtc.reporter.BaseReporter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoReporter extends BaseReporter {

    /**
     * `volatile` because these fields are written by the posted task or by `dispose`, and read by
     * `checkResult` and the timer callbacks.
     */
    private volatile boolean disposed = false;
    private volatile CountDownTimer retryTimer;

    public static void reportDeviceInfo() {
        DeviceInfoReporter deviceInfoReporter = new DeviceInfoReporter(EngineGlobals.appContext);
        deviceInfoReporter.report();
    }

    private DeviceInfoReporter(Context context) {
        super(context);
    }

    @Override
    public void prepare() {
        // do nothing
    }

    @Override
    protected boolean isCommit() {
        return true;
    }

    @Override
    public void addPrivateFiled(JSONObject jsonObject) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("app_key", EngineGlobals.appKey);
        object.put("sdk_ver", "4.9.1");
        object.put("platform", "Android");
        object.put("compat_id", AccountInfo.getInstance(context).getCompatId());
        object.put("os_ver", String.valueOf(Build.VERSION.SDK_INT));
        object.put("manufacturer", Build.MANUFACTURER);
        object.put("model", Build.MODEL);
        jsonObject.put(eventName(), object);
    }

    @Override
    public String eventName() {
        return "deviceinfo";
    }

    /**
     * A failure schedules a retry only while no timer exists. Failed retries return false without
     * starting another countdown.
     */
    @Override
    protected boolean checkResult(HttpClient.HttpResponse response) {
        boolean isOk = response != null && response.statusCode == 200;
        if (!isOk) {
            // 尝试轮询
            if (retryTimer == null) {
                scheduleRetry();
            }
        }
        return isOk;
    }

    /**
     * `CountDownTimer` creates a `Handler` internally, so it is built inside a task posted through
     * `HandlerUtils`.
     */
    private void scheduleRetry() {
        HandlerUtils.post(new RetryTask(this));
    }

    /**
     * 启动倒计时
     */
    final void startTimer() {
        final long duration = 60 * 1000L;
        final long intervals = 15 * 1000L;
        retryTimer = new CountDownTimer(duration, intervals) {
            @Override
            public void onTick(long millisUntilFinished) {
                // 每次计时都重试上报
                DeviceInfoReporter.this.retryReport();
            }

            @Override
            public void onFinish() {
                // 时间到时再上报一次
                DeviceInfoReporter.this.retryReport();
            }
        };
        retryTimer.start();
    }

    /**
     * Stops retries after `dispose`, covering a callback that runs before or despite the timer
     * cancel.
     */
    private void retryReport() {
        if (disposed) {
            return;
        }
        report();
    }

    @Override
    public void addFilePart(PrintWriter writer, OutputStream os) throws IOException {
        // do nothing
    }

    @Override
    public void dispose() {
        disposed = true;
        if (retryTimer != null) {
            retryTimer.cancel();
        }
    }
}
