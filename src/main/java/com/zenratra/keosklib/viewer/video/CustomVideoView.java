package com.zenratra.keosklib.viewer.video;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A custom implementation of VideoView that allows to set a PlayPause listener to keep track of events
 */
public class CustomVideoView extends VideoView {

    private Uri mStoredUri = null;
    private PlayResumeListener mListener;

    /**
     * Set by pause() and cleared by the next start() that reports a resume. It is only cleared
     * while a listener is set.
     */
    boolean mVideoPaused = false;

    interface PlayResumeListener {

        /**
         * Gets called whenever the video is started
         * @param resumeTime the position the video resumes from after a pause, 0 otherwise
         */
        public void onPlay(int resumeTime);
    }

    public CustomVideoView(Context context) {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the video uri and keeps track of it
     */
    @Override
    public void setVideoURI(Uri uri) {
        // Stored before handing the uri to super, so getVideoURI() returns the last uri given
        // here, or null before any.
        mStoredUri = uri;
        super.setVideoURI(uri);
    }

    public Uri getVideoURI() {
        return mStoredUri;
    }

    public void setPlayPauseListener(PlayResumeListener listener) {
        mListener = listener;
    }

    @Override
    public void pause() {
        super.pause();
        mVideoPaused = true;
    }

    @Override
    public void start() {
        super.start();
        if (mListener != null) {
            if (mVideoPaused) {
                // Read after super.start(), so this is the position playback resumes from.
                mListener.onPlay(getCurrentPosition());
                mVideoPaused = false;
            } else {
                mListener.onPlay(0);
            }
        }
    }
}
