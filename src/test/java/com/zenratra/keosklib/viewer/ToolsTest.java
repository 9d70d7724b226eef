package com.zenratra.keosklib.viewer;

import static com.zenratra.keosklib.viewer.Viewers.cover;
import static com.zenratra.keosklib.viewer.Viewers.find;
import static com.zenratra.keosklib.viewer.Viewers.intent;
import static com.zenratra.keosklib.viewer.Viewers.open;
import static com.zenratra.keosklib.viewer.Viewers.pager;
import static com.zenratra.keosklib.viewer.Viewers.scrollView;
import static com.zenratra.keosklib.viewer.Viewers.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ActionMenuView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.download.Offline;
import com.zenratra.keosklib.thumbnail.ThumbnailActivity;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.viewer.text.MagazineTextViewer;

import database.Bookmark;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    private final Application mApplication = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Offline.restore();
    }

    /** The popup window shown last, once it shows and is not the one before. */
    private PopupWindow popupAfter(final PopupWindow before) throws InterruptedException {
        TestSupport.await(() -> {
            PopupWindow latest = shadowOf(mApplication).getLatestPopupWindow();
            return latest != null && latest != before && latest.isShowing();
        });
        return shadowOf(mApplication).getLatestPopupWindow();
    }

    /** The list's rows as the texts of these views, one row a line. */
    private static String rows(ListView list, int... ids) {
        shadowOf(list).populateItems();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : ids) {
                rows.append(((TextView) list.getChildAt(i).findViewById(id)).getText()).append(id == ids[ids.length - 1] ? "\n" : " | ");
            }
        }
        return rows.toString();
    }

    private static List<String> bookmarks(String magId) {
        List<String> bookmarks = new ArrayList<String>();
        for (Bookmark bookmark : DatabaseManager.getInstance().getDAOFactory().getBookmarkDAO(RuntimeEnvironment.getApplication()).selectAll(magId)) {
            bookmarks.add(bookmark.getPage() + " " + bookmark.getName() + " " + bookmark.getImage());
        }
        return bookmarks;
    }

    /**
     * The action bar's search lists the pages with the term, how often and where; a page touched is shown. The
     * search XML is kept: the next search needs no connection.
     */
    @Test
    public void theSearchListsThePagesFoundAndShowsThePageTouched() throws Exception {
        MagazineViewerActionBar viewer = open(MagazineViewerActionBar.class, intent(cover("1001"), 2)).get();
        // the search item of the action bar's menu
        SearchView searchView = (SearchView) find(viewer.getWindow().getDecorView(), ActionMenuView.class).get(0).getMenu()
                .findItem(R.id.magazine_viewer_search_button).getActionView();
        searchView.setQuery("Ferry", true);
        PopupWindow popup = popupAfter(null);
        ListView results = (ListView) popup.getContentView();
        assertEquals("Page 1 | 2 Results | ... ferry line The harbour opens a ferry line to the...\n",
                rows(results, R.id.search_page_number, R.id.search_occurences_number, R.id.search_preview_result));

        results.performItemClick(results.getChildAt(0), 0, 0);
        assertEquals(0, pager(viewer).getCurrentItem());
        assertFalse(popup.isShowing());

        Offline.cutNetwork();
        searchView.setQuery("islands", true);
        results = (ListView) popupAfter(popup).getContentView();
        assertEquals("Page 1\n", rows(results, R.id.search_page_number));
    }

    /**
     * Before Honeycomb the search comes as an intent: one that starts the viewer finds no magazine yet, one that
     * comes later searches it. A page whose text is one word (no space to cut the preview at) hides no later hit.
     */
    @Test
    public void beforeHoneycombTheSearchIntentSearchesEveryPage() throws Exception {
        Intent start = intent(cover("2001"), 1).setClass(mApplication, MagazineViewerPreHoneycomb.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "trail");
        ActivityController<MagazineViewerPreHoneycomb> controller = open(MagazineViewerPreHoneycomb.class, start);
        assertNull(shadowOf(mApplication).getLatestPopupWindow());

        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "trail"));
        ListView results = (ListView) popupAfter(null).getContentView();
        assertEquals("Page 1 | ...Trail...\nPage 2 | ... guide Where to sleep on the...\n",
                rows(results, R.id.search_page_number, R.id.search_preview_result));
    }

    /** The table of contents lists the articles; an entry touched shows its page. */
    @Test
    public void theIndexListsTheArticlesAndShowsThePageOfTheEntryTouched() throws Exception {
        MagazineViewerActionBar viewer = open(MagazineViewerActionBar.class, intent(cover("1001"), 1)).get();
        shadowOf(viewer).clickMenuItem(R.id.magazine_viewer_index_button);
        PopupWindow popup = popupAfter(null);
        final ListView index = (ListView) popup.getContentView();
        TestSupport.await(() -> index.getAdapter() != null);
        assertEquals("Harbour | 1 | New ferry line\nTown | 2 | Market day\n", rows(index, R.id.section_text, R.id.page_numbers_text, R.id.headline_text));

        index.performItemClick(index.getChildAt(1), 1, 0);
        assertEquals(1, pager(viewer).getCurrentItem());
        assertFalse(popup.isShowing());
    }

    /** An index whose zip holds no image (the server has none) is listed, without pictures, after one download. */
    @Test
    public void anIndexWithoutImagesIsListed() throws Exception {
        MagazineViewerActionBar viewer = open(MagazineViewerActionBar.class, intent(cover("2001"), 1)).get();
        shadowOf(viewer).clickMenuItem(R.id.magazine_viewer_index_button);
        final ListView index = (ListView) popupAfter(null).getContentView();
        TestSupport.await(() -> index.getAdapter() != null);
        assertEquals("Hut guide\n", rows(index, R.id.headline_text));
    }

    /** The thumbnails (items (1), (2)) open at the double page on screen; the page touched there is shown. */
    @Test
    public void theThumbnailsShowThePageChosen() throws Exception {
        MagazineViewerActionBar viewer = open(MagazineViewerActionBar.class, intent(cover("1001"), 1)).get();
        File thumbnailsDir = new File(Paths.getPath(mApplication, Paths.PathType.MAG_THUMBNAILS, "1001"));
        for (int item = 0; item < 2; item++) {
            // downloaded each time: under Robolectric a grid filled before it is shown loses its selection (views out
            // of a window count as in touch mode, the window does not)
            for (File file : thumbnailsDir.exists() ? thumbnailsDir.listFiles() : new File[0]) {
                file.delete();
            }
            shadowOf(viewer).clickMenuItem(R.id.magazine_viewer_thumbnails_button);
            ShadowActivity.IntentForResult sent = shadowOf(viewer).getNextStartedActivityForResult();
            assertEquals(ThumbnailActivity.class.getName(), sent.intent.getComponent().getClassName());
            ThumbnailActivity thumbnails = Robolectric.buildActivity(ThumbnailActivity.class, sent.intent).setup().get();
            final GridView grid = (GridView) thumbnails.findViewById(R.id.thumbnails_grid_view);
            TestSupport.await(() -> grid.getAdapter() != null);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(item, grid.getSelectedItemPosition());

            shadowOf(grid).populateItems();
            grid.performItemClick(grid.getChildAt(1 - item), 1 - item, 0);
            assertTrue(thumbnails.isFinishing());
            shadowOf(viewer).receiveResult(sent.intent, shadowOf(thumbnails).getResultCode(), shadowOf(thumbnails).getResultIntent());
            assertEquals(1 - item, pager(viewer).getCurrentItem());
        }
    }

    /**
     * Of the double page on screen the reader bookmarks the left or the right page under a name of their own; the
     * bookmarks are kept, filtered by name and deleted by a long touch.
     */
    @Test
    public void aBookmarkIsAddedForThePageChosenFilteredAndDeleted() throws Exception {
        RuntimeEnvironment.setQualifiers("w800dp-h480dp-land");
        MagazineViewerActionBar viewer = open(MagazineViewerActionBar.class, intent(cover("2001"), 1)).get();
        shadowOf(viewer).clickMenuItem(R.id.magazine_viewer_bookmarks_button);
        View popup = popupAfter(null).getContentView();
        EditText name = (EditText) popup.findViewById(R.id.bookmark_name);
        ListView list = (ListView) popup.findViewById(R.id.bookmarks_list);

        popup.findViewById(R.id.new_bookmark_button).performClick();
        Dialog pages = ShadowDialog.getLatestDialog();
        assertEquals("Page 1", ((TextView) pages.findViewById(R.id.page_left)).getText().toString());
        pages.findViewById(R.id.page_right).performClick();
        assertEquals("Page 2 – Alpine Trails Spring", name.getText().toString());
        name.setText("Huts");
        popup.findViewById(R.id.bookmarks_ok_button).performClick();
        assertEquals("[2 Huts page_2]", bookmarks("2001").toString());
        assertEquals("Huts\n", rows(list, R.id.bookmark_name));

        EditText filter = (EditText) popup.findViewById(R.id.search_bookmarks);
        filter.setText("trail");
        assertEquals(0, list.getCount());
        filter.setText("hut");
        assertEquals(1, list.getCount());

        shadowOf(list).populateItems();
        // the long touch is consumed: no click opens the page behind the question
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[]", bookmarks("2001").toString());
        assertEquals(0, list.getCount());
    }

    /** A single page on screen is bookmarked as it is; the bookmark, listed again later, shows its page. */
    @Test
    public void aBookmarkShowsItsPage() throws Exception {
        MagazineViewerActionBar viewer = open(MagazineViewerActionBar.class, intent(cover("1001"), 2)).get();
        shadowOf(viewer).clickMenuItem(R.id.magazine_viewer_bookmarks_button);
        PopupWindow popup = popupAfter(null);
        popup.getContentView().findViewById(R.id.new_bookmark_button).performClick();
        popup.getContentView().findViewById(R.id.bookmarks_ok_button).performClick();
        assertEquals("[2 Page 2 – Harbour Weekly January page_2]", bookmarks("1001").toString());

        pager(viewer).setCurrentItem(0);
        shadowOf(viewer).clickMenuItem(R.id.magazine_viewer_bookmarks_button);
        PopupWindow again = popupAfter(popup);
        ListView list = (ListView) again.getContentView().findViewById(R.id.bookmarks_list);
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(1, pager(viewer).getCurrentItem());
        assertFalse(again.isShowing());
    }

    /** The text view shows the text of the page on screen; a page without text shows none. */
    @Test
    public void theTextViewShowsTheTextOfThePage() throws Exception {
        MagazineViewerActionBar viewer = open(MagazineViewerActionBar.class, intent(cover("1001"), 1)).get();
        List<String> texts = new ArrayList<String>();
        for (int item = 0; item < 2; item++) {
            pager(viewer).setCurrentItem(item);
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(viewer).clickMenuItem(R.id.magazine_viewer_text_button);
            Intent sent = shadowOf(viewer).getNextStartedActivity();
            assertEquals("1001", sent.getStringExtra("magId"));
            final MagazineTextViewer textViewer = Robolectric.buildActivity(MagazineTextViewer.class, sent).setup().get();
            TestSupport.await(() -> textViewer.findViewById(R.id.loading_progress).getVisibility() == View.GONE);
            texts.add(((TextView) textViewer.findViewById(R.id.content_text_view)).getText().toString().trim());
        }
        assertEquals("[New ferry line\n\nThe harbour opens a ferry line to the islands., ]", texts.toString());
    }

    /** Share shows the recommend buttons in a popup; a tap on the page hides it (and leaves the action bar). */
    @Test
    public void shareShowsItsPopupAndATapOnThePageHidesIt() throws Exception {
        MagazineViewerActionBar viewer = open(MagazineViewerActionBar.class, intent(cover("1001"), 1)).get();
        shadowOf(viewer).clickMenuItem(R.id.magazine_viewer_share_button);
        PopupWindow share = popupAfter(null);
        assertEquals(6, find(share.getContentView(), android.widget.Button.class).size());

        tap(scrollView(viewer), 160, 200);
        assertFalse(share.isShowing());
        assertTrue(viewer.getActionBar().isShowing());
    }

    /** As the start-up sets it (HTML5), share passes on the open magazine's address in the web reader; rate opens the store page. */
    @Test
    public void shareSharesTheAddressOfTheOpenMagazine() throws Exception {
        TestSupport.configureAsCoverManagerStartup();
        String january = "https://www.reader.example/read/hw-2024-01/epaper-Harbour_Weekly_January";
        String januaryEncoded = "https%3A%2F%2Fwww.reader.example%2Fread%2Fhw-2024-01%2Fepaper-Harbour_Weekly_January";
        MagazineViewerActionBar viewer = open(MagazineViewerActionBar.class, intent(cover("1001"), 1)).get();

        share(viewer, R.id.button_link_to_app_email);
        Intent mail = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Spanned body = (Spanned) mail.getCharSequenceExtra(Intent.EXTRA_TEXT);
        assertEquals(january, body.getSpans(0, body.length(), URLSpan.class)[0].getURL());

        share(viewer, R.id.button_link_to_app_clipboard);
        assertEquals(january, clipboard());
        share(viewer, R.id.button_recommend_facebook);
        assertEquals("https://api.addthis.com/oexchange/0.8/forward/facebook/offer?url=" + januaryEncoded, addThis());
        share(viewer, R.id.button_recommend_twitter);
        assertEquals("https://api.addthis.com/oexchange/0.8/forward/twitter/offer?url=" + januaryEncoded, addThis());
        // no Google+ app: its share page
        shadowOf(mApplication).checkActivities(true);
        share(viewer, R.id.button_recommend_google_plus);
        shadowOf(mApplication).checkActivities(false);
        assertEquals("https://plus.google.com/share?url=" + januaryEncoded, addThis());
        String store = "http://play.google.com/store/apps/details?id=com.zenratra.keosklib";
        share(viewer, R.id.button_rate_app);
        assertEquals(store, shadowOf(viewer).getNextStartedActivity().getDataString());

        viewer = open(MagazineViewerActionBar.class, intent(cover("2001"), 1)).get();
        share(viewer, R.id.button_link_to_app_clipboard);
        assertEquals("https://www.reader.example/read/at-2024-spring/epaper-Alpine_Trails_Spring", clipboard());
        // an app that shares itself
        AppConfig.getInstance().setDefaultShareType(AppConfig.ShareType.APPSTORE);
        share(viewer, R.id.button_link_to_app_clipboard);
        assertEquals(store, clipboard());
    }

    /** Opens the share popup, clicks that button, and sees the popup close. */
    private void share(MagazineViewerAbstract viewer, int button) throws InterruptedException {
        PopupWindow before = shadowOf(mApplication).getLatestPopupWindow();
        shadowOf(viewer).clickMenuItem(R.id.magazine_viewer_share_button);
        PopupWindow share = popupAfter(before);
        share.getContentView().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(share.isShowing());
    }

    private String clipboard() {
        return ((ClipboardManager) mApplication.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** The address that the AddThis dialog loads; the dialog is closed. */
    private static String addThis() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String url = shadowOf((WebView) dialog.findViewById(R.id.addthis_web_view)).getLastLoadedUrl();
        dialog.findViewById(R.id.addthis_close_button).performClick();
        return url;
    }
}
