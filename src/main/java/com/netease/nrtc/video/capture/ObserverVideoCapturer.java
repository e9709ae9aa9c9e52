/*
 * Base for external capture sources. initialize stores only the observer, ignoring the context and
 * helper, and subclasses fetch it through getVideoCapturerObserver. Both sides lock on the same
 * object, so a subclass thread sees the latest observer.
 */
package com.netease.nrtc.video.capture;

import android.content.Context;

import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;

public abstract class ObserverVideoCapturer extends IVideoCapturer {

    private VideoCapturerObserver mObserver;
    private final Object mObserverLock = new Object();

    @Override
    public void initialize(Context applicationContext, SurfaceTextureHelper helper, VideoCapturerObserver observer) {
        synchronized (mObserverLock){
            mObserver = observer;
        }
    }

    @Override
    public Type getType() {
        return Type.EXTERNAL;
    }

    /**
     * Returns null until initialize has been called.
     */
    protected VideoCapturerObserver getVideoCapturerObserver(){
        synchronized (mObserverLock){
            return mObserver;
        }
    }
}
