/*
 * Drives a ProgressBar from three sources of load counts (left, right and outer) and fades the bar
 * in and out. Each update method latches its total only on the first call after reset, replaces
 * its loaded count on every call, then recomputes the bar. updateProgress touches the bar only
 * while it is marked visible, and in portrait it leaves out the side that is not shown. After each
 * change a delayed message hides the bar, but only once progress equals the maximum.
 */
package com.zenratra.keosklib.viewer.loadprogress;

import android.os.Handler;
import android.os.Message;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;

/**
 * Class running the progress bar display. It handles the UI logic inclusive animation handling.
 */
public class LoadProgressHandler {
    private static final int HIDE_ANIMATION = 1;

    private int mLeftTotalObjects;
    private int mRightTotalObjects;
    private int mOuterTotalObjects;
    private int mLeftLoadedObjects;
    private int mRightLoadedObjects;
    private int mOuterLoadedObjects;

    private boolean mLeftTotalObjectsReceived = false;
    private boolean mRightTotalObjectsReceived = false;
    private boolean mOuterTotalObjectsReceived = false;

    /**
     * True until any source reports after a reset; while true the bar shows a fixed 1 of 10
     * instead of real counts.
     */
    private boolean mProgressReset = true;

    private ProgressBar mProgressBar;
    private boolean mVisible = false;
    private boolean mRightPageVisible;

    private boolean mPortrait;

    private AlphaAnimation mShowAnimation;
    private AlphaAnimation mHideAnimation;

    public LoadProgressHandler(ProgressBar progressBar) {
        mProgressBar = progressBar;

        // hide the progress bar by default (transparent)
        AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0f);
        alphaAnim.setDuration(0);
        alphaAnim.setFillAfter(true);
        mProgressBar.startAnimation(alphaAnim);
    }

    public void updateLeftProgress(int loadedObjects, int totalObjects) {
        // The total is taken only on the first call after reset, and later totals from this source
        // are ignored; += starts from zero because reset clears it.
        if(!mLeftTotalObjectsReceived) {
            mLeftTotalObjectsReceived = true;
            mLeftTotalObjects += totalObjects;

            // start progress
            mProgressReset = false;
        }

        // The loaded count replaces the old value rather than adding to it, so callers pass the
        // running count.
        mLeftLoadedObjects = loadedObjects;
        updateProgress();
    }

    public void updateRightProgress(int loadedObjects, int totalObjects) {
        if(!mRightTotalObjectsReceived) {
            mRightTotalObjectsReceived = true;
            mRightTotalObjects += totalObjects;

            // start progress
            mProgressReset = false;
        }

        mRightLoadedObjects = loadedObjects;
        updateProgress();
    }

    public void updateOuterObjectsProgress(int loadedObjects, int totalObjects) {
        if(!mOuterTotalObjectsReceived) {
            mOuterTotalObjectsReceived = true;
            mOuterTotalObjects += totalObjects;

            // start progress
            mProgressReset = false;
        }

        mOuterLoadedObjects = loadedObjects;
        updateProgress();
    }

    /**
     * Changing orientation recomputes which sides count; passing the same value again does
     * nothing.
     */
    public void setIsInPortrait(boolean portrait) {
        if(mPortrait != portrait) {
            mPortrait = portrait;
            updateProgress();
        }
    }

    public void setRightPageVisible(boolean enabled) {
        if(mRightPageVisible != enabled) {
            mRightPageVisible = enabled;
            updateProgress();
        }
    }

    public void show() {
        if(mProgressBar != null && !mVisible) {
            if(mShowAnimation == null) {
                mShowAnimation = new AlphaAnimation(0.0f, 1.0f);
                mShowAnimation.setDuration(0);
                mShowAnimation.setFillAfter(true);
                mShowAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mVisible = true;
                        updateProgress();
                    }
                });
            }

            mProgressBar.startAnimation(mShowAnimation);

            // Set here as well as in the listener so updateProgress can work at once rather than
            // only after the animation ends.
            mVisible = true;

            mHandler.removeMessages(HIDE_ANIMATION);
            // If no update arrives, the bar is checked one second after showing and is hidden only
            // if it is full.
            mHandler.sendEmptyMessageDelayed(HIDE_ANIMATION, 1000);
        }
    }

    public void hide() {
        if(mProgressBar != null && mVisible) {
            if(mHideAnimation == null) {
                mHideAnimation = new AlphaAnimation(1.0f, 0.0f);
                mHideAnimation.setDuration(300);
                mHideAnimation.setFillAfter(true);
                mHideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // mVisible turns false only when the 300 ms fade finishes, so show()
                        // called during the fade is ignored.
                        mVisible = false;
                    }
                });
            }

            mProgressBar.startAnimation(mHideAnimation);
        }
    }

    /**
     * Clears every count and latch so the next reports start a new load; a visible bar returns to
     * the fixed placeholder.
     */
    public void reset() {
        mLeftTotalObjectsReceived = false;
        mRightTotalObjectsReceived = false;
        mOuterTotalObjectsReceived = false;

        mLeftLoadedObjects = 0;
        mRightLoadedObjects = 0;
        mOuterLoadedObjects = 0;

        mLeftTotalObjects = 0;
        mRightTotalObjects = 0;
        mOuterTotalObjects = 0;

        mProgressReset = true;

        updateProgress();
    }

    private void updateProgress() {
        if(mProgressBar != null && mVisible) {
            if(mProgressReset) {
                // show the bar as some easy progress
                mProgressBar.setMax(10);
                mProgressBar.setProgress(1);
            }
            else {
                int totalObjects = mLeftTotalObjects + mRightTotalObjects + mOuterTotalObjects;
                int loadedObjects = mLeftLoadedObjects + mRightLoadedObjects + mOuterLoadedObjects;

                // In portrait only one page is shown, so the hidden side's counts are removed.
                // Example: left 4/10, right 2/6, outer 1/2, with the right page visible, gives 3
                // of 8.
                if (mPortrait) {
                    if (mRightPageVisible) {
                        totalObjects -= mLeftTotalObjects;
                        loadedObjects -= mLeftLoadedObjects;
                    } else {
                        totalObjects -= mRightTotalObjects;
                        loadedObjects -= mRightLoadedObjects;
                    }
                }

                mProgressBar.setMax(totalObjects);
                mProgressBar.setProgress(loadedObjects);
            }

            // hide after a while
            mHandler.removeMessages(HIDE_ANIMATION);
            // Each update pushes the hide check back to 500 ms from now, so the bar stays up while
            // counts keep changing.
            mHandler.sendEmptyMessageDelayed(HIDE_ANIMATION, 500);
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // An incomplete bar stays shown until a later update schedules another check that
            // finds it full.
            if(msg.what == HIDE_ANIMATION && mProgressBar.getProgress() == mProgressBar.getMax()) {
                hide();
            }
        }
    };
}
