package com.netease.nrtc.example;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;

import com.netease.nrtc.compat.ConfigKey;
import com.netease.nrtc.compat.ConfigStore;
import com.netease.nrtc.sdk.NRtc;
import com.netease.nrtc.sdk.NRtcCallback;
import com.netease.nrtc.sdk.NRtcCallbackEx;
import com.netease.nrtc.sdk.NRtcParameters;
import com.netease.nrtc.sdk.NRtcServerAddresses;
import com.netease.nrtc.sdk.video.VideoCapturerFactory;
import com.netease.nrtc.video.render.SurfaceViewRenderer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import stubs.AppAssets;
import stubs.DeviceCamera;
import stubs.StubServer;

/**
 * The example: what an app does with the kit, run under Robolectric against the stand-in
 * servers (stubs/StubServer). It names its compat server in server.conf for initCompat, gives
 * the device a Camera2 camera, creates the kit with server addresses pointing at the stand-in,
 * joins a channel, mutes and unmutes audio, turns video on with a capturer and renderers, sets a
 * parameter, leaves, disposes, and prints every callback it hears. Not part of the test suite:
 * README names the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        StubServer server = new StubServer();
        server.start();
        Application app = RuntimeEnvironment.getApplication();

        NRtcServerAddresses addresses = new NRtcServerAddresses();
        addresses.channelServer = server.url(StubServer.CHANNEL);
        addresses.netDetectServer = server.url(StubServer.DETECT);
        addresses.statisticsServer = server.url(StubServer.STATISTICS);
        addresses.functionServer = server.url(StubServer.FUNCTIONS);
        addresses.roomServer = server.url(StubServer.ROOMS);
        addresses.compatServer = server.url(StubServer.COMPAT);
        addresses.nosLbsServer = server.url(StubServer.NOS_LBS);
        addresses.nosDefaultUploadSever = server.url(StubServer.NOS_UPLOAD);
        addresses.nosTokenServer = server.url(StubServer.NOS_TOKEN);
        addresses.reLoginConfigServer = server.url(StubServer.REJOIN);
        addresses.eventReportServer = server.url(StubServer.EVENTS);

        // Every callback the kit makes is printed with its arguments.
        NRtcCallback callback = (NRtcCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{NRtcCallback.class, NRtcCallbackEx.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    System.out.println("callback " + method.getName() + (args == null ? "()" : Arrays.toString(args)));
                    return method.getReturnType() == boolean.class ? false : null;
                });

        System.out.println("version " + NRtc.version());
        System.out.println("permissions missing " + NRtc.checkPermission(app));
        // The app names its compat server in its server.conf asset; initCompat fetches the
        // device's compat settings from there and stores them for the app's next start.
        server.putCompat("common", "video.init.bitrate", 600);
        AppAssets.add(app, "server.conf", new JSONObject().put("compat_server", server.url(StubServer.COMPAT)).toString());
        NRtc.initCompat(app);
        // The device has a front camera, and the user grants the app what it asks for.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        DeviceCamera.addFrontCamera2(app);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        NRtc rtc = NRtc.create(app, "example-app-key", null, addresses, callback);

        step("enableVideo", rtc.enableVideo());
        step("setupVideoCapturer", rtc.setupVideoCapturer(VideoCapturerFactory.createCameraCapturer(true)));
        step("setupLocalVideoRenderer", rtc.setupLocalVideoRenderer(new SurfaceViewRenderer(app), 0, true));
        step("startVideoPreview", rtc.startVideoPreview());
        step("joinChannel", rtc.joinChannel(null, "example-room", 10001));
        // A second user (another app, here another kit instance) joins the same channel.
        NRtc peer = NRtc.create(app, "example-app-key", null, addresses, (NRtcCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{NRtcCallback.class}, (proxy, method, args) -> null));
        step("peer joinChannel", peer.joinChannel(null, "example-room", 10002));
        step("setupRemoteVideoRenderer", rtc.setupRemoteVideoRenderer(new SurfaceViewRenderer(app), 10002, 0, false));
        step("muteLocalAudioStream(true)", rtc.muteLocalAudioStream(true));
        step("muteLocalAudioStream(false)", rtc.muteLocalAudioStream(false));
        step("setSpeaker(true)", rtc.setSpeaker(true));
        rtc.setParameter(NRtcParameters.KEY_VIDEO_FRAME_RATE, 15);
        System.out.println("getParameter frame rate " + rtc.getParameter(NRtcParameters.KEY_VIDEO_FRAME_RATE));
        step("stopVideoPreview", rtc.stopVideoPreview());
        step("peer leaveChannel", peer.leaveChannel());
        step("peer dispose", peer.dispose());
        step("leaveChannel", rtc.leaveChannel());
        step("dispose", rtc.dispose());

        for (StubServer.Request request : server.requests()) {
            System.out.println("server got " + request.method + " " + request.path);
        }
        // The app's next start (the kit's compat settings forgotten): initCompat reads the stored ones.
        ConfigStore.reset();
        NRtc.initCompat(app);
        ConfigStore.set(false, 0);
        System.out.println("compat video.init.bitrate " + ConfigStore.getInt(ConfigKey.QOS_VIDEO_INIT_BITRATE_MODE, 0));
        server.stop();
    }

    /** Prints a call's result, then lets the kit's main-thread work and callbacks run. */
    private static void step(String call, int result) throws InterruptedException {
        System.out.println(call + " -> " + result);
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }
}
