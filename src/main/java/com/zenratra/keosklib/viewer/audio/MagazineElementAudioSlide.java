/*
 * Shows an audio clip on a magazine page as a player that widens when playback starts and narrows
 * when it stops. loadContent builds the player view. doStart returns early until both that view
 * and the media player exist; it then binds the media player, sizes the seekbar and runs four
 * Resize animations together. doStop runs the narrowing set and unbinds the media player. A
 * buffering listener and a self-reposting task both push the playback position into the seekbar.
 * drawRegion keeps mZoom and any existing Resize animations in step with the page zoom, so
 * animations built later start at the current zoom.
 */
package com.zenratra.keosklib.viewer.audio;

import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.audio.Resize;
import com.zenratra.keosklib.audio.SlidePlayer;
import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.util.Colour;

public class MagazineElementAudioSlide extends MagazineElementAudioAbstract{

    private SlidePlayer mSlidePlayer;
    private Resize mResize;
    private Resize mForseek;
    private Resize mNameResize;
    private Resize mTimeResize;
    private float mZoom;

    private static final int ANIMATION_DURATION = 500;

    public MagazineElementAudioSlide(Context context, MagazinePageObject pageObject) {
        super(context, pageObject);

        // Buffering callbacks move the seekbar to the current position, but only while playing.
        // IllegalStateException is swallowed, because MediaPlayer throws it when queried in a
        // state where the call is not allowed.
        mUpdateProgress = new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                try {
                    if (mMediaPlayer.isPlaying()) {
                        mSlidePlayer.getSeekbar().setProgress(mp.getCurrentPosition());
                    }
                } catch (IllegalStateException e) {
                    //just catching
                }

            }
        };

        // While mIsRunning is true, this task updates the seekbar and reposts itself every
        // UPDATE_INTERVAL_MS on mHandler. Once the flag is false it stops rescheduling, which ends
        // the loop.
        mUpdateTimeTask = new Runnable() {
            @Override
            public void run() {
                if(mIsRunning) {
                    try{
                        if(mMediaPlayer.isPlaying()) {
                            mSlidePlayer.getSeekbar().setProgress(mMediaPlayer.getCurrentPosition());
                        }
                    }catch (IllegalStateException ex) {
                        //just catch it
                    }
                    // The repost sits outside the try block, so a swallowed state error does not
                    // stop later updates.
                    mHandler.postDelayed(this, UPDATE_INTERVAL_MS);
                }
            }};

        // Zoom starts at 1 until drawRegion reports the page zoom.
        mZoom = 1.0f;
    }

    @Override
    public void loadContent(){
        // The player is always created and wired to TouchListener, so doStart and doStop can use
        // it. It is only attached to this layout when getShowPlayer is true.
        mSlidePlayer = (SlidePlayer) mInflater.inflate(R.layout.slide, null);
        mSlidePlayer.init(getPageObject().getbuttonColor(), getPageObject().getTextColor(), getPageObject().getName());
        mSlidePlayer.setclick(new TouchListener());
        if(getPageObject().getShowPlayer()){
            addView(mSlidePlayer);
        }
    }

    @Override
    protected void doStart() {

        // This guard covers two cases: doStart runs before loadContent, or no media player has
        // been prepared yet.
        if ( mSlidePlayer == null || mMediaPlayer == null ) {
            return;
        }

        mSlidePlayer.setup(mMediaPlayer);
        // The seekbar max equals the duration, so values from getCurrentPosition map straight onto
        // it. For example, a 180000 ms track at 90000 ms shows the bar half full.
        mSlidePlayer.getSeekbar().setMax(mMediaPlayer.getDuration());

        // Widths for this set are measured from the player's current children, and each animation
        // is built with mZoom. doStop builds the matching set with the boolean false and fixed
        // widths.
        mForseek = new Resize(mSlidePlayer.getSeekbar(), 0, mSlidePlayer.getSeekBarWidth(), true, Colour.colourToHex(getPageObject().getDisplayColor()), mZoom);
        mForseek.setDuration(ANIMATION_DURATION);
        mResize = new Resize(mSlidePlayer, 88, mSlidePlayer.getBodyWidth(), true, Colour.colourToHex(getPageObject().getDisplayColor()), mZoom);
        mResize.setDuration(ANIMATION_DURATION);
        mNameResize = new Resize(mSlidePlayer.getNameTextView(),0,mSlidePlayer.getNameTextWidth(), true, Colour.colourToHex(getPageObject().getDisplayColor()), mZoom);
        mNameResize.setDuration(ANIMATION_DURATION);
        mTimeResize = new Resize(mSlidePlayer.getTimeTextView(),0,mSlidePlayer.getTimeTextWidth(), true, Colour.colourToHex(getPageObject().getDisplayColor()), mZoom);
        mTimeResize.setDuration(ANIMATION_DURATION);
        // All four animations start together and share ANIMATION_DURATION (500 ms), so the parts
        // change size in step.
        mSlidePlayer.startAnimation(mResize);
        mSlidePlayer.getSeekbar().startAnimation(mForseek);
        mSlidePlayer.getNameTextView().startAnimation(mNameResize);
        mSlidePlayer.getTimeTextView().startAnimation(mTimeResize);
        // Visibility is restored here, undoing the GONE states that doStop sets.
        mSlidePlayer.getSeekbar().setVisibility(View.VISIBLE);
        mSlidePlayer.getNameTextView().setVisibility(View.VISIBLE);
        mSlidePlayer.getTimeTextView().setVisibility(View.VISIBLE);
        mSlidePlayer.getTimeTextView().init();
        mSlidePlayer.getTimeTextView().init();
    }

    @Override
    protected void doStop() {
        // The stop set uses fixed widths of 142, 230 and 97 rather than measured ones. No
        // time-text animation is built, because that view is hidden when the seekbar animation
        // begins.
        mForseek = new Resize(mSlidePlayer.getSeekbar(), 0, 142, false, Colour.colourToHex(getPageObject().getDisplayColor()), mZoom);
        mForseek.setDuration(ANIMATION_DURATION);
        mResize = new Resize(mSlidePlayer, 78, 230, false, Colour.colourToHex(getPageObject().getDisplayColor()), mZoom);
        mResize.setDuration(ANIMATION_DURATION);
        mNameResize = new Resize(mSlidePlayer.getNameTextView(),0,97, false, Colour.colourToHex(getPageObject().getDisplayColor()), mZoom);
        mNameResize.setDuration(ANIMATION_DURATION);
        // The listener on the seekbar animation orders the hiding. The time text goes as soon as
        // it starts; the name and seekbar go only after the 500 ms finish, so they stay visible
        // while shrinking.
        mForseek.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                mSlidePlayer.getTimeTextView().setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mSlidePlayer.getNameTextView().setVisibility(View.GONE);
                mSlidePlayer.getSeekbar().setVisibility(View.GONE);
                mSlidePlayer.stopScrollingText();
            }
        });

        mSlidePlayer.startAnimation(mResize);
        mSlidePlayer.getSeekbar().startAnimation(mForseek);
        // After stopping, the button is pinned to the right edge of the player at a fixed 39 by 30
        // size.
        RelativeLayout.LayoutParams r = new RelativeLayout.LayoutParams(39,30);
        r.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mSlidePlayer.getButton().setLayoutParams(r);
        mSlidePlayer.getNameTextView().startAnimation(mNameResize);
        mSlidePlayer.setBackgroundDrawable(null);
        // Progress is reset to zero and the media player is detached, so the view holds no
        // reference to it after stopping.
        mSlidePlayer.getSeekbar().setProgress(0);
        mSlidePlayer.setup(null);
    }

    @Override
    protected FrameLayout.LayoutParams doGetElementLayoutParams(){
        // The element is five times as wide as it is tall. A player size of 40 gives 200 by 40,
        // placed at the page object's x and y as margins.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(getPageObject().getPlayerSize()*5, getPageObject().getPlayerSize());
        lp.leftMargin  = (int)getPageObject().getX();
        lp.topMargin  = (int)getPageObject().getY();
        lp.gravity = Gravity.TOP;
        return lp;
    }

    @Override
    public void drawRegion(Rect visible, float zoomLevel) {
        // Nothing happens until loadContent has created the player, and in that case mZoom is not
        // updated either. Each Resize is null before the first doStart, hence the separate checks.
        if(mSlidePlayer != null){
            mZoom = zoomLevel;
            if(mNameResize != null){
                mNameResize.setZoom(zoomLevel);
            }
            if(mTimeResize != null){
                mTimeResize.setZoom(zoomLevel);
            }
            if(mResize != null){
                mResize.setZoom(zoomLevel);
            }
            if(mForseek != null){
                mForseek.setZoom(zoomLevel);
            }
            mSlidePlayer.setZoom(zoomLevel);
            mSlidePlayer.invalidate();
        }
    }

}
