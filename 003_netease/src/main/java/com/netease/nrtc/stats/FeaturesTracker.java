/*
 * Collects which SDK features were used into one JSON object and uploads it once per flush. Each
 * feature id is a small int assigned in declaration order by the static blocks, and featureNames
 * maps it to its report key. recordFeature lazily creates the single instance, whose markFeature
 * writes {"value":1} once per feature and sets the matching bit in featureBits. flush fills in 0
 * for every named feature not recorded (or -1 for ids in reportedFeatures), adds time, uid and
 * appkey, and uploads on an AsyncTask thread. It then drops the instance, so the next record
 * starts a new report. The public static entry points all synchronize on the class.
 */
package com.netease.nrtc.stats;

import android.os.AsyncTask;
import android.os.Build;
import android.util.SparseArray;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.http.HttpClient;
import com.netease.nrtc.engine.core.AppContextHolder;
import com.netease.nrtc.engine.rawapi.IRtcEngine;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 特性统计上报
 * 特性数据先收集起来, 调用 flush 时一次性打包上报
 *
 * @see #recordFeature(int)
 */
public final class FeaturesTracker {
    //下面的定义也正是上传到服务端的key
    public final static int p2p;
    /**
     * Each id is also a bit position in the long featureBits, so there must be fewer than 64 ids
     * or their bits would collide.
     */
    public final static int meeting;
    public final static int bypass;
    public final static int callControlType;
    public final static int selfMute;
    public final static int selfMicMute;
    public final static int switchP2pType;
    public final static int setSpeaker;
    public final static int netDetect;

    public final static int beautify;
    public final static int waterMark;

    public final static int audioSamples;
    public final static int videoSamples;
    public final static int preViewMirror;
    public final static int codeMirror;
    public final static int customAudio;
    public final static int customVideo;
    public final static int audioMix;
    public final static int snapShot;

    public final static int record;
    public final static int audioRecord;

    public final static int display;
    public final static int androidCompatibility;
    public final static int hdAudio;
    public final static int videoQuality;
    public final static int fps;
    public final static int preferedVideoEncoder;
    public final static int preferedVideoDecoder;
    public final static int videoMaxEncodeBitrate;
    public final static int audioScene;

    public final static int videoAdaptiveStrategy;
    public final static int ans;
    public final static int agc;
    public final static int dtx;
    public final static int aec;
    public final static int awc;
    /*===============================================*/
    private static int counter = -1;
    //P2P
    static {
        // counter starts at -1 and each block increments it before assigning, so ids run 0, 1, 2…
        // in textual order: p2p is 0, meeting is 1, and so on up to awc at 35. Inserting or moving
        // a block renumbers every later feature and its bit.
        counter++;
        p2p = counter;
    }
    //会议
    static {
        counter++;
        meeting = counter;
    }
    //旁路推流
    static {
        counter++;
        bypass = counter;
    }
    //呼叫控制类型
    static {
        counter++;
        callControlType = counter;
    }
    static {
        counter++;
        selfMute = counter;
    }
    static {
        counter++;
        selfMicMute = counter;
    }
    //切换P2P类型
    static {
        counter++;
        switchP2pType = counter;
    }
    //切换音频输出设备（扬声器/听筒）
    static {
        counter++;
        setSpeaker = counter;
    }
    //网络探测
    static {
        counter++;
        netDetect = counter;
    }
    //美颜处理
    static {
        counter++;
        beautify = counter;
    }
    //添加水印
    static {
        counter++;
        waterMark = counter;
    }
    //本地音频采样
    static {
        counter++;
        audioSamples = counter;
    }
    //本地视频采样
    static {
        counter++;
        videoSamples = counter;
    }
    //预览镜像
    static {
        counter++;
        preViewMirror = counter;
    }
    //编码镜像
    static {
        counter++;
        codeMirror = counter;
    }
    //自定义采集音频
    static {
        counter++;
        customAudio = counter;
    }
    //自定义采集视频
    static {
        counter++;
        customVideo = counter;
    }
    //音频文件混流
    static {
        counter++;
        audioMix = counter;
    }

    //截图
    static {
        counter++;
        snapShot = counter;
    }
    //录制
    static {
        counter++;
        record = counter;
    }
    //录制音频
    static {
        counter++;
        audioRecord = counter;
    }
    static {
        counter++;
        display = counter;
    }
    //Android系统兼容性
    static {
        counter++;
        androidCompatibility = counter;
    }
    //高清音频
    static {
        counter++;
        hdAudio = counter;
    }
    //视频质量
    static {
        counter++;
        videoQuality = counter;
    }
    //视频帧率调整
    static {
        counter++;
        fps = counter;
    }
    //优先使用视频编码器
    static {
        counter++;
        preferedVideoEncoder = counter;
    }
    //优先使用视频解码器
    static {
        counter++;
        preferedVideoDecoder = counter;
    }
    //视频最大码率调整
    static {
        counter++;
        videoMaxEncodeBitrate = counter;
    }
    //音频场景配置
    static {
        counter++;
        audioScene = counter;
    }
    //视频自适应策略配置
    static {
        counter++;
        videoAdaptiveStrategy = counter;
    }
    //ANS 开关
    static {
        counter++;
        ans = counter;
    }

    static {
        counter++;
        agc = counter;
    }
    static {
        counter++;
        dtx = counter;
    }
    //AEC 开关
    static {
        counter++;
        aec = counter;
    }
    //AWC 开关
    static {
        counter++;
        awc = counter;
    }


    /**
     * Static initializers run in textual order, so counter already holds 35 here and serves only
     * as the initial capacity.
     */
    private static final SparseArray<String> featureNames = new SparseArray<>(counter);
    /**
     * Ids in this set are reported by flush with value -1 instead of 0 or 1.
     */
    private static final Set<Integer> reportedFeatures = new HashSet<>();
    static {
        //下面是键值映射
        featureNames.put(p2p, "p2p");
        // An id without an entry here can never be recorded: packFeature refuses it and
        // markFeature returns false.
        featureNames.put(meeting, "meeting");
        featureNames.put(bypass, "bypass");
        featureNames.put(callControlType, "call_control_type");
        featureNames.put(selfMute, "self_mute");
        featureNames.put(selfMicMute, "self_mic_mute");
        featureNames.put(switchP2pType, "switch_p2p_type");
        featureNames.put(setSpeaker, "set_speaker");
        featureNames.put(netDetect, "net_detect");
        featureNames.put(beautify, "beautify");
        featureNames.put(waterMark, "water_mark");
        featureNames.put(audioSamples, "audio_samples");
        featureNames.put(videoSamples, "video_samples");
        featureNames.put(preViewMirror, "pre_view_mirror");
        featureNames.put(codeMirror, "code_mirror");
        featureNames.put(customAudio, "custom_audio");
        featureNames.put(customVideo, "custom_video");
        featureNames.put(audioMix, "audio_mix");
        featureNames.put(snapShot, "snap_shot");
        featureNames.put(record, "record");
        featureNames.put(audioRecord, "audio_record");
        featureNames.put(display, "display");
        featureNames.put(androidCompatibility, "android_compatibility");
        featureNames.put(hdAudio, "hd_audio");
        featureNames.put(videoQuality, "video_quality");
        featureNames.put(fps, "fps");
        featureNames.put(preferedVideoEncoder, "prefered_video_encoder");
        featureNames.put(preferedVideoDecoder, "prefered_video_decoder");
        featureNames.put(videoMaxEncodeBitrate, "video_max_encode_bitrate");
        featureNames.put(audioScene, "audio_scene");
        featureNames.put(videoAdaptiveStrategy, "video_adaptive_strategy");
        featureNames.put(ans, "ans");
        featureNames.put(agc, "agc");
        featureNames.put(dtx, "dtx");
        featureNames.put(aec, "aec");
        featureNames.put(awc, "awc");
    }

    /**
     * Records the feature with no extra detail, so its JSON entry carries only "value".
     */
    public synchronized static boolean recordFeature(int feature) {
        return recordFeature(feature, null);
    }

    public synchronized static boolean recordFeature(int feature, int value) {
        // The int travels as the ext string. For example, recordFeature(fps, 15) yields
        // "fps":{"value":1,"ext":"15"} if fps was not yet recorded.
        return recordFeature(feature, String.valueOf(value));
    }

    private synchronized static boolean recordFeature(int feature, String val) {
        // Lazily created, so the first record after a flush starts a fresh JSON with a new header.
        if (instance == null) {
            instance = new FeaturesTracker();
        }
        return instance.markFeature(feature, val);
    }

    /**
     * Does nothing when no feature was recorded since the last flush, because instance is then
     * null.
     */
    public synchronized static void flush() {
        if (instance != null) {
            FeaturesTracker ins = instance;
            final int len = featureNames.size();
            for (int i = 0; i < len; i++) {
                int key = featureNames.keyAt(i);
                if (reportedFeatures.contains(key)) {
                    // Recorded features keep their value-1 entry, and those with a clear bit get
                    // value 0, so the report lists every named feature.
                    packFeature(key, -1, null, ins.featureJson);
                } else {
                    long mark = 1L << key;
                    if ((ins.featureBits & mark) == 0) {
                        packFeature(key, 0, null, ins.featureJson);
                    }
                }
            }

            try {
                // Epoch milliseconds at flush time, not at record time.
                ins.featureJson.put("time", System.currentTimeMillis());
                ins.featureJson.put("uid", AppContextHolder.uid);
                ins.featureJson.put("appkey", AppContextHolder.appKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The JSON is serialized to a string here, before the instance is dropped, so the
            // upload sends a fixed snapshot.
            new UploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ins.featureJson.toString());
            instance = null;
        }
    }

    /**
     * The first call for a feature writes its entry and sets its bit. Later calls return true
     * without touching the JSON, so the ext from the first call wins. For feature id 3, the mark
     * is 1L << 3 = 8.
     */
    private synchronized boolean markFeature(int feature, String val) {
        long mark = 1L << feature;
        if ((featureBits & mark) == 0) {//没标记
            // If packing fails, the bit stays clear and a later call can try again.
            if (packFeature(feature, 1, val, featureJson)) {
                featureBits |= mark;
                return true;
            }
        } else {//已标记
            return true;
        }
        return false;
    }

    /**
     * Returns false for ids missing from featureNames or when a JSON put fails. Otherwise it
     * replaces the entry under the feature's name with {"value": usage}, plus "ext" when ext is
     * non-empty. Usage is 1 for recorded, 0 for unused, and -1 for ids in reportedFeatures.
     */
    private static boolean packFeature(int feature, int usage, String ext, JSONObject root) {
        if (featureNames.indexOfKey(feature) < 0) {
            return false;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("value", usage);
            if (ext != null && ext.length() > 0) {
                json.put("ext", ext);
            }
            root.put(featureNames.get(feature), json);
            return true;
        } catch (JSONException e) {
            Trace.error("FeaturesTracker", "Pack feature " + feature + " error: " + e.getMessage());
        }
        return false;
    }

    /*===============================================*/
    private static FeaturesTracker instance = null;

    /**
     * Bit n set means feature id n already has its value-1 entry in featureJson.
     */
    private long featureBits = 0;
    /**
     * Holds the header fields from the constructor plus one entry per feature, and is sent whole
     * at flush.
     */
    private final JSONObject featureJson;

    /**
     * POSTs its single string parameter as UTF-8 with a JSON content type and a timeout argument
     * of 10000. Errors are only logged or printed and never retried.
     */
    private static final class UploadTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            try {
                HashMap<String, String> http_header = new HashMap<>();
                http_header.put("Content-Type", "application/json;charset=utf-8");
                final HttpClient.HttpResponse response = HttpClient.post("http://stats.example/statistic/realtime/sdkFunctioninfo",
                        http_header, params[0].getBytes("UTF-8"), 10000);
                // A null response is ignored, and a non-200 status is logged along with the
                // response.
                if (response != null) {
                    if (response.statusCode == 200) {
                        try {
                            final JSONObject json = new JSONObject(response.body);
                            json.getInt("code");
                        } catch (Exception ignore) {
                        }
                        if ("rel".equals("dev")) {//to debug
                            Trace.info("FeaturesTracker", "Features:" + params[0]);
                        }
                    } else {
                        Trace.info("FeaturesTracker", "Upload response:" + response.toString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    private FeaturesTracker() {
        // Header fields are written first: format version 1, the Android release string and the
        // SDK version name.
        featureJson = new JSONObject();
        try {
            featureJson.put("ver", 1);
            featureJson.put("platform", "Android-" + Build.VERSION.RELEASE);
            featureJson.put("sdk_ver", IRtcEngine.versionName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
