/*
 * Runs as a bound Android service that starts background server calls for magazine covers, root
 * categories, cover details, magazine products and previous issues, and passes each result to
 * every registered CoverTasksListener. A client binds, gets the service from CoverTasksBinder,
 * registers a listener, and then calls a download or search method. Each request gets its own
 * callback object, which clears for-sale flags based on purchases, showroom mode and the payment
 * provider before notifying listeners. The callbacks share the listener list, the showroom
 * credentials, the isDownloading flag, the open response-time tracking ids and a per-tag counter
 * that allows at most three re-sends of each kind of request. A search either downloads covers and
 * then filters them with CoverflowSearch, or filters covers already stored in the database.
 */
package com.zenratra.keosklib.cover;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.category.CategoryItem;
import com.zenratra.keosklib.category.CategoryXmlDownloader;
import com.zenratra.keosklib.cover.search.CoverflowSearch;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.overview.CoverDownloadApiCall;
import com.zenratra.keosklib.serverapi.overview.CoverDownloadBrandedApiCall;
import com.zenratra.keosklib.serverapi.overview.CoverDownloadPreviousIssuesApiCall;
import com.zenratra.keosklib.serverapi.overview.CoverInfoDownloadApiCall;
import com.zenratra.keosklib.serverapi.overview.MagazineListSizeApiCall;
import com.zenratra.keosklib.serverapi.overview.RootCategoryDownloadApiCall;
import com.zenratra.keosklib.serverapi.overview.ShowroomApiCall;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Log;

import database.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * onCreate builds the listener list, maps and binder, so no public method may be used before it
 * runs. onDestroy sets the listener list to null, which is why every notification loop below
 * checks it for null first.
 */
public class CoverTasksService extends Service {
    private static final String LOG_TAG = CoverTasksService.class.getSimpleName();
    public static final String SHOWROOM_CUSTOMER = "showroomCustomer";
    public static final String SHOWROOM_PWD = "showroomPwd";
    /**
     * Sentinel group id, compared with equals in downloadCovers. Any other value sends the request
     * to downloadGroupCovers when no category is given.
     */
    public static final String NO_GROUP = "-1";
    public static final String SHOWROOM = "showroom";
    /**
     * When pageStart and pageLength both equal this value and there is no search text,
     * downloadCovers starts the PAGE_HOME_LIST time event instead of the coverflow one.
     */
    public static final int NO_PAGING = 0;
    /**
     * searchCovers uses this value when no current category is given. downloadCovers then tries a
     * group, or reports a search abort.
     */
    public static final int NO_CATEGORY = -1;
    /**
     * Tags passed to MagazineListSizeApiCall. Only the showroom tag is used in this class, from
     * downloadShowroomCovers.
     */
    public static final String BRANDED_MAGAZINE_LIST_SIZE_TAG = "magazineListSize";
    public static final String SHOWROOM_MAGAZINE_LIST_SIZE_TAG = "showroomMagazineListSize";
    /**
     * Keys into mAuthRetry, one per callback class, so the re-send counts of different request
     * kinds stay separate. All requests of the same kind share one counter.
     */
    public static final String AUTH_RETRY_CATEGORY_COVERS_TAG = "categoryCovers";
    public static final String AUTH_RETRY_COVER_INFO_TAG = "coverInfo";
    public static final String AUTH_RETRY_BRANDED_CATEGORY_SEARCH_TAG = "brandedCategorySearch";
    public static final String AUTH_RETRY_BRANDED_COVERS_TAG = "brandedCategoryCovers";
    public static final String AUTH_RETRY_ROOT_CATEGORY_TAG = "rootCategory";
    public static final String AUTH_RETRY_SHOWROOM_TAG = "showroomCovers";
    public static final String AUTH_RETRY_PREVIOUS_ISSUES_TAG = "previousIssues";
    public static final String AUTH_RETRY_CATEGORY_SEARCH_TAG = "categorySearch";

    /**
     * Set by downloadShowroomCovers, or read back from preferences in downloadCovers when either
     * value is missing. The showroom retry and the list-size call also read them.
     */
    private String mShowroomCustomer;
    private String mShowroomPassword;
    /**
     * Holds the first root category call, so onDestroy can cancel it. Calls started on re-send are
     * not stored here.
     */
    private RootCategoryDownloadApiCall mCategoryDownloader;
    private CoverTasksBinder mBinder;
    /**
     * Set to true when a category, branded or root category download starts. The callbacks clear
     * it on finish and on a non-cancelled abort. The cancelled branch leaves it unchanged.
     */
    private boolean isDownloading;
    /**
     * Holds the latest category, branded or showroom call. Each new start replaces it, and
     * onDestroy cancels only the call held here.
     */
    private CoverDownloadApiCall mCoverDownloader;
    private List<CoverTasksListener> mListenerList;
    private TrackingManager mTrackingManager;
    /**
     * Maps each response-time event type to the id returned by startTimeTrackingEvent. Starting
     * the same type again overwrites the stored id. The category and branded callbacks stop both
     * types and remove both entries.
     */
    private HashMap<TrackingManager.TrackingEventResponseTime, String> mTimeTrackEventsHolder;
    /**
     * Counts re-sends per tag. A missing entry counts as zero, and the counter is reset to 0
     * whenever a call of that kind finishes or aborts.
     */
    private HashMap<String, Integer> mAuthRetry;

    @Override
    public void onCreate() {
        super.onCreate();
        // An ArrayList, so listeners are notified in the order they were added.
        mListenerList = new ArrayList<CoverTasksListener>();
        mTrackingManager = TrackingManager.getInstance();
        mTimeTrackEventsHolder = new HashMap<>();
        mAuthRetry = new HashMap<>();
        mBinder = new CoverTasksBinder();
    }

    public void addListener(CoverTasksListener listener) {
        // Ignores null and any listener already present by equals, so each listener is notified
        // once per event.
        if (!mListenerList.contains(listener) && listener != null) {
            mListenerList.add(listener);
        }
    }

    public void removeListener(CoverTasksListener listener) {
        // Removes by equals. An unknown or null listener is ignored.
        if (listener != null && mListenerList.contains(listener)) {
            mListenerList.remove(listener);
        }
    }

    private boolean isInShowroom() {
        // Mode 0 is Context.MODE_PRIVATE. The flag becomes true only in
        // ShowroomCoversDownloadListener after a non-empty showroom download; no code in this
        // class sets it back to false.
        SharedPreferences pref = getSharedPreferences("MyDataDocument", 0);
        return pref.getBoolean(SHOWROOM, false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns the same binder for every bind. Clients reach this service instance through
        // getService and call its methods directly.
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Listener callbacks that arrive after this point find a null list and notify no one.
        // addListener and removeListener must not be called after this, because they use the list
        // without a null check.
        mListenerList.clear();
        mListenerList = null;

        // cancel(true) reaches only the calls held in these two fields.
        if (mCategoryDownloader != null) {
            mCategoryDownloader.cancel(true);
        }
        if (mCoverDownloader != null) {
            mCoverDownloader.cancel(true);
        }

        super.onDestroy();
    }

    /**
     * Returns false, starting nothing and notifying no one, when the text has fewer than three
     * characters. For example, "ab" returns false and "abc" starts a search. The tracking event is
     * sent in both cases. textToSearch must not be null, since its length is read.
     */
    public boolean searchCovers(String textToSearch, boolean isInDownloadCategory, CategoryItem currentCategory) {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_TOP_NAV_SEARCH_GO, null, 0L);
        boolean textIsLongEnough = true;
        int categoryID = NO_CATEGORY;

        if (currentCategory != null) {
            categoryID = currentCategory.getCategoryId();
        }
        if (textToSearch.length() >= 3) {
            // Outside the download category, covers are fetched from the server with no paging and
            // filtered when they arrive. Inside it, the covers stored on the device are filtered
            // without a network call.
            if (!isInDownloadCategory) {
                downloadCovers(categoryID, NO_GROUP, NO_PAGING, NO_PAGING, textToSearch);
            } else {
                CoverItemList downloadedCoverItemList = DatabaseFacade.getDownloadedCoverItems(null, this);
                startSearch(textToSearch, downloadedCoverItemList);
            }
        } else {
            textIsLongEnough = false;
        }
        return textIsLongEnough;
    }

    /**
     * A null cover reports an abort with cancelled set to false to every listener, and no call is
     * started.
     */
    public void downloadMagazineProduct(CoverItem coverItem) {
        if (coverItem == null && mListenerList != null) {
            for (CoverTasksListener listener : mListenerList) {
                listener.onMagazineProductsDownloadAborted(false);
            }
            return;
        }
        MagazineProductsApiCall magazineProductApiCall = new MagazineProductsApiCall(this, coverItem);
        // The product response or abort is passed unchanged to every listener. A re-send request
        // is ignored, so product calls are never retried.
        magazineProductApiCall.setListener(new AbstractGenericAPICall.GenericApiCallListener<MagazineProductsApiCall.MagazineProductsResponse>() {
            @Override
            public void onCallFinished(String urlString, MagazineProductsApiCall.MagazineProductsResponse response, int statusCode) {
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onMagazineProductsReceived(response);
                    }
                }
            }

            @Override
            public void onCallAborted(String urlString, boolean cancelled, int statusCode, String errorMessage) {
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onMagazineProductsDownloadAborted(cancelled);
                    }
                }
            }

            @Override
            public void onCallNeedsToBeSentAgain(String urlString) {
            }
        });
        magazineProductApiCall.executeOnThreadPool();
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    /**
     * Branded apps report a finished download with a null list instead of calling the server, so
     * listeners must accept null here.
     */
    public void downloadRootCategories() {
        if (AppConfig.getInstance().isBrandedApp()) {
            //no categories available in branded applications
            if (mListenerList != null) {
                for (CoverTasksListener listener : mListenerList) {
                    listener.onRootCategoryDownloadFinished(null);
                }
            }
        } else {
            isDownloading = true;
            // Stored so that onDestroy can cancel it. RootCategoriesDownloadListener clears
            // isDownloading.
            RootCategoryDownloadApiCall rootCategoryDownload = mCategoryDownloader = new RootCategoryDownloadApiCall(this);
            rootCategoryDownload.setListener(new RootCategoriesDownloadListener());
            rootCategoryDownload.executeOnThreadPool();
        }
    }

    /**
     * Waits on the task returned by executeOnThreadPool, so the calling thread stays blocked until
     * the list-size call ends. Interruption and execution errors are caught and ignored, so the
     * caller goes on whether or not the size was fetched.
     */
    public void getMagazineListSize(Context context, String listSizeTag) {
        // start to download magazine list size.
        MagazineListSizeApiCall magazineListSizeApiCall = new MagazineListSizeApiCall(this, listSizeTag, mShowroomCustomer, mShowroomPassword);
        try {
            magazineListSizeApiCall.executeOnThreadPool().get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
        }
    }

    /**
     * Overload without search text. Passing NO_PAGING for both page arguments selects
     * PAGE_HOME_LIST tracking instead of PAGE_HOME_COVERFLOW.
     */
    public void downloadCovers(int categoryID, String groupID, int pageStart, int pageLength) {
        downloadCovers(categoryID, groupID, pageStart, pageLength, null);
    }

    /**
     * Does not set isDownloading and is not stored in mCoverDownloader, so onDestroy does not
     * cancel this call.
     */
    public void downloadPreviousIssuesCovers(String groupID, int pageStart, int pageLength) {
        CoverDownloadPreviousIssuesApiCall coverDownload = new CoverDownloadPreviousIssuesApiCall(this, groupID, pageStart, pageLength);
        coverDownload.setListener(new PreviousIssuesCoversDownloadListener());
        coverDownload.executeOnThreadPool();
    }

    /**
     * Both credentials must be non-null, because isEmpty is called on them. If either is empty,
     * nothing is started and no listener is told, but the fields still keep the given values.
     */
    public void downloadShowroomCovers(String customer, String password, int pageStart, int pageLength, String textToSearch) {
        mShowroomCustomer = customer;
        mShowroomPassword = password;
        if (!mShowroomCustomer.isEmpty() && !mShowroomPassword.isEmpty()) {
            // Runs before the cover call and blocks until it ends, as getMagazineListSize waits on
            // its task.
            getMagazineListSize(this, SHOWROOM_MAGAZINE_LIST_SIZE_TAG);

            CoverDownloadApiCall showroomDownload = mCoverDownloader = new ShowroomApiCall(this, customer, password, pageStart, pageLength);

            // Without search text the showroom listing goes to the showroom callbacks. With search
            // text the result is filtered by SearchCategoryCoversDownloadListener, which uses the
            // given category id only when building a re-send.
            if (textToSearch == null) {
                showroomDownload.setListener(new ShowroomCoversDownloadListener());
            } else {
                showroomDownload.setListener(new SearchCategoryCoversDownloadListener(1073741823, textToSearch));
            }
            showroomDownload.executeOnThreadPool();
        }
    }

    /**
     * The URL is built from the server base and the external magazine id. A re-send reuses that
     * full URL.
     */
    public void downloadCoverInfo(String externalMagId) {
        CoverInfoDownloadApiCall coverDownload = new CoverInfoDownloadApiCall(this
                , Util.getServerUrlBase() + "/clientapi/v1/magazines/" + externalMagId + "/info");
        coverDownload.setListener(new CoverInfoDownloadListener());
        coverDownload.executeOnThreadPool();
    }

    /**
     * Works in this order: start a tracking event, then for non-branded apps try showroom mode,
     * then a category, then a group, and finally report a search abort. For example, category 5,
     * NO_GROUP, paging 0/0, no text, not branded and not in showroom starts PAGE_HOME_LIST
     * tracking and calls downloadCategoryCovers(5, 0, 0, null).
     */
    private void downloadCovers(int categoryID, String groupID, int pageStart, int pageLength, String textToSearch) {
        // A search starts no tracking event. Any non-zero paging without text tracks the coverflow
        // page instead.
        if (pageStart == NO_PAGING && pageLength == NO_PAGING && textToSearch == null) {
            mTimeTrackEventsHolder.put(TrackingManager.TrackingEventResponseTime.PAGE_HOME_LIST,
                    mTrackingManager.startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.PAGE_HOME_LIST, null));
        } else if (textToSearch == null) {
            mTimeTrackEventsHolder.put(TrackingManager.TrackingEventResponseTime.PAGE_HOME_COVERFLOW,
                    mTrackingManager.startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.PAGE_HOME_COVERFLOW, null));
        }
        if (!AppConfig.getInstance().isBrandedApp()) {
            // Showroom mode takes priority over category and group ids. Credentials missing in
            // memory are read back from the values ShowroomCoversDownloadListener saved.
            if (isInShowroom()) {
                if (mShowroomCustomer == null || mShowroomPassword == null) {
                    // restore the showroom credentials from the preferences
                    SharedPreferences pref = getSharedPreferences("MyDataDocument", 0);
                    mShowroomCustomer = pref.getString(SHOWROOM_CUSTOMER, null);
                    mShowroomPassword = pref.getString(SHOWROOM_PWD, null);
                }
                // If preferences also lack either credential, control falls through to the normal
                // category and group path.
                if (mShowroomCustomer != null && mShowroomPassword != null) {
                    downloadShowroomCovers(mShowroomCustomer, mShowroomPassword, pageStart, pageLength, textToSearch);
                    return;
                }
            }

            if (categoryID != NO_CATEGORY) {
                downloadCategoryCovers(categoryID, pageStart, pageLength, textToSearch);
            } else if (!NO_GROUP.equals(groupID)) {
                downloadGroupCovers(groupID, pageStart, pageLength, textToSearch);
            } else if (textToSearch != null && mListenerList != null) {
                for (CoverTasksListener listener : mListenerList) {
                    listener.onSearchAborted(false, null);
                }
            }
        } else {
            // Branded apps ignore both the category and group ids and the showroom flag.
            downloadBrandedGroupCovers(pageStart, pageLength, textToSearch);
        }
    }

    private void downloadCategoryCovers(int categoryID, int pageStart, int pageLength, String textToSearch) {
        isDownloading = true;
        // Replaces the call held for cancellation in onDestroy.
        CoverDownloadApiCall coverDownload = mCoverDownloader = new CoverDownloadApiCall(this, categoryID, pageStart, pageLength);

        if (textToSearch == null) {
            coverDownload.setListener(new CategoryCoversDownloadListener(categoryID));
        } else {
            coverDownload.setListener(new SearchCategoryCoversDownloadListener(categoryID, textToSearch));
        }
        coverDownload.executeOnThreadPool();
    }

    private void downloadBrandedGroupCovers(int pageStart, int pageLength, String textToSearch) {
        isDownloading = true;
        CoverDownloadApiCall coverDownload = mCoverDownloader = new CoverDownloadBrandedApiCall(this, pageStart, pageLength);

        if (textToSearch == null) {
            coverDownload.setListener(new BrandedCategoryCoversDownloadListener());
        } else {
            coverDownload.setListener(new SearchBrandedCategoryCoversDownloadListener(textToSearch));
        }
        coverDownload.executeOnThreadPool();
    }

    private void downloadGroupCovers(String groupID, int pageStart, int pageLength, String textToSearch) {

    }

    /**
     * CoverflowSearch filters the given covers by the text on a thread pool. Its finish or abort
     * is passed to every listener, so search results reach listeners only through this path.
     */
    private void startSearch(String textToSearch, CoverItemList coversToSearch) {
        CoverflowSearch coverflowSearch = new CoverflowSearch(textToSearch);
        coverflowSearch.setListener(new CoverflowSearch.CoverflowSearchListener() {
            @Override
            public void onSearchFinished(CoverItemList searchResult) {
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onSearchFinished(searchResult);
                    }
                }
            }

            @Override
            public void onSearchAborted(boolean cancelled, String errorMessage) {
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onSearchAborted(cancelled, errorMessage);
                    }
                }
            }
        });
        coverflowSearch.executeOnThreadPool(coversToSearch);
    }

    /**
     * Clears the for-sale flag on every item in place and returns the same list object, so callers
     * may ignore the return value. The list must not be null.
     */
    private CoverItemList convertToFreeMagazines(CoverItemList coverItemList) {
        List<CoverItem> allCovers = coverItemList.getCoverItems();
        int size = allCovers.size();
        for (int i = 0; i < size; ++i) {
            allCovers.get(i).setForSale(false);
        }
        return coverItemList;
    }

    /**
     * A cover loses its for-sale flag when a registered purchase has the same mag id. Unregistered
     * purchases and null ids leave it unchanged. For example, with purchases A (registered) and B
     * (not) and covers A, B and C, only A becomes not for sale. If the database read fails, the
     * message is logged and no flag changes.
     */
    private void setPurchasedCovers(CoverItemList coverItemList) {
        DatabaseFacade.DatabaseResponse response = new DatabaseFacade.DatabaseResponse();
        List<Purchase> purchases = DatabaseFacade.getPurchases(response, this);
        if (response.status == DatabaseFacade.Status.SUCCESS) {
            if (purchases != null && coverItemList != null) {
                List<CoverItem> coverItemsList = coverItemList.getCoverItems();
                // Compares every purchase with every cover, so the work grows with purchases times
                // covers.
                for (Purchase purchase : purchases) {
                    for (CoverItem coverItem : coverItemsList) {
                        if (coverItem != null && coverItem.getMagId() != null && purchase.getMagID() != null) {
                            if (coverItem.getMagId().equals(purchase.getMagID())) {
                                if (purchase.getRegistered()) {
                                    coverItem.setForSale(false);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            Log.i(LOG_TAG, response.message);
        }
    }

    /**
     * Only the ALL_FREE provider changes anything, marking every cover not for sale. Any other
     * provider returns the list untouched.
     */
    private CoverItemList modifiyCovers(CoverItemList coverItemList) {
        switch (AppConfig.getInstance().getPaymentProvider()) {
            case ALL_FREE:
                coverItemList = convertToFreeMagazines(coverItemList);
                break;
            default:
                break;
        }
        return coverItemList;
    }

    /**
     * Every download kind has a finished and an aborted callback. An abort with cancelled true
     * comes from a cancelled call or from running out of re-sends. An abort with false comes from
     * other failures or from an empty result.
     */
    public interface CoverTasksListener {
        void onSearchFinished(CoverItemList searchResult);

        void onSearchAborted(boolean cancelled, String errorMessage);

        void onRootCategoryDownloadFinished(List<CategoryItem> rootCategories);

        void onRootCategoryDownloadAborted(boolean cancelled);

        void onCategoryCoversDownloadFinished(int categoryId, CoverItemList downloadedCoverItemList);

        void onCategoryCoversDownloadAborted(boolean cancelled, int categoryId);

        void onGroupCoversDownloadFinished(String groupId, CoverItemList downloadedCoverItemList);

        void onGroupCoversDownloadAborted(String groupId, boolean cancelled);

        void onCoverInfoDownloadFinished(CoverItem coverItem);

        void onCoverInfoDownloadAborted(boolean cancelled);

        void onMagazineProductsReceived(MagazineProductsApiCall.MagazineProductsResponse magazineProductsResponse);

        void onMagazineProductsDownloadAborted(boolean cancelled);

        void onBrandedCoversDownloadFinished(CoverItemList downloadedCoverItemList);

        void onBrandedCoversDownloadAborted(boolean cancelled);

        void onShowroomDownloadFinished(CoverItemList downloadedCoverItemList);

        void onShowroomDownloadAborted(boolean cancelled);

        void onPreviousIssuesDownloadFinished(CoverItemList downloadedCoverItemList);

        void onPreviousIssuesDownloadAborted(boolean cancelled);
    }

    /**
     * getService returns the running service object itself, so bound clients call its methods
     * directly.
     */
    public class CoverTasksBinder extends Binder {
        public CoverTasksService getService() {
            return CoverTasksService.this;
        }
    }

    /**
     * Turns a cover-info response into a single CoverItem. Only the first item of a non-empty list
     * is passed on.
     */
    private class CoverInfoDownloadListener implements AbstractGenericAPICall.GenericApiCallListener<CoverDownloadApiCall.CoverDownloadResponse> {

        @Override
        public void onCallFinished(String urlString, CoverDownloadApiCall.CoverDownloadResponse response, int statusCode) {
            Log.d(LOG_TAG, "Cover info download completed");
            mAuthRetry.put(AUTH_RETRY_COVER_INFO_TAG, 0);
            CoverItemList coverItemList = response.getCoverItemList();
            // A null or empty list is reported as a non-cancelled abort, not as a finished
            // download.
            if (coverItemList == null || coverItemList.getCoverItems().size() == 0) {
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onCoverInfoDownloadAborted(false);
                    }
                }
            } else {
                // Purchases, showroom mode and the payment provider can each only clear the
                // for-sale flag, so the order of these three steps does not change the result.
                setPurchasedCovers(coverItemList);
                if (CoverTasksService.this.isInShowroom()) {
                    convertToFreeMagazines(coverItemList);
                }
                coverItemList = modifiyCovers(coverItemList);

                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onCoverInfoDownloadFinished(coverItemList.getCoverItems().get(0));
                    }
                }
            }
            // Cleared here even though downloadCoverInfo never sets the flag.
            isDownloading = false;
        }

        @Override
        public void onCallAborted(String urlString, boolean cancelled, int statusCode, String errorMessage) {
            mAuthRetry.put(AUTH_RETRY_COVER_INFO_TAG, 0);
            // A cancelled call notifies with true and leaves isDownloading as it is. Only the
            // other branch clears it.
            if (cancelled) {
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onCoverInfoDownloadAborted(true);
                    }
                }
                Log.d(LOG_TAG, "XML download cancelled");
            } else {
                Log.d(LOG_TAG, "XML download aborted " + errorMessage);
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onCoverInfoDownloadAborted(false);
                    }
                }
                isDownloading = false;
            }
        }

        @Override
        public void onCallNeedsToBeSentAgain(String urlString) {
            // A missing counter counts as 0. Counts 0, 1 and 2 each allow one re-send with the
            // same URL, three in total. A fourth request finds 3 and ends in onCallAborted with
            // cancelled true and the internet error text.
            int counter = mAuthRetry.get(AUTH_RETRY_COVER_INFO_TAG)  == null ? 0 : mAuthRetry.get(AUTH_RETRY_COVER_INFO_TAG);
            if (counter < 3){
                mAuthRetry.put(AUTH_RETRY_COVER_INFO_TAG, counter + 1);
                // The new call gets a fresh callback object, but it shares the same counter
                // through the tag.
                CoverInfoDownloadApiCall coverDownload = new CoverInfoDownloadApiCall(CoverTasksService.this, urlString);
                coverDownload.setListener(new CoverInfoDownloadListener());
                coverDownload.executeOnThreadPool();
            } else {
                // Passes a null URL, which this abort handler does not read.
                onCallAborted(null, true, 0, getString(R.string.internet_error));
            }
        }
    }

    /**
     * Downloads the branded covers, sets their for-sale flags, and filters them with the stored
     * text. A re-send rebuilds the call from the URL and keeps the same text.
     */
    private class SearchBrandedCategoryCoversDownloadListener implements AbstractGenericAPICall.GenericApiCallListener<CoverDownloadApiCall.CoverDownloadResponse> {

        private final String mTextToSearch;

        public SearchBrandedCategoryCoversDownloadListener(String textToSearch) {
            mTextToSearch = textToSearch;
        }

        @Override
        public void onCallFinished(String urlString, CoverDownloadApiCall.CoverDownloadResponse response, int statusCode) {
            mAuthRetry.put(AUTH_RETRY_BRANDED_CATEGORY_SEARCH_TAG, 0);
            CoverItemList coverItemList = response.getCoverItemList();
            // The flags are set before filtering, so the search results carry their final for-sale
            // state.
            setPurchasedCovers(coverItemList);

            if (CoverTasksService.this.isInShowroom()) {
                convertToFreeMagazines(coverItemList);
            }
            coverItemList = modifiyCovers(coverItemList);

            // Success is reported later by startSearch's callbacks, not by this method.
            startSearch(mTextToSearch, coverItemList);
            isDownloading = false;
        }

        @Override
        public void onCallAborted(String urlString, boolean cancelled, int statusCode, String errorMessage) {
            // Download failures, including exhausted re-sends, reach listeners as a search abort.
            mAuthRetry.put(AUTH_RETRY_BRANDED_CATEGORY_SEARCH_TAG, 0);
            if (mListenerList != null) {
                for (CoverTasksListener listener : mListenerList) {
                    listener.onSearchAborted(cancelled, errorMessage);
                }
            }
            isDownloading = false;
        }

        @Override
        public void onCallNeedsToBeSentAgain(String urlString) {
            int counter = mAuthRetry.get(AUTH_RETRY_BRANDED_CATEGORY_SEARCH_TAG) == null ? 0 : mAuthRetry.get(AUTH_RETRY_BRANDED_CATEGORY_SEARCH_TAG);
            if (counter < 3) {
                mAuthRetry.put(AUTH_RETRY_BRANDED_CATEGORY_SEARCH_TAG, counter + 1);
                CoverDownloadBrandedApiCall coverDownload = new CoverDownloadBrandedApiCall(CoverTasksService.this, urlString);
                coverDownload.setListener(new SearchBrandedCategoryCoversDownloadListener(mTextToSearch));
                coverDownload.executeOnThreadPool();
            } else {
                onCallAborted(urlString, true, 0, getString(R.string.internet_error));
            }
        }
    }

    /**
     * Used both for category searches and for showroom searches. The stored category id is used
     * only when building a re-send.
     */
    private class SearchCategoryCoversDownloadListener implements AbstractGenericAPICall.GenericApiCallListener<CoverDownloadApiCall.CoverDownloadResponse> {

        private final int mCategoryID;
        private final String mTextToSearch;

        public SearchCategoryCoversDownloadListener(int categoryID, String textToSearch) {
            mCategoryID = categoryID;
            mTextToSearch = textToSearch;
        }

        @Override
        public void onCallFinished(String urlString, CoverDownloadApiCall.CoverDownloadResponse response, int statusCode) {
            mAuthRetry.put(AUTH_RETRY_CATEGORY_SEARCH_TAG, 0);
            CoverItemList coverItemList = response.getCoverItemList();
            setPurchasedCovers(coverItemList);

            if (CoverTasksService.this.isInShowroom()) {
                convertToFreeMagazines(coverItemList);
            }
            coverItemList = modifiyCovers(coverItemList);

            startSearch(mTextToSearch, coverItemList);
            isDownloading = false;
        }

        @Override
        public void onCallAborted(String urlString, boolean cancelled, int statusCode, String errorMessage) {
            mAuthRetry.put(AUTH_RETRY_CATEGORY_SEARCH_TAG, 0);
            if (mListenerList != null) {
                for (CoverTasksListener listener : mListenerList) {
                    listener.onSearchAborted(cancelled, errorMessage);
                }
            }
            isDownloading = false;
        }

        @Override
        public void onCallNeedsToBeSentAgain(String urlString) {
            int counter = mAuthRetry.get(AUTH_RETRY_CATEGORY_SEARCH_TAG) == null ? 0 : mAuthRetry.get(AUTH_RETRY_CATEGORY_SEARCH_TAG);
            if (counter < 3) {
                mAuthRetry.put(AUTH_RETRY_CATEGORY_SEARCH_TAG, counter + 1);
                // A re-send always builds a CoverDownloadApiCall from the URL, also when the first
                // request came from the showroom path.
                CoverDownloadApiCall coverDownload = new CoverDownloadApiCall(CoverTasksService.this, urlString);
                coverDownload.setListener(new SearchCategoryCoversDownloadListener(mCategoryID, mTextToSearch));
                coverDownload.executeOnThreadPool();
            } else {
                onCallAborted(urlString, true, 0, getString(R.string.internet_error));
            }
        }
    }

    /**
     * Handles plain showroom listings. A successful non-empty listing switches the app into
     * showroom mode by saving the flag and the credentials.
     */
    private class ShowroomCoversDownloadListener implements AbstractGenericAPICall.GenericApiCallListener<CoverDownloadApiCall.CoverDownloadResponse> {

        @Override
        public void onCallFinished(String urlString, CoverDownloadApiCall.CoverDownloadResponse response, int statusCode) {
            Log.d(LOG_TAG, "Showroom XML download completed");
            mAuthRetry.put(AUTH_RETRY_SHOWROOM_TAG, 0);
            CoverItemList coverItemList = response.getCoverItemList();

            // A null or empty listing is reported as a non-cancelled abort, and preferences are
            // not touched.
            if (coverItemList == null || coverItemList.getCoverItems().size() == 0) {
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onShowroomDownloadAborted(false);
                    }
                }
            } else {
                // Showroom covers are all made free without checking purchases or the payment
                // provider.
                CoverTasksService.this.convertToFreeMagazines(coverItemList);

                // Preferences are written and listeners notified only when at least one listener
                // is registered. With no listeners the result is dropped and showroom mode is not
                // saved.
                if (mListenerList != null && mListenerList.size() > 0) {
                    SharedPreferences pref = getSharedPreferences("MyDataDocument", 0);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean(SHOWROOM, true);
                    editor.putString(SHOWROOM_CUSTOMER, mShowroomCustomer);
                    editor.putString(SHOWROOM_PWD, mShowroomPassword);
                    // commit writes synchronously, so isInShowroom and the credential restore in
                    // downloadCovers see the new values at once.
                    editor.commit();

                    for (CoverTasksListener listener : mListenerList) {
                        listener.onShowroomDownloadFinished(coverItemList);
                    }
                }
            }
            isDownloading = false;
        }

        @Override
        public void onCallAborted(String urlString, boolean cancelled, int statusCode, String errorMessage) {
            mAuthRetry.put(AUTH_RETRY_SHOWROOM_TAG, 0);
            if (cancelled) {
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onShowroomDownloadAborted(true);
                    }
                }
                Log.d(LOG_TAG, "XML download cancelled");
            } else {
                Log.d(LOG_TAG, "XML download aborted " + errorMessage);
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onShowroomDownloadAborted(false);
                    }
                }
                isDownloading = false;
            }
        }

        @Override
        public void onCallNeedsToBeSentAgain(String urlString) {
            int counter = mAuthRetry.get(AUTH_RETRY_SHOWROOM_TAG) == null ? 0 : mAuthRetry.get(AUTH_RETRY_SHOWROOM_TAG);
            if (counter < 3) {
                mAuthRetry.put(AUTH_RETRY_SHOWROOM_TAG, counter + 1);
                // A re-send restarts at page 0 with length 15 and no search text, whatever the
                // first request asked for. It goes through downloadShowroomCovers, so the list
                // size is fetched again and mCoverDownloader is replaced.
                downloadShowroomCovers(mShowroomCustomer, mShowroomPassword, 0, 15, null);
            } else {
                onCallAborted(urlString, true, 0, getString(R.string.internet_error));
            }
        }
    }

    /**
     * Handles branded listings. Both home-page time events are stopped and removed on every finish
     * or abort, so the next download starts new ones.
     */
    private class BrandedCategoryCoversDownloadListener implements AbstractGenericAPICall.GenericApiCallListener<CoverDownloadApiCall.CoverDownloadResponse> {

         @Override
         public void onCallFinished(String urlString, CoverDownloadApiCall.CoverDownloadResponse response, int statusCode) {
            Log.d(LOG_TAG, "Branded XML download completed");
            mAuthRetry.put(AUTH_RETRY_BRANDED_COVERS_TAG, 0);
            CoverItemList coverItemList = response.getCoverItemList();

            if (coverItemList == null || coverItemList.getCoverItems().size() == 0) {
                // For an empty result the stop calls pass true, as in onCallAborted. A successful
                // result passes false.
                mTrackingManager.stopTimeTrakingEvent(mTimeTrackEventsHolder.get(TrackingManager.TrackingEventResponseTime.PAGE_HOME_COVERFLOW), true);
                mTrackingManager.stopTimeTrakingEvent(mTimeTrackEventsHolder.get(TrackingManager.TrackingEventResponseTime.PAGE_HOME_LIST), true);
                mTimeTrackEventsHolder.remove(TrackingManager.TrackingEventResponseTime.PAGE_HOME_COVERFLOW);
                mTimeTrackEventsHolder.remove(TrackingManager.TrackingEventResponseTime.PAGE_HOME_LIST);
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onBrandedCoversDownloadAborted(false);
                    }
                }
            } else {
                setPurchasedCovers(coverItemList);
                // Branded listings skip the showroom step, since downloadCovers never takes the
                // showroom path in branded apps.
                coverItemList = modifiyCovers(coverItemList);

                mTrackingManager.stopTimeTrakingEvent(mTimeTrackEventsHolder.get(TrackingManager.TrackingEventResponseTime.PAGE_HOME_COVERFLOW), false);
                mTrackingManager.stopTimeTrakingEvent(mTimeTrackEventsHolder.get(TrackingManager.TrackingEventResponseTime.PAGE_HOME_LIST), false);
                mTimeTrackEventsHolder.remove(TrackingManager.TrackingEventResponseTime.PAGE_HOME_COVERFLOW);
                mTimeTrackEventsHolder.remove(TrackingManager.TrackingEventResponseTime.PAGE_HOME_LIST);
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onBrandedCoversDownloadFinished(coverItemList);
                    }
                }
            }
            isDownloading = false;
        }

        @Override
        public void onCallAborted(String urlString, boolean cancelled, int statusCode, String errorMessage) {
            // Tracking is stopped for cancelled aborts too, before the cancelled branch is chosen.
            mAuthRetry.put(AUTH_RETRY_BRANDED_COVERS_TAG, 0);
            mTrackingManager.stopTimeTrakingEvent(mTimeTrackEventsHolder.get(TrackingManager.TrackingEventResponseTime.PAGE_HOME_COVERFLOW), true);
            mTrackingManager.stopTimeTrakingEvent(mTimeTrackEventsHolder.get(TrackingManager.TrackingEventResponseTime.PAGE_HOME_LIST), true);
            mTimeTrackEventsHolder.remove(TrackingManager.TrackingEventResponseTime.PAGE_HOME_COVERFLOW);
            mTimeTrackEventsHolder.remove(TrackingManager.TrackingEventResponseTime.PAGE_HOME_LIST);
            if (cancelled) {
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onBrandedCoversDownloadAborted(true);
                    }
                }
                Log.d(LOG_TAG, "XML download cancelled");
            } else {
                Log.d(LOG_TAG, "XML download aborted " + errorMessage);
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onBrandedCoversDownloadAborted(false);
                    }
                }
                isDownloading = false;
            }
        }

        @Override
        public void onCallNeedsToBeSentAgain(String urlString) {
            // Same scheme as the other callbacks: at most three re-sends built from the URL, then
            // a cancelled abort with the internet error text.
            int counter = mAuthRetry.get(AUTH_RETRY_BRANDED_COVERS_TAG) == null ? 0 : mAuthRetry.get(AUTH_RETRY_BRANDED_COVERS_TAG);
            if (counter < 3) {
                mAuthRetry.put(AUTH_RETRY_BRANDED_COVERS_TAG, counter + 1);
                CoverDownloadBrandedApiCall coverDownload = new CoverDownloadBrandedApiCall(CoverTasksService.this, urlString);
                coverDownload.setListener(new BrandedCategoryCoversDownloadListener());
                coverDownload.executeOnThreadPool();
            } else {
                onCallAborted(urlString, true, 0, getString(R.string.internet_error));
            }
        }
    }

    /**
     * Holds the category id so that every finish or abort reports which category it belongs to,
     * and so a re-send keeps it.
     */
    private class CategoryCoversDownloadListener implements AbstractGenericAPICall.GenericApiCallListener<CoverDownloadApiCall.CoverDownloadResponse> {
         private final int mCategoryID;

        public CategoryCoversDownloadListener(int categoryID) {
            super();
            mCategoryID = categoryID;
        }

         @Override
         public void onCallFinished(String urlString, CoverDownloadApiCall.CoverDownloadResponse response, int statusCode) {
            Log.d(LOG_TAG, "Category XML download completed");
            mAuthRetry.put(AUTH_RETRY_CATEGORY_COVERS_TAG, 0);
            CoverItemList coverItemList = response.getCoverItemList();

            // An empty category is reported as a non-cancelled abort with its id, and both time
            // events are stopped with true.
            if (coverItemList == null || coverItemList.getCoverItems().size() == 0) {
                mTrackingManager.stopTimeTrakingEvent(mTimeTrackEventsHolder.get(TrackingManager.TrackingEventResponseTime.PAGE_HOME_COVERFLOW), true);
                mTrackingManager.stopTimeTrakingEvent(mTimeTrackEventsHolder.get(TrackingManager.TrackingEventResponseTime.PAGE_HOME_LIST), true);
                mTimeTrackEventsHolder.remove(TrackingManager.TrackingEventResponseTime.PAGE_HOME_COVERFLOW);
                mTimeTrackEventsHolder.remove(TrackingManager.TrackingEventResponseTime.PAGE_HOME_LIST);
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onCategoryCoversDownloadAborted(false, mCategoryID);
                    }
                }
            } else {

                // Purchases are applied before the payment provider. This path has no showroom
                // step, because showroom mode sends requests elsewhere in downloadCovers.
                setPurchasedCovers(coverItemList);
                coverItemList = modifiyCovers(coverItemList);

                mTrackingManager.stopTimeTrakingEvent(mTimeTrackEventsHolder.get(TrackingManager.TrackingEventResponseTime.PAGE_HOME_COVERFLOW), false);
                mTrackingManager.stopTimeTrakingEvent(mTimeTrackEventsHolder.get(TrackingManager.TrackingEventResponseTime.PAGE_HOME_LIST), false);
                mTimeTrackEventsHolder.remove(TrackingManager.TrackingEventResponseTime.PAGE_HOME_COVERFLOW);
                mTimeTrackEventsHolder.remove(TrackingManager.TrackingEventResponseTime.PAGE_HOME_LIST);
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onCategoryCoversDownloadFinished(mCategoryID, coverItemList);
                    }
                }
            }
            isDownloading = false;
        }

        @Override
        public void onCallAborted(String urlString, boolean cancelled, int statusCode, String errorMessage) {
            mAuthRetry.put(AUTH_RETRY_CATEGORY_COVERS_TAG, 0);
            // Both time events are stopped and removed on any abort, cancelled or not.
            mTrackingManager.stopTimeTrakingEvent(mTimeTrackEventsHolder.get(TrackingManager.TrackingEventResponseTime.PAGE_HOME_COVERFLOW), true);
            mTrackingManager.stopTimeTrakingEvent(mTimeTrackEventsHolder.get(TrackingManager.TrackingEventResponseTime.PAGE_HOME_LIST), true);
            mTimeTrackEventsHolder.remove(TrackingManager.TrackingEventResponseTime.PAGE_HOME_COVERFLOW);
            mTimeTrackEventsHolder.remove(TrackingManager.TrackingEventResponseTime.PAGE_HOME_LIST);
            if (cancelled) {
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onCategoryCoversDownloadAborted(true, mCategoryID);
                    }
                }
                Log.d(LOG_TAG, "XML download cancelled");
            } else {
                Log.d(LOG_TAG, "XML download aborted " + errorMessage);
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onCategoryCoversDownloadAborted(false, mCategoryID);
                    }
                }
                isDownloading = false;
            }
        }

        @Override
        public void onCallNeedsToBeSentAgain(String urlString) {
            // Counts 0 to 2 allow one re-send each. The new call gets a new callback with the same
            // category id.
            int counter = mAuthRetry.get(AUTH_RETRY_CATEGORY_COVERS_TAG) == null ? 0 : mAuthRetry.get(AUTH_RETRY_CATEGORY_COVERS_TAG);
            if (counter < 3) {
                mAuthRetry.put(AUTH_RETRY_CATEGORY_COVERS_TAG, counter + 1);
                CoverDownloadApiCall coverDownload = new CoverDownloadApiCall(CoverTasksService.this, urlString);
                coverDownload.setListener(new CategoryCoversDownloadListener(mCategoryID));
                coverDownload.executeOnThreadPool();
            } else {
                onCallAborted(urlString, true, 0, getString(R.string.internet_error));
            }
        }
    }

    /**
     * Handles previous-issue listings. It applies the same flag steps as cover info but passes the
     * whole list on.
     */
    private class PreviousIssuesCoversDownloadListener implements AbstractGenericAPICall.GenericApiCallListener<CoverDownloadApiCall.CoverDownloadResponse> {

        @Override
        public void onCallFinished(String urlString, CoverDownloadApiCall.CoverDownloadResponse response, int statusCode) {
            Log.d(LOG_TAG, "Previous issues XML download completed");
            mAuthRetry.put(AUTH_RETRY_PREVIOUS_ISSUES_TAG, 0);
            CoverItemList coverItemList = response.getCoverItemList();
            // A null or empty list is reported as a non-cancelled abort.
            if (coverItemList == null || coverItemList.getCoverItems().size() == 0) {
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onPreviousIssuesDownloadAborted(false);
                    }
                }
            } else {
                setPurchasedCovers(coverItemList);

                if (CoverTasksService.this.isInShowroom()) {
                    convertToFreeMagazines(coverItemList);
                }
                coverItemList = modifiyCovers(coverItemList);

                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onPreviousIssuesDownloadFinished(coverItemList);
                    }
                }
            }
            // Cleared here even though downloadPreviousIssuesCovers does not set the flag.
            isDownloading = false;
        }

        @Override
        public void onCallAborted(String urlString, boolean cancelled, int statusCode, String errorMessage) {
            mAuthRetry.put(AUTH_RETRY_PREVIOUS_ISSUES_TAG, 0);
            if (cancelled) {
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onPreviousIssuesDownloadAborted(true);
                    }
                }
                Log.d(LOG_TAG, "XML download cancelled");
            } else {
                Log.d(LOG_TAG, "XML download aborted " + errorMessage);
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onPreviousIssuesDownloadAborted(false);
                    }
                }
                isDownloading = false;
            }
        }

        @Override
        public void onCallNeedsToBeSentAgain(String urlString) {
            // Up to three re-sends rebuild the call from the URL. After that it aborts with
            // cancelled true.
            int counter = mAuthRetry.get(AUTH_RETRY_PREVIOUS_ISSUES_TAG) == null ? 0 : mAuthRetry.get(AUTH_RETRY_PREVIOUS_ISSUES_TAG);
            if (counter < 3) {
                mAuthRetry.put(AUTH_RETRY_PREVIOUS_ISSUES_TAG, counter + 1);
                CoverDownloadPreviousIssuesApiCall coverDownload = new CoverDownloadPreviousIssuesApiCall(CoverTasksService.this, urlString);
                coverDownload.setListener(new PreviousIssuesCoversDownloadListener());
                coverDownload.executeOnThreadPool();
            } else {
                onCallAborted(urlString, true, 0, getString(R.string.internet_error));
            }
        }
    }

    /**
     * Passes the root category list on. A null or empty list counts as a non-cancelled abort.
     */
    private class RootCategoriesDownloadListener implements AbstractGenericAPICall.GenericApiCallListener<RootCategoryDownloadApiCall.RootCategoryDownloadResponse> {
        @Override
        public void onCallFinished(String urlString, RootCategoryDownloadApiCall.RootCategoryDownloadResponse response, int statusCode) {
            Log.d(LOG_TAG, "Category XML downloaded");
            mAuthRetry.put(AUTH_RETRY_ROOT_CATEGORY_TAG, 0);
            List<CategoryItem> categoryItemList = response.getRootCategoriesList();

            if (categoryItemList == null || categoryItemList.size() <= 0) {
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onRootCategoryDownloadAborted(false);
                    }
                }
            } else {
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onRootCategoryDownloadFinished(categoryItemList);
                    }
                }
            }
            isDownloading = false;
        }

        @Override
        public void onCallAborted(String urlString, boolean cancelled, int statusCode, String errorMessage) {
            // The counter is reset on every abort, so a later root category request gets three
            // re-sends again.
            mAuthRetry.put(AUTH_RETRY_ROOT_CATEGORY_TAG, 0);
            if (cancelled) {
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onRootCategoryDownloadAborted(true);
                    }
                }
                Log.d(LOG_TAG, "Category download cancelled");
            } else {
                Log.d(LOG_TAG, "Category download aborted " + errorMessage);
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onRootCategoryDownloadAborted(false);
                    }
                }
                isDownloading = false;
            }
        }

        @Override
        public void onCallNeedsToBeSentAgain(String urlString) {
            int counter = mAuthRetry.get(AUTH_RETRY_ROOT_CATEGORY_TAG) == null ? 0 : mAuthRetry.get(AUTH_RETRY_ROOT_CATEGORY_TAG);
            if (counter < 3) {
                mAuthRetry.put(AUTH_RETRY_ROOT_CATEGORY_TAG, counter + 1);
                // The re-send builds a fresh call without the URL and does not store it in
                // mCategoryDownloader, so onDestroy cancels only the first call.
                RootCategoryDownloadApiCall rootCategoryDownload = new RootCategoryDownloadApiCall(CoverTasksService.this);
                rootCategoryDownload.setListener(new RootCategoriesDownloadListener());
                rootCategoryDownload.executeOnThreadPool();
            } else {
                onCallAborted(urlString, true, 0, getString(R.string.internet_error));
            }
        }
    }
}
