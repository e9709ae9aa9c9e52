package com.netease.nrtc.video.camera;

import android.hardware.camera2.params.MeteringRectangle;

/**
 * Holds one metering rectangle so setMeteringRegion can run later on the executing thread.
 */
final class MeteringTask implements Runnable {

    private final Camera2Capturer capturer;

    private final MeteringRectangle meteringRectangle;

    MeteringTask(Camera2Capturer camera2Capturer, MeteringRectangle meteringRectangle) {
        this.capturer = camera2Capturer;
        this.meteringRectangle = meteringRectangle;
    }

    public final void run() {
        this.capturer.setMeteringRegion(this.meteringRectangle);
    }
}
