package com.zenratra.keosklib.viewer.video;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.statistics.Statistics;

/**
 * A video activity that plays the given video URL in a fullscreen video view
 */
public class VideoActivity extends Activity  {

    private MediaController mController;

    private Runnable mVideoStopped;
    private CustomVideoView mVideoView;

    private boolean mVideoCompleted;

    private int mStopPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mVideoCompleted = false;

        // retrieve information from the intent screen
        final Intent intent = getIntent();
        String link = intent.getStringExtra("videoLink");
        // All statistics calls dereference content, so the intent must carry "statisticsReq".
        final MagazineContent content = (MagazineContent) intent.getSerializableExtra("statisticsReq");
        final boolean isForSale = intent.getBooleanExtra("statisticsForSale", false);
        final String videoID = intent.getStringExtra("statisticsVideoId");

        // inflate the layout with the video view
        setContentView(R.layout.video_view_container);

        //get the widgets reference from XML layout
        mVideoView = (CustomVideoView) findViewById(R.id.magazine_video_view);
        final ProgressBar progress = (ProgressBar) findViewById(R.id.magazine_video_loading_indicator);

        // enable playback options
        mController = new MediaController(this);
        mVideoView.setMediaController(mController);

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                progress.setVisibility(View.INVISIBLE);
            }
        });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion reports the full duration with "true" as the completed flag.
                Statistics.getInstance().magazineVideoStoppedEvent(VideoActivity.this, content.getMagId(),
                        String.valueOf(content.getOwnerId()), isForSale, "true", String.valueOf(mVideoView.getDuration()), videoID);
                // Set before finish() so that onDestroy does not send a second, "false" stop
                // event.
                mVideoCompleted = true;
                finish();
            }
        });

        // set video stopped runnable
        mVideoStopped = new Runnable() {
            @Override
            public void run() {
                // Reports the position captured in the last onPause, with "false" marking playback
                // that did not reach the end.
                Statistics.getInstance().magazineVideoStoppedEvent(VideoActivity.this, content.getMagId(),
                        String.valueOf(content.getOwnerId()), isForSale, "false", String.valueOf(mStopPosition), videoID);
            }
        };

        // set the url and start
        mVideoView.setVideoURI(Uri.parse(link));
        mVideoView.setPlayPauseListener(new CustomVideoView.PlayResumeListener() {
            @Override
            public void onPlay(int resumeTime) {
                if (resumeTime > 0) { // first play event is fired if video is started - thus we have to resume > 0
                    Statistics.getInstance().magazineVideoResumedEvent(VideoActivity.this, content.getMagId(),
                            String.valueOf(content.getOwnerId()), isForSale, String.valueOf(resumeTime), videoID);
                }
            }
        });
        // The first start fires onPlay(0), which the listener ignores, so the started event is
        // sent separately below.
        mVideoView.start();

        // notify the statistics
        Statistics.getInstance().magazineVideoStartedEvent(VideoActivity.this, content.getMagId(),
                String.valueOf(content.getOwnerId()), isForSale, videoID);
    }

    @Override
    protected void onPause() {
        // remember the playback position while the player is still available
        mStopPosition = mVideoView.getCurrentPosition();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // check if video was left before completion
        if (!mVideoCompleted) {
            // onPause always runs before onDestroy, so mStopPosition holds the position at which
            // the user left.
            mVideoStopped.run();
        }
        super.onDestroy();
    }
}
