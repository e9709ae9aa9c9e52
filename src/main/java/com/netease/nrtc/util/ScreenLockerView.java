/*
 * A full-screen overlay view that swallows every touch and makes itself visible after a timed
 * delay. delayedLock starts a one-shot Timer whose task posts SHOW_LOCKER to a Handler, so show
 * runs on the handler's thread instead of the timer thread. show and hide toggle visibility,
 * switch the attached activity's window between fullscreen and forced non-fullscreen, and cancel
 * any pending timer. At most one timer is kept, and tearDown cancels it.
 */
package com.netease.nrtc.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public abstract class ScreenLockerView extends RelativeLayout implements View.OnTouchListener {
    /**
     * Delay presets, in milliseconds, for delayedLock.
     */
    public static final int WAIT_BEFORE_LOCK_LONG = 10000;
    public static final int WAIT_BEFORE_LOCK_START = 5000;
    public static final int WAIT_BEFORE_LOCK_SHORT = 500;

    /**
     * Message codes that LockHandler maps to show and hide.
     */
    private static final int SHOW_LOCKER = 0;
    private static final int HIDE_LOCKER = 1;
    /**
     * The no-argument Handler constructor binds it to the Looper of the thread that builds the
     * view, so messages run there.
     */
    private Handler mHandler = new LockHandler(this);
    /**
     * Optional; while null, show and hide change only visibility and leave window flags alone.
     */
    private Activity mActivity;
    /**
     * Null whenever no lock is pending.
     */
    private Timer mLockTimer;

    public ScreenLockerView(final Context context) {
        super(context);
        // Registering itself as touch listener routes touches on this view to onTouch.
        setOnTouchListener(this);
    }

    public ScreenLockerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    public ScreenLockerView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // Returning true consumes every touch that reaches the overlay, so while it is visible the
        // views beneath it receive none.
        return true;
    }

    public void setActivity(final Activity activity) {
        mActivity = activity;
    }

    /**
     * 在一段时间之后锁屏
     *
     * @param duration 时长（毫秒）
     */
    public void delayedLock(final int duration) {
        // Cancelling the old timer first makes repeated calls restart the countdown instead of
        // stacking locks; delayedLock(10000) followed by delayedLock(500) locks once, after 500
        // ms.
        if (null != mLockTimer) {
            mLockTimer.cancel();
            mLockTimer.purge();
            mLockTimer = null;
        }
        mLockTimer = new Timer("ScreenLock-timer");
        mLockTimer.schedule(new LockTask(), duration);
    }

    /**
     * 成为可见并拦截用户屏幕点击
     */
    public void show() {
        this.setVisibility(View.VISIBLE);
        if (null != mActivity) {
            final Window window = mActivity.getWindow();
            // Adding FLAG_FULLSCREEN and clearing FLAG_FORCE_NOT_FULLSCREEN hides the status bar
            // while locked; hide swaps both flags back.
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        // When reached from the lock task, this also stops the finished timer's thread.
        clearLockTasks();
    }

    /**
     * 不可见并不拦截用户屏幕点击
     */
    public void hide() {
        this.setVisibility(View.GONE);
        if (null != mActivity) {
            final Window window = mActivity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Hiding cancels a pending lock, so the overlay returns only after a new delayedLock call.
        clearLockTasks();
    }

    private void clearLockTasks() {
        if (null != mLockTimer) {
            mLockTimer.cancel();
            mLockTimer.purge();
            mLockTimer = null;
        }
    }

    /**
     * Call when the view is discarded so no timer thread outlives it.
     */
    public void tearDown() {
        clearLockTasks();
    }

    static final class LockHandler extends Handler {
        /**
         * A weak reference keeps queued messages from holding the view alive; once it is
         * collected, handleMessage returns without acting.
         */
        private WeakReference viewRef;

        LockHandler(final ScreenLockerView view) {
            viewRef = new WeakReference(view);
        }

        @Override
        public final void handleMessage(final Message msg) {
            final ScreenLockerView view = (ScreenLockerView) viewRef.get();
            if (view == null) {
                return;
            }

            switch (msg.what) {
                case SHOW_LOCKER:
                    view.show();
                    break;
                case HIDE_LOCKER:
                    view.hide();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    final class LockTask extends TimerTask {
        private ScreenLockerView view;

        private LockTask() {
            // Holds a strong reference to the outer view until the task runs or its timer is
            // cancelled.
            view = ScreenLockerView.this;
        }

        @Override
        public final void run() {
            // Posting SHOW_LOCKER instead of calling show keeps view changes off the timer thread.
            view.mHandler.sendMessage(view.mHandler.obtainMessage(SHOW_LOCKER));
        }
    }
}
