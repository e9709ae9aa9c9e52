/*
 * Provides an abstract overlay view that is shown or hidden together with the host activity's
 * fullscreen window flags. show and hide switch visibility, adjust the flags of the activity given
 * to setActivity, and cancel any pending timer. A timer task can ask for show from its own thread
 * by posting message 0 to a handler that holds the view weakly; message 1 maps to hide. The view
 * registers itself as its own touch listener but defines no onTouch, so a concrete subclass must
 * supply it.
 */
package com.netease.nrtc.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public abstract class ScreenLocker extends RelativeLayout implements View.OnTouchListener {

    /**
     * Pending timer, or null when there is none. cancelTimer discards its scheduled tasks, so a
     * queued lock cannot fire after a manual show or hide.
     */
    Timer   timer;

    private Handler handler;
    private Activity activity;

    public ScreenLocker(Context context) {
        super(context);
        // The handler is built without a Looper, so it binds to the looper of the constructing
        // thread, which is where show and hide then run.
        this.handler = new ScreenLockerHandler(this);
        this.setOnTouchListener(this);
    }

    public ScreenLocker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.handler = new ScreenLockerHandler(this);
        this.setOnTouchListener(this);
    }

    public ScreenLocker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.handler = new ScreenLockerHandler(this);
        this.setOnTouchListener(this);
    }
    
    public void setActivity(Activity activity) {
      this.activity = activity;
    }

    public final void show() {
        // The opposite flag is cleared to avoid a conflict.
        this.setVisibility(View.VISIBLE);
        // Without an activity only visibility changes, and the window flags stay as they are.
        if (activity != null) {
          Window window = this.activity.getWindow();
          window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
          window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        this.cancelTimer();
    }

    public final void hide() {
        // Window flags are swapped back, leaving the window forced out of fullscreen.
        this.setVisibility(View.GONE);
        if (activity != null) {
          Window window = this.activity.getWindow();
          window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
          window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        this.cancelTimer();
    }

    void cancelTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer.purge();
            this.timer = null;
        }
    }

    static final class ScreenLockerHandler extends Handler {
        private WeakReference ref;

        ScreenLockerHandler(ScreenLocker screenLocker) {
            this.ref = new WeakReference(screenLocker);
        }

        public final void handleMessage(Message message) {
            ScreenLocker screenLocker;
            // The view is held weakly so queued messages do not keep it alive; once it has been
            // collected, messages are ignored.
            if ((screenLocker = (ScreenLocker)this.ref.get()) == null)
                return;
            switch (message.what) {
            case 0:
                screenLocker.show();
                break;
            case 1:
                screenLocker.hide();
                break;
            default:
                super.handleMessage(message);
                break;
            }
        }
    }

    final class LockTimerTask extends TimerTask {
        private ScreenLocker owner;

        private LockTimerTask() {
            this.owner = ScreenLocker.this;
        }

        public final void run() {
            // Runs on the Timer thread, so it posts message 0 instead of calling show directly,
            // which moves the view change onto the handler's thread.
            this.owner.handler.sendMessage(this.owner.handler.obtainMessage(0));
        }
    }
}
