/*
 * Simulates remote peers by feeding locally supplied video back to the engine as if it came from
 * them. prepare makes up stream ids and announces them through the engine's join and subscribe
 * callbacks, plus a connect callback outside meeting mode, then keeps the engine. In meeting mode
 * receiveVideo then passes each frame to every made-up id of the matching layer, numbered by a
 * per-layer frame counter. prepare must run before receiveVideo delivers anything, and release
 * clears the ids so prepare can run again.
 */
package com.netease.nrtc.debug;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.impl.RtcEngineImpl;
import com.netease.nrtc.internal.ConnectInfo;
import com.netease.nrtc.internal.EngineCodeMapper;
import com.netease.nrtc.internal.NEMediaEngine;
import com.netease.nrtc.internal.PeopleJoinInfo;
import com.netease.nrtc.internal.RemoteSubscribeLocalInfo;
import com.netease.nrtc.video.codecpolicy.VideoCodecPolicy;
import com.netease.nrtc.voice.config.AudioDeviceConfig;

import java.util.ArrayList;
import java.util.List;

public class LocalEncodeDecodeVideoDevice implements LocalVideoDevice {

    /**
     * Set at the end of prepare and cleared by release; while set, a second prepare is ignored,
     * and while clear, receiveVideo delivers nothing.
     */
    private boolean prepared;

    // 层类型：0为高分辨率，2为低分辨率
    private final ArrayList<Integer> layerTypes = new ArrayList<>();
    /**
     * Ids of simulated senders that receive type-0 (high) frames in meeting mode; outside meeting
     * mode it holds the single pseudo id.
     */
    private final ArrayList<Long> highLayerIds = new ArrayList<>();
    /**
     * Ids of simulated senders that receive type-2 (low) frames; filled only when modeId is 1.
     */
    private final ArrayList<Long> lowLayerIds = new ArrayList<>();
    private RtcEngineImpl engineListener;
    private boolean meetingMode;
    /**
     * Running frame count indexed by stream type 0 or 2, with slot 1 unused. release does not
     * reset it, so numbering continues across prepare cycles.
     */
    private final int frameCounts[] = new int[3];

    @Override
    public void prepare(RtcEngineImpl engine, boolean isMeeting, int modeId, int layerCountHigh, int layerCountLow) {
        if (prepared) {
            return;
        }
        Trace.logInfo("NrtcDebugLocalEncodeDecodeVideoDev", "prepare , meeting :" + isMeeting + ", model : " + modeId + " , high count:" + layerCountHigh + ", low count: " + layerCountLow);
        if (isMeeting) {
            for (int i = 0; i < layerCountHigh; i++) {
                layerTypes.add(0);
            }
            for (int i = 0; i < layerCountLow; i++) {
                layerTypes.add(2);
            }

            // 模拟的流id：1000000 + 序号 * 1000 + 层类型
            if (modeId == 1) {
                for (int i = 0; i < layerTypes.size(); i++) {
                    // Example with two high and one low: layerTypes is [0,0,2], giving ids 1000000
                    // and 1001000 as high and 1002002 as low.
                    Long streamId = 1000000L + i * 1000 + layerTypes.get(i);
                    if (layerTypes.get(i) == 0) {
                        highLayerIds.add(streamId);
                    } else if (layerTypes.get(i) == 2) {
                        lowLayerIds.add(streamId);
                    }
                }
            } else {
                // In other modes only high-layer ids are made; low entries stay in layerTypes
                // without an id, so type-2 frames reach no one.
                for (int i = 0; i < layerTypes.size(); i++) {
                    Long streamId = 1000000L + i * 1000 + layerTypes.get(i);
                    if (layerTypes.get(i) == 0) {
                        highLayerIds.add(streamId);
                    }
                }
            }

            for (Long cstreamId :
                    lowLayerIds) {
                // Low-layer senders are announced before high-layer ones, each with the engine's
                // own protocol version.
                engine.onPeopleJoined(cstreamId, new PeopleJoinInfo(NEMediaEngine.getVersion(), 0, 1));
            }
            for (Long cstreamId :
                    highLayerIds) {
                engine.onPeopleJoined(cstreamId, new PeopleJoinInfo(NEMediaEngine.getVersion(), 0, 1));
            }

            // One subscribe entry is added per non-empty layer group, low before high; the engine
            // gets the callback even when the list is empty.
            ArrayList<RemoteSubscribeLocalInfo> localInfoList = new ArrayList<>();
            if (!lowLayerIds.isEmpty()) {
                // 订阅
                localInfoList.add(new RemoteSubscribeLocalInfo(2, 0));
            }
            if (!highLayerIds.isEmpty()) {
                // 订阅
                localInfoList.add(new RemoteSubscribeLocalInfo(0, 0));
            }
            engine.onRemoteSubscribeCallback(localInfoList);
        } else {
            // Outside meeting mode a single pseudo sender is used, and onConnected is reported
            // before its join. The meeting path reports no connection.
            long pseudoStreamId = 1000000L;
            highLayerIds.add(pseudoStreamId);
            engine.onConnected(buildConnectInfo());
            engine.onPeopleJoined(highLayerIds.get(0), new PeopleJoinInfo(NEMediaEngine.getVersion(), 0, 1));
            ArrayList<RemoteSubscribeLocalInfo> localInfoList = new ArrayList<>();
            localInfoList.add(new RemoteSubscribeLocalInfo(0, 0));
            engine.onRemoteSubscribeCallback(localInfoList);
        }
        // The engine is stored only after all simulated callbacks have been made.
        this.engineListener = engine;
        this.meetingMode = isMeeting;
        this.prepared = true;
    }

    @Override
    public boolean receiveVideo(byte[] data, int length, int streamType, int streamIndex) {
        if (!prepared) {
            // Returns true even before prepare, so the caller treats the data as handled although
            // nothing is delivered.
            return true;
        }
        if (meetingMode) {
            // call onReceiveVideo callback
            if (streamType == 0) {
                // Pre-increment makes the first frame 1. Every id of the layer receives the same
                // number for a given frame.
                int frameCount = ++frameCounts[streamType];
                for (Long streamId :
                        highLayerIds) {
                    engineListener.onReceiveVideo(data, streamId, frameCount, length, streamType, true);
                }
            } else if (streamType == 2) {
                int frameCount = ++frameCounts[streamType];
                for (Long streamId :
                        lowLayerIds) {
                    engineListener.onReceiveVideo(data, streamId, frameCount, length, streamType, true);
                }
            }
        } else {
            // Outside meeting mode counter slot 0 is used, and streamIndex is passed as the stream
            // type instead of streamType. Frames of other meeting types, such as 1, fall through
            // both branches and are ignored.
            engineListener.onReceiveVideo(data, highLayerIds.get(0), ++frameCounts[0], length, streamIndex, true);
        }
        return true;
    }

    @Override
    public boolean forceIdrFrame(int streamIndex) {
        // Reports to stream id 0 whatever the prepared state; engineListener is only assigned by
        // prepare.
        engineListener.onForceIdrFrame(0L, streamIndex);
        return true;
    }

    @Override
    public void release() {
        // Clears the flag and id lists but keeps the engine reference and frame counters.
        prepared = false;
        layerTypes.clear();
        highLayerIds.clear();
        lowLayerIds.clear();
        Trace.logInfo("NrtcDebugLocalEncodeDecodeVideoDev", "release ");
    }

    /**
     * Builds connect info from local defaults, with both protocol versions set to the local engine
     * version, so the simulated peer looks like the same build.
     */
    private ConnectInfo buildConnectInfo() {
        ConnectInfo connectInfo = new ConnectInfo();

        connectInfo.setAudioParameter(AudioDeviceConfig.getDefaultCodecIndex(false));
        connectInfo.setVideoParameter((long) VideoCodecPolicy.defaultLevel(false));
        connectInfo.setVideoResolution((long) VideoCodecPolicy.getMaxLevel(false));
        connectInfo.setMyProtocolVersion(NEMediaEngine.getVersion());
        connectInfo.setOtherProtocolVersion(NEMediaEngine.getVersion());
        connectInfo.setOtherScreenResolution(0);
        connectInfo.setOtherNetType(EngineCodeMapper.toEngineNetType(10));

        return connectInfo;
    }
}
