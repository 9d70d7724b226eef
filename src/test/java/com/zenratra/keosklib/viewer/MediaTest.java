package com.zenratra.keosklib.viewer;

import static com.zenratra.keosklib.TestSupport.statisticsEvents;
import static com.zenratra.keosklib.viewer.Viewers.cover;
import static com.zenratra.keosklib.viewer.Viewers.find;
import static com.zenratra.keosklib.viewer.Viewers.intent;
import static com.zenratra.keosklib.viewer.Viewers.open;
import static com.zenratra.keosklib.viewer.Viewers.page;
import static com.zenratra.keosklib.viewer.Viewers.scrollView;
import static com.zenratra.keosklib.viewer.Viewers.sessions;
import static com.zenratra.keosklib.viewer.Viewers.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageButton;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.audio.CircleProgress;
import com.zenratra.keosklib.audio.SlidePlayer;
import com.zenratra.keosklib.viewer.elements.MagazineElementVideo;
import com.zenratra.keosklib.viewer.video.CustomVideoView;
import com.zenratra.keosklib.viewer.video.VideoActivity;
import com.zenratra.keosklib.viewer.video.VideoThumbImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    private static final String TRACK = "https://api.magazine-host.example/files/7/1001/track.mp3";
    private static final String CLIP = "https://api.magazine-host.example/files/9/2001/clip.mp4";

    /** The circle player (page 1) and the slide player (page 2) play the track from the server; turning the page stops it. */
    @Test
    public void theAudioPlayersPlayTheTrackUntilThePageTurns() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), new ShadowMediaPlayer.MediaInfo(5000, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        MagazineViewerActionBar viewer = open(MagazineViewerActionBar.class, intent(cover("1001"), 1)).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        tap(scrollView(viewer), find(page(viewer).getView(), CircleProgress.class).get(0));
        TestSupport.await(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(TRACK), players.get(0).getDataSource());

        viewer.jumpToMagazinePage(2);
        Viewers.settle();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ImageButton play = find(page(viewer).getView(), SlidePlayer.class).get(0).getButton();
        tap(scrollView(viewer), play);
        TestSupport.await(() -> players.size() == 2 && players.get(1).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(TRACK), players.get(1).getDataSource());
        tap(scrollView(viewer), play);
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
    }

    /**
     * Page 1 of 2001: the inline video streams the clip in its page (the start counted), the other opens the full
     * screen player with it, the YouTube box the YouTube app.
     */
    @Test
    public void videosPlayInlineInFullScreenAndOnYouTube() throws Exception {
        List<String> before = sessions("2001");
        MagazineViewerActionBar viewer = open(MagazineViewerActionBar.class, intent(cover("2001"), 1)).get();
        List<MagazineElementVideo> videos = find(page(viewer).getView(), MagazineElementVideo.class);

        CustomVideoView inline = find(videos.get(0), CustomVideoView.class).get(0);
        assertEquals(CLIP, inline.getVideoURI().toString());
        find(videos.get(0), ImageButton.class).get(0).performClick();
        assertEquals(ShadowVideoView.START, shadowOf(inline).getCurrentVideoState());
        List<String> visits = sessions("2001");
        visits.removeAll(before);
        TestSupport.await(() -> statisticsEvents(visits.get(0)).contains("video_play 2"));

        tap(scrollView(viewer), find(videos.get(2), VideoThumbImageView.class).get(0));
        Intent fullScreen = shadowOf(viewer).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), fullScreen.getComponent().getClassName());
        assertEquals(CLIP + " 9", fullScreen.getStringExtra("videoLink") + " " + fullScreen.getStringExtra("statisticsVideoId"));
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, fullScreen).setup().get();
        CustomVideoView video = (CustomVideoView) player.findViewById(R.id.magazine_video_view);
        assertEquals(CLIP, video.getVideoURI().toString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        tap(scrollView(viewer), find(videos.get(1), VideoThumbImageView.class).get(0));
        Intent youTube = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " vnd.youtube:dQw4w9WgXcQ", youTube.getAction() + " " + youTube.getData());
        assertTrue(shadowOf(viewer).getNextStartedActivity() == null);
    }
}
