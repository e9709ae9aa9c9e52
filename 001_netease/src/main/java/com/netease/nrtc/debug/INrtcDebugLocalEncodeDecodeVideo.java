/*
 * Hooks for feeding locally encoded video back into the engine as if remote users had sent it. The
 * static create picks the working Dev variant or the Nop variant, which does nothing.
 */
package com.netease.nrtc.debug;

import com.netease.nrtc.engine.impl.GlobalState;
import com.netease.nrtc.engine.impl.NrtcEngine;

public interface INrtcDebugLocalEncodeDecodeVideo {

    void prepare(NrtcEngine engine, boolean isMeeting, int model, int highCount, int lowCount);

    boolean onReceiveVideo(byte[] data, int timeStamp, int streamType, int droppedFrameCount);

    boolean requestRemoteKeyFrame(int streamType);

    void release();

    static INrtcDebugLocalEncodeDecodeVideo create(){
        // Reads GlobalState.debugEnabled on every call, so the returned variant follows the flag
        // at that moment.
        if (GlobalState.debugEnabled){
            return new NrtcDebugLocalEncodeDecodeVideoDev();
        }else {
            return new NrtcDebugLocalEncodeDecodeVideoNop();
        }
    }
}
