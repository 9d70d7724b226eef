/*
 * Audio element whose player is a CircleProgress view sized to the page object's player size and
 * placed at its x and y. loadContent inflates the circle and gives it the shared touch listener,
 * which toggles playback. doStart hands the prepared MediaPlayer to the circle and sets its
 * maximum to the track duration. mUpdateTimeTask then polls the current position every
 * UPDATE_INTERVAL_MS while playback runs, and doStop resets the circle to 0. drawRegion passes the
 * zoom scale on to the circle.
 */
package com.zenratra.keosklib.viewer.audio;

import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.audio.CircleProgress;
import com.zenratra.keosklib.magazine.MagazinePageObject;

public class MagazineElementAudioCircle extends MagazineElementAudioAbstract {

    private CircleProgress mCircleProgress;

    public MagazineElementAudioCircle(Context context, MagazinePageObject pageObject) {
        super(context, pageObject);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(getPageObject().getPlayerSize(), getPageObject().getPlayerSize());
        setLayoutParams(layoutParams);

        mUpdateProgress = new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (mCircleProgress != null) {
                    // Uses the playback position rather than the buffering percent, so the circle
                    // matches the range set by setMax(duration).
                    mCircleProgress.setProgress(mp.getCurrentPosition());
                }
            }
        };

        mUpdateTimeTask = new Runnable() {
            @Override
            public void run() {
                // Ends the loop once stop() clears mIsRunning or releases the player; a later
                // updateProgressBar call restarts it.
                if (mIsRunning && mCircleProgress != null && mMediaPlayer != null) {
                    mCircleProgress.setProgress(mMediaPlayer.getCurrentPosition());
                    //restart this runnable
                    mHandler.postDelayed(this, UPDATE_INTERVAL_MS);
                }
            }
        };
    }

    @Override
    public void loadContent() {
        // The circle is created even when the player is hidden, so doStart and doStop still have a
        // view to update.
        mCircleProgress = (CircleProgress) mInflater.inflate(R.layout.circle, null);
        mCircleProgress.init(getPageObject().getDisplayColor(), getPageObject().getbuttonColor(), getPageObject().getTextColor());
        mCircleProgress.setPlayerSize(getPageObject().getPlayerSize());
        mCircleProgress.setOnTouchListener(new TouchListener());
        if (getPageObject().getShowPlayer()) {
            addView(mCircleProgress);
        }
    }

    @Override
    protected void doStart() {
        if (mCircleProgress != null && mMediaPlayer != null) {
            mCircleProgress.setMediaPlayer(mMediaPlayer);
            mCircleProgress.setMax(mMediaPlayer.getDuration());
        }
    }

    @Override
    protected void doStop() {
        // Relies on loadContent having run first, since mCircleProgress is only created there.
        mCircleProgress.setProgress(0);
        mCircleProgress.setMediaPlayer(null);
    }

    @Override
    protected FrameLayout.LayoutParams doGetElementLayoutParams() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(getPageObject().getPlayerSize(), getPageObject().getPlayerSize());
        // Page object coordinates are cast to int, so fractional positions are dropped: x = 12.7
        // gives a left margin of 12.
        layoutParams.leftMargin = (int) getPageObject().getX();
        layoutParams.topMargin = (int) getPageObject().getY();
        layoutParams.gravity = Gravity.TOP;

        return layoutParams;
    }

    @Override
    public void drawRegion(Rect r, float scale) {
        if (mCircleProgress != null) {
            // The scale reaches the circle's zoom and the circle is redrawn; the region rect is
            // not used.
            mCircleProgress.setZoom(scale);

            mCircleProgress.invalidate();
        }
    }
}
