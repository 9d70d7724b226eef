package com.zenratra.keosklib.cover;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zenratra.keosklib.AbstractConnectionMonitoringActivity;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.archives.ArchiveListAdaptor;
import com.zenratra.keosklib.archives.ArchivesListListener;
import com.zenratra.keosklib.category.CategoryItem;
import com.zenratra.keosklib.category.SubCategoryItemView;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewDatasource;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewInterface;
import com.zenratra.keosklib.cover.list.MagazineListView;
import com.zenratra.keosklib.cover.payment.PricesPopupWindow;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.download.BaseDataDownloadListener;
import com.zenratra.keosklib.index.IndexItem;
import com.zenratra.keosklib.index.IndexListView;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazineXmlDownloader;
import com.zenratra.keosklib.magazine.download.ProgressUpdate;
import com.zenratra.keosklib.magazine.download.UnloadDownloadedMagazine;
import com.zenratra.keosklib.magazine.download.service.MagazineDownloadService;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.payment.PaymentBroadcastReceiver;
import com.zenratra.keosklib.payment.PaymentDispatcher;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.settings.activity.SettingsActivity;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Dimensions;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.viewer.MagazineViewerActionBar;
import com.zenratra.keosklib.viewer.MagazineViewerPreHoneycomb;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Base of the cover managers: category tabs, the covers in the coverflow or the list, search, and the actions on a cover.
 */
public abstract class CoverManagerAbstract extends AbstractConnectionMonitoringActivity implements MagazineOverviewDatasource,
        CoverTasksService.CoverTasksListener, ProgressUpdate {

    private static final String LOG_TAG = CoverManagerAbstract.class.getSimpleName();
    public static final String MAG_EXT_ID_EXTRA = "mag_ext_id";
    public static final String PAGE_EXTRA = "page";
    public static final String COVER_ITEM_EXTRA = "coverItem";
    public static final int DOWNLOADS_CATEGORY_ID = -2;

    protected MagazineOverviewInterface mMagazineOverviewInterface;
    protected int mSelectedCategoryIndex;

    private boolean mIsCoverflow;
    private boolean mOverviewReady;
    private boolean mDownloadsStarted;
    private CoverTasksService mCoverTasksService;
    private MagazineDownloadService mMagazineDownloadService;
    private List<CategoryItem> mTabCategories = new ArrayList<CategoryItem>();
    private CategoryItem mCurrentCategory;
    private int mCoverOffset;
    private int mMagazineNumberInCategory;
    private boolean mPaging;
    private boolean mSelectLastCover;
    private int mSelectedItem;
    private boolean mIsInSearchResults;
    private boolean mIsInDownloadCategory;
    private String mSearchText;
    private CoverItemList mCoversBeforeSearch;
    private int mSelectedItemBeforeSearch;
    private String mDeeplinkMagExtId;
    private int mDeeplinkPage;
    private String mPastIssuesTitle;
    private String mArchiveTrackId;
    private ArchiveListAdaptor mArchiveListAdaptor;
    private final ArrayList<String> mDownloadsInProgress = new ArrayList<String>();
    private final HashMap<String, ProgressBar> mMagazineProgressBarMap = new HashMap<String, ProgressBar>();
    private final HashMap<String, ProgressBar> mArchiveProgressBarMap = new HashMap<String, ProgressBar>();
    private List<String> mVisibleMagazines;
    private List<String> mVisibleMagazineArchive;

    private final ServiceConnection mCoverTasksConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCoverTasksService = ((CoverTasksService.CoverTasksBinder) service).getService();
            mCoverTasksService.addListener(CoverManagerAbstract.this);
            startDownloads();
            if (mDeeplinkMagExtId != null) {
                mCoverTasksService.downloadCoverInfo(mDeeplinkMagExtId);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mCoverTasksService = null;
        }
    };

    private final ServiceConnection mMagazineDownloadConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMagazineDownloadService = ((MagazineDownloadService.MagazineDownloadBinder) service).getService();
            mMagazineDownloadService.addProgressUpdateListener(CoverManagerAbstract.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mMagazineDownloadService = null;
        }
    };

    // launches the store's purchase screen (Google Play); its result goes back to the payment service in onActivityResult
    private final PaymentBroadcastReceiver mPaymentReceiver = new PaymentBroadcastReceiver() {
        @Override
        protected void onPurchaseIntentReceived(PendingIntent purchaseIntent, int requestCode) {
            try {
                startIntentSenderForResult(purchaseIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                Log.e(LOG_TAG, "purchase intent could not be sent: " + e.getLocalizedMessage());
            }
        }
    };

    protected abstract void onReturnFromSearch();

    protected abstract void onHomeButtonTouched();

    protected abstract void onSearchBegin(String textToSearch);

    protected abstract void addTab(View categoryTabView, int categorieId);

    protected abstract void removeAllTabs();

    protected abstract void onTabsAdded();

    protected abstract void setSelectedTab(int selectedTabPosition);

    protected abstract void createSearchMenuItem(Menu menu);

    protected abstract void onSearchButtonTouched();

    protected abstract void onInfoButtonTouched();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cover_manager_layout);

        // the coverflow needs API 11 and a tablet's width, other devices list the covers
        mIsCoverflow = Build.VERSION.SDK_INT >= 11 && Dimensions.isTablet(getResources());
        Fragment overview = mIsCoverflow ? new Coverflow() : new MagazineListView();
        mMagazineOverviewInterface = (MagazineOverviewInterface) overview;
        mMagazineOverviewInterface.setDataSource(this);
        mMagazineOverviewInterface.isBrandedApp(AppConfig.getInstance().isBrandedApp());
        getSupportFragmentManager().beginTransaction().replace(R.id.cover_manager_fragment_container, overview).commit();

        Intent coverTasksIntent = new Intent(this, CoverTasksService.class);
        startService(coverTasksIntent);
        bindService(coverTasksIntent, mCoverTasksConnection, Context.BIND_AUTO_CREATE);
        Intent magazineDownloadIntent = new Intent(this, MagazineDownloadService.class);
        startService(magazineDownloadIntent);
        bindService(magazineDownloadIntent, mMagazineDownloadConnection, Context.BIND_AUTO_CREATE);
        PaymentDispatcher.registerBroadcastReceiver(this, mPaymentReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // a deeplink opens that magazine at that page
        Intent intent = getIntent();
        String magExtId = intent.getStringExtra(MAG_EXT_ID_EXTRA);
        if (magExtId != null && !"".equals(magExtId)) {
            mDeeplinkMagExtId = magExtId;
            try {
                mDeeplinkPage = Integer.parseInt(String.valueOf(intent.getExtras().get(PAGE_EXTRA)));
            } catch (NumberFormatException e) {
                mDeeplinkPage = 0;
            }
            intent.removeExtra(MAG_EXT_ID_EXTRA);
            intent.removeExtra(PAGE_EXTRA);
            if (mCoverTasksService != null) {
                mCoverTasksService.downloadCoverInfo(magExtId);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (mCoverTasksService != null) {
            mCoverTasksService.removeListener(this);
        }
        if (mMagazineDownloadService != null) {
            mMagazineDownloadService.removeListener(this);
        }
        unbindService(mCoverTasksConnection);
        unbindService(mMagazineDownloadConnection);
        PaymentDispatcher.unregisterBroadcastReceiver(this, mPaymentReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PaymentDispatcher.handlePurchaseIntentResult(this, requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cover_manager_menu, menu);
        createSearchMenuItem(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_search) {
            TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_TOP_NAV_SEARCH, null, 0L);
            onSearchButtonTouched();
        } else if (item.getItemId() == R.id.menu_info) {
            TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_TOP_NAV_SETTINGS, null, 0L);
            onInfoButtonTouched();
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (item.getItemId() == android.R.id.home) {
            if (mIsInSearchResults) {
                returnFromSearch();
            } else {
                onHomeButtonTouched();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (mIsInSearchResults) {
            returnFromSearch();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows the covers of the category of the given tab.
     */
    protected void categorySelection(int categoryId, int tabPosition) {
        mSelectedCategoryIndex = tabPosition;
        mIsInSearchResults = false;
        mCoverOffset = 0;
        mSelectLastCover = false;
        for (CategoryItem category : mTabCategories) {
            if (category.getCategoryId() == categoryId) {
                mCurrentCategory = category;
            }
        }
        mIsInDownloadCategory = categoryId == DOWNLOADS_CATEGORY_ID;
        if (mIsInDownloadCategory) {
            showCovers(DatabaseFacade.getDownloadedCoverItems(null, this), 0);
        } else {
            downloadCurrentPage();
        }
    }

    /**
     * Searches the covers of the current category (or the downloaded ones) for the query; coversToSearch are shown again after the search.
     */
    protected void coverSearch(String query, CoverItemList coversToSearch) {
        if (mCoverTasksService == null) {
            return;
        }
        if (mCoverTasksService.searchCovers(query, mIsInDownloadCategory, mCurrentCategory)) {
            if (!mIsInSearchResults) {
                mCoversBeforeSearch = coversToSearch;
                mSelectedItemBeforeSearch = mSelectedItem;
            }
            mSearchText = query;
        } else {
            Toast.makeText(this, R.string.search_text_too_short, Toast.LENGTH_SHORT).show();
        }
    }

    private void returnFromSearch() {
        mIsInSearchResults = false;
        showCovers(mCoversBeforeSearch, mSelectedItemBeforeSearch);
        onReturnFromSearch();
    }

    private void startDownloads() {
        if (mOverviewReady && mCoverTasksService != null && !mDownloadsStarted) {
            mDownloadsStarted = true;
            mCoverTasksService.downloadRootCategories();
        }
    }

    private void downloadCurrentPage() {
        int categoryId = mCurrentCategory == null ? CoverTasksService.NO_CATEGORY : mCurrentCategory.getCategoryId();
        if (mIsCoverflow) {
            mCoverTasksService.downloadCovers(categoryId, CoverTasksService.NO_GROUP, mCoverOffset * Coverflow.PAGE_LENGTH, Coverflow.PAGE_LENGTH);
        } else {
            mCoverTasksService.downloadCovers(categoryId, CoverTasksService.NO_GROUP, CoverTasksService.NO_PAGING, CoverTasksService.NO_PAGING);
        }
    }

    private void showCovers(CoverItemList coverItemList, int selection) {
        if (mIsCoverflow) {
            mMagazineOverviewInterface.onCoverflowDownload(coverItemList, selection, mPaging);
        } else {
            mMagazineOverviewInterface.onUndevidedCoverflowDownload(coverItemList);
        }
        mPaging = false;
    }

    /**
     * Shows a downloaded page of covers, unless the search results or the downloads are shown.
     */
    private void showPage(CoverItemList coverItemList, int magazineNumber) {
        if (!mIsInSearchResults && !mIsInDownloadCategory) {
            mMagazineNumberInCategory = magazineNumber;
            showCovers(coverItemList, mSelectLastCover && coverItemList != null ? coverItemList.getCoverItems().size() - 1 : 0);
            mSelectLastCover = false;
        }
    }

    private void showTabs(List<CategoryItem> rootCategories) {
        removeAllTabs();
        mTabCategories = new ArrayList<CategoryItem>(rootCategories);
        CategoryItem downloads = new CategoryItem();
        downloads.setCategoryId(DOWNLOADS_CATEGORY_ID);
        downloads.setName(getString(R.string.downloads_tab));
        downloads.setMagazineCount(DatabaseFacade.getDownloadedCoverItems(null, this).getCoverItems().size());
        mTabCategories.add(downloads);

        for (CategoryItem category : mTabCategories) {
            SubCategoryItemView tabView = (SubCategoryItemView) getLayoutInflater().inflate(R.layout.category_item_layout, null);
            tabView.setup();
            tabView.showSubCategoryItem(category);
            addTab(tabView, category.getCategoryId());
        }
        onTabsAdded();

        int index = mSelectedCategoryIndex < mTabCategories.size() ? mSelectedCategoryIndex : 0;
        mCurrentCategory = null;
        setSelectedTab(index);
        if (mCurrentCategory == null) {
            // the action bar does not report a selection made by the app
            categorySelection(mTabCategories.get(index).getCategoryId(), index);
        }
    }

    private void showListDialog(String title, ListView listView) {
        Dialog dialog = new Dialog(this);
        listView.setId(R.id.cover_manager_list);
        dialog.setTitle(title);
        dialog.setContentView(listView);
        dialog.show();
    }

    private void hideProgressBar(ProgressBar progressBar) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void startViewer(CoverItem coverItem, int page) {
        Intent intent = new Intent(this, Build.VERSION.SDK_INT >= 11 ? MagazineViewerActionBar.class : MagazineViewerPreHoneycomb.class);
        intent.putExtra(COVER_ITEM_EXTRA, coverItem);
        intent.putExtra(PAGE_EXTRA, page);
        startActivity(intent);
    }

    private void downloadEnded(String magId) {
        mDownloadsInProgress.remove(magId);
        hideProgressBar(mMagazineProgressBarMap.remove(magId));
        hideProgressBar(mArchiveProgressBarMap.remove(magId));
        if (mArchiveListAdaptor != null) {
            mArchiveListAdaptor.notifyDataSetChanged();
        }
    }

    // MagazineOverviewDatasource

    @Override
    public void runPendingDownloads() {
        mOverviewReady = true;
        startDownloads();
    }

    @Override
    public void onReadMagazineRequest(CoverItem coverItem) {
        startViewer(coverItem, 0);
    }

    @Override
    public void onIndexButtonPressed(final CoverItem coverItem) {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_MAG_INDEX, null, 0L);
        IndexListView indexListView = new IndexListView(this);
        indexListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startViewer(coverItem, ((IndexItem) view.getTag()).getFrom());
            }
        });
        showListDialog(coverItem.getTitle(), indexListView);
        Util.startLoadingAnimation(this);
        indexListView.loadIndexList(coverItem.getMagId(),
                TrackingManager.getInstance().startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.PAGE_INDEX, null),
                coverItem.getMagazineExternalId());
    }

    @Override
    public void onStopButtonPressed(CoverItem coverItem) {
        if (mMagazineDownloadService != null) {
            mMagazineDownloadService.stopDownload(coverItem.getMagId());
        }
        downloadEnded(coverItem.getMagId());
        mMagazineOverviewInterface.downloadStopped(coverItem.getMagId());
    }

    @Override
    public void onUnloadButtonPressed(CoverItem coverItem) {
        String magId = coverItem.getMagId();
        DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(this).delete(DatabaseFacade.getActiveUserID(this), magId);
        try {
            String magPath = Paths.getPath(this, Paths.PathType.MAGAZINE, magId);
            File thumbnails = new File(Paths.getPath(this, Paths.PathType.MAG_THUMBNAILS, magId));
            Util.startLoadingAnimation(this);
            new UnloadDownloadedMagazine().executeOnThreadPool(magPath, thumbnails, magId, mMagazineOverviewInterface);
        } catch (Paths.MediaNotMountedException e) {
            Log.e(LOG_TAG, "magazine files not reachable: " + e.getMessage());
            mMagazineOverviewInterface.onUnloadFinished(magId);
        }
        if (mIsInDownloadCategory) {
            showCovers(DatabaseFacade.getDownloadedCoverItems(null, this), 0);
        }
    }

    @Override
    public void onDownloadButtonPressed(final CoverItem coverItem) {
        if (mMagazineDownloadService == null) {
            return;
        }
        final String magId = coverItem.getMagId();
        mDownloadsInProgress.add(magId);
        mMagazineOverviewInterface.downloadInProgressList(mDownloadsInProgress);

        MagazineXmlDownloader magazineXmlDownloader = new MagazineXmlDownloader(getCacheDir(), this, coverItem.getMagazineExternalId());
        magazineXmlDownloader.downloadXml(Util.getMagazineContentXmlUrl(), new BaseDataDownloadListener<MagazineContent>() {
            @Override
            public void onDownloadComplete(MagazineContent magazineContent, boolean cacheHit) {
                if (mDownloadsInProgress.contains(magId) && mMagazineDownloadService != null) {
                    mMagazineDownloadService.startDownload(coverItem, magazineContent);
                }
            }

            @Override
            public void onDownloadAbort(boolean wasCancelled, String errorMessage) {
                downloadEnded(magId);
                Toast.makeText(CoverManagerAbstract.this, R.string.download_failed, Toast.LENGTH_LONG).show();
                mMagazineOverviewInterface.downloadFailedXmlCorrupt(magId);
            }
        });
    }

    @Override
    public void onBuyButtonPressed(CoverItem coverItem) {
        if (mCoverTasksService != null) {
            mCoverTasksService.downloadMagazineProduct(coverItem);
        }
    }

    @Override
    public void onShowPastIssuesPressed(CoverItem coverItem) {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_MAG_ARCHIVE, null, 0L);
        mArchiveTrackId = TrackingManager.getInstance().startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.PAGE_ARCHIVE, null);
        mPastIssuesTitle = coverItem.getGroupTitle();
        if (mCoverTasksService != null) {
            mCoverTasksService.downloadPreviousIssuesCovers(coverItem.getGroupExternalId(), CoverTasksService.NO_PAGING, CoverTasksService.NO_PAGING);
        }
    }

    @Override
    public void downloadCoversPart(boolean nextPage) {
        mCoverOffset += nextPage ? 1 : -1;
        mSelectLastCover = !nextPage;
        mPaging = true;
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_COVERFLOW_PAGE_2, String.valueOf(mCoverOffset + 1), 0L);
        downloadCurrentPage();
    }

    @Override
    public void setMagazineProgressBarMap(String magId, ProgressBar progressBar) {
        mMagazineProgressBarMap.put(magId, progressBar);
    }

    @Override
    public HashMap<String, ProgressBar> getMagazineProgressBarMap() {
        return mMagazineProgressBarMap;
    }

    @Override
    public void setArchiveProgressBarMap(String magId, ProgressBar progressBar) {
        mArchiveProgressBarMap.put(magId, progressBar);
    }

    @Override
    public HashMap<String, ProgressBar> getArchiveProgressBarMap() {
        return mArchiveProgressBarMap;
    }

    @Override
    public List<String> getVisibleMagazines() {
        return mVisibleMagazines;
    }

    @Override
    public void setVisibleMagazines(List<String> visibleMagazines) {
        mVisibleMagazines = visibleMagazines;
    }

    @Override
    public List<String> getVisibleMagazineArchive() {
        return mVisibleMagazineArchive;
    }

    @Override
    public void setVisibleMagazineArchive(List<String> visibleMagazineArchive) {
        mVisibleMagazineArchive = visibleMagazineArchive;
    }

    @Override
    public int getMagazineCoverOffset() {
        return mCoverOffset;
    }

    @Override
    public int getMagazineNumberInCategory() {
        return mMagazineNumberInCategory;
    }

    @Override
    public boolean isInSearchResults() {
        return mIsInSearchResults;
    }

    @Override
    public void onItemSelectionChanged(int selectedItem) {
        mSelectedItem = selectedItem;
    }

    @Override
    public boolean isInDownloadCategory() {
        return mIsInDownloadCategory;
    }

    // CoverTasksService.CoverTasksListener

    @Override
    public void onSearchFinished(CoverItemList searchResult) {
        mIsInSearchResults = true;
        onSearchBegin(mSearchText);
        showCovers(searchResult, 0);
    }

    @Override
    public void onSearchAborted(boolean cancelled, String errorMessage) {
        if (!cancelled) {
            Toast.makeText(this, R.string.internet_data_load_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRootCategoryDownloadFinished(List<CategoryItem> rootCategories) {
        if (rootCategories == null) {
            // branded app: the covers of its publisher, without categories
            removeAllTabs();
            mCurrentCategory = null;
            mCoverOffset = 0;
            mCoverTasksService.getMagazineListSize(this, CoverTasksService.BRANDED_MAGAZINE_LIST_SIZE_TAG);
            downloadCurrentPage();
        } else {
            showTabs(rootCategories);
        }
    }

    @Override
    public void onRootCategoryDownloadAborted(boolean cancelled) {
        if (!cancelled) {
            Toast.makeText(this, R.string.internet_data_load_error, Toast.LENGTH_LONG).show();
            showTabs(new ArrayList<CategoryItem>());
        }
    }

    @Override
    public void onCategoryCoversDownloadFinished(int categoryId, CoverItemList downloadedCoverItemList) {
        if (mCurrentCategory != null && mCurrentCategory.getCategoryId() == categoryId) {
            showPage(downloadedCoverItemList, mCurrentCategory.getMagazineCount());
        }
    }

    @Override
    public void onCategoryCoversDownloadAborted(boolean cancelled, int categoryId) {
        if (!cancelled && mCurrentCategory != null && mCurrentCategory.getCategoryId() == categoryId) {
            Toast.makeText(this, R.string.internet_data_load_error, Toast.LENGTH_LONG).show();
            showPage(null, 0);
        }
    }

    @Override
    public void onGroupCoversDownloadFinished(String groupId, CoverItemList downloadedCoverItemList) {
    }

    @Override
    public void onGroupCoversDownloadAborted(String groupId, boolean cancelled) {
    }

    @Override
    public void onCoverInfoDownloadFinished(CoverItem coverItem) {
        if (mDeeplinkMagExtId != null) {
            mDeeplinkMagExtId = null;
            startViewer(coverItem, mDeeplinkPage);
        }
    }

    @Override
    public void onCoverInfoDownloadAborted(boolean cancelled) {
        if (mDeeplinkMagExtId != null) {
            mDeeplinkMagExtId = null;
            Toast.makeText(this, R.string.internet_data_load_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onMagazineProductsReceived(MagazineProductsApiCall.MagazineProductsResponse magazineProductsResponse) {
        new PricesPopupWindow(this, magazineProductsResponse, Dimensions.getPopupWindowWidth(getResources()), ViewGroup.LayoutParams.MATCH_PARENT)
                .showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    @Override
    public void onMagazineProductsDownloadAborted(boolean cancelled) {
        if (!cancelled) {
            Toast.makeText(this, R.string.magazine_product_load_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBrandedCoversDownloadFinished(CoverItemList downloadedCoverItemList) {
        showPage(downloadedCoverItemList, getSharedPreferences(Util.MY_PRIVATE_DOCUMENT, MODE_PRIVATE)
                .getInt(CoverTasksService.BRANDED_MAGAZINE_LIST_SIZE_TAG, 0));
    }

    @Override
    public void onBrandedCoversDownloadAborted(boolean cancelled) {
        if (!cancelled) {
            Toast.makeText(this, R.string.internet_data_load_error, Toast.LENGTH_LONG).show();
            showPage(null, 0);
        }
    }

    @Override
    public void onShowroomDownloadFinished(CoverItemList downloadedCoverItemList) {
        showPage(downloadedCoverItemList, getSharedPreferences(Util.MY_PRIVATE_DOCUMENT, MODE_PRIVATE)
                .getInt(CoverTasksService.SHOWROOM_MAGAZINE_LIST_SIZE_TAG, 0));
    }

    @Override
    public void onShowroomDownloadAborted(boolean cancelled) {
    }

    @Override
    public void onPreviousIssuesDownloadFinished(CoverItemList downloadedCoverItemList) {
        TrackingManager.getInstance().stopTimeTrakingEvent(mArchiveTrackId, false);
        ListView archivesListView = new ListView(this);
        mArchiveListAdaptor = new ArchiveListAdaptor(this, this, downloadedCoverItemList);
        archivesListView.setAdapter(mArchiveListAdaptor);
        archivesListView.setOnItemClickListener(new ArchivesListListener(this, downloadedCoverItemList));
        showListDialog(mPastIssuesTitle, archivesListView);
    }

    @Override
    public void onPreviousIssuesDownloadAborted(boolean cancelled) {
        TrackingManager.getInstance().stopTimeTrakingEvent(mArchiveTrackId, true);
        if (!cancelled) {
            Toast.makeText(this, R.string.internet_data_load_error, Toast.LENGTH_LONG).show();
        }
    }

    // ProgressUpdate (MagazineDownloadService)

    @Override
    public void updateProgress(String magId, int progress, int size) {
        mMagazineOverviewInterface.onUpdateProgress(magId, progress, size);
        ProgressBar progressBar = mMagazineProgressBarMap.containsKey(magId) ? mMagazineProgressBarMap.get(magId) : mArchiveProgressBarMap.get(magId);
        if (progressBar != null) {
            progressBar.setIndeterminate(false);
            progressBar.setMax(size);
            progressBar.setProgress(progress);
        }
    }

    @Override
    public void magazineDownloadInterupted(String magId) {
        downloadEnded(magId);
        mMagazineOverviewInterface.downloadFailedNoInternetConnection(magId);
    }

    @Override
    public void magazineDownloadComplete(String magId, int size) {
        downloadEnded(magId);
        mMagazineOverviewInterface.downloadFinished(magId);
    }

    @Override
    public void magazineDownloadStopped(String magId) {
        downloadEnded(magId);
        mMagazineOverviewInterface.downloadStopped(magId);
    }

    @Override
    public void magazineDownloadRestarted(String magId) {
        if (!mDownloadsInProgress.contains(magId)) {
            mDownloadsInProgress.add(magId);
        }
        mMagazineOverviewInterface.downloadInProgressList(mDownloadsInProgress);
    }

    // AbstractConnectionMonitoringActivity

    @Override
    protected void onConnectionEstablished() {
        if (mCoverTasksService != null) {
            mCoverTasksService.downloadRootCategories();
        }
    }

    @Override
    protected void onConnectionLost() {
        Toast.makeText(this, R.string.internet_off, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onAuthentificationSucceeded() {
    }

    @Override
    protected void onAuthentificationAborted(boolean cancelled, String errorMessage) {
    }

    @Override
    protected void onAuthentificationAppTokenExpired(Date expiredDate, String expiredLink, String message) {
    }

    @Override
    protected void onAuthentificationSucceededWithAppTokenWarning(Date warningDate, String warningLink, String message) {
    }
}
