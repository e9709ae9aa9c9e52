/*
 * Gathers, per call, which kit functions were used into one shared JSON object keyed by function
 * name, and uploads it. Every record method here ends in recordValue or recordUsage, which lock on
 * the class and keep only the first entry per key. stop() swaps in an empty object under that lock
 * and posts the old one from a new thread, so recording can go on during the upload.
 */
package com.netease.nrtc.monitor;

import android.os.Build;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.http.HttpClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Which functions of the kit a call used, and with which values: each is written once as
 * {"value": 1, "ext": value} under its key, and stop() sends them all to the function server.
 */
public class CameraMonitor {
    public static final String VIDEO_ENCODER_MODE = "video_encoder_mode";
    public static final String VIDEO_DECODER_MODE = "video_decoder_mode";
    public static final String SERVER_AUDIO_RECORD = "server_audio_record";
    public static final String SERVER_VIDEO_RECORD = "server_video_record";
    public static final String SERVER_RECORD_MODE = "server_record_mode";
    public static final String VIDEO_ROTATE_IN_RENDERING = "video_rotate_in_rendering";
    public static final String VIDEO_QUALITY = "video_quality";
    public static final String VIDEO_MAX_BITRATE = "video_max_bitrate";
    public static final String VIDEO_FRAME_RATE = "video_frame_rate";
    public static final String VIDEO_FIXED_CROP_RATIO = "video_fixed_crop_ratio";
    public static final String AUDIO_AEC = "audio_aec";
    public static final String AUDIO_NS = "audio_ns";
    public static final String AUDIO_AGC = "audio_agc";
    public static final String AUDIO_HIGH_QUALITY = "audio_high_quality";
    public static final String VIDEO_CAPTURE_ORIENTATION = "video_capture_orientation";
    public static final String VIDEO_LOCAL_PREVIEW_MIRROR = "video_local_preview_mirror";
    public static final String VIDEO_TRANSPORT_MIRROR = "video_transport_mirror";
    public static final String COMPATIBILITY_CONFIG = "compatibility_config";
    public static final String CHANNEL_PROFILE = "channel_profile";
    public static final String VIDEO_STRATEGY = "video_strategy";
    public static final String PREVIEW_START = "preview_start";
    public static final String LIVE_COMPOSITE = "live_composite";
    public static final String VIDEO_CALL = "video_call";
    public static final String VOICE_CALL = "voice_call";
    public static final String TAKE_SNAPSHOT = "take_snapshot";
    public static final String SET_ROLE = "set_role";
    public static final String MODE_SWITCH = "mode_switch";
    public static final String START_AV_RECORDING = "start_av_recording";
    public static final String START_AUDIO_RECORDING = "start_audio_recording";
    public static final String PLAY_CAPTURED_AUDIO = "play_captured_audio";
    public static final String PLAY_CAPTURED_AUDIO_VOLUME = "play_captured_audio_volume";
    public static final String AUDIO_MIXING = "audio_mixing";
    public static final String AUDIO_MIXING_PLAYBACK_VOLUME = "audio_mixing_playback_volume";
    public static final String AUDIO_MIXING_SEND_VOLUME = "audio_mixing_send_volume";
    public static final String SEEK_AUDIO_MIXING = "seek_audio_mixing";
    public static final String FEATURE_CALL_CONTROL = "call_control";
    public static final String FEATURE_KEEP_CALLING = "keep_calling";
    public static final String CUSTOM_CAPTURER = "custom_capturer";
    public static final String BACK_CAMERA_DEFAULT = "back_camera_default";
    public static final String EVENT_NET_DETECT = "net_detect";

    /**
     * Shared by all threads and guarded by the class lock; not final because stop() replaces it
     * with a fresh object.
     */
    private static JSONObject features = new JSONObject();

    /**
     * Private, as is EventMonitor's, so neither class is instantiated from outside; all use goes
     * through the static methods.
     */
    private CameraMonitor() {
    }

    /**
     * The name the net detector records its use under.
     */
    public static final class EventMonitor extends CameraMonitor {
        private EventMonitor() {
        }
    }

    /**
     * A function used with a value; the first value of a call is kept.
     */
    public static synchronized void recordValue(String key, int value) {
        // First write wins: recordValue(VIDEO_QUALITY, 3) then recordValue(VIDEO_QUALITY, 5) keeps
        // ext "3", and a key already marked by recordUsage gets no ext at all.
        if (features.has(key)) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("value", 1);
            json.put("ext", String.valueOf(value));
            features.put(key, json);
        } catch (JSONException e) {
            // The error is only logged; the key stays absent, so a later call may still record it.
            Trace.logError("CameraMonitor", "record " + key + " error: " + e.getMessage());
        }
    }

    /**
     * A function used, without a value.
     */
    public static synchronized void recordUsage(String key) {
        if (features.has(key)) {
            return;
        }
        try {
            features.put(key, new JSONObject().put("value", 1));
        } catch (JSONException e) {
            Trace.logError("CameraMonitor", "record " + key + " error: " + e.getMessage());
        }
    }

    /**
     * record, both report overloads and enableFeature add no behaviour of their own; each goes to
     * recordUsage or, with a value, recordValue.
     */
    public static void record(String key) {
        recordUsage(key);
    }

    public static void report(String key) {
        recordUsage(key);
    }

    public static void report(String key, int value) {
        recordValue(key, value);
    }

    public static void enableFeature(String key) {
        recordUsage(key);
    }

    /**
     * Sends what the call used, off the caller's thread, and starts over; nothing is sent when
     * nothing was used.
     */
    public static void stop() {
        final JSONObject sent;
        // Swapping under the same lock as the record methods sends a record made during the upload
        // to the next report, and leaves the sent object reachable only here, so the thread may
        // add to it unlocked.
        synchronized (CameraMonitor.class) {
            // Nothing recorded: no thread is started and features is left as is.
            if (features.length() == 0) {
                return;
            }
            sent = features;
            features = new JSONObject();
        }
        new Thread(() -> {
            try {
                sent.put("ver", 1);
                // Platform and time are taken when the thread runs, not when stop() was called.
                sent.put("platform", "Android-" + Build.VERSION.RELEASE);
                sent.put("time", System.currentTimeMillis());
                HashMap<String, String> header = new HashMap<>();
                header.put("Content-Type", "application/json;charset=utf-8");
                // The URL is read at send time, so a setServerUrl made before this point is used.
                HttpClient.HttpResponse response = HttpClient.post(FunctionServer.getServerUrl(), header,
                        sent.toString().getBytes("UTF-8"), 10000);
                // A null response is logged as "null" rather than failing.
                Trace.logInfo("CameraMonitor", "upload res:" + (response == null ? "null" : response.toString()));
            } catch (Exception e) {
                // Any failure, in encoding or in the post, is only printed; the snapshot is not
                // put back, so that call's record is dropped.
                e.printStackTrace();
            }
        }, "nrtc_function_report").start();
    }
}
