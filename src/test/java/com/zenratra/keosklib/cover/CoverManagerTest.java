package com.zenratra.keosklib.cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.download.Offline;
import com.zenratra.keosklib.magazine.download.service.MagazineDownloadService;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.settings.activity.SettingsActivity;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.viewer.MagazineViewerActionBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kiosk.KioskServer;

/**
 * The cover manager, started from the intent that CoverManagerStartup builds; phones list the covers, tablets show the coverflow.
 */
@RunWith(RobolectricTestRunner.class)
public class CoverManagerTest {
    private static final String TABLET = "w1024dp-h768dp";

    private Application mApplication;
    private CoverTasksService mCoverTasksService;
    private CoverManagerActionBar mActivity;

    @Before
    public void setUp() throws Exception {
        KioskServer.ensureRunning();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mApplication = RuntimeEnvironment.getApplication();
        TestSupport.configureAsCoverManagerStartup();
        // Android creates the services that the cover manager binds
        mCoverTasksService = TestSupport.bindService(CoverTasksService.class);
        TestSupport.bindService(MagazineDownloadService.class);
    }

    private ActivityController<CoverManagerActionBar> start(Intent intent) {
        ActivityController<CoverManagerActionBar> controller = Robolectric.buildActivity(CoverManagerActionBar.class, intent).setup();
        mActivity = controller.get();
        return controller;
    }

    /** Starts the cover manager on a phone and waits for the covers of "News". */
    private ActivityController<CoverManagerActionBar> startList() throws Exception {
        ActivityController<CoverManagerActionBar> controller = start(CoverManagerStartup.getCoverManagerIntent(mApplication));
        TestSupport.awaitAsTimePasses(() -> listSize() == 16);
        return controller;
    }

    /** The options menu as the window makes it for the action bar (Robolectric does not). */
    private Menu optionsMenu() {
        Menu menu = new PopupMenu(mActivity, mActivity.getWindow().getDecorView()).getMenu();
        mActivity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    private List<String> tabs() {
        List<String> tabs = new ArrayList<String>();
        ActionBar actionBar = mActivity.getActionBar();
        for (int i = 0; i < actionBar.getTabCount(); i++) {
            tabs.add(((TextView) actionBar.getTabAt(i).getCustomView().findViewById(R.id.name_of_category)).getText().toString());
        }
        return tabs;
    }

    private void touchTab(int position) {
        ActionBar.Tab tab = mActivity.getActionBar().getTabAt(position);
        long now = SystemClock.uptimeMillis();
        tab.getCustomView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        tab.select();
    }

    private String coverflowTitle() {
        return ((TextView) mActivity.findViewById(R.id.magazine_title_text)).getText().toString();
    }

    private int listSize() {
        ListView list = mActivity.findViewById(R.id.magazine_list_view);
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private View listRow(int position) {
        ListView list = mActivity.findViewById(R.id.magazine_list_view);
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    private List<String> listTitles() {
        ListView list = mActivity.findViewById(R.id.magazine_list_view);
        shadowOf(list).populateItems();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.list_magazine_title)).getText().toString());
        }
        return titles;
    }

    private String listButton(int position) {
        return ((Button) listRow(position).findViewById(R.id.list_download_button)).getText().toString();
    }

    private void clickListRow(int position) {
        ListView list = mActivity.findViewById(R.id.magazine_list_view);
        list.performItemClick(listRow(position), position, 0);
    }

    /** The last dialog that lists something (the loading animation is a dialog too). */
    private static Dialog listDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).findViewById(R.id.cover_manager_list) != null) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    private Intent startedViewer() {
        Intent viewer = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MagazineViewerActionBar.class.getName(), viewer.getComponent().getClassName());
        return viewer;
    }

    private int downloads(String magId) {
        return DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(mApplication).select(0, magId).size();
    }

    /** Downloads the second cover of "News" (Harbour Weekly January) from the list. */
    private void download() throws Exception {
        Button download = listRow(1).findViewById(R.id.list_download_button);
        final ProgressBar progress = listRow(1).findViewById(R.id.list_download_progress_bar);
        download.performClick();
        assertEquals("Stop", download.getText().toString());
        assertEquals(View.VISIBLE, progress.getVisibility());
        // the magazine's files, counted once the service knows them
        TestSupport.awaitAsTimePasses(() -> progress.getMax() > 5);
        TestSupport.awaitAsTimePasses(() -> downloads("1001") == 1);
    }

    private void network(ConnectivityManager connectivity, int type, NetworkInfo.State state) {
        NetworkInfo.DetailedState detailedState = state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(detailedState, type, 0, true, state));
        mApplication.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void theCategoriesAreTabsAndTheCoverflowShowsFifteenCoversAPage() throws Exception {
        start(CoverManagerStartup.getCoverManagerIntent(mApplication));
        final CoverFlowView coverflow = mActivity.findViewById(R.id.cover_flow_view);
        TestSupport.awaitAsTimePasses(() -> coverflow.getAdapter() != null);
        TestSupport.letTimePass();

        assertEquals(ActionBar.NAVIGATION_MODE_TABS, mActivity.getActionBar().getNavigationMode());
        assertEquals("[News (16), Travel (2), Downloads (0)]", tabs().toString());
        assertEquals("Harbour Weekly February", coverflowTitle());
        // 15 covers and "more"
        assertEquals(16, coverflow.getAdapter().getCount());

        View more = coverflow.getAdapter().getView(15, null, coverflow);
        coverflow.performItemClick(more, 15, 15);
        TestSupport.awaitAsTimePasses(() -> coverflow.getAdapter().getCount() == 2);
        TestSupport.letTimePass();
        // "back" and the sixteenth cover
        assertEquals("Dock Letters 1", coverflowTitle());

        View back = coverflow.getAdapter().getView(0, null, coverflow);
        coverflow.performItemClick(back, 0, 0);
        TestSupport.awaitAsTimePasses(() -> coverflow.getAdapter().getCount() == 16);
        TestSupport.letTimePass();
        assertEquals("Dock Letters 2", coverflowTitle());

        touchTab(1);
        TestSupport.awaitAsTimePasses(() -> coverflow.getAdapter().getCount() == 2);
        TestSupport.letTimePass();
        assertEquals("Alpine Trails Summer", coverflowTitle());
    }

    @Test
    public void theBrandedAppListsItsPublishersCoversWithoutCategories() throws Exception {
        AppConfig.getInstance().setIsBrandedApp(true);
        start(CoverManagerStartup.getCoverManagerIntent(mApplication));
        TestSupport.awaitAsTimePasses(() -> listSize() > 0);

        assertEquals(0, mActivity.getActionBar().getTabCount());
        assertEquals("[Alpine Trails Summer, Alpine Trails Spring]", listTitles().toString());
        assertEquals(View.GONE, listRow(1).findViewById(R.id.list_previous_issues_button).getVisibility());
    }

    @Test
    public void thePhoneListsTheWholeCategory() throws Exception {
        start(CoverManagerStartup.getCoverManagerIntent(mApplication));
        TestSupport.awaitAsTimePasses(() -> listSize() > 0);

        // all 16 covers of "News", unpaged
        assertEquals(16, listSize());
        List<String> titles = listTitles();
        assertEquals("Harbour Weekly February", titles.get(0));
        assertEquals("Harbour Weekly January", titles.get(1));
        assertEquals("Buy", listButton(0));
        assertEquals("Download", listButton(1));

        // the row of January (2 audios), recycled for February (no audio), shows no audio
        View row = listRow(1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_audio_icon).getVisibility());
        ListView list = mActivity.findViewById(R.id.magazine_list_view);
        list.getAdapter().getView(0, row, list);
        assertEquals(View.GONE, row.findViewById(R.id.list_audio_icon).getVisibility());
    }

    @Test
    public void aSearchShowsTheMatchingCoversOfTheCategoryAndBackReturnsToThem() throws Exception {
        startList();
        SearchView searchView = (SearchView) optionsMenu().findItem(R.id.menu_search).getActionView();

        searchView.setQuery("fe", true);
        TestSupport.letTimePass();
        assertEquals("Please enter at least 3 characters.", ShadowToast.getTextOfLatestToast());

        searchView.setQuery("february", true);
        TestSupport.awaitAsTimePasses(() -> listSize() == 1);
        assertEquals("[Harbour Weekly February]", listTitles().toString());
        assertEquals("Search results for 'february'", mActivity.getActionBar().getTitle());
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, mActivity.getActionBar().getNavigationMode());

        mActivity.onBackPressed();
        assertEquals(16, listSize());
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, mActivity.getActionBar().getNavigationMode());
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void readOpensTheViewerWithTheCover() throws Exception {
        startList();

        clickListRow(1);
        Intent viewer = startedViewer();
        assertEquals("1001", ((CoverItem) viewer.getSerializableExtra("coverItem")).getMagId());
        assertEquals(0, viewer.getIntExtra("page", -1));
    }

    @Test
    public void downloadShowsItsProgressAndDeleteUnloadsTheMagazine() throws Exception {
        startList();

        download();
        TestSupport.awaitAsTimePasses(() -> "Delete".equals(listButton(1)));
        File magazine = new File(Paths.getPath(mApplication, Paths.PathType.MAGAZINE, "1001"));
        assertTrue(new File(magazine, "p1.jpg").exists());

        listRow(1).findViewById(R.id.list_download_button).performClick();
        TestSupport.awaitAsTimePasses(() -> !magazine.exists());
        assertEquals(0, downloads("1001"));
        assertEquals("Download", listButton(1));
    }

    @Test
    public void stopEndsTheDownload() throws Exception {
        startList();

        Button download = listRow(1).findViewById(R.id.list_download_button);
        final ProgressBar progress = listRow(1).findViewById(R.id.list_download_progress_bar);
        download.performClick();
        TestSupport.awaitAsTimePasses(() -> progress.getMax() > 5);

        // the row, reused for February, takes no progress of January; back on January, it shows it again
        View row = listRow(1);
        ListView list = mActivity.findViewById(R.id.magazine_list_view);
        list.getAdapter().getView(0, row, list);
        mActivity.updateProgress("1001", 1, 2);
        assertTrue(progress.getMax() > 5);
        list.getAdapter().getView(1, row, list);
        assertEquals("Stop", download.getText().toString());
        mActivity.updateProgress("1001", 1, 2);
        assertEquals(2, progress.getMax());

        download.performClick();
        assertEquals("Download", download.getText().toString());
        assertEquals(View.GONE, progress.getVisibility());
        TestSupport.letTimePass();
        assertEquals(0, downloads("1001"));
        assertEquals("Download", listButton(1));
    }

    @Test
    public void theIndexAndTheEarlierIssuesOpenTheirListsAndTheirEntriesTheViewer() throws Exception {
        startList();

        listRow(1).findViewById(R.id.list_index_button).performClick();
        final ListView index = listDialog().findViewById(R.id.cover_manager_list);
        TestSupport.awaitAsTimePasses(() -> index.getAdapter() != null);
        shadowOf(index).populateItems();
        assertEquals("New ferry line", ((TextView) index.getChildAt(0).findViewById(R.id.headline_text)).getText().toString());
        assertEquals("Market day", ((TextView) index.getChildAt(1).findViewById(R.id.headline_text)).getText().toString());
        index.performItemClick(index.getChildAt(1), 1, 0);
        Intent viewer = startedViewer();
        assertEquals("1001", ((CoverItem) viewer.getSerializableExtra("coverItem")).getMagId());
        assertEquals(2, viewer.getIntExtra("page", 0));

        listRow(1).findViewById(R.id.list_previous_issues_button).performClick();
        TestSupport.awaitAsTimePasses(() -> listDialog().findViewById(R.id.cover_manager_list) != index);
        ListView archives = listDialog().findViewById(R.id.cover_manager_list);
        assertEquals("Harbour Weekly", shadowOf(listDialog()).getTitle().toString());
        shadowOf(archives).populateItems();
        assertEquals(2, archives.getChildCount());
        assertEquals("Harbour Weekly February", ((TextView) archives.getChildAt(0).findViewById(R.id.archive_magazine_title)).getText().toString());
        assertEquals("Harbour Weekly January", ((TextView) archives.getChildAt(1).findViewById(R.id.archive_magazine_title)).getText().toString());
        archives.performItemClick(archives.getChildAt(0), 0, 0);
        assertEquals("1002", ((CoverItem) startedViewer().getSerializableExtra("coverItem")).getMagId());

        // the row of January's running download, reused for February, takes no progress of January
        View row = archives.getChildAt(1);
        ProgressBar progress = row.findViewById(R.id.archive_download_progress_bar);
        row.findViewById(R.id.archive_download_button).performClick();
        archives.getAdapter().getView(0, row, archives);
        mActivity.updateProgress("1001", 1, 2);
        assertNotEquals(2, progress.getMax());
    }

    @Test
    public void buyOpensThePricesAndInfoTheSettings() throws Exception {
        startList();

        listRow(0).findViewById(R.id.list_download_button).performClick();
        TestSupport.awaitAsTimePasses(() -> shadowOf(mApplication).getLatestPopupWindow() != null);
        PopupWindow prices = shadowOf(mApplication).getLatestPopupWindow();
        assertTrue(prices.isShowing());
        assertEquals("Harbour Weekly February", ((TextView) prices.getContentView().findViewById(R.id.list_magazine_title)).getText().toString());

        mActivity.onOptionsItemSelected(optionsMenu().findItem(R.id.menu_info));
        assertEquals(SettingsActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDeeplinkOpensThatMagazineAtThatPage() throws Exception {
        Intent intent = CoverManagerStartup.getCoverManagerIntent(mApplication);
        // as CoverManagerStartup hands on the link's query parameters
        intent.putExtra("mag_ext_id", "hw-2024-01");
        intent.putExtra("page", "2");
        ActivityController<CoverManagerActionBar> controller = start(intent);
        TestSupport.awaitAsTimePasses(() -> shadowOf(mActivity).peekNextStartedActivity() != null);

        Intent viewer = startedViewer();
        assertEquals("1001", ((CoverItem) viewer.getSerializableExtra("coverItem")).getMagId());
        assertEquals(2, viewer.getIntExtra("page", 0));

        // the cover manager is single top: a later link comes through onNewIntent
        Intent next = CoverManagerStartup.getCoverManagerIntent(mApplication);
        next.putExtra("mag_ext_id", "at-2024-spring");
        next.putExtra("page", "3");
        controller.pause().newIntent(next).resume();
        TestSupport.awaitAsTimePasses(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        viewer = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("2001", ((CoverItem) viewer.getSerializableExtra("coverItem")).getMagId());
        assertEquals(3, viewer.getIntExtra("page", 0));
        controller.pause().resume();
        TestSupport.letTimePass();
        assertNull(shadowOf(mActivity).getNextStartedActivity());

        // a magazine that the server doesn't know: the load error, no viewer and nothing cached
        Intent unknown = CoverManagerStartup.getCoverManagerIntent(mApplication);
        unknown.putExtra("mag_ext_id", "no-such-mag");
        unknown.putExtra("page", "2");
        controller.pause().newIntent(unknown).resume();
        TestSupport.awaitAsTimePasses(() -> mApplication.getString(R.string.internet_data_load_error).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertEquals(0, DatabaseManager.getInstance().getDAOFactory().getMagListXMLDAO(mApplication)
                .select(Util.getServerUrlBase() + "/clientapi/v1/magazines/no-such-mag/info").size());
    }

    @Test
    public void offlineTheCachedCoversShowAndTheDownloadedMagazinesStayReadable() throws Exception {
        ActivityController<CoverManagerActionBar> online = startList();
        download();
        online.pause().stop().destroy();

        Offline.cutNetwork();
        try {
            startList();
            assertEquals("[News (16), Travel (2), Downloads (1)]", tabs().toString());

            touchTab(2);
            assertEquals("[Harbour Weekly January]", listTitles().toString());
            // a search among the downloads finds only them
            ((SearchView) optionsMenu().findItem(R.id.menu_search).getActionView()).setQuery("harbour", true);
            TestSupport.awaitAsTimePasses(() -> mActivity.isInSearchResults());
            assertEquals("[Harbour Weekly January]", listTitles().toString());
            mActivity.onBackPressed();
            assertEquals("[Harbour Weekly January]", listTitles().toString());

            clickListRow(0);
            assertEquals("1001", ((CoverItem) startedViewer().getSerializableExtra("coverItem")).getMagId());
        } finally {
            Offline.restore();
        }
    }

    @Test
    public void losingTheConnectionIsShownAndItsReturnMeetsTheRefusedAppToken() throws Exception {
        startList();
        ConnectivityManager connectivity = (ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE);

        network(connectivity, ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
        network(connectivity, ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
        TestSupport.letTimePass();
        assertEquals("No Internet connection.", ShadowToast.getTextOfLatestToast());

        network(connectivity, ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        // back online the app authenticates again: the server refuses its token and the app closes
        TestSupport.awaitAsTimePasses(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The app token PUBLISHER_APP_TOKEN is invalid\n\nThe app will be closed.", shadowOf(refused).getMessage().toString());
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.letTimePass();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void aShowroomLoginShowsTheShowroomsCovers() throws Exception {
        startList();

        // what the showroom settings do on "Log in" (page length 0 on a phone)
        mCoverTasksService.downloadShowroomCovers("harbour-press", "harbour-demo", 0, 0, null);
        TestSupport.awaitAsTimePasses(() -> listSize() == 1);
        assertEquals("[Harbour Weekly January]", listTitles().toString());
        assertTrue(mApplication.getSharedPreferences("MyDataDocument", 0).getBoolean("showroom", false));
    }
}
