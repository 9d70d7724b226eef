package com.zenratra.keosklib.viewer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.download.BaseDataDownloadListener;
import com.zenratra.keosklib.index.IndexItem;
import com.zenratra.keosklib.index.IndexListView;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazinePage;
import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.magazine.MagazineXmlDownloader;
import com.zenratra.keosklib.magazine.search.MagazineSearch;
import com.zenratra.keosklib.magazine.search.MagazineTextXmlDownloader;
import com.zenratra.keosklib.magazine.search.SearchItem;
import com.zenratra.keosklib.magazine.search.SearchListAdapter;
import com.zenratra.keosklib.magazine.search.TextXmlMap;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.offline.MagazineOfflineCheck;
import com.zenratra.keosklib.offline.MagazineOfflineTextCheck;
import com.zenratra.keosklib.serverapi.viewer.PdfFileItemIdApiCall;
import com.zenratra.keosklib.serverapi.viewer.PdfFileItemIdList;
import com.zenratra.keosklib.statistics.SendTrackingEvent;
import com.zenratra.keosklib.statistics.Statistics;
import com.zenratra.keosklib.thumbnail.ThumbnailActivity;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.CheckForInternetConnection;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.viewer.bookmarks.BookmarksPopupWindow;
import com.zenratra.keosklib.viewer.loadmanager.LoadManager;
import com.zenratra.keosklib.viewer.loadprogress.LoadProgressHandler;
import com.zenratra.keosklib.viewer.pages.DoublePageFragment;
import com.zenratra.keosklib.viewer.scrollview.ZoomScrollView;
import com.zenratra.keosklib.viewer.share.SharePopoupWindow;
import com.zenratra.keosklib.viewer.text.MagazineTextViewer;

import database.Magazine;

import java.util.List;
import java.util.Locale;

/**
 * The magazine viewer: loads the magazine of the cover item that it is started with (online, or
 * offline when it is downloaded or there is no connection) and shows it in a pager of double pages.
 * The subclasses add the action bar (or its pre-Honeycomb replacement).
 */
public abstract class MagazineViewerAbstract extends FragmentActivity implements MagazineContainerInterface, BookmarksPopupWindow.BookmarksPopupListener {

    private static final String LOG_TAG = MagazineViewerAbstract.class.getSimpleName();

    /** Extra: the CoverItem of the magazine to show. */
    public static final String EXTRA_COVER_ITEM = "coverItem";
    /** Extra: the 1-based page to open; absent or 0 opens the page last shown. */
    public static final String EXTRA_PAGE = "page";

    private static final String PREFERENCES_MAG_PAGE = "magazine_page_";
    private static final int REQUEST_THUMBNAILS = 1;

    protected MagazineContent mMagazineContent;
    protected InputMethodManager mInputMethodManager;

    private CoverItem mCoverItem;
    private int mStartPage;
    private boolean mConnected;
    private boolean mVisitOpened;

    private LoadManager mLoadManager;
    private LoadManager mDecryptPdfLoadManager;
    private LoadProgressHandler mLoadProgressHandler;

    private ViewPager mViewPager;
    private MagazinePagerAdapter mPagerAdapter;
    private DoublePageFragment mVisibleFragment;
    private int mCurrentPage;
    private boolean mIsInZoomTool;
    private PopupWindow mPopupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // the pages are rebuilt once the magazine is loaded again, none is restored
        super.onCreate(null);
        setContentView(R.layout.magazine_viewer);

        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mLoadManager = new LoadManager();
        mDecryptPdfLoadManager = new LoadManager(1);
        mLoadProgressHandler = new LoadProgressHandler((ProgressBar) findViewById(R.id.magazine_load_progress));
        mLoadProgressHandler.setIsInPortrait(Util.deviceIsInPortrait(this));
        mViewPager = (ViewPager) findViewById(R.id.magazine_view_pager);

        mCoverItem = (CoverItem) getIntent().getSerializableExtra(EXTRA_COVER_ITEM);
        mStartPage = getIntent().getIntExtra(EXTRA_PAGE, 0);
        if (mStartPage <= 0) {
            mStartPage = getPreferencesMagPage(this, mCoverItem.getMagId());
        }

        Util.checkForInternetConnection(new CheckForInternetConnection.InternetConnectionListener() {
            @Override
            public void onInternetConnectionCheckFinished(boolean isConnected) {
                mConnected = isConnected;
                loadMagazine();
            }
        });
    }

    /**
     * @return the page (1-based) last shown of the magazine, 1 when it was never opened
     */
    public static int getPreferencesMagPage(Context context, String magId) {
        return context.getSharedPreferences(Util.MY_PRIVATE_DOCUMENT, Context.MODE_PRIVATE).getInt(PREFERENCES_MAG_PAGE + magId, 1);
    }

    private static void setPreferencesMagPage(Context context, String magId, int page) {
        context.getSharedPreferences(Util.MY_PRIVATE_DOCUMENT, Context.MODE_PRIVATE).edit().putInt(PREFERENCES_MAG_PAGE + magId, page).commit();
    }

    // LOADING -------------------------------------------------------------------------------------

    private void loadMagazine() {
        if (isFinishing()) {
            return;
        }
        String magId = mCoverItem.getMagId();
        boolean downloaded = !DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(this)
                .select(DatabaseFacade.getActiveUserID(this), magId).isEmpty();

        if (mConnected && !downloaded) {
            Log.d(LOG_TAG, "loading magazine online: " + magId);
            MagazineXmlDownloader downloader = new MagazineXmlDownloader(getCacheDir(), this, mCoverItem.getMagazineExternalId());
            downloader.downloadXml(Util.getMagazineContentXmlUrl(), new BaseDataDownloadListener<MagazineContent>() {
                @Override
                public void onDownloadComplete(MagazineContent magazineContent, boolean cacheHit) {
                    onMagazineLoaded(magazineContent);
                }

                @Override
                public void onDownloadAbort(boolean wasCancelled, String errorMessage) {
                    onMagazineLoaded(null);
                }
            });
        } else {
            Log.d(LOG_TAG, "loading magazine offline: " + magId);
            MagazineContent magazineContent = null;
            Magazine magazine = DatabaseManager.getInstance().getDAOFactory().getMagazineDAO(this).select(magId);
            if (magazine != null) {
                magazineContent = new MagazineOfflineCheck(this).getMagazineXml(downloaded, magazine.getChecksum(), magId,
                        mCoverItem.getOwnerId(), mCoverItem.getGroupId(), mCoverItem.getNumPages());
            }
            onMagazineLoaded(magazineContent);
        }
    }

    private void onMagazineLoaded(MagazineContent magazineContent) {
        if (isFinishing()) {
            return;
        }
        if (magazineContent == null) {
            Toast.makeText(this, R.string.internet_data_load_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        mMagazineContent = magazineContent;

        Statistics.getInstance().magazineOpenedEvent(this, mMagazineContent.getMagId(), String.valueOf(mMagazineContent.getOwnerId()), getIsForSale(),
                new SendTrackingEvent.SendTrackingEventListener() {
                    @Override
                    public void onSendTrackingEventFinished() {
                        // pages are reported once the visit is open
                        mVisitOpened = true;
                        reportShownPages();
                    }
                });

        // the PDF pages show the tiles of their file items
        PdfFileItemIdApiCall apiCall = new PdfFileItemIdApiCall(this, mCoverItem.getMagazineExternalId());
        apiCall.setPdfFileItemIdListener(new PdfFileItemIdApiCall.PdfFileItemIdListener() {
            @Override
            public void onSuccess(PdfFileItemIdList pdfFileItemIdList) {
                for (MagazinePage page : mMagazineContent.getPageList()) {
                    setPdfFileItems(page.getObjectList(), pdfFileItemIdList.getPageFileItemIds(page.getPageNumber()));
                }
                if (mMagazineContent.getBackObjects() != null) {
                    setPdfFileItems(mMagazineContent.getBackObjects().getObjectList(), pdfFileItemIdList.getBackObjectsFileItemIds());
                }
                showPages();
            }

            @Override
            public void onError() {
                showPages();
            }
        });
        apiCall.executeOnThreadPool();
    }

    private void setPdfFileItems(List<MagazinePageObject> objects, List<PdfFileItemIdList.PdfFileItem> fileItems) {
        if (objects == null) {
            return;
        }
        for (MagazinePageObject object : objects) {
            if (object.getObjectType() == MagazinePageObject.ObjectType.CONTENTBOX) {
                setPdfFileItems(object.getObjectList(), fileItems);
            } else if (object.getFileName() != null && object.getFileName().endsWith(".pdf")) {
                for (PdfFileItemIdList.PdfFileItem fileItem : fileItems) {
                    if (fileItem.getId() == object.getId()) {
                        object.setPdfFileItem(fileItem);
                    }
                }
            }
        }
    }

    private void showPages() {
        if (isFinishing()) {
            return;
        }
        MagazinePagerAdapter adapter = new MagazinePagerAdapter(getSupportFragmentManager(), mMagazineContent) {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                DoublePageFragment fragment = (DoublePageFragment) super.instantiateItem(container, position);
                fragment.preload();
                return fragment;
            }

            @Override
            public void finishUpdate(ViewGroup container) {
                super.finishUpdate(container);
                onPagerItemShown();
            }
        };
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPagerItemShown();
            }
        });
        // no page is shown before the pager stands at the start page
        mViewPager.setAdapter(adapter);
        mPagerAdapter = adapter;
        mCurrentPage = mStartPage;
        mViewPager.setCurrentItem(getPagerIndex(mStartPage), false);
        onPagerItemShown();
    }

    private int getPagerIndex(int page) {
        int index = mMagazineContent.getSettings().startsWith2Pages() ? (page - 1) / 2 : page / 2;
        return Math.max(0, Math.min(index, mPagerAdapter.getCount() - 1));
    }

    // the pages (1-based) of a double page, -1 for a side without page
    private int[] getPages(int pagerIndex) {
        int left = mMagazineContent.getSettings().startsWith2Pages() ? pagerIndex * 2 + 1 : pagerIndex * 2;
        int right = left + 1;
        return new int[] { left >= 1 ? left : -1, right <= mMagazineContent.getPageCount() ? right : -1 };
    }

    private DoublePageFragment getDoublePageFragment(int pagerIndex) {
        return mPagerAdapter == null ? null : (DoublePageFragment) mPagerAdapter.getFragment(pagerIndex);
    }

    // makes the current double page visible (and the one before invisible) once its fragment exists
    private void onPagerItemShown() {
        int item = mViewPager.getCurrentItem();
        DoublePageFragment current = getDoublePageFragment(item);
        if (current == null || current == mVisibleFragment || current.getView() == null) {
            return;
        }
        if (mVisibleFragment != null) {
            mVisibleFragment.setElementsVisible(false);
        }
        mVisibleFragment = current;
        current.load();
        current.setElementsVisible(true);
        showPage(mCurrentPage);
    }

    // portrait shows one page of a double page: the page asked for or, paging back, the right one
    private void showPage(int page) {
        int[] pages = getPages(mViewPager.getCurrentItem());
        if (Util.deviceIsInPortrait(this) && pages[0] != -1 && pages[1] != -1) {
            if (page >= pages[1]) {
                mVisibleFragment.setRightPage();
                mCurrentPage = pages[1];
            } else {
                mVisibleFragment.setLeftPage();
                mCurrentPage = pages[0];
            }
        } else {
            mCurrentPage = pages[0] != -1 ? pages[0] : pages[1];
        }
        setPreferencesMagPage(this, mMagazineContent.getMagId(), mCurrentPage);
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAGAZINE_PAGE, String.valueOf(mCurrentPage), 0);
        reportShownPages();
        setTextForJumpToPage();
    }

    // statistics of the pages on screen: both in landscape, the current one in portrait
    private void reportShownPages() {
        if (mVisibleFragment == null || !(mVisitOpened || !mConnected)) {
            return;
        }
        int[] pages = getPages(mViewPager.getCurrentItem());
        if (Util.deviceIsInPortrait(this)) {
            pages = pages[0] == mCurrentPage ? new int[] { mCurrentPage, -1 } : new int[] { -1, mCurrentPage };
        }
        Statistics.getInstance().magazinePageOpenedEvent(pages[0], pages[1], this, mMagazineContent.getMagId(),
                String.valueOf(mMagazineContent.getOwnerId()), getIsForSale());
    }

    // ACTION BAR ----------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.magazine_viewer, menu);
        createSearchMenuItem(menu);
        createJumpToPageMenuItem(menu);
        // without an index the magazine XML has no <index> to parse
        menu.findItem(R.id.magazine_viewer_index_button).setVisible(mCoverItem.hasIndex());
        setTextForJumpToPage();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.magazine_viewer_search_button) {
            onSearchButtonTouched();
            return true;
        } else if (item.getItemId() == R.id.magazine_viewer_page_jump) {
            onJumpToPageButtonTouched();
            return true;
        } else if (mMagazineContent == null) {
            // the tools work on the loaded magazine
        } else if (item.getItemId() == R.id.magazine_viewer_index_button) {
            showIndex();
            return true;
        } else if (item.getItemId() == R.id.magazine_viewer_thumbnails_button) {
            showThumbnails();
            return true;
        } else if (item.getItemId() == R.id.magazine_viewer_bookmarks_button) {
            showBookmarks();
            return true;
        } else if (item.getItemId() == R.id.magazine_viewer_text_button) {
            Intent intent = new Intent(this, MagazineTextViewer.class);
            intent.putExtra(MagazineTextViewer.BUNDLE_MAG_ID, mMagazineContent.getMagId());
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.magazine_viewer_share_button) {
            showPopupWindow(new SharePopoupWindow(this, Util.getPopupWidth(this), ViewGroup.LayoutParams.WRAP_CONTENT));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the current page(s) and the page count, e.g. "2-3 / 12", or the scene in the zoom tool.
     */
    protected void setTextForJumpToPage() {
        if (mVisibleFragment == null) {
            return;
        }
        int[] pages = getPages(mViewPager.getCurrentItem());
        String text;
        if (Util.deviceIsInPortrait(this) || pages[0] == -1 || pages[1] == -1) {
            text = String.format(Locale.US, "%d / %d", mCurrentPage, mMagazineContent.getPageCount());
        } else {
            text = String.format(Locale.US, "%d-%d / %d", pages[0], pages[1], mMagazineContent.getPageCount());
        }
        updateJumpToPageText(text);
    }

    // TOOLS ---------------------------------------------------------------------------------------

    /**
     * Searches the magazine's text (kept in the database once downloaded) and lists the pages found; a page of the
     * list is shown when it is touched.
     */
    protected void searchForText(final String query) {
        // before Honeycomb a search intent may come before the magazine is loaded
        if (mMagazineContent == null) {
            return;
        }
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAGAZINE_SEARCH_GO, query, 0);
        String url = Util.getMagazineSearchPath(mMagazineContent.getMagId());
        TextXmlMap textXmlMap = new MagazineOfflineTextCheck(this, url).getTextXml();
        if (textXmlMap != null) {
            showSearchResults(textXmlMap, query);
            return;
        }
        new MagazineTextXmlDownloader(getCacheDir(), getApplicationContext()).downloadXml(url, new BaseDataDownloadListener<TextXmlMap>() {
            @Override
            public void onDownloadComplete(TextXmlMap textXmlMap, boolean cacheHit) {
                showSearchResults(textXmlMap, query);
            }

            @Override
            public void onDownloadAbort(boolean wasCancelled, String errorMessage) {
                Toast.makeText(MagazineViewerAbstract.this, R.string.download_failed, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showSearchResults(TextXmlMap textXmlMap, String query) {
        if (isFinishing()) {
            return;
        }
        String magId = mMagazineContent.getMagId();
        MagazineSearch magazineSearch = new MagazineSearch(this, magId, mMagazineContent.getOwnerId());
        SearchListAdapter adapter = new SearchListAdapter(this, magazineSearch.getItemList(textXmlMap, query), magId);
        magazineSearch.setSearchImagesDownloadListener(adapter);

        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                jumpToMagazinePage(((SearchItem) view.getTag()).getPageNumber());
            }
        });
        showPopupWindow(new PopupWindow(listView, Util.getPopupWidth(this), ViewGroup.LayoutParams.MATCH_PARENT, true));
    }

    private void showIndex() {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAGAZINE_INDEX, null, 0);
        IndexListView indexListView = new IndexListView(this);
        indexListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int page = ((IndexItem) view.getTag()).getFrom();
                TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAGAZINE_INDEX_JUMP_TO_PAGE, String.valueOf(page), 0);
                jumpToMagazinePage(page);
            }
        });
        showPopupWindow(new PopupWindow(indexListView, Util.getPopupWidth(this), ViewGroup.LayoutParams.MATCH_PARENT, true));
        Util.startLoadingAnimation(this);
        indexListView.loadIndexList(mMagazineContent.getMagId(),
                TrackingManager.getInstance().startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.PAGE_INDEX, null),
                mCoverItem.getMagazineExternalId());
    }

    private void showThumbnails() {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAGAZINE_OVERVIEW, null, 0);
        Intent intent = new Intent(this, ThumbnailActivity.class);
        intent.putExtra("ownerId", mMagazineContent.getOwnerId());
        intent.putExtra("magId", mMagazineContent.getMagId());
        intent.putExtra("mNumPages", mMagazineContent.getPageCount());
        intent.putExtra("page", mCurrentPage);
        intent.putExtra("startWith2Pages", mMagazineContent.getSettings().startsWith2Pages());
        startActivityForResult(intent, REQUEST_THUMBNAILS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_THUMBNAILS && resultCode == RESULT_OK) {
            jumpToMagazinePage(data.getIntExtra("page", 0));
        }
    }

    private void showBookmarks() {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAGAZINE_BOOKMARK, null, 0);
        // of two pages on screen the reader picks one (-1)
        int[] pages = getPages(getPagerCurrentItem());
        int bookmarkPage = Util.deviceIsInPortrait(this) || pages[0] == -1 || pages[1] == -1 ? mCurrentPage : -1;
        BookmarksPopupWindow bookmarksPopupWindow = new BookmarksPopupWindow(this, Util.getPopupWidth(this), ViewGroup.LayoutParams.MATCH_PARENT, bookmarkPage);
        bookmarksPopupWindow.setListener(this);
        showPopupWindow(bookmarksPopupWindow);
    }

    // one popup window at a time, on the right below the action bar
    private void showPopupWindow(PopupWindow popupWindow) {
        hidePopupWindows(false);
        mPopupWindow = popupWindow;
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_full_dark));
        mPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.TOP | Gravity.RIGHT, 0, Util.getStatusBarHeight(this));
    }

    /**
     * @return true while one of the viewer's popup windows (search results, index, bookmarks, share) is shown
     */
    protected boolean arePopupWindowsVisible() {
        return mPopupWindow != null && mPopupWindow.isShowing();
    }

    protected void hidePopupWindows(boolean animated) {
        if (arePopupWindowsVisible()) {
            mPopupWindow.dismiss();
        }
    }

    protected abstract void createSearchMenuItem(Menu menu);

    protected abstract void createJumpToPageMenuItem(Menu menu);

    protected abstract void onSearchButtonTouched();

    protected abstract void onJumpToPageButtonTouched();

    protected abstract boolean isJumpToPageActive();

    protected abstract boolean isSearchActive();

    protected abstract void showActionBar();

    protected abstract void hideActionBar();

    protected abstract boolean isActionBarVisible();

    protected abstract void hidePopupAndKeyboard();

    protected abstract void updateJumpToPageText(String text);

    // LIFECYCLE -----------------------------------------------------------------------------------

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mLoadProgressHandler.setIsInPortrait(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
        if (mPagerAdapter != null) {
            for (int i = 0; i < mPagerAdapter.getCount(); i++) {
                DoublePageFragment fragment = getDoublePageFragment(i);
                if (fragment != null && fragment.getView() != null) {
                    fragment.configurationChanged(newConfig);
                    fragment.onConfigurationChangeOccured(true);
                }
            }
            setTextForJumpToPage();
        }
    }

    @Override
    protected void onDestroy() {
        hidePopupWindows(false);
        mLoadManager.stopAllTasks();
        mDecryptPdfLoadManager.stopAllTasks();
        if (mMagazineContent != null) {
            Statistics.getInstance().magazineCloseEvent(getApplicationContext(), String.valueOf(mMagazineContent.getOwnerId()), mMagazineContent.getMagId());
        }
        super.onDestroy();
    }

    // MagazineContainerInterface ------------------------------------------------------------------

    @Override
    public boolean getIsForSale() {
        return mCoverItem.isForSale();
    }

    @Override
    public LoadManager getLoadManager() {
        return mLoadManager;
    }

    @Override
    public LoadManager getDecryptPdfLoadManager() {
        return mDecryptPdfLoadManager;
    }

    @Override
    public int getGroupId() {
        return mCoverItem.getGroupId();
    }

    @Override
    public String getMagazineExternalMagID() {
        return mCoverItem.getMagazineExternalId();
    }

    @Override
    public MagazineContent getMagazineContent() {
        return mMagazineContent;
    }

    @Override
    public String getMagazinePath() {
        try {
            return Paths.getPath(this, Paths.PathType.MAGAZINE, mCoverItem.getMagId());
        } catch (Paths.MediaNotMountedException e) {
            return null;
        }
    }

    @Override
    public int getPagerCurrentItem() {
        return mViewPager.getCurrentItem();
    }

    @Override
    public boolean jumpToPage(int page, boolean animate) {
        if (mPagerAdapter == null || page < 0 || page >= mPagerAdapter.getCount()) {
            return false;
        }
        mViewPager.setCurrentItem(page, animate);
        return true;
    }

    @Override
    public boolean jumpToMagazinePage(int page) {
        if (mMagazineContent == null || page < 1 || page > mMagazineContent.getPageCount()) {
            return false;
        }
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAGAZINE_JUMP_TO_PAGE, String.valueOf(page), 0);
        hidePopupWindows(false);
        int item = getPagerIndex(page);
        if (item == getPagerCurrentItem()) {
            showPage(page);
            return true;
        }
        mCurrentPage = page;
        return jumpToPage(item, false);
    }

    @Override
    public void scrollToNextPage() {
        turnPage(1, ZoomScrollView.ZoomToolSceneMove.USE_FIRST_POSITION);
    }

    @Override
    public void scrollToPreviousPage() {
        turnPage(-1, ZoomScrollView.ZoomToolSceneMove.USE_LAST_POSITION);
    }

    // in the zoom tool, the next page opens at its first scene (the previous at its last)
    private void turnPage(int step, ZoomScrollView.ZoomToolSceneMove sceneMove) {
        boolean inZoomTool = mIsInZoomTool;
        if (inZoomTool && mVisibleFragment != null) {
            mVisibleFragment.closeZoomTool(false);
        }
        if (jumpToPage(getPagerCurrentItem() + step, !inZoomTool) && inZoomTool) {
            openZoomTool(sceneMove);
        }
    }

    @Override
    public void openZoomTool(ZoomScrollView.ZoomToolSceneMove zoomToolSceneMove) {
        if (mVisibleFragment != null && mVisibleFragment.hasZoomScenes()) {
            onZoomToolEntered();
            // the pager lies below the action bar
            mVisibleFragment.openZoomTool(0, zoomToolSceneMove);
        }
    }

    @Override
    public void onSingleTapUp(Object object) {
        if (arePopupWindowsVisible()) {
            hidePopupWindows(true);
        } else if (isActionBarVisible()) {
            hidePopupAndKeyboard();
            hideActionBar();
        } else {
            showActionBar();
        }
    }

    @Override
    public void onZoomToolSceneChanged(String sceneID) {
        updateJumpToPageText(sceneID);
    }

    @Override
    public void onPageSideChanged(boolean rightSide) {
        if (mMagazineContent != null && Util.deviceIsInPortrait(this)) {
            int[] pages = getPages(getPagerCurrentItem());
            int page = rightSide ? pages[1] : pages[0];
            if (page != -1 && page != mCurrentPage) {
                mCurrentPage = page;
                setPreferencesMagPage(this, mMagazineContent.getMagId(), mCurrentPage);
                reportShownPages();
                setTextForJumpToPage();
            }
        }
    }

    @Override
    public void onZoomToolEntered() {
        mIsInZoomTool = true;
    }

    @Override
    public void onZoomToolClosed(boolean isResumeVideoAllowed) {
        mIsInZoomTool = false;
        setTextForJumpToPage();
    }

    @Override
    public boolean isInZoomTool() {
        return mIsInZoomTool;
    }

    @Override
    public LoadProgressHandler getLoadProgressHandler() {
        return mLoadProgressHandler;
    }

    @Override
    public void resetScale() {
        if (mVisibleFragment != null) {
            mVisibleFragment.resetScale();
        }
    }
}
