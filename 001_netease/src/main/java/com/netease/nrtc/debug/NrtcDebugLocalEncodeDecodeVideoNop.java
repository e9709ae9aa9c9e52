/*
 * Disabled variant: prepare and release do nothing, and both query methods return false where the
 * Dev variant returns true.
 */
package com.netease.nrtc.debug;

import com.netease.nrtc.engine.impl.NrtcEngine;

public class NrtcDebugLocalEncodeDecodeVideoNop implements INrtcDebugLocalEncodeDecodeVideo {

    @Override
    public void prepare(NrtcEngine engine, boolean isMeeting, int model, int highCount, int lowCount) {

    }

    @Override
    public boolean onReceiveVideo(byte[] data, int timeStamp, int streamType, int droppedFrameCount) {
        return false;
    }

    @Override
    public boolean requestRemoteKeyFrame(int streamType) {
        return false;
    }

    @Override
    public void release() {

    }
}
