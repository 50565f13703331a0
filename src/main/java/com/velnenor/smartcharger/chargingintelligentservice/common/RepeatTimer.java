package com.velnenor.smartcharger.chargingintelligentservice.common;

import android.os.Handler;

/**
 * RepeatTimer.
 * Class for time lapse in specified interval.
 */
public class RepeatTimer {

    /**
     * field for android timer.
     */
    private AndroidTimerFunc mFunction = null;

    /**
     * field for handler.
     */
    private Handler mHandler = new Handler();

    /**
     * field for stopper control.
     */
    private boolean mStopper = false;

    /**
     * field for time lapse interval.
     */
    private int mInterval;

    /**
     * constructor.
     *
     * @param listener OnRepeatListener
     * @param interval Repeat interval
     */
    public RepeatTimer(OnRepeatListener listener, int interval) {
        // The Handler from the field initializer is bound to the looper of the thread that built
        // this object, so onRepeat runs on that thread.
        mFunction = new AndroidTimerFunc(listener);
        mInterval = interval;
        mStopper = false;
    }

    /**
     * set repeat interval.
     *
     * @param interval repeat interval(unit[msec])
     */
    public void setInterval(int interval) {
        mInterval = interval;
    }

    /**
     * start repeat timer.
     *
     * @param initDelay Initial Delay
     */
    public void start(long initDelay) {
        mStopper = false;
        mHandler.postDelayed(mFunction, initDelay);
    }

    /**
     * stop repeat timer.
     */
    public void stop() {
        // Only sets the flag, so a run that is already queued still calls the listener once and
        // then does not post again.
        mStopper = true;
    }

    /**
     * force stop repeat timer.
     */
    public void stopImmediately() {
        mStopper = true;
        // Also drops the queued run, so the listener is not called again.
        mHandler.removeCallbacks(mFunction);
    }

    /**
     * AndroidTimerFunc.
     */
    private class AndroidTimerFunc implements Runnable {
        /**
         * field for callback interface.
         */
        private OnRepeatListener mOnRepeatListener;

        /**
         * constructor.
         *
         * @param onRepeatListener OnRepeatListener
         */
        public AndroidTimerFunc(OnRepeatListener onRepeatListener) {
            mOnRepeatListener = onRepeatListener;
        }

        /**
         * run.
         */
        @Override
        public void run() {
            boolean result = mOnRepeatListener.onRepeat();
            // Clearing before re-posting keeps at most one run queued, even if start() was called
            // again while one was waiting.
            mHandler.removeCallbacks(mFunction);
            // mInterval is read on each pass, so setInterval takes effect from the next post.
            if (mStopper == false && result == true) {
                mHandler.postDelayed(mFunction, mInterval);
            }
        }
    }
}
