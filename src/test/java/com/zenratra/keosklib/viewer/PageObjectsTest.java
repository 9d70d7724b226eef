package com.zenratra.keosklib.viewer;

import static com.zenratra.keosklib.TestSupport.statisticsEvents;
import static com.zenratra.keosklib.viewer.Viewers.cover;
import static com.zenratra.keosklib.viewer.Viewers.find;
import static com.zenratra.keosklib.viewer.Viewers.intent;
import static com.zenratra.keosklib.viewer.Viewers.open;
import static com.zenratra.keosklib.viewer.Viewers.page;
import static com.zenratra.keosklib.viewer.Viewers.pager;
import static com.zenratra.keosklib.viewer.Viewers.scrollView;
import static com.zenratra.keosklib.viewer.Viewers.sessions;
import static com.zenratra.keosklib.viewer.Viewers.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.download.Offline;
import com.zenratra.keosklib.util.Encryption;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.viewer.contentbox.ContentBoxCloseButton;
import com.zenratra.keosklib.viewer.contentbox.MagazineContentBox;
import com.zenratra.keosklib.viewer.elements.MagazineElement;
import com.zenratra.keosklib.viewer.elements.MagazineElementImage;
import com.zenratra.keosklib.viewer.elements.MagazineElementRecommend;
import com.zenratra.keosklib.viewer.gif.GifView;
import com.zenratra.keosklib.viewer.pages.MagazinePageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageObjectsTest {

    @After
    public void tearDown() {
        Offline.restore();
    }

    private static void animate() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private static String visibility(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    /**
     * Page 2 of 1001: the GIF (the first object, not animated, pulsing) plays in a GifView, the image shows its
     * bitmap at its size; both come from the server and stay encrypted in the magazine's folder. The page fades
     * its other objects in.
     */
    @Test
    public void imagesAndGifsAreShownAndThePageFadesItsObjectsIn() throws Exception {
        MagazineViewerActionBar viewer = open(MagazineViewerActionBar.class, intent(cover("1001"), 2)).get();
        List<MagazineElementImage> images = find(page(viewer).getView(), MagazineElementImage.class);
        MagazineElementImage gif = images.get(0);
        MagazineElementImage logo = images.get(1);

        GifView gifView = (GifView) gif.getChildAt(0);
        assertNotNull(gifView.getAnimation());
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) logo.getChildAt(0)).getDrawable()).getBitmap();
        assertEquals("16x16 16x16", bitmap.getWidth() + "x" + bitmap.getHeight() + " " + logo.getLayoutParams().width + "x" + logo.getLayoutParams().height);

        File folder = new File(Paths.getPath(RuntimeEnvironment.getApplication(), Paths.PathType.MAGAZINE, "1001"));
        byte[] served = Files.readAllBytes(new File("stubs/content/files/7/1001/wave.gif").toPath());
        byte[] stored = Files.readAllBytes(new File(folder, "wave.gif").toPath());
        assertFalse(new String(served, "ISO-8859-1").equals(new String(stored, "ISO-8859-1")));
        try (FileInputStream in = new FileInputStream(new File(folder, "wave.gif"))) {
            byte[] decrypted = new byte[served.length];
            new java.io.DataInputStream(Encryption.decryptInputStream(in)).readFully(decrypted);
            assertEquals(new String(served, "ISO-8859-1"), new String(decrypted, "ISO-8859-1"));
        }

        List<String> shown = new ArrayList<String>();
        for (MagazineElement element : find(page(viewer).getView(), MagazineElement.class)) {
            shown.add(visibility(element));
        }
        // PDF page, GIF; then the images, the audio player and the recommend buttons fade in
        assertEquals("[shown, shown, hidden, hidden, hidden, hidden]", shown.toString());
        animate();
        shown.clear();
        for (MagazineElement element : find(page(viewer).getView(), MagazineElement.class)) {
            shown.add(visibility(element));
        }
        assertEquals("[shown, shown, shown, shown, shown, shown]", shown.toString());
    }

    /** Tapping a link: a web page (counted in the statistics), a mail, and a double page of the magazine. */
    @Test
    public void linksOpenTheWebAMailOrAnotherPage() throws Exception {
        List<String> before = sessions("1001");
        MagazineViewerActionBar viewer = open(MagazineViewerActionBar.class, intent(cover("1001"), 1)).get();
        tap(scrollView(viewer), find(page(viewer).getView(), MagazineElementImage.class).get(0));
        Intent web = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://www.harbour-press.example/", web.getAction() + " " + web.getData());
        List<String> visits = sessions("1001");
        visits.removeAll(before);
        TestSupport.await(() -> statisticsEvents(visits.get(0)).contains("link_click https://www.harbour-press.example/"));

        viewer.jumpToMagazinePage(2);
        Viewers.settle();
        animate();
        List<MagazineElementImage> images = find(page(viewer).getView(), MagazineElementImage.class);
        tap(scrollView(viewer), images.get(1));
        Intent mail = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " mailto:editor@harbour-press.example", mail.getAction() + " " + mail.getData());

        tap(scrollView(viewer), images.get(2));
        assertEquals(0, pager(viewer).getCurrentItem());
        assertEquals(null, shadowOf(viewer).getNextStartedActivity());
    }

    /** In 2001 a button opens content box "box1" (faded in, with its image); its close button closes it. */
    @Test
    public void aButtonOpensItsContentBoxAndTheCloseButtonClosesIt() throws Exception {
        RuntimeEnvironment.setQualifiers("w800dp-h480dp-land");
        MagazineViewerActionBar viewer = open(MagazineViewerActionBar.class, intent(cover("2001"), 2)).get();
        MagazinePageView page2 = find(page(viewer).getView(), MagazinePageView.class).get(1);
        assertEquals(0, find(page2, MagazineContentBox.class).size());

        MagazineElementImage button = find(page2, MagazineElementImage.class).get(0);
        tap(scrollView(viewer), button);
        Viewers.settle();
        animate();
        MagazineContentBox box = find(page2, MagazineContentBox.class).get(0);
        assertTrue(box.isOpen());
        assertEquals(View.VISIBLE, box.getVisibility());
        MagazineElementImage image = find(box, MagazineElementImage.class).get(0);
        assertEquals(32, ((BitmapDrawable) ((ImageView) image.getChildAt(0)).getDrawable()).getBitmap().getWidth());

        tap(scrollView(viewer), find(box, ContentBoxCloseButton.class).get(0));
        animate();
        assertFalse(box.isOpen());
        assertEquals(0, find(page2, MagazineContentBox.class).size());
    }

    /** The recommend buttons that the page object names; each shares the magazine's reader page through AddThis. */
    @Test
    public void recommendButtonsShareTheMagazine() throws Exception {
        MagazineViewerActionBar viewer = open(MagazineViewerActionBar.class, intent(cover("1001"), 2)).get();
        animate();
        MagazineElementRecommend recommend = find(page(viewer).getView(), MagazineElementRecommend.class).get(0);
        List<String> shown = new ArrayList<String>();
        for (int id : new int[] { R.id.image_recommend_facebook, R.id.image_recommend_myspace, R.id.image_recommend_twitter,
                R.id.image_recommend_stumbleupon, R.id.textview_recommend_more }) {
            shown.add(visibility(recommend.findViewById(id)));
        }
        assertEquals("[shown, hidden, shown, shown, shown] MORE", shown + " " + ((TextView) recommend.findViewById(R.id.textview_recommend_more)).getText());

        tap(scrollView(viewer), recommend.findViewById(R.id.image_recommend_facebook));
        shadowOf(Looper.getMainLooper()).idle();
        Intent share = shadowOf(viewer).getNextStartedActivity();
        assertEquals("https://api.addthis.com/oexchange/0.8/forward/facebook/offer?url=https%3A%2F%2Fwww.reader.example%2Fread%2Fhw-2024-01%2F"
                + "epaper-Harbour_Weekly_January&title=Harbour%20Weekly%20January&username=example_publisher", share.getData().toString());
    }
}
