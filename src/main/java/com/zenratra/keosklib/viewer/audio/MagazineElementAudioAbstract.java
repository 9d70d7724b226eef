/*
 * Base for a page element that plays one audio file with MediaPlayer and shows its progress.
 * start() broadcasts a local "must_stop_audio" message, registers this element's own receiver for
 * that message, shows a spinner, then prepares the player on an AsyncTask from the local magazine
 * file or, if it is missing, from the content URL. onPostExecute seeks, starts playback and begins
 * polling progress through mUpdateTimeTask every UPDATE_INTERVAL_MS. stop() unregisters the
 * receiver and releases the player, and subclasses supply layout, start and stop hooks plus the
 * progress listeners. Visibility changes auto-start or stop playback.
 */
package com.zenratra.keosklib.viewer.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.viewer.MagazineContainerInterface;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomContentFrameLayout;

import java.io.File;

public abstract class MagazineElementAudioAbstract extends ZoomContentFrameLayout implements MagazineElementAudioInterface {

    private static final String LOG_TAG = "MagazineElementAudioAbstract";
    /**
     * Period for both progress polling and retrying an auto-start until the view is attached: 10
     * times a second.
     */
    static final int UPDATE_INTERVAL_MS = 100; // ms. 0.1 seconds
    private final MagazinePageObject mPageObject;
    private final ProgressBar mProgress;
    /**
     * On completion the player is released through stop(), so a finished track leaves mMediaPlayer
     * null and a later touch restarts it from position 0.
     */
    private final MediaPlayer.OnCompletionListener mComplete;
    protected final Handler mHandler;
    protected final LayoutInflater mInflater;
    /**
     * Null whenever nothing is playing or preparing; it is assigned on the AsyncTask's background
     * thread and read on the main thread.
     */
    protected MediaPlayer mMediaPlayer;
    protected boolean mIsRunning;
    protected MediaPlayer.OnBufferingUpdateListener mUpdateProgress;
    protected Runnable mUpdateTimeTask;

    /**
     * Non-null only between start() and stop(); while set, this element reacts to the stop
     * broadcasts that other elements send when they start.
     */
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * True from start() until onPostExecute, so a touch during preparation does not launch a
     * second player.
     */
    private boolean mIsLoading;

    public MagazineElementAudioAbstract(Context context, MagazinePageObject pageObject) {
        super(context);
        mPageObject = pageObject;
        mProgress = new ProgressBar(context);
        mProgress.setIndeterminate(true);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mComplete = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        };

        mHandler = new Handler();
    }

    @Override
    public LayoutParams getElementLayoutParams() {
        return doGetElementLayoutParams();
    }

    public MagazinePageObject getPageObject() {
        return mPageObject;
    }

    @Override
    public void updateProgressBar() {
        // Schedules one run of the subclass task; the task must post itself again to keep polling.
        mHandler.postDelayed(mUpdateTimeTask, UPDATE_INTERVAL_MS);
    }

    protected void unloadContent() {
        stop();
    }
    
    /**
     * If this is toggled back to visible and autostart is true, recreate the MediaPlayer and start the file.
     */
    @Override
    public void onVisibilityChanged(boolean isVisible){
        if(isVisible){
            // Auto-start only applies when no player exists yet, so becoming visible again while
            // playing does not restart the track.
            if (mPageObject.getAutoStart() && mMediaPlayer == null ) {
                //Wait with the action until we are attached to the window.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // getHandler() stays null until the view is attached to a window, so the
                        // runnable reposts itself every 100 ms until it is.
                        if (getHandler() != null) {
                            // Checked again because a touch may have started playback while
                            // waiting to be attached.
                            if (mMediaPlayer == null) {
                                start(0);
                            }
                        } else {
                            mHandler.postDelayed(this, UPDATE_INTERVAL_MS);
                        }
                    }
                });
            }

        } else {
            //When hidden, stop playback.
            if (mMediaPlayer != null) {
                stop();
            }
        }
    }

    @Override
    public void start(final int position) {

        // Cleared in onPostExecute whether or not preparation succeeded.
        mIsLoading = true;
        // tell other audio elements to stop before registering our own receiver
        sendStopMessage();
        // One receiver per element: a second start() before stop() keeps the existing
        // registration.
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The spinner is removed on any stop message, but playback stops only when the
                    // page object asks to stop when other audio starts.
                    removeView(mProgress);
                    if (mPageObject != null && mPageObject.getStopOnOther()) {
                        stop();
                    }
                }
            };
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mBroadcastReceiver, new IntentFilter("must_stop_audio"));
        }

        if (mPageObject.getShowPlayer()) {
            // Removed first because adding a view that already has a parent throws.
            removeView(mProgress);
            addView(mProgress, mPageObject.getPlayerSize(), mPageObject.getPlayerSize());
            // TYPE_1 players get a fixed 30 x 30 spinner, 24 px from the left, instead of the full
            // player size.
            if (mPageObject.getPlayerType() == MagazinePageObject.PlayerType.TYPE_1) {
                FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(mProgress.getLayoutParams());
                params1.height = 30;
                params1.width = 30;
                params1.leftMargin = 24;
                params1.topMargin = 0;
                mProgress.setLayoutParams(params1);
            }
        }

        invalidate();
        // prepare() blocks, so the player is built and prepared on an AsyncTask and started back
        // on the main thread in onPostExecute.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        mMediaPlayer = new MediaPlayer();
                        mMediaPlayer.reset();
                        mMediaPlayer.setLooping(mPageObject.getLoopAudio());
                        try {
                            MagazineContent magContent = ((MagazineContainerInterface) getContext()).getMagazineContent();
                            // The file lives in the magazine's local directory under its magId,
                            // and its name is appended after a separator.
                            String audioFilePath = Paths.getPath(getContext(), Paths.PathType.MAGAZINE, String.valueOf(magContent.getMagId())) + File.separator + mPageObject.getFileName();
                            File audioFile = new File(audioFilePath);
                            if (audioFile.exists()) {
                                mMediaPlayer.setDataSource(audioFilePath);
                            } else {
                                // When the local copy is missing, the player streams from the
                                // content URL built from owner and magazine ids, with the file
                                // name appended.
                                mMediaPlayer.setDataSource(Util.getContentFilePathUrl(magContent.getOwnerId(), magContent.getMagId()) + mPageObject.getFileName());
                            }
                            mMediaPlayer.prepare();
                        } catch (Exception e) {
                            // Any failure during setup releases the player and leaves it null, so
                            // onPostExecute skips playback and the spinner stays until a stop
                            // message arrives.
                            Log.w(LOG_TAG, "The page was turn while the media was loading. No biggie, just thought you might want to know.");
                            e.printStackTrace();
                            if (mMediaPlayer != null) {
                                mMediaPlayer.release();
                                mMediaPlayer = null;
                            }
                        }
                        return null;
                    }

                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        mIsLoading = false;
                        // Called even when preparation failed, so subclass doStart implementations
                        // must tolerate a null player.
                        doStart();
                        if (mMediaPlayer != null){
                            // The position is in milliseconds: start(0) plays from the beginning.
                            mMediaPlayer.seekTo(position);
                            mMediaPlayer.start();
                            mMediaPlayer.setOnCompletionListener(mComplete);
                            mMediaPlayer.setOnBufferingUpdateListener(mUpdateProgress);
                            mIsRunning = true;
                            // Starts the polling loop only after mIsRunning is set, since the
                            // subclass task stops re-posting once mIsRunning is false.
                            updateProgressBar();
                            if (mPageObject.getShowPlayer()) {
                                removeView(mProgress);
                            }
                        }

                    }
                };
                task.execute();
            }
        });

    }

    private void sendStopMessage() {
        Intent serviceIntent = new Intent("must_stop_audio");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(serviceIntent);
    }

    @Override
    public void stop() {
        if (mBroadcastReceiver != null) {
            // Unregistered first so this element ignores stop messages once it is no longer
            // playing.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBroadcastReceiver);
            // allow start() to register a receiver again
            mBroadcastReceiver = null;
        }
        if (mMediaPlayer != null) {
            // Cleared before releasing, so a pending progress task sees it and stops re-posting.
            mIsRunning = false;
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            // doStop runs only when a player existed, so stopping an idle element leaves the
            // subclass view alone.
            doStop();
        }
    }

    @Override
    public void loadContent() {
    }

    protected abstract FrameLayout.LayoutParams doGetElementLayoutParams();

    protected abstract void doStart();

    protected abstract void doStop();

    /**
     * Toggles playback on ACTION_DOWN: stops a playing track, otherwise starts from 0 unless a
     * start is still preparing; the down event is consumed even when it is ignored during loading.
     */
    class TouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean touchHandled = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        stop();
                    } else if (!mIsLoading) {
                        start(0);
                    }
                    touchHandled = true;
                    break;
                default:
                    break;
            }
            return touchHandled;
        }
    }
}
