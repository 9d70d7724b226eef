package com.zenratra.keosklib.viewer;

import static com.zenratra.keosklib.TestSupport.statisticsEvents;
import static com.zenratra.keosklib.TestSupport.statisticsSessions;
import static com.zenratra.keosklib.viewer.Viewers.cover;
import static com.zenratra.keosklib.viewer.Viewers.find;
import static com.zenratra.keosklib.viewer.Viewers.intent;
import static com.zenratra.keosklib.viewer.Viewers.open;
import static com.zenratra.keosklib.viewer.Viewers.page;
import static com.zenratra.keosklib.viewer.Viewers.pager;
import static com.zenratra.keosklib.viewer.Viewers.scrollView;
import static com.zenratra.keosklib.viewer.Viewers.sessions;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.download.BaseDataDownloadListener;
import com.zenratra.keosklib.download.Offline;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazineXmlDownloader;
import com.zenratra.keosklib.magazine.download.MagazineDownload;
import com.zenratra.keosklib.magazine.download.ProgressUpdate;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.viewer.elements.MagazineElementImage;
import com.zenratra.keosklib.viewer.elements.MagazineElementPDF;
import com.zenratra.keosklib.viewer.pages.MagazinePageView;

import database.OfflineTracking;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MagazineViewerTest {

    private final Application mApplication = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Offline.restore();
    }

    /** The size of the bitmap that the PDF page of the double page on screen shows in each of its four tiles. */
    private static List<String> tiles(MagazineViewerAbstract viewer) {
        List<String> tiles = new ArrayList<String>();
        MagazineElementPDF pdf = find(page(viewer).getView(), MagazineElementPDF.class).get(0);
        View tilesView = pdf.findViewById(R.id.pdf_tile_view_id);
        for (ImageView tile : find(tilesView, ImageView.class)) {
            Bitmap bitmap = ((BitmapDrawable) tile.getDrawable()).getBitmap();
            tiles.add(bitmap.getWidth() + "x" + bitmap.getHeight());
        }
        return tiles;
    }

    /**
     * The read action opens the magazine online: a double page each ((1), (2) as it starts with one page), the PDF
     * page with the tiles of its file item, a visit with the page shown; closing the viewer ends the visit.
     */
    @Test
    public void theReadActionOpensTheMagazineWithItsPdfTilesAndReportsTheVisit() throws Exception {
        List<String> before = sessions("1001");
        ActivityController<MagazineViewerActionBar> controller = open(MagazineViewerActionBar.class, intent(cover("1001"), 0));
        MagazineViewerActionBar viewer = controller.get();

        assertEquals(2, pager(viewer).getAdapter().getCount());
        assertEquals(0, pager(viewer).getCurrentItem());
        TestSupport.await(() -> tiles(viewer).size() == 4);
        // the quarters of the 48x64 page image
        assertEquals("[24x32, 24x32, 24x32, 24x32]", tiles(viewer).toString());

        List<String> visits = sessions("1001");
        visits.removeAll(before);
        assertEquals(1, visits.size());
        final String visit = visits.get(0);
        TestSupport.await(() -> statisticsEvents(visit).size() == 2);
        assertEquals("[mag_start null, page_view page 1]", statisticsEvents(visit).toString());

        controller.pause().stop().destroy();
        TestSupport.await(() -> statisticsSessions().get(visit).containsKey("closed"));
        assertTrue(statisticsEvents(visit).contains("exit null"));
    }

    /** Without a page in the intent the viewer opens the page last shown of that magazine. */
    @Test
    public void theMagazineReopensAtTheLastPageShownUnlessTheIntentNamesOne() throws Exception {
        CoverItem cover = cover("1001");
        ActivityController<MagazineViewerActionBar> controller = open(MagazineViewerActionBar.class, intent(cover, 2));
        assertEquals(1, pager(controller.get()).getCurrentItem());
        assertEquals(2, MagazineViewerAbstract.getPreferencesMagPage(mApplication, "1001"));
        controller.pause().stop().destroy();

        controller = open(MagazineViewerActionBar.class, intent(cover, 0));
        assertEquals(1, pager(controller.get()).getCurrentItem());
        controller.pause().stop().destroy();

        controller = open(MagazineViewerActionBar.class, intent(cover, 1));
        assertEquals(0, pager(controller.get()).getCurrentItem());
        assertEquals(1, MagazineViewerAbstract.getPreferencesMagPage(mApplication, "1001"));
    }

    private static String visiblePages(MagazineViewerAbstract viewer) {
        List<String> pages = new ArrayList<String>();
        for (MagazinePageView page : find(page(viewer).getView(), MagazinePageView.class)) {
            pages.add(page.getPage().getPageNumber() + (page.getObjectsContainer().isVisible() ? " shown" : " hidden"));
        }
        return pages + " " + ((TextView) viewer.findViewById(R.id.action_jump_button)).getText();
    }

    /** The double page (1, 2) of a magazine that starts with two pages: both in landscape, one after turning to portrait. */
    @Test
    public void landscapeShowsTheDoublePageAndPortraitOnePage() throws Exception {
        RuntimeEnvironment.setQualifiers("w800dp-h480dp-land");
        ActivityController<MagazineViewerActionBar> controller = open(MagazineViewerActionBar.class, intent(cover("2001"), 1));
        assertEquals(1, pager(controller.get()).getAdapter().getCount());
        assertEquals("[1 shown, 2 shown] 1-2 / 2", visiblePages(controller.get()));

        RuntimeEnvironment.setQualifiers("w480dp-h800dp-port");
        controller.configurationChange(mApplication.getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("[1 shown, 2 hidden] 1 / 2", visiblePages(controller.get()));
    }

    /**
     * In portrait a double page shows one page at a time (four pages without startWith2Pages: 1 | 2-3 | 4): paging
     * back shows the right page, a jump the page jumped to; the page field, the kept page and the statistics name it.
     */
    @Test
    public void portraitNamesThePageOfTheDoublePageOnScreen() throws Exception {
        CoverItem cover = cover("3014");
        List<String> before = sessions("3014");
        ActivityController<MagazineViewerActionBar> controller = open(MagazineViewerActionBar.class, intent(cover, 4));
        MagazineViewerActionBar viewer = controller.get();
        assertEquals("[4 shown] 4 / 4", visiblePages(viewer));

        // paging back, as a swipe does
        pager(viewer).setCurrentItem(1);
        Viewers.settle();
        assertEquals("[2 hidden, 3 shown] 3 / 4", visiblePages(viewer));
        // the right page at the screen's right edge: 320 - 2 x 316.5 (768 pixels of a page fitting 422 / 1024)
        assertEquals(-313, scrollView(viewer).getChildAt(0).getX(), 0.5f);
        List<String> visits = sessions("3014");
        visits.removeAll(before);
        final String visit = visits.get(0);
        TestSupport.await(() -> statisticsEvents(visit).size() == 3);
        assertEquals("[mag_start null, page_view page 3, page_view page 4]", statisticsEvents(visit).toString());

        // a jump to the left page of the double page on screen, then from another double page to its right page
        viewer.jumpToMagazinePage(2);
        assertEquals("[2 shown, 3 hidden] 2 / 4", visiblePages(viewer));
        assertEquals(0, scrollView(viewer).getChildAt(0).getX(), 0.5f);
        viewer.jumpToMagazinePage(1);
        viewer.jumpToMagazinePage(3);
        Viewers.settle();
        assertEquals("[2 hidden, 3 shown] 3 / 4", visiblePages(viewer));
        assertEquals(-313, scrollView(viewer).getChildAt(0).getX(), 0.5f);
        controller.pause().stop().destroy();

        // reopened at the page kept
        viewer = open(MagazineViewerActionBar.class, intent(cover, 0)).get();
        assertEquals("[2 hidden, 3 shown] 3 / 4", visiblePages(viewer));
        assertEquals(-313, scrollView(viewer).getChildAt(0).getX(), 0.5f);
    }

    /** A magazine downloaded for offline reading (as the download service does it) is read without connection. */
    @Test
    public void aDownloadedMagazineIsReadWithoutConnection() throws Exception {
        CoverItem cover = cover("1001");
        final MagazineContent[] content = new MagazineContent[1];
        new MagazineXmlDownloader(mApplication.getCacheDir(), mApplication, cover.getMagazineExternalId())
                .downloadXml(Util.getMagazineContentXmlUrl(), new BaseDataDownloadListener<MagazineContent>() {
                    @Override
                    public void onDownloadComplete(MagazineContent magazineContent, boolean cacheHit) {
                        content[0] = magazineContent;
                    }
                });
        TestSupport.await(() -> content[0] != null);
        final int[] files = { -1 };
        new MagazineDownload(mApplication, cover.getTitle(), cover.getMagId(), cover.getOwnerId(), new ProgressUpdate() {
            public void updateProgress(String magId, int progress, int size) {
            }

            public void magazineDownloadInterupted(String magId) {
            }

            public void magazineDownloadComplete(String magId, int size) {
                files[0] = size;
            }

            public void magazineDownloadStopped(String magId) {
            }

            public void magazineDownloadRestarted(String magId) {
            }
        }, cover.getDownloadSize(), cover.getMagazineExternalId()).downloadMagazine(cover, content[0]);
        TestSupport.await(() -> files[0] != -1);
        DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(mApplication).insert(DatabaseFacade.getActiveUserID(mApplication), "1001", files[0]);

        Offline.cutNetwork();
        ActivityController<MagazineViewerActionBar> controller = open(MagazineViewerActionBar.class, intent(cover, 2));
        MagazineViewerActionBar viewer = controller.get();
        assertEquals(1, pager(viewer).getCurrentItem());
        TestSupport.await(() -> tiles(viewer).size() == 4);
        assertEquals("[24x32, 24x32, 24x32, 24x32]", tiles(viewer).toString());
        MagazineElementImage logo = find(page(viewer).getView(), MagazineElementImage.class).get(1);
        assertEquals(16, ((BitmapDrawable) ((ImageView) logo.getChildAt(0)).getDrawable()).getBitmap().getWidth());

        // the visit waits in the offline tracking
        TestSupport.await(() -> DatabaseManager.getInstance().getDAOFactory().getOfflineTrackingDAO(mApplication).select().size() == 2);
        List<String> tracked = new ArrayList<String>();
        for (OfflineTracking event : DatabaseManager.getInstance().getDAOFactory().getOfflineTrackingDAO(mApplication).select()) {
            tracked.add(event.getMagID() + " " + event.getEventType());
        }
        assertEquals("[1001 mag_start, 1001 1]", tracked.toString());
    }

    /** A magazine for sale that was not bought: the server serves its preview page only, the visit counts as a teaser. */
    @Test
    public void aMagazineForSaleShowsItsPreview() throws Exception {
        List<String> before = sessions("1002");
        ActivityController<MagazineViewerActionBar> controller = open(MagazineViewerActionBar.class, intent(cover("1002"), 0));
        assertTrue(controller.get().getIsForSale());
        assertEquals(1, pager(controller.get()).getAdapter().getCount());
        assertEquals(1, find(page(controller.get()).getView(), MagazinePageView.class).size());

        TestSupport.await(() -> sessions("1002").size() > before.size());
        List<String> visits = sessions("1002");
        visits.removeAll(before);
        assertEquals("teaser", statisticsSessions().get(visits.get(0)).get("mvm"));
    }

    /** Neither online nor downloaded: the viewer says so and closes. */
    @Test
    public void aMagazineThatCannotBeLoadedClosesTheViewer() throws Exception {
        CoverItem cover = cover("2002");
        Offline.cutNetwork();
        ActivityController<MagazineViewerActionBar> controller = org.robolectric.Robolectric.buildActivity(MagazineViewerActionBar.class, intent(cover, 0)).setup();
        TestSupport.await(() -> controller.get().isFinishing());
        assertEquals(mApplication.getString(R.string.internet_data_load_error), ShadowToast.getTextOfLatestToast());
        assertEquals(null, pager(controller.get()).getAdapter());
    }
}
