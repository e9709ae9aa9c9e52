/*
 * Collects one report period of call statistics in 30-slot buffers and turns them into a single
 * JSON report object. Writers pick a slot with getSampleIndex, which is sampleCount modulo 30.
 * They fill it through the Recorder, the static setters and getters, or the public arrays
 * directly. Data for each remote uid lives in a PerUidSamples entry in netSamplesByUid, and sender
 * data lives in TxSamples slots that are created on first use. toJson writes the session values,
 * then calls buildRxJson and buildTxJson, and afterwards clears the period's receive, volume and
 * send slots; it does not clear the rtt, loss and fps arrays.
 */
package com.netease.nrtc.stats2;

import android.util.Log;
import android.util.LongSparseArray;

import com.netease.nrtc.base.ArrayUtils;
import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.engine.rawapi.VideoRxStatistics;
import com.netease.nrtc.engine.rawapi.VoiceRxStatistics;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会话维度统计数据信息, 以上报周期为单位需要复位的区域.
 */
public final class SessionStatistic implements JsonReporter {
    /**
     * Shared result that toJsonArray returns for null or zero-length input, so those cases
     * allocate no new array.
     */
    private static final JSONArray EMPTY_ARRAY = new JSONArray();

    /**
     * uid and cid are written into every report as they stand; toJson never resets them.
     */
    public long uid;
    public long cid;
    public String turnIp;        // turn 服务器 ip 地址
    public boolean p2p;          // 是否为 p2p 会话
    public String proxyIp;       // 转发服务器 ip 地址(可能不存在)
    public String pushUrl;       // 推流地址(可能不存在)
    public int connectState;     // 连接状态
    public boolean meeting;
    public boolean live;
    /**
     * These audio and APM settings are copied into each report unchanged, and toJson leaves them
     * as they are afterwards.
     */
    public int audioJbStrategy;                  // 音频各级别JB策略
    public int qosGrayscaleType1;                // qos灰度1
    public int qosGrayscaleType2;                // qos灰度2
    public int qosGrayscaleType3;                // qos灰度3
    public int qosGrayscaleType4;                // qos灰度4
    public int apmAecDelay;                      // apm aec delay
    public float apmAecNonlinear;                // apm aec Nonlinear
    public int apmAecCompressLevel;              // apm aec 压制级别
    public int apmAecType;                       // Aec 类型
    public int apmNsType;                        // Ns类型
    public int apmNsLevel;                       // Ns强度
    public int apmAgcType;                       // AGC 类型

    /**
     * Allocates every 30-slot array and the uid-keyed maps up front, so writers can index them at
     * once. txSamples stays null until ensureTxSamples runs. proxyIp and pushUrl start empty,
     * which keeps proxy_ip and push_url out of the report until a caller sets them.
     */
    public SessionStatistic() {
        rttWindow = new FrameRateMeter();
        lossWindow = new FrameRateMeter();
        fpsWindow = new FrameRateMeter();
        delayWindow = new FrameRateMeter();
        turnIp = "0.0.0.0";
        p2p = false;
        proxyIp = "";
        pushUrl = "";
        // The recorder is an inner instance bound to this object, so its methods write into this
        // statistic's current slot.
        recorder = new Recorder();
        rtt = new int[RECORD_SIZE];
        rttMdev = new int[RECORD_SIZE];
        aLost = new int[RECORD_SIZE];
        vLost = new int[RECORD_SIZE];
        vFps = new int[RECORD_SIZE];
        lossRatioSamples = new int[RECORD_SIZE];
        audioRxSamples = new Object[RECORD_SIZE];
        videoRxSamples = new Object[RECORD_SIZE];
        audioVolumeSamples = new int[RECORD_SIZE];
        lossWindowsByUid = new LongSparseArray<>();
        rttWindowsByUid = new LongSparseArray<>();
        netSamplesByUid = new LongSparseArray<>();
    }

    /**
     * 将当前统计信息转换为json格式. 转换结束后, 所有需要重新统计的信息区域都将被重置.
     *
     * @param json 目标 json 对象
     */
    @Override
    public final void toJson(final JSONObject json) throws JSONException {
        // Order matters here: the session values go first, then buildRxJson and buildTxJson read
        // the slot data, and only after both have finished are the period's slots cleared.
        Preconditions.checkNotNull(json);
        json.put("uid", uid);
        json.put("cid", cid);
        json.put("turn_ip", turnIp);
        json.put("p2p", p2p);
        json.put("meeting", meeting);
        json.put("live", live);
        json.put("connect_state", connectState);
        // interval is the fixed 60 and samples the fixed 30 declared as constants further down, so
        // the receiver knows how long each per-slot array is.
        json.put("interval", reportIntervalSec);
        json.put("samples", RECORD_SIZE);

        json.put("audio_JB_strategy", audioJbStrategy);
        json.put("qos_grayscale_type1", qosGrayscaleType1);
        json.put("qos_grayscale_type2", qosGrayscaleType2);
        json.put("qos_grayscale_type3", qosGrayscaleType3);
        json.put("qos_grayscale_type4", qosGrayscaleType4);
        json.put("apm_aec_delay", apmAecDelay);
        json.put("apm_aec_nonlinear", apmAecNonlinear);
        json.put("apm_aec_type", apmAecType);
        json.put("apm_aec_compress_level", apmAecCompressLevel);
        json.put("apm_ns_type", apmNsType);
        json.put("apm_ns_level", apmNsLevel);
        json.put("apm_agc_type", apmAgcType);
        // 录音每次采样的音量
        JSONArray volumes = new JSONArray();
        // Always writes all 30 slots, including zeros for slots that were never filled in this
        // period.
        for (int i = 0; i < RECORD_SIZE; i++) {
            volumes.put(audioVolumeSamples[i]);
        }
        json.put("a_p_volume", volumes);

        // push_url is reported only for a session that is both live and a meeting and whose URL is
        // not empty.
        if (live && meeting && StringUtils.isNotEmpty(pushUrl)) {
            json.put("push_url", pushUrl);
        }
        // proxy_ip is left out while proxyIp is empty, which is its value from the constructor.
        if (StringUtils.isNotEmpty(proxyIp)) {
            json.put("proxy_ip", proxyIp);
        }
        buildRxJson(json);
        buildTxJson(json);

        // 重置本周期的统计内容
        Arrays.fill(audioRxSamples, null);
        // Receive slots go back to null and volumes to 0, so a slot that is not refilled in the
        // next period carries no data from this one.
        Arrays.fill(videoRxSamples, null);
        Arrays.fill(audioVolumeSamples, 0);
        // txSamples is null until ensureTxSamples runs; when it exists, every slot is reset.
        if (txSamples != null) {
            for (TxSamples tx : txSamples) {
                tx.reset();
            }
        }
    }

    /**
     * Builds the rx object from three sources in turn: the audio maps for each slot, the
     * redundancy arrays for each uid, and the video maps for each slot. It then clears the
     * per-sample arrays of each uid, so it must run only after all slot data for the period has
     * been written.
     */
    private void buildRxJson(final JSONObject json) throws JSONException {
        Preconditions.checkNotNull(json);
        // 生成rx内容
        final int countSampleSize = sampleCount > 0 ? sampleCount % RECORD_SIZE == 0 ? RECORD_SIZE : sampleCount % RECORD_SIZE : 0;
        Log.d(TAG, "buildRxJson countSampleSize:" + countSampleSize);
        // rxEmpty becomes false only once some slot or the net section carries real entries.
        JSONObject rx = new JSONObject();
        boolean rxEmpty = true;

        JSONArray audio = new JSONArray();
        // The audio section is built only when ArrayUtils.hasNoNulls accepts audioRxSamples. Each
        // element is then cast, so writers must store a LongSparseArray of VoiceRxStatistics in
        // every slot, or the cast throws ClassCastException.
        if (ArrayUtils.hasNoNulls(audioRxSamples)) {
            // arrayIndex is the slot number; it picks the matching entry from each uid's
            // PerUidSamples arrays.
            int arrayIndex = 0;
            for (Object rxo : audioRxSamples) {
                @SuppressWarnings("unchecked")
                LongSparseArray<VoiceRxStatistics> arx = (LongSparseArray<VoiceRxStatistics>) rxo;
                JSONObject aj = new JSONObject();
                // A slot whose map is empty still appends an empty object, so each position in
                // audio stays equal to its slot number.
                if (arx.size() > 0) {
                    rxEmpty = false;
                    JSONArray uid = new JSONArray();
                    JSONArray gap = new JSONArray();
                    JSONArray count = new JSONArray();
                    JSONArray jbFS = new JSONArray();
                    JSONArray jbFES = new JSONArray();
                    JSONArray jbEL = new JSONArray();
                    JSONArray jbN = new JSONArray();
                    JSONArray jbP = new JSONArray();
                    JSONArray jbC = new JSONArray();
                    JSONArray jbB = new JSONArray();
                    JSONArray jbF = new JSONArray();
                    JSONArray jbM = new JSONArray();
                    JSONArray jbD = new JSONArray();
                    JSONArray bn = new JSONArray();
                    JSONArray bc = new JSONArray();
                    JSONArray s = new JSONArray();
                    JSONArray f = new JSONArray();
                    JSONArray is = new JSONArray();
                    JSONArray isf = new JSONArray();
                    JSONArray ps = new JSONArray();
                    JSONArray pf = new JSONArray();
                    JSONArray alr = new JSONArray();
                    for (int i = 0; i < arx.size(); i++) {
                        VoiceRxStatistics vrxs = arx.valueAt(i);
                        // null values are skipped before anything is appended, so every parallel
                        // array below stays the same length as u.
                        if (vrxs == null) {
                            continue;
                        }
                        final long key = arx.keyAt(i);
                        uid.put(key);
                        gap.put(vrxs.gapPacketCountPeriod);
                        // c is the sum of the gap, normal and PLC packet counts for the period;
                        // for example 2 + 95 + 3 = 100.
                        count.put(vrxs.gapPacketCountPeriod + vrxs.normalPacketCountPeriod +
                                vrxs.plcPacketCountPeriod);
                        jbFS.put(vrxs.jbFramelistSize);
                        jbFES.put(vrxs.jbFramelistEffSize);
                        jbEL.put(vrxs.jbEffLevel);

                        jbN.put(vrxs.jbNormal);
                        jbP.put(vrxs.jbPlc);
                        jbC.put(vrxs.jbCng);
                        jbB.put(vrxs.jbBlank);
                        jbF.put(vrxs.jbFec);
                        jbM.put(vrxs.jbMiss);
                        jbD.put(vrxs.jbDelay);

                        // A uid that has receive stats but no PerUidSamples entry gets zeros,
                        // which keeps the arrays aligned with u.
                        PerUidSamples ups = netSamplesByUid.get(key);
                        bn.put(ups != null ? ups.audioBytesNetDown[arrayIndex] : 0L);
                        bc.put(ups != null ? ups.audioBytesCaptured[arrayIndex] : 0L);
                        s.put(ups != null ? ups.audioSendStalls[arrayIndex] : 0);
                        f.put(ups != null ? ups.audioSendFails[arrayIndex] : 0);
                        is.put(ups != null ? ups.audioInSilence[arrayIndex] : 0);
                        isf.put(ups != null ? ups.audioInFailures[arrayIndex] : 0);
                        ps.put(ups != null ? ups.audioPlaySilence[arrayIndex] : 0);
                        pf.put(ups != null ? ups.audioPlayFailures[arrayIndex] : 0);
                        alr.put(ups != null ? ups.audioAlr[arrayIndex] : 0);
                    }
                    aj.put("u", uid);
                    aj.put("g", gap);
                    aj.put("c", count);
                    aj.put("jbFS", jbFS);
                    aj.put("jbFES", jbFES);
                    aj.put("jbEL", jbEL);
                    aj.put("jbN", jbN);
                    aj.put("jbP", jbP);
                    aj.put("jbC", jbC);
                    aj.put("jbB", jbB);
                    aj.put("jbF", jbF);
                    aj.put("jbM", jbM);
                    aj.put("jbD", jbD);

                    aj.put("bn", bn);
                    aj.put("bc", bc);
                    aj.put("s", s);
                    aj.put("f", f);
                    aj.put("is", is);
                    aj.put("if", isf);
                    aj.put("ps", ps);
                    aj.put("pf", pf);
                    aj.put("alr", alr);
                }
                // Appended for every slot, empty or not.
                audio.put(aj);
                arrayIndex++;
            }
        }
        // Once built, audio holds one object per slot, so it is present even when every slot was
        // empty. Whether rx is attached then depends on rxEmpty.
        if (audio.length() > 0) {
            rx.put("audio", audio);
        }
        // 各 uid 在每个采样周期的冗余数据
        if (netSamplesByUid.size() > 0 && countSampleSize > 0) {
            final int uidCount = netSamplesByUid.size();
            JSONArray net = new JSONArray();
            JSONArray[] nets = new JSONArray[countSampleSize];
            JSONArray[] rd = new JSONArray[countSampleSize];
            for (int i = 0; i < uidCount; i++) {
                final long key = netSamplesByUid.keyAt(i);
                PerUidSamples ups = netSamplesByUid.valueAt(i);
                for (int j = 0; j < countSampleSize; j++) {
                    // The per-slot arrays are allocated while the first uid is visited. The size
                    // check above guarantees at least one uid, so none of them stays null.
                    if (i == 0) {
                        nets[j] = new JSONArray();
                        rd[j] = new JSONArray();
                    }
                    // 该采样周期没有数据, 跳过
                    if (ups.netRedundancy[j] == null) {
                        continue;
                    }
                    nets[j].put(key);
                    rd[j].put(SessionStatistic.toJsonArray(ups.netRedundancy[j]));
                }

            }
            // Example: uids 7 and 9 over three slots, where 7 has data in slots 0 and 2 and 9 only
            // in slot 2. That yields net = [{u:[7], rd:[d7a]}, {u:[7,9], rd:[d7b,d9]}]. Slot 1 is
            // dropped, so positions in net, unlike those in audio and video, do not match slot
            // numbers.
            for (int i = 0; i < countSampleSize; i++) {
                // Slots in which no uid recorded data are left out.
                if (nets[i].length() <= 0) {
                    continue;
                }
                JSONObject aj = new JSONObject();
                aj.put("u", nets[i]);
                aj.put("rd", rd[i]);
                net.put(aj);
            }
            if (net.length() > 0) {
                rxEmpty = false;
                rx.put("net", net);
            }
        }
        JSONArray video = new JSONArray();
        // Uses the same slot layout as audio, with values taken from each uid's video arrays at
        // arrayIndex. Each slot must hold a LongSparseArray of VideoRxStatistics.
        if (ArrayUtils.hasNoNulls(videoRxSamples)) {
            int arrayIndex = 0;
            for (Object rxo : videoRxSamples) {
                @SuppressWarnings("unchecked")
                LongSparseArray<VideoRxStatistics> vrx = (LongSparseArray<VideoRxStatistics>) rxo;
                JSONObject nj = new JSONObject();
                if (vrx.size() > 0) {
                    rxEmpty = false;
                    JSONArray u = new JSONArray();
                    JSONArray bn = new JSONArray();
                    JSONArray bc = new JSONArray();
                    JSONArray f = new JSONArray();
                    JSONArray r = new JSONArray();
                    JSONArray i = new JSONArray();
                    JSONArray vrdolr = new JSONArray();
                    JSONArray vrdohr = new JSONArray();
                    JSONArray vJBbdmax = new JSONArray();
                    JSONArray vJBbdmin = new JSONArray();
                    JSONArray vfndmax = new JSONArray();
                    JSONArray vfndmin = new JSONArray();
                    JSONArray vfrr = new JSONArray();
                    JSONArray vrr = new JSONArray();
                    JSONArray vfkm = new JSONArray();
                    JSONArray vnrgm = new JSONArray();
                    JSONArray vIbrsm = new JSONArray();
                    JSONArray vlr = new JSONArray();
                    for (int j = 0; j < vrx.size(); j++) {
                        VideoRxStatistics vrxs = vrx.valueAt(j);
                        if (vrxs == null) {
                            continue;
                        }
                        final long key = vrx.keyAt(j);
                        u.put(key);

                        PerUidSamples ups = netSamplesByUid.get(key);
                        bn.put(ups != null ? ups.videoBytesNetDown[arrayIndex] : 0L);
                        bc.put(ups != null ? ups.videoBytesCaptured[arrayIndex] : 0L);
                        f.put(ups != null ? ups.videoFrames[arrayIndex] : 0);
                        // A missing or empty resolution is written as an empty string, so r stays
                        // aligned with u.
                        r.put(ups != null && StringUtils.isNotEmpty(ups.videoResolution[arrayIndex]) ? ups.videoResolution[arrayIndex] : "");
                        i.put(ups != null ? ups.videoIndex[arrayIndex] : 0);
                        vrdolr.put(ups != null ? ups.videoRecvRateLow[arrayIndex] : 0);
                        vrdohr.put(ups != null ? ups.videoRecvRateHigh[arrayIndex] : 0);
                        vJBbdmax.put(ups != null ? ups.videoJbDelayMax[arrayIndex] : 0);
                        vJBbdmin.put(ups != null ? ups.videoJbDelayMin[arrayIndex] : 0);
                        vfndmax.put(ups != null ? ups.videoDecodeMax[arrayIndex] : 0);
                        vfndmin.put(ups != null ? ups.videoDecodeMin[arrayIndex] : 0);
                        vfrr.put(ups != null ? ups.videoFrameRate[arrayIndex] : 0);
                        vrr.put(ups != null ? ups.videoRecvRate[arrayIndex] : 0);
                        vfkm.put(ups != null ? ups.videoFrameKm[arrayIndex] : 0);
                        vnrgm.put(ups != null ? ups.videoNetGm[arrayIndex] : 0);
                        vIbrsm.put(ups != null ? ups.videoIbrsm[arrayIndex] : 0);
                        vlr.put(ups != null ? ups.videoLoss[arrayIndex] : 0);
                    }
                    nj.put("u", u);
                    nj.put("bn", bn);
                    nj.put("bc", bc);
                    nj.put("f", f);
                    nj.put("r", r);
                    nj.put("i", i);
                    nj.put("vrdolr", vrdolr);
                    nj.put("vrdohr", vrdohr);
                    nj.put("vJBbdmax", vJBbdmax);
                    nj.put("vJBbdmin", vJBbdmin);
                    nj.put("vfndmax", vfndmax);
                    nj.put("vfndmin", vfndmin);
                    nj.put("vfrr", vfrr);
                    nj.put("vrr", vrr);
                    nj.put("vfkm", vfkm);
                    nj.put("vnrgm", vnrgm);
                    nj.put("vIbrsm", vIbrsm);
                    nj.put("vlr", vlr);
                }
                video.put(nj);
                arrayIndex++;
            }
        }
        // Same presence rule as audio: the array is attached whenever it was built, even if every
        // slot object is empty.
        if (video.length() > 0) {
            rx.put("video", video);
        }
        // rx is attached only if some audio or video slot had an entry or the net section was not
        // empty. Slot objects that are all empty do not count on their own.
        if (rx.length() > 0 && !rxEmpty) {
            json.put("rx", rx);
        }

        // Zeroes or nulls every per-sample array of each known uid after reporting, including
        // arrays that were not emitted above. The map entries themselves, and their firstSeenMs,
        // lastSeenMs and sampleCount, are kept for the next period.
        final int uidCount = netSamplesByUid.size();
        for (int i = 0; i < uidCount; i++) {
            PerUidSamples ups = netSamplesByUid.valueAt(i);
            Arrays.fill(ups.audioBytesNetDown, 0L);
            Arrays.fill(ups.videoBytesNetDown, 0L);
            Arrays.fill(ups.videoFrames, 0);
            Arrays.fill(ups.videoResolution, null);
            Arrays.fill(ups.videoIndex, 0);
            Arrays.fill(ups.audioSendStalls, 0);
            Arrays.fill(ups.audioSendFails, 0);
            Arrays.fill(ups.audioInSilence, 0);
            Arrays.fill(ups.audioInFailures, 0);
            Arrays.fill(ups.audioPlaySilence, 0);
            Arrays.fill(ups.audioPlayFailures, 0);
            Arrays.fill(ups.audioBytesCaptured, 0L);
            Arrays.fill(ups.videoBytesCaptured, 0L);
            Arrays.fill(ups.netRedundancy, null);

            Arrays.fill(ups.audioPlcCount, 0);
            Arrays.fill(ups.audioCngCount, 0);
            Arrays.fill(ups.audioBlankCount, 0);
            Arrays.fill(ups.audioFecCount, 0);
            Arrays.fill(ups.audioMissCount, 0);
            Arrays.fill(ups.audioDelayMs, 0);
            Arrays.fill(ups.vDecodeCount, 0);
            Arrays.fill(ups.vRenderCount, 0);
            Arrays.fill(ups.vStallCount, 0);
            Arrays.fill(ups.videoRecvRateLow, 0);
            Arrays.fill(ups.videoRecvRateHigh, 0);
            Arrays.fill(ups.videoDecodeMax, 0);
            Arrays.fill(ups.videoDecodeMin, 0);
            Arrays.fill(ups.videoJbDelayMax, 0);
            Arrays.fill(ups.videoJbDelayMin, 0);
            Arrays.fill(ups.videoFrameRate, 0);
            Arrays.fill(ups.videoRecvRate, 0);
            Arrays.fill(ups.videoFrameKm, 0);
            Arrays.fill(ups.videoNetGm, 0);
            Arrays.fill(ups.videoIbrsm, 0);
            Arrays.fill(ups.audioAlr, 0);
            Arrays.fill(ups.videoLoss, 0);
        }
    }

    /**
     * Builds tx from the five sender arrays, which are written in full each time and never cleared
     * here. Once ensureTxSamples has run, it also adds one array per TxSamples field, with one
     * entry per slot.
     */
    private void buildTxJson(final JSONObject json) throws JSONException {
        Preconditions.checkNotNull(json);
        JSONObject tx = new JSONObject();
        tx.put("rtt", SessionStatistic.toJsonArray(rtt));
        tx.put("rtt_mdev", SessionStatistic.toJsonArray(rttMdev));
        tx.put("a_lost", SessionStatistic.toJsonArray(aLost));
        tx.put("v_lost", SessionStatistic.toJsonArray(vLost));
        tx.put("v_fps", SessionStatistic.toJsonArray(vFps));

        // The per-slot tx arrays appear only after ensureTxSamples has allocated txSamples.
        if (txSamples != null && txSamples.length > 0) {
            JSONArray sv_kbps = new JSONArray();
            JSONArray qv_kbps = new JSONArray();
            JSONArray qv_fps = new JSONArray();
            JSONArray sv_fps = new JSONArray();
            JSONArray rv_kbps = new JSONArray();
            JSONArray rv_kbps_n = new JSONArray();
            JSONArray ra_kbps = new JSONArray();
            JSONArray ra_kbps_n = new JSONArray();
            JSONArray sv_quality = new JSONArray();
            JSONArray rv_res = new JSONArray();
            JSONArray tx_bw_kbps = new JSONArray();
            JSONArray pad_kbps = new JSONArray();
            JSONArray vd_kbps = new JSONArray();
            JSONArray vrl_kbps = new JSONArray();
            JSONArray v_i_k = new JSONArray();
            JSONArray v_i_n = new JSONArray();
            JSONArray v_p_k = new JSONArray();
            JSONArray v_p_n = new JSONArray();
            JSONArray a_k = new JSONArray();
            JSONArray a_n = new JSONArray();
            JSONArray ld = new JSONArray();
            JSONArray bndmax = new JSONArray();
            JSONArray bndmin = new JSONArray();
            JSONArray btamax = new JSONArray();
            JSONArray btamin = new JSONArray();
            JSONArray vrr = new JSONArray();
            JSONArray vfkm = new JSONArray();
            JSONArray vdfn = new JSONArray();
            JSONArray vin = new JSONArray();
            JSONArray vljf = new JSONArray();
            JSONArray ov = new JSONArray();
            JSONArray arr = new JSONArray();
            JSONArray v_cap_fps = new JSONArray();
            JSONArray a_cap_volume = new JSONArray();
            JSONArray a_volume = new JSONArray();

            // Walks all 30 slots in order, so each output array has exactly one entry per slot,
            // however many were actually filled.
            for (TxSamples sample : txSamples) {
                ra_kbps.put(sample.realAKbps);
                ra_kbps_n.put(sample.realAKbpsN);
                a_volume.put(sample.aVolume);

                rv_kbps.put(sample.realVKbps);
                rv_kbps_n.put(sample.realVKbpsN);
                sv_kbps.put(sample.setVKbps);
                sv_fps.put(sample.setVFps);
                sv_quality.put(sample.setVQuality);
                qv_fps.put(sample.qosVFps);
                qv_kbps.put(sample.qosVKbps);
                tx_bw_kbps.put(sample.txBwKbps);
                // A null or empty resolution becomes an empty string.
                rv_res.put(StringUtils.isEmpty(sample.realVRes) ? "" : sample.realVRes);

                pad_kbps.put(sample.padKbps);
                vd_kbps.put(sample.vdKbps);
                vrl_kbps.put(sample.vrlKbps);

                v_i_k.put(sample.vIKbps);
                v_i_n.put(sample.vINum);
                v_p_k.put(sample.vPKbps);
                v_p_n.put(sample.vPNum);
                a_k.put(sample.aKbps);
                a_n.put(sample.aNum);
                // ld is an array of arrays; a slot whose ldLevels is null contributes the shared
                // empty array.
                ld.put(SessionStatistic.toJsonArray(sample.ldLevels));

                bndmax.put(sample.bndMax);
                bndmin.put(sample.bndMin);
                btamax.put(sample.btaMax);
                btamin.put(sample.btaMin);

                vrr.put(sample.vrr);
                vfkm.put(sample.vfkm);
                vdfn.put(sample.vdfn);
                vin.put(sample.vin);
                vljf.put(sample.vljf);
                ov.put(sample.ov);

                arr.put(sample.arr);
                v_cap_fps.put(sample.vCapFps);
                a_cap_volume.put(sample.aCapVolume);

                // Reset right after being read, so the slot starts at zero in the next period.
                sample.reset();
            }

            tx.put("set_v_kbps", sv_kbps);
            tx.put("qos_v_kbps", qv_kbps);
            tx.put("qos_v_fps", qv_fps);
            tx.put("set_v_fps", sv_fps);
            tx.put("real_v_kbps", rv_kbps);
            tx.put("real_v_kbps_n", rv_kbps_n);
            tx.put("real_a_kbps", ra_kbps);
            tx.put("real_a_kbps_n", ra_kbps_n);
            tx.put("set_v_quality", sv_quality);
            tx.put("real_v_res", rv_res);
            tx.put("tx_bw_kbps", tx_bw_kbps);
            tx.put("pad_kbps", pad_kbps);
            tx.put("vd_kbps", vd_kbps);
            tx.put("vrl_kbps", vrl_kbps);

            tx.put("v_i_k", v_i_k);
            tx.put("v_i_n", v_i_n);
            tx.put("v_p_k", v_p_k);
            tx.put("v_p_n", v_p_n);
            tx.put("a_k", a_k);
            tx.put("a_n", a_n);
            tx.put("ld", ld);
            tx.put("bndmax", bndmax);
            tx.put("bndmin", bndmin);
            tx.put("btamax", btamax);
            tx.put("btamin", btamin);
            tx.put("vrr", vrr);
            tx.put("vfkm", vfkm);
            tx.put("vdfn", vdfn);
            tx.put("vin", vin);
            tx.put("a_volume", a_volume);
            tx.put("vljf", vljf);
            tx.put("ov", ov);
            tx.put("arr", arr);
            tx.put("v_cap_fps", v_cap_fps);
            tx.put("a_cap_volume", a_cap_volume);
        }
        // The five arrays above are always put with non-null values, so tx is attached to every
        // report.
        if (tx.length() > 0) {
            json.put("tx", tx);
        }
    }

    /**
     * Copies the values into a new JSONArray in order; null or zero-length input returns the
     * shared EMPTY_ARRAY instead.
     */
    private static JSONArray toJsonArray(final int[] values) {
        if (values == null || values.length <= 0) {
            return EMPTY_ARRAY;
        }
        JSONArray array = new JSONArray();
        for (int val : values) {
            array.put(val);
        }
        return array;
    }

    // 最后一次业务统计的时间
    public long lastStatMs;
    // 最后一次采样的时间
    public long lastSampleMs;
    // 当前进行的采样计数
    public int sampleCount = 0;
    // 通话开始的时间
    public long callStartMs;
    // 最后一次报告的时间
    public long lastReportMs;

    /**
     * Every per-slot array is sized by this constant, and getSampleIndex uses it to wrap
     * sampleCount into the range 0 to 29.
     */
    private static final int RECORD_SIZE = 30;             // 每个上报周期的采样数
    /**
     * Only written to the report as interval; nothing in this class times anything with it.
     */
    private final int reportIntervalSec = 60;        // 上报间隔

    /**
     * Per-slot arrays that callers fill through getRtt and getRttMdev. Like aLost, vLost and vFps,
     * they are reported in full every time and are not reset by toJson.
     */
    public int[] rtt;
    public int[] rttMdev;
    public final FrameRateMeter rttWindow;
    // 音频丢包率
    public int[] aLost;
    // 视频丢包率
    public int[] vLost;
    // 视频推帧率
    public int[] vFps;
    public final FrameRateMeter lossWindow;
    public final LongSparseArray<FrameRateMeter> lossWindowsByUid;
    public final LongSparseArray<FrameRateMeter> rttWindowsByUid;
    // 暂时未使用
    public int[] lossRatioSamples;
    public final FrameRateMeter fpsWindow;
    public final FrameRateMeter delayWindow;

    /**
     * Each slot holds a LongSparseArray keyed by remote uid, of VoiceRxStatistics for audio and
     * VideoRxStatistics for video, as buildRxJson casts them. toJson sets every slot back to null.
     */
    public Object[] audioRxSamples;
    public Object[] videoRxSamples;
    /**
     * null until ensureTxSamples allocates 30 slots.
     */
    public TxSamples[] txSamples;

    // 音频录音音量数据
    public int[] audioVolumeSamples;

    /**
     * One PerUidSamples per remote uid, created on demand by getOrCreateNetSamples. No method in
     * this class removes entries, so uids stay across reports.
     */
    public LongSparseArray<PerUidSamples> netSamplesByUid;

    /**
     * Receive data for one uid, laid out as parallel 30-slot arrays indexed by sample slot.
     * buildRxJson reads slot arrayIndex from them and then clears every one of them.
     */
    public static final class PerUidSamples {
        public long audioBytesNetDown[] = new long[RECORD_SIZE];
        public long videoBytesNetDown[] = new long[RECORD_SIZE];
        public int videoFrames[] = new int[RECORD_SIZE];
        public String videoResolution[] = new String[RECORD_SIZE];
        public int videoIndex[] = new int[RECORD_SIZE];
        public int audioSendStalls[] = new int[RECORD_SIZE];
        public int audioSendFails[] = new int[RECORD_SIZE];
        public int audioInSilence[] = new int[RECORD_SIZE];
        public int audioInFailures[] = new int[RECORD_SIZE];
        public int audioPlaySilence[] = new int[RECORD_SIZE];
        public int audioPlayFailures[] = new int[RECORD_SIZE];
        public long firstSeenMs;
        public long lastSeenMs;
        public long sampleCount;
        public long audioBytesCaptured[] = new long[RECORD_SIZE];
        public long videoBytesCaptured[] = new long[RECORD_SIZE];
        /**
         * One cloned array per slot, or null when that slot recorded nothing; the net section
         * skips null slots.
         */
        int[][] netRedundancy = new int[RECORD_SIZE][];

        int audioPlcCount[] = new int[RECORD_SIZE];
        int audioCngCount[] = new int[RECORD_SIZE];
        int audioBlankCount[] = new int[RECORD_SIZE];
        int audioFecCount[] = new int[RECORD_SIZE];
        int audioMissCount[] = new int[RECORD_SIZE];
        int audioDelayMs[] = new int[RECORD_SIZE];
        int vDecodeCount[] = new int[RECORD_SIZE];
        int vRenderCount[] = new int[RECORD_SIZE];
        int vStallCount[] = new int[RECORD_SIZE];

        public int videoRecvRateLow[] = new int[RECORD_SIZE];
        public int videoRecvRateHigh[] = new int[RECORD_SIZE];
        public int videoDecodeMax[] = new int[RECORD_SIZE];
        public int videoDecodeMin[] = new int[RECORD_SIZE];
        public int videoJbDelayMax[] = new int[RECORD_SIZE];
        public int videoJbDelayMin[] = new int[RECORD_SIZE];
        public int videoFrameRate[] = new int[RECORD_SIZE];
        public int videoRecvRate[] = new int[RECORD_SIZE];
        public int videoFrameKm[] = new int[RECORD_SIZE];
        public int videoNetGm[] = new int[RECORD_SIZE];
        public int videoIbrsm[] = new int[RECORD_SIZE];
        public int audioAlr[] = new int[RECORD_SIZE];
        public int videoLoss[] = new int[RECORD_SIZE];

        /**
         * The constructor is private, so new entries come from getOrCreateNetSamples.
         */
        private PerUidSamples() {}
    }

    /**
     * Sender values for one sample slot. ensureTxSamples creates the 30 instances, and reset lets
     * them be reused across periods.
     */
    public static final class TxSamples {
        public long qosVKbps;
        public long setVKbps;
        public int qosVFps;
        public int setVFps;
        public long realAKbpsN;
        public long realAKbps;
        public long realVKbpsN;
        public long realVKbps;
        public int setVQuality;
        public String realVRes;
        public int txBwKbps;
        public int vdKbps;
        public int vrlKbps;
        public int padKbps;
        public int vCapFps;
        public float audioVolumeGain;

        public long vIKbps;
        public long vINum;
        public long vPKbps;
        public long vPNum;
        public long aKbps;
        public long aNum;

        /**
         * Package-private; Recorder.setLostDelay stores a copy here, and buildTxJson emits it as
         * one nested array.
         */
        int[] ldLevels;

        public int btaMin;
        public int btaMax;
        public int bndMin;
        public int bndMax;

        public int vdfn;
        public int vfkm;
        public int vrr;
        public int aCapVolume;
        public int vljf;
        public int aVolume;
        public int arr;
        public int vFrameCapacity;
        public int ov;
        public int vin;

        public int vDropFrames;
        public int vEncodedFrames;

        private TxSamples() {}

        /**
         * Returns every field to zero or null, so the same instance can be reused for the next
         * period.
         */
        public final void reset() {
            qosVKbps = 0L;
            setVKbps = 0L;
            qosVFps = 0;
            setVFps = 0;
            realAKbpsN = 0L;
            realAKbps = 0L;
            realVKbpsN = 0L;
            realVKbps = 0L;
            setVQuality = 0;
            realVRes = null;
            padKbps = 0;
            vrlKbps = 0;
            vdKbps = 0;
            txBwKbps = 0;

            audioVolumeGain = 0.0f;

            aNum = 0L;
            aKbps = 0L;
            vPNum = 0L;
            vPKbps = 0L;
            vINum = 0L;
            vIKbps = 0L;
            ldLevels = null;

            btaMin = 0;
            btaMax = 0;
            bndMin = 0;
            bndMax = 0;

            vdfn = 0;
            vfkm = 0;
            vrr = 0;

            aCapVolume = 0;
            vljf = 0;
            aVolume = 0;
            arr = 0;
            vFrameCapacity = 0;
            ov = 0;
            vin = 0;
            vCapFps = 0;
            vEncodedFrames = 0;
            vDropFrames = 0;
        }
    }

    public final Recorder recorder;

    // 交换统计索引 5 和 6, 其余不变
    public static int mirrorStatIndex(int idx) {
        // Example: 5 becomes 6, 6 becomes 5, and 4 stays 4. Applying it twice returns the original
        // index.
        switch (idx) {
            case 5:
                return 6;
            case 6:
                return 5;
            // don't mirror
            default:
                return idx;
        }
    }

    /**
     * As an inner class, each method writes into the enclosing instance at that instance's current
     * slot from getSampleIndex. Each method returns this, so calls can be chained.
     */
    public final class Recorder {
        public final Recorder setRedundancyData(final long uid,
                final int[] data) {
            final PerUidSamples ups = getOrCreateNetSamples(SessionStatistic.this, uid);
            // The array is cloned, so the caller may reuse its buffer afterwards. Passing null
            // clears the slot, and the net section then skips it.
            ups.netRedundancy[getSampleIndex(SessionStatistic.this)] = data != null ? data.clone() : null;
            return this;
        }

        public final Recorder setLostDelay(final int[] ldLevels) {
            // Tx slots are created on first use, so the indexing below never reaches a null array.
            ensureTxSamples(SessionStatistic.this);
            getTxSamples(SessionStatistic.this)[getSampleIndex(SessionStatistic.this)].ldLevels = ldLevels != null ? ldLevels.clone() : null;
            return this;
        }
    }

    private static final String TAG = "SessionStatistic";

    /**
     * Each static setter assigns one field and returns the value it was given, so a call can sit
     * inside an expression.
     */
    public static long setCallStartMs(SessionStatistic stat, long value) {
        stat.callStartMs = value;
        return value;
    }

    public static long setLastReportMs(SessionStatistic stat, long value) {
        stat.lastReportMs = value;
        return value;
    }

    public static long setLastStatMs(SessionStatistic stat, long value) {
        stat.lastStatMs = value;
        return value;
    }

    public static long setLastSampleMs(SessionStatistic stat, long value) {
        stat.lastSampleMs = value;
        return value;
    }

    public static boolean setP2p(SessionStatistic stat, boolean value) {
        stat.p2p = value;
        return value;
    }

    public static String setTurnIp(SessionStatistic stat, String value) {
        stat.turnIp = value;
        return value;
    }

    public static String setProxyIp(SessionStatistic stat, String value) {
        stat.proxyIp = value;
        return value;
    }

    public static String setPushUrl(SessionStatistic stat, String value) {
        stat.pushUrl = value;
        return value;
    }

    public static int setConnectState(SessionStatistic stat, int value) {
        stat.connectState = value;
        return value;
    }

    public static boolean setLive(SessionStatistic stat, boolean value) {
        stat.live = value;
        return value;
    }

    public static boolean setMeeting(SessionStatistic stat, boolean value) {
        stat.meeting = value;
        return value;
    }

    public static long setUid(SessionStatistic stat, long value) {
        stat.uid = value;
        return value;
    }

    public static long setCid(SessionStatistic stat, long value) {
        stat.cid = value;
        return value;
    }

    public static int setAudioJbStrategy(SessionStatistic stat, int value) {
        stat.audioJbStrategy = value;
        return value;
    }

    public static int setQosGrayscaleType1(SessionStatistic stat, int value) {
        stat.qosGrayscaleType1 = value;
        return value;
    }

    public static int setQosGrayscaleType2(SessionStatistic stat, int value) {
        stat.qosGrayscaleType2 = value;
        return value;
    }

    public static int setQosGrayscaleType3(SessionStatistic stat, int value) {
        stat.qosGrayscaleType3 = value;
        return value;
    }

    public static int setQosGrayscaleType4(SessionStatistic stat, int value) {
        stat.qosGrayscaleType4 = value;
        return value;
    }

    public static int setApmAecDelay(SessionStatistic stat, int value) {
        stat.apmAecDelay = value;
        return value;
    }

    public static float setApmAecNonlinear(SessionStatistic stat, float value) {
        stat.apmAecNonlinear = value;
        return value;
    }

    public static int setApmAecType(SessionStatistic stat, int value) {
        stat.apmAecType = value;
        return value;
    }

    public static int setApmAecCompressLevel(SessionStatistic stat, int value) {
        stat.apmAecCompressLevel = value;
        return value;
    }

    public static int setApmNsType(SessionStatistic stat, int value) {
        stat.apmNsType = value;
        return value;
    }
    
    public static int getApmNsType(SessionStatistic stat){
        return stat.apmNsType;
    }

    public static int setApmAgcType(SessionStatistic stat, int value) {
        stat.apmAgcType = value;
        return value;
    }

    /**
     * Returns the live array rather than a copy, so the caller's writes land directly in the
     * report data.
     */
    public static int[] getRtt(SessionStatistic stat) {
        return stat.rtt;
    }

    /**
     * Slot for the current sample: sampleCount 47 gives 47 % 30 = 17. sampleCount must stay
     * non-negative, because Java's % keeps the sign and a negative count would give a negative
     * index.
     */
    public static int getSampleIndex(SessionStatistic stat) {
        return stat.sampleCount % RECORD_SIZE;
    }

    public static int[] getRttMdev(SessionStatistic stat) {
        return stat.rttMdev;
    }

    public static int[] getALost(SessionStatistic stat) {
        return stat.aLost;
    }

    public static int[] getVLost(SessionStatistic stat) {
        return stat.vLost;
    }

    /**
     * Looks up the uid and, on first use, stores a new entry whose 30-slot arrays are all zero or
     * null. Later calls for the same uid return that same entry.
     */
    public static PerUidSamples getOrCreateNetSamples(SessionStatistic stat, long uid) {
        PerUidSamples ups = stat.netSamplesByUid.get(uid);
        if (ups == null) {
            ups = new PerUidSamples();
            stat.netSamplesByUid.put(uid, ups);
        }
        return ups;
    }

    /**
     * Live array of volume samples, one per slot; toJson sets it back to zeros after each report.
     */
    public static int[] getAudioVolumeSamples(SessionStatistic stat) {
        return stat.audioVolumeSamples;
    }

    /**
     * Allocates all 30 TxSamples once; later calls keep the existing slots and their data.
     */
    public static void ensureTxSamples(SessionStatistic stat) {
        if (stat.txSamples == null) {
            stat.txSamples = new TxSamples[RECORD_SIZE];
            for (int i = 0; i < RECORD_SIZE; i++) {
                stat.txSamples[i] = new TxSamples();
            }
        }
    }

    /**
     * Returns null until ensureTxSamples has run.
     */
    public static TxSamples[] getTxSamples(SessionStatistic stat) {
        return stat.txSamples;
    }

    public static FrameRateMeter getLossWindow(SessionStatistic stat) {
        return stat.lossWindow;
    }

    public static FrameRateMeter getRttWindow(SessionStatistic stat) {
        return stat.rttWindow;
    }

}
