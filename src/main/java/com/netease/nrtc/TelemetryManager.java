/*
 * Sets up and fronts the SDK's telemetry: a file-upload component, an event-report manager and an
 * optional crash handler. setup must run first, because addEvent, setSessionId and release all use
 * the static reportManager, which only setup assigns. Events are routed by their class to trackers
 * registered in two groups: one group reports immediately and the other is tied to the audio/video
 * session cycle. Both components send their log output through log, which maps Android log levels
 * onto Trace.
 */
package com.netease.nrtc;

import android.content.Context;
import android.util.Log;

import com.netease.nrtc.device.DeviceUtils;
import com.netease.nrtc.engine.impl.GlobalState;
import com.netease.nrtc.engine.rawapi.RtcServerAddresses;
import com.netease.nrtc.event.audiodevice.AudioDeviceEvent;
import com.netease.nrtc.event.audiodevice.AudioDeviceTracker;
import com.netease.nrtc.event.audiodump.AudioDumpEvent;
import com.netease.nrtc.crash.CrashHandler;
import com.netease.nrtc.crash.CrashReportEvent;
import com.netease.nrtc.event.deviceinfo.DeviceInfoEvent;
import com.netease.nrtc.event.disconnect.DisconnectEvent;
import com.netease.nrtc.event.feedback.FeedbackEvent;
import com.netease.nrtc.event.login.LoginEvent;
import com.netease.nrtc.metrics.apm.ApmStatsEvent;
import com.netease.nrtc.report.hwfeedback.HwFeedbackEvent;
import com.netease.nrtc.report.rtcstats.RtcStatsEvent;
import com.netease.nrtc.report.recvfirst.RecvFirstFrameEvent;
import com.netease.nrtc.report.recvfirst.RecvFirstFrameTracker;
import com.netease.nrtc.report.recvfirst.RecvFirstPackageEvent;
import com.netease.nrtc.report.recvfirst.RecvFirstPackageTracker;
import com.netease.nrtc.event.render.VideoRenderEvent;
import com.netease.nrtc.event.render.VideoRenderTracker;
import com.netease.nrtc.report.sendfirst.SendFirstPackageEvent;
import com.netease.nrtc.report.sendfirst.SendFirstPackageTracker;
import com.netease.nrtc.report.streamlevel.StreamLevelEvent;
import com.netease.nrtc.report.streamlevel.StreamLevelTracker;
import com.netease.nrtc.report.netdetect.NetDetectEvent;
import com.netease.nrtc.utility.CollectionEmptyChecks;
import com.netease.nrtc.utility.DeviceEnvUtils.EnvUtils;
import com.netease.nrtc.utility.SharedPreferencesUtils;
import com.netease.nrtc.base.Trace;
import com.netease.yunxin.nos.sdk.NosComponent;
import com.netease.yunxin.nos.sdk.NosFacade;
import com.netease.yunxin.nos.sdk.NosToken;
import com.netease.yunxin.nos.sdk.UploadCallback;
import com.netease.yunxin.report.sdk.ReportComponent;
import com.netease.yunxin.report.sdk.ReportManager;
import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.tracker.CommonTracker;

import java.util.HashMap;

public class TelemetryManager {
    /**
     * Assigned only in setup and null until then.
     */
    private static ReportManager reportManager;
    /**
     * Stored in static fields so that both components route their logs through the same method.
     */
    private static NosComponent.LogCallback nosLogCallback = TelemetryManager::log;
    private static ReportComponent.LogCallback reportLogCallback = TelemetryManager::log;

    /**
     * Each call creates a new report manager through createInstance and overwrites the field. The
     * upload component is configured through setupOnce.
     */
    public static void setup(Context context, String appKey, RtcServerAddresses serverAddresses, String logPath) {

        //config nos
        NosComponent.Builder nosBuilder = new NosComponent.Builder(context, appKey);
        nosBuilder.logCallback(nosLogCallback);
        // When serverAddresses is given, the LBS, default upload and token endpoints are all
        // overridden together; otherwise the builder defaults remain.
        if (serverAddresses != null) {
            nosBuilder.lbsLink(serverAddresses.nosLbsServer)
                    .uploadDefaultLink(serverAddresses.nosDefaultUploadSever)
                    .tokenURL(serverAddresses.nosTokenServer);
        }
        NosFacade.setupOnce(nosBuilder.build(), false);

        //config report
        ReportComponent.Builder builder = new ReportComponent.Builder(context,
                appKey,
                "nrtc",
                GlobalState.sdkVersion,
                DeviceUtils.getAndroidId(context));
        builder.logCallback(reportLogCallback);
        // Dev mode is on only when the app is both debuggable and in the dev environment, the same
        // test NetDetector uses.
        builder.dev(EnvUtils.isDebuggable(context) && EnvUtils.isDevEnv(context));

        // The report server is overridden only when addresses are given and the event server is
        // non-empty.
        if (serverAddresses != null && CollectionEmptyChecks.isNotEmpty(serverAddresses.eventReportServer)) {
            builder.server(serverAddresses.eventReportServer);
            Trace.i("PluginManager", "ReportComponent server : " + serverAddresses.eventReportServer);
        }
        reportManager = ReportManager.createInstance("nrtc", builder.build());

        //立即上报的任务
        HashMap imMap = new HashMap<>();
        imMap.put(DeviceInfoEvent.class, new CommonTracker("deviceinfo"));
        imMap.put(DisconnectEvent.class, new CommonTracker("disconnect"));
        imMap.put(CrashReportEvent.class, new CommonTracker("crash"));
        imMap.put(NetDetectEvent.class, new CommonTracker("timeout"));

        reportManager.setupImmediatelyEventTrackers(imMap);

        //与音视频周期有关的数据
        HashMap cycleMap = new HashMap<>();
        cycleMap.put(LoginEvent.class, new CommonTracker("login"));
        cycleMap.put(StreamLevelEvent.class, new StreamLevelTracker());
        cycleMap.put(RecvFirstFrameEvent.class, new RecvFirstFrameTracker());
        cycleMap.put(RecvFirstPackageEvent.class, new RecvFirstPackageTracker());
        cycleMap.put(VideoRenderEvent.class, new VideoRenderTracker());
        cycleMap.put(AudioDeviceEvent.class, new AudioDeviceTracker());
        cycleMap.put(SendFirstPackageEvent.class, new SendFirstPackageTracker());

        cycleMap.put(RtcStatsEvent.class, new CommonTracker("quality"));
        cycleMap.put(HwFeedbackEvent.class, new CommonTracker("logout"));
        cycleMap.put(ApmStatsEvent.class, new CommonTracker("apm"));
        cycleMap.put(AudioDumpEvent.class, new CommonTracker("audioDump"));
        cycleMap.put(FeedbackEvent.class, new CommonTracker("feedback"));
        reportManager.setupCycleEventTrackers(cycleMap);

        // Crash catching is enabled only when the shared-preferences flag is set. It is given the
        // application context and appKey.
        boolean crashCatch = SharedPreferencesUtils.isCrashCatchEnabled(context);
        // enable crash catch
        if (crashCatch) {
            CrashHandler.install(context.getApplicationContext(), appKey);
        }

        Trace.i("PluginManager", "enableCrashCatch from share: " + crashCatch);
    }

   public static void uploadFile(String key, Object obj, NosToken nosToken, UploadCallback callback) {
        // The upload is tagged with the "nrtc" product name and the SDK version; the outcome goes
        // to callback.
        NosFacade.uploadSync("nrtc", GlobalState.sdkVersion,
                key,
                obj,
                nosToken,
                callback);
    }

    public static void addEvent(AbsEvent event) {
        // The event goes to the tracker that setup registered for its class.
        reportManager.addEvent(event);
    }

    public static void setSessionId(String sessionId) {
        // Passed directly to the report manager, so setup must have run.
        reportManager.setSessionId(sessionId);
    }

    public static void release() {
        // CrashHandler.uninstall is called even when setup left crash catching off.
        CrashHandler.uninstall();
        // The manager is released but the field keeps pointing at it until setup runs again.
        reportManager.release();
    }

    private static void log(int level, String tag, String msg) {
       // INFO, WARN and ERROR map to the matching Trace levels. Every other level, including
       // DEBUG, VERBOSE and ASSERT, is logged as debug.
       switch (level) {
           case Log.INFO:
               Trace.i(tag, msg);
               break;
           case Log.WARN:
               Trace.w(tag, msg);
               break;
           case Log.ERROR:
               Trace.e(tag, msg);
               break;
           default:
               Trace.d(tag, msg);
       }
    }
}
