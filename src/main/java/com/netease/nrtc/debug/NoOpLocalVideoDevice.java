/*
 * Device that ignores prepare and release and answers false from receiveVideo and forceIdrFrame.
 * That tells the caller no simulated device handled the frame or request, so the normal path
 * proceeds.
 */
package com.netease.nrtc.debug;

import com.netease.nrtc.engine.impl.RtcEngineImpl;

public class NoOpLocalVideoDevice implements LocalVideoDevice {

    @Override
    public void prepare(RtcEngineImpl engine, boolean isMeeting, int modeId, int layerCountHigh, int layerCountLow) {
    }

    @Override
    public boolean receiveVideo(byte[] data, int length, int streamType, int streamId) {
        return false;
    }

    @Override
    public boolean forceIdrFrame(int streamId) {
        return false;
    }

    @Override
    public void release() {

    }
}
