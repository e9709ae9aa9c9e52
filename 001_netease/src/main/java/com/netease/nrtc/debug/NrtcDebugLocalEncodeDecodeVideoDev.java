/*
 * Simulates remote participants from local video for debugging. prepare registers fake user ids
 * with the engine and announces the streams they subscribe to. onReceiveVideo then feeds each
 * locally encoded frame back to the engine under those ids, and release resets the lists. Until
 * prepare has run, onReceiveVideo drops frames. Repeated prepare calls are ignored until release.
 */
package com.netease.nrtc.debug;

import com.netease.nrtc.engine.impl.NrtcEngine;
import com.netease.nrtc.internal.ConnectInfo;
import com.netease.nrtc.internal.NEMediaEngine;
import com.netease.nrtc.internal.NetCodeMapper;
import com.netease.nrtc.internal.PeopleJoinInfo;
import com.netease.nrtc.internal.RemoteSubscribeLocalInfo;
import com.netease.nrtc.video.quality.WebRtcVideoQualityStrategy;
import com.netease.nrtc.voice.config.AudioSettings;
import com.netease.yunxin.base.trace.Trace;

import java.util.ArrayList;

public class NrtcDebugLocalEncodeDecodeVideoDev implements INrtcDebugLocalEncodeDecodeVideo  {

    private static final String TAG = "NrtcDebugLocalEncodeDecodeVideoDev";
    /**
     * Base for the fake uids; the one-to-one case uses it unchanged as the single peer.
     */
    private static final long UID = 1000000L;
    private boolean prepared;
    /**
     * One entry per simulated meeting participant: 0 for each high-stream user, then 2 for each
     * low-stream user.
     */
    private final ArrayList<Integer> decodeVideoTypes = new ArrayList<>();
    private final ArrayList<Long> highResUidList = new ArrayList<>();
    private final ArrayList<Long> lowResUidList = new ArrayList<>();
    private NrtcEngine engine;
    private boolean isMeeting;
    /**
     * Per-stream frame counters indexed by streamType; only indexes 0 and 2 are used here. release
     * does not reset them, so pack ids keep rising across prepare cycles.
     */
    private final int[] packIds = new int[3];

    @Override
    public void prepare(com.netease.nrtc.engine.impl.NrtcEngine engine, boolean isMeeting,int model, int highCount, int lowCount) {
        if (prepared) {
            return;
        }
        Trace.i(TAG, "prepare , meeting :" +
                isMeeting + ", model : " + model + " , high count:" + highCount + ", low count: " + lowCount);
        if (isMeeting) {
            for (int i = 0; i < highCount; i++) {
                decodeVideoTypes.add(0);
            }
            for (int i = 0; i < lowCount; i++) {
                decodeVideoTypes.add(2);
            }
            // With model 1, both high and low users are created. Any other model keeps only the
            // high users and leaves the low list empty.
            if (model == 1) {
                for (int i = 0; i < decodeVideoTypes.size(); i++) {
                    // The uid encodes position and stream type. With highCount 2 and lowCount 1,
                    // the types are [0,0,2] and the uids are 1000000, 1001000 and 1002002.
                    long uid = UID + i*1000 + decodeVideoTypes.get(i);
                    if (decodeVideoTypes.get(i) == 0) {
                        highResUidList.add(uid);
                    } else if (decodeVideoTypes.get(i) == 2) {
                        lowResUidList.add(uid);
                    }
                }
            } else {
                for (int i = 0; i < decodeVideoTypes.size(); i++) {
                    long uid = UID + i *1000+ decodeVideoTypes.get(i) ;
                    if (decodeVideoTypes.get(i) == 0) {
                        highResUidList.add(uid);
                    }
                }
            }


            // Low users are announced to the engine before high users.
            for (Long uid : lowResUidList) {
                engine.onPeopleJoined(uid, new PeopleJoinInfo(NEMediaEngine.getVersion(), 0, 1));
            }
            for (Long uid : highResUidList) {
                engine.onPeopleJoined(uid, new PeopleJoinInfo(NEMediaEngine.getVersion(), 0, 1));
            }
            ArrayList<RemoteSubscribeLocalInfo> lst = new ArrayList<>();
            // A subscription entry is added only for a stream type that has at least one user.
            if (!lowResUidList.isEmpty()) {
                lst.add(new RemoteSubscribeLocalInfo(2, 0));
            }
            if (!highResUidList.isEmpty()) {
                lst.add(new RemoteSubscribeLocalInfo(0, 0));
            }
            engine.onRemoteSubscribeCallback(lst);
        } else {
            // One-to-one call: a single fake peer is reported as connected before it joins, then
            // subscribed to stream 0. Meeting mode never calls onConnected.
            highResUidList.add(UID);
            engine.onConnected(getConnectInfo());
            engine.onPeopleJoined(highResUidList.get(0), new PeopleJoinInfo(NEMediaEngine.getVersion(), 0, 1));
            ArrayList<RemoteSubscribeLocalInfo> lst = new ArrayList<>();
            lst.add(new RemoteSubscribeLocalInfo(0, 0));
            engine.onRemoteSubscribeCallback(lst);
        }

        // prepared is set last, so onReceiveVideo starts forwarding only after every setup
        // callback has run.
        this.engine = engine;
        this.isMeeting = isMeeting;
        prepared = true;
    }

    @Override
    public boolean onReceiveVideo(byte[] data, int timeStamp, int streamType, int droppedFrameCount) {
        // Before prepare, frames are dropped but still reported as handled.
        if (!prepared) {
            return true;
        }
        if (isMeeting) {

            // Every high-stream user gets the same frame with the same pack id, and streamType 2
            // goes to the low users. Other stream types are ignored.
            if (streamType == 0) {
                int packId = ++packIds[streamType];
                for (long uid : highResUidList) {
                    engine.onReceiveVideo(data, uid, packId, timeStamp, streamType, true);
                }
            } else if (streamType == 2) {
                int packId = ++packIds[streamType];
                for (long uid : lowResUidList) {
                    engine.onReceiveVideo(data, uid, packId, timeStamp, streamType, true);
                }
            }

        } else {
            // One-to-one frames always count on index 0 and go to the single peer.
            int packId = ++packIds[0];
            engine.onReceiveVideo(data, highResUidList.get(0), packId, timeStamp, droppedFrameCount, true);
        }
        return true;
    }

    @Override
    public boolean requestRemoteKeyFrame(int streamType) {
        // Forwards the key-frame request to the engine with uid 0 for the given stream type.
        engine.onForceIdrFrame(0L, streamType);
        return true;
    }
    @Override
    public void release(){
        // Clears the lists and flag so prepare can run again; the engine reference and pack
        // counters are kept.
        prepared = false;
        decodeVideoTypes.clear();
        highResUidList.clear();
        lowResUidList.clear();
        Trace.i(TAG, "release ");
    }
    /**
     * Builds the connection parameters reported for the fake peer from the local audio codec
     * index, the encoder bitrate targets and the SDK version.
     */
    private ConnectInfo getConnectInfo() {
        ConnectInfo info = new ConnectInfo();
        info.setAudioCodec(AudioSettings.getCodecIndex(false));
        info.setMinVideoBitrate(WebRtcVideoQualityStrategy.getEncoderTargetMinBitrate(false));
        info.setVideoBitrate(WebRtcVideoQualityStrategy.getEncoderTargetBitrate(false));
        info.setSdkVersion(NEMediaEngine.getVersion());
        info.setCompatibleVersion(NEMediaEngine.getVersion());
        info.setSwitchState(0);
        info.setNetCode(NetCodeMapper.mapNetTypeToCode(10));
        return info;

    }
}
