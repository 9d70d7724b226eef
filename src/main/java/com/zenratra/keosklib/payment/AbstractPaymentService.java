/*
 * Runs payment requests for the app as an abstract Android Service: clients start it with action
 * intents, handleCommand reads the extras on the calling thread and posts the work to a background
 * HandlerThread, and subclasses carry each request to a payment provider through the abstract
 * hooks. Subclasses report back through the protected on...Received/Finished callbacks, which turn
 * results into local broadcasts. Magazine IDs are written to SharedPreferences under productID
 * plus a suffix before a provider request and read back when the answer arrives. A successful new
 * purchase is verified by a server call and stored in the database, and most flows end with
 * synchronizePurchases, which replaces the local purchase list with the server's list.
 */
package com.zenratra.keosklib.payment;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.appid.AttachAppIDApiCall;
import com.zenratra.keosklib.serverapi.appid.DetachAppIDApiCall;
import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.serverapi.payment.GetPurchasesApiCall;
import com.zenratra.keosklib.serverapi.payment.ProductVerificationApiCall;
import com.zenratra.keosklib.statistics.Statistics;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Log;

import database.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses implement the provider hooks and must answer each one through the matching protected
 * callback, because client broadcasts are only sent from those callbacks and from the server
 * listeners below.
 */
public abstract class AbstractPaymentService extends Service {

    private static final String LOG_TAG = AbstractPaymentService.class.getSimpleName();

    /**
     * File reserved for subclass data and exposed through getSharedPreferences(); it is kept apart
     * from the two files below so subclasses cannot overwrite their keys.
     */
    private static final String CONCRETE_SERVICE_SHARED_PREFERENCES_NAME = "ConcreteServicePaymentPersistentData";
    /**
     * Holds magazine IDs between startProductInformationFetching and onProductInformationReceived.
     */
    private static final String PRODUCT_INFO_SHARED_PREFERENCES_NAME = "ProductInfoPersistentData";
    /**
     * Holds magazine IDs between startPurchase and onPurchaseFinished.
     */
    private static final String PURCHASE_SHARED_PREFERENCES_NAME = "PurchasePersistentData";
    /**
     * Keys are built by appending a suffix to the product ID, so product "p1" is stored under
     * "p1MagazineIDSuffix" and "p1ExternalMagazineIDSuffix".
     */
    private static final String EXTERNAL_MAGAZINE_ID_SUFFIX = "ExternalMagazineIDSuffix";
    private static final String MAGAZINE_ID_SUFFIX = "MagazineIDSuffix";

    /**
     * The callbacks switch on this value; only onPurchaseFinished and
     * onPaymentSystemUserIDReceived handle FAILED and CANCELLED separately, and the rest send any
     * non-SUCCESS value to their default branch.
     */
    protected enum ResponseStatus {
        SUCCESS,
        FAILED,
        CANCELLED
    }

    /**
     * Static and Serializable, so lists of these can move between threads and API calls. The
     * receipt and signature are passed to ProductVerificationApiCall, and the receipt is also
     * stored with the purchase.
     */
    public static class ProductVerificationInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        public String productID = null;
        public String receipt = null;
        public String signature = null;
        public String userID = null;

        public ProductVerificationInfo(String productID, String receipt, String signature, String userID) {
            this.productID = productID;
            this.receipt = receipt;
            this.signature = signature;
            this.userID = userID;
        }

        public String toString() {
            return "productID: " + productID + "; receipt: " + receipt + "; signature: " + signature + "; user id:" + userID;
        }
    }

    /**
     * Non-static inner class, so an instance can only be created through an enclosing service
     * instance such as a subclass. The price is kept as the provider's string and later turned
     * into a number for tracking by TrackingManager.priceStringToLong.
     */
    public class ProductInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        public String productID = null;
        public String price = null;

        public ProductInfo(String productID, String price) {
            this.productID = productID;
            this.price = price;
        }

        public String toString() {
            return "productID: " + productID + "; price: " + price;
        }
    }

    /**
     * Pairs a valid product with the magazine IDs recovered from the product-info preferences; an
     * ArrayList of these is sent as the PRODUCT_INFOS_RETRIEVED extra.
     */
    public class ProductInfoResult implements Serializable {
        private static final long serialVersionUID = 1L;

        public ProductInfo productInfo = null;
        public String magazineID = null;
        public String externalMagazineID = null;

        public ProductInfoResult(String magazineID, String externalMagazineID, ProductInfo productInfo) {
            this.magazineID = magazineID;
            this.externalMagazineID = externalMagazineID;
            this.productInfo = productInfo;
        }

        public String toString() {
            return "magazineID: " + magazineID + "; external magID: " + externalMagazineID + "; product info: " + productInfo.toString();
        }
    }

    /**
     * Static request item that arrives as a serialized ArrayList extra of GET_PRODUCT_INFO; its
     * magazine IDs are saved per product ID before the provider is queried.
     */
    public static class ProductInfoQuery implements Serializable {
        private static final long serialVersionUID = 1L;

        public String magazineID = null;
        public String externalMagazineID = null;
        public String productID = null;
        public Constants.PurchaseType purchaseType = null;

        public ProductInfoQuery(String magazineID, String externalMagazineID, String productID, Constants.PurchaseType purchaseType) {
            this.productID = productID;
            this.magazineID = magazineID;
            this.externalMagazineID = externalMagazineID;
            this.purchaseType = purchaseType;
        }

        public String toString() {
            return "productID: " + productID + "; magazineID: " + magazineID + "; external magID: " + externalMagazineID + "; purchase type: " + purchaseType;
        }
    }

    /**
     * Bound to the HandlerThread started in onCreate, so every command is handled in order, one at
     * a time, off the main thread.
     */
    private Handler mBackgroundTasksHandler;
    /**
     * Built with the no-argument Handler constructor in onCreate, so it posts to the looper of the
     * thread that created the service; GetPurchasesListener uses it to apply database updates
     * there rather than on the API call's pool thread.
     */
    private Handler mServiceThreadHandler;
    private PaymentServiceBinder mBinder;

    /**
     * Filled only by onProductInformationReceived and cleared at the start of each call, so it
     * holds only the prices from the latest product query.
     */
    private HashMap<String, String> mProductPriceForProductId;
    /**
     * These three maps are cleared on every START_PURCHASE, so at most one product ID, the latest
     * one, has an entry; ProductVerificationListener reads them for tracking.
     */
    private HashMap<String, String> mMagazineTitleForProductId;
    private HashMap<String, String> mSubscriptionIdForProductId;
    private HashMap<String, String> mOwnerIdForProductId;

    /**
     * Values come from TrackingManager.startTimeTrackingEvent and are passed back to
     * stopTimeTrakingEvent. Purchases are keyed by magazine ID and restores by the BUTTON_RESTORE
     * response-time string.
     */
    private HashMap<String, String> mTimeTrackEventsHolder;

    /**
     * Set to true after an attach or detach call for that ID is started, and removed in every
     * listener callback of that call; while set, onPaymentSystemUserIDReceived does not start
     * another call for the ID and only broadcasts.
     */
    private HashMap<String, Boolean> mPaymentUserIDAppIDRequestInProgress; //keyed by payment user IDs

    private SharedPreferences mConcreteServiceSharedPreferences;
    private SharedPreferences mSharedPreferencesForProductInfo;
    private SharedPreferences mSharedPreferencesForPurchase;

    @Override
    public void onCreate() {
        // All maps, handlers and preference files are created before onCreateHook, so a subclass
        // can use any getter from its hook.
        super.onCreate();
        mProductPriceForProductId = new HashMap<>();
        mMagazineTitleForProductId = new HashMap<>();
        mSubscriptionIdForProductId = new HashMap<>();
        mOwnerIdForProductId = new HashMap<>();
        mTimeTrackEventsHolder = new HashMap<>();

        mBinder = new PaymentServiceBinder();

        // The thread must be started before getLooper(), which returns null for a thread that is
        // not running and otherwise waits until the looper exists.
        HandlerThread backgroundHandlerThread = new HandlerThread("PaymentServiceHandlerThread", Process.THREAD_PRIORITY_DEFAULT);
        backgroundHandlerThread.start();

        mBackgroundTasksHandler = new Handler(backgroundHandlerThread.getLooper());
        mServiceThreadHandler = new Handler();

        mSharedPreferencesForProductInfo = getSharedPreferences(PRODUCT_INFO_SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        mSharedPreferencesForPurchase = getSharedPreferences(PURCHASE_SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        mConcreteServiceSharedPreferences = getSharedPreferences(CONCRETE_SERVICE_SHARED_PREFERENCES_NAME, MODE_PRIVATE);

        // Initialises the AppConfig singleton with the application context; the verification paths
        // later call the no-argument getInstance() to read the payment provider.
        AppConfig.getInstance(getApplicationContext());

        mPaymentUserIDAppIDRequestInProgress = new HashMap<>();

        // Runs last so the subclass sees a fully initialised base service.
        onCreateHook();
    }

    protected abstract void onCreateHook();

    protected Handler getBackgroundTaskHandler() {
        return mBackgroundTasksHandler;
    }

    protected synchronized Handler getServiceThreadHandler() {
        return mServiceThreadHandler;
    }

    /**
     * Returns the subclass's own preference file, not the product-info or purchase files.
     */
    protected synchronized SharedPreferences getSharedPreferences() {
        return mConcreteServiceSharedPreferences;
    }

    /**
     * Local binder that hands out the service object itself, so it works only for clients in the
     * same process.
     */
    public class PaymentServiceBinder extends Binder {

        public AbstractPaymentService getService() {
            return AbstractPaymentService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not restart a killed service with a null intent,
        // so handleCommand can read the action directly.
        handleCommand(intent, startId);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Called after super.onDestroy(), so subclasses release their provider resources last.
        onDestroyHook();
    }

    protected abstract void onDestroyHook();

    /**
     * Result goes to onPaymentSystemUserIDReceived.
     */
    protected abstract void getPaymentUserID();

    /**
     * Result goes to onBillingSupportedFinished.
     */
    protected abstract void checkBillingSupported();

    /**
     * Called by the private overload after the magazine IDs are saved; the outcome goes to
     * onPurchaseIntentReceived and then onPurchaseFinished.
     */
    protected abstract void startPurchase(String productID, Constants.PurchaseType purchaseType);

    /**
     * Result goes to onRestoreFinished.
     */
    protected abstract void restorePurchases();

    /**
     * Called after the queries' magazine IDs are saved; the result goes to
     * onProductInformationReceived.
     */
    protected abstract void getProductInformation(ArrayList<ProductInfoQuery> productInfoQueries);

    /**
     * Gets the request code, result code and data Intent that a client passed back with
     * HANDLE_PURCHASE_INTENT_RESULT.
     */
    protected abstract void handlePurchasIntentResult(int requestCode, int resultCode, Intent data);

    /**
     * Sends STARTED at once. The FINISHED intent is handed to the listener, which sends it exactly
     * once when the call finishes, is aborted or runs out of retries. Zero is the starting retry
     * count.
     */
    private void synchronizePurchases() {
        Intent startedBroadcast = new Intent(Constants.PaymentResponseActions.SYNCHRONIZE_PURCHASES_STARTED.getActionString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(startedBroadcast);
        Intent broadcast = new Intent(Constants.PaymentResponseActions.SYNCHRONIZE_PURCHASES_FINISHED.getActionString());
        GetPurchasesApiCall getPurchases = new GetPurchasesApiCall(this, 0);
        getPurchases.setGetPurchasesApiCallListener(new GetPurchasesListener(broadcast));
        getPurchases.executeOnThreadPool(new Void[0]);
    }

    private void startProductInformationFetching(ArrayList<ProductInfoQuery> productInfoQueries) {
        for (ProductInfoQuery productInfoQuery : productInfoQueries) {
            // commit() writes synchronously, so the IDs are stored before the provider can answer.
            // If two queries share a product ID, the later query's IDs win.
            mSharedPreferencesForProductInfo.edit().putString(productInfoQuery.productID + MAGAZINE_ID_SUFFIX, productInfoQuery.magazineID).commit();
            mSharedPreferencesForProductInfo.edit().putString(productInfoQuery.productID + EXTERNAL_MAGAZINE_ID_SUFFIX, productInfoQuery.externalMagazineID).commit();
        }
        getProductInformation(productInfoQueries);
    }

    /**
     * Same save-then-delegate pattern as startProductInformationFetching, but into the purchase
     * file, which onPurchaseFinished reads and then clears.
     */
    private void startPurchase(String magazineID, String externalMagazineID, String productID, Constants.PurchaseType purchaseType) {
        mSharedPreferencesForPurchase.edit().putString(productID + MAGAZINE_ID_SUFFIX, magazineID).commit();
        mSharedPreferencesForPurchase.edit().putString(productID + EXTERNAL_MAGAZINE_ID_SUFFIX, externalMagazineID).commit();
        startPurchase(productID, purchaseType);
    }

    /**
     * Maps provider results back to magazines. For each valid product the saved IDs are read and
     * then removed, so each saved entry is used once; a product answered twice gets
     * "MAGAZINE_ID_NOT_FOUND" the second time. Entries for invalid product IDs are not removed
     * here.
     */
    protected void onProductInformationReceived(ArrayList<ProductInfo> validProducts, HashSet<String> invalidProductIDs, ResponseStatus status, String errorMessage) {
        Intent broadcast = new Intent(Constants.PaymentResponseActions.PRODUCT_INFOS_RETRIEVED.getActionString());

        // Cleared before the switch, so after a failed query no prices are left for the
        // verification listener's tracking.
        mProductPriceForProductId.clear();

        switch (status) {
            case SUCCESS:
                Log.i(LOG_TAG, "product info received:");

                Log.i(LOG_TAG, "    valid products:");
                for (ProductInfo vp : validProducts) {
                    Log.i(LOG_TAG, "    " + vp.toString());
                }

                Log.i(LOG_TAG, "    invalid products:");
                for (String ip : invalidProductIDs) {
                    Log.i(LOG_TAG, "    " + ip);
                }

                ArrayList<ProductInfoResult> results = new ArrayList<ProductInfoResult>();
                for (ProductInfo productInfo : validProducts) {
                    String magID = mSharedPreferencesForProductInfo.getString(productInfo.productID + MAGAZINE_ID_SUFFIX, null);
                    String externalMagID = mSharedPreferencesForProductInfo.getString(productInfo.productID + EXTERNAL_MAGAZINE_ID_SUFFIX, null);
                    mSharedPreferencesForProductInfo.edit().remove(productInfo.productID + MAGAZINE_ID_SUFFIX).commit();
                    mSharedPreferencesForProductInfo.edit().remove(productInfo.productID + EXTERNAL_MAGAZINE_ID_SUFFIX).commit();
                    // Example: query ("m1", "e1", "p1") stored "p1MagazineIDSuffix" = "m1", so the
                    // result for p1 gets magazineID "m1"; with no stored entry both IDs become the
                    // placeholder string.
                    magID = magID != null ? magID : "MAGAZINE_ID_NOT_FOUND";
                    externalMagID = externalMagID != null ? externalMagID : "MAGAZINE_ID_NOT_FOUND";
                    ProductInfoResult result = new ProductInfoResult(magID, externalMagID, productInfo);
                    mProductPriceForProductId.put(productInfo.productID, productInfo.price);

                    results.add(result);
                }

                broadcast.putExtra(Constants.ProductInfoExtras.PRODUCT_INFO_RESULTS_ARRAYLIST.getExtraString(), results);
                broadcast.putExtra(Constants.ProductInfoExtras.INVALID_PRODUCTS_SET.getExtraString(), invalidProductIDs);
                break;

            // Covers FAILED and CANCELLED alike: only the error message is attached, with no
            // result list.
            default:
                Log.i(LOG_TAG, "failed to get product infos: " + errorMessage);
                broadcast.putExtra(Constants.ProductInfoExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), errorMessage);
                break;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Passes the provider's PendingIntent and request code to clients; handleCommand's
     * HANDLE_PURCHASE_INTENT_RESULT branch later hands the outcome to handlePurchasIntentResult.
     */
    protected void onPurchaseIntentReceived(PendingIntent pendingIntent, int requestCode) {
        Log.i(LOG_TAG, "purchase intent received");

        Intent broadcast = new Intent(Constants.PaymentResponseActions.PURCHASE_INTENT_RECEIVED.getActionString());
        broadcast.putExtra(Constants.PurchaseIntentReceivedExtras.PURCHASE_INTENT.getExtraString(), pendingIntent);
        broadcast.putExtra(Constants.PurchaseIntentReceivedExtras.REQUEST_CODE.getExtraString(), requestCode);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * On SUCCESS productVerificationInfo is dereferenced, so it must be non-null there. A new
     * purchase is sent to the server for verification and its PURCHASE_FINISHED broadcast is sent
     * later by ProductVerificationListener. An already-owned product is broadcast at once and
     * followed by a restore.
     */
    protected void onPurchaseFinished(ProductVerificationInfo productVerificationInfo, boolean alreadyBoughtError, ResponseStatus status, String errorMessage) {
        Log.i(LOG_TAG, "purchase finished: " + productVerificationInfo + "; alreadyBought: " + alreadyBoughtError + "; status: " + status.toString() + "; errorMessage: " + errorMessage);
        Intent broadcast = new Intent(Constants.PaymentResponseActions.PURCHASE_FINISHED.getActionString());
        String magID = null;
        String externalMagID = null;
        if (productVerificationInfo != null) {
            magID = mSharedPreferencesForPurchase.getString(productVerificationInfo.productID + MAGAZINE_ID_SUFFIX, null);
            externalMagID = mSharedPreferencesForPurchase.getString(productVerificationInfo.productID + EXTERNAL_MAGAZINE_ID_SUFFIX, null);
        }
        // The placeholder is also the key used to look up the time-tracking event below, so with
        // no saved ID that lookup uses the placeholder string.
        magID = magID != null ? magID : "MAGAZINE_ID_NOT_FOUND";
        externalMagID = externalMagID != null ? externalMagID : "MAGAZINE_ID_NOT_FOUND";

        switch (status) {
            case SUCCESS:
                broadcast.putExtra(Constants.PurchaseFinishedExtras.PRODUCT_ID.getExtraString(), productVerificationInfo.productID);
                broadcast.putExtra(Constants.PurchaseFinishedExtras.MAGAZINE_ID.getExtraString(), magID);
                if (!alreadyBoughtError) {
                    // Starts with retry count 0 and isRestore false; the external magazine ID is
                    // passed to the server.
                    ProductVerificationApiCall verify = new ProductVerificationApiCall(this, productVerificationInfo, AppConfig.getInstance().getPaymentProvider(), externalMagID, false, 0);
                    // The listener keeps this same intent and adds the verification outcome to it
                    // before sending.
                    verify.setProductVerificationApiCallListener(new ProductVerificationListener(broadcast, productVerificationInfo, magID));
                    verify.executeOnThreadPool(new Void[0]);
                } else {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
                    // An already-owned product is reported as success without server verification,
                    // then a restore is requested so the purchases get verified through
                    // onRestoreFinished.
                    PaymentDispatcher.restorePurchases(getApplicationContext());
                }
                break;
            case FAILED:
                broadcast.putExtra(Constants.PurchaseFinishedExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), errorMessage);
                broadcast.putExtra(Constants.PurchaseFinishedExtras.ALREADY_BOUGHT.getExtraString(), alreadyBoughtError);
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
                break;
            case CANCELLED:
                broadcast.putExtra(Constants.PurchaseFinishedExtras.PURCHASE_CANCELLED.getExtraString(), true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
                break;
        }

        // Runs for every status and stops the event started for this magazine ID at
        // START_PURCHASE; the map entry is removed only when verification finishes.
        TrackingManager.getInstance().stopTimeTrakingEvent(mTimeTrackEventsHolder.get(magID), true);

        // Cleanup runs after the switch; the verification listener already holds magID through its
        // constructor, so removing the entries here does not affect it.
        if (productVerificationInfo != null) {
            mSharedPreferencesForPurchase.edit().remove(productVerificationInfo.productID + MAGAZINE_ID_SUFFIX).commit();
            mSharedPreferencesForPurchase.edit().remove(productVerificationInfo.productID + EXTERNAL_MAGAZINE_ID_SUFFIX).commit();
        }
    }

    /**
     * On SUCCESS the restored purchases are verified with the server before RESTORE_FINISHED is
     * sent, and a purchase sync follows. On any other status the broadcast goes out at once with
     * the error and no sync.
     */
    protected void onRestoreFinished(final ArrayList<ProductVerificationInfo> productVerificationInfos, ResponseStatus status, String errorMessage) {
        Log.i(LOG_TAG, "restore finished: status: " + status.toString() + "; errorMessage: " + errorMessage);
        final Intent broadcast = new Intent(Constants.PaymentResponseActions.RESTORE_FINISHED.getActionString());
        switch (status) {
            case SUCCESS:
                TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_RESTORE_RESTORE_PURCHASES_SUCCESS, null, 0L);
                // Stopped with false on success and with true in the failure branch, and removed
                // from the map only here.
                TrackingManager.getInstance().stopTimeTrakingEvent(mTimeTrackEventsHolder.get(TrackingManager.TrackingEventResponseTime.BUTTON_RESTORE.getTrackingEventResponseTime()), false);
                mTimeTrackEventsHolder.remove(TrackingManager.TrackingEventResponseTime.BUTTON_RESTORE.getTrackingEventResponseTime());
                Log.i(LOG_TAG, "    verification infos:");
                for (ProductVerificationInfo pi : productVerificationInfos) {
                    Log.i(LOG_TAG, "    " + pi.toString());
                }
                boolean hasPurchases = false;
                // Example: an empty restore list gives HAS_PURCHASES false, while the empty list
                // is still passed to VerifyProducts.
                if (productVerificationInfos.size() > 0) {
                    hasPurchases = true;
                }
                broadcast.putExtra(Constants.RestoreFinishedExtras.HAS_PURCHASES.getExtraString(), hasPurchases);

                // isRestore is true and no external magazine ID is passed, unlike the
                // single-purchase path.
                VerifyProducts productsVerifier = new VerifyProducts(this, productVerificationInfos, AppConfig.getInstance().getPaymentProvider(), null, true);
                productsVerifier.setListener(new VerifyProducts.VerifyProductsListener() {

                    @Override
                    public void onProductVerificationFinished(ArrayList<ProductVerificationInfo> verifiedProductVerificationInfos,
                                                              ArrayList<ProductVerificationInfo> notVerifiedProductVerificationInfos) {
                        try {
                            Log.i(LOG_TAG, "product verification finished: verified products: " + verifiedProductVerificationInfos.toString() + "; unverified products: " + notVerifiedProductVerificationInfos.toString());
                            // HAS_PURCHASES keeps its value; the error extra is added when even
                            // one product failed verification.
                            if (notVerifiedProductVerificationInfos.size() != 0) {
                                broadcast.putExtra(Constants.RestoreFinishedExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), "There were unverified products");
                            }
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "product verification finished, but exception was thrown: " + e.getLocalizedMessage());
                        } finally {
                            // Runs even if logging throws, so clients always get RESTORE_FINISHED
                            // and the server list is always synced afterwards.
                            LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(broadcast);
                            synchronizePurchases();
                        }
                    }
                });
                // verify() starts the work and the method returns; RESTORE_FINISHED is sent later
                // by the listener.
                productsVerifier.verify();
                break;
            default:
                broadcast.putExtra(Constants.RestoreFinishedExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), errorMessage);
                TrackingManager.getInstance().stopTimeTrakingEvent(mTimeTrackEventsHolder.get(TrackingManager.TrackingEventResponseTime.BUTTON_RESTORE.getTrackingEventResponseTime()), true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
                break;
        }
    }

    /**
     * SUPPORTED_BOOLEAN is set only on SUCCESS, so clients can tell a real "not supported" answer
     * from a failed check by which extra is present.
     */
    protected void onBillingSupportedFinished(boolean supported, ResponseStatus status, String errorMessage) {
        Log.i(LOG_TAG, "billing supported: " + supported + "; status: " + status.toString() + "; errorMessage: " + errorMessage);
        Intent broadcast = new Intent(Constants.PaymentResponseActions.BILLING_SUPPORTED_FINISHED.getActionString());
        switch (status) {
            case SUCCESS:
                broadcast.putExtra(Constants.BillingSupportedExtras.SUPPORTED_BOOLEAN.getExtraString(), Boolean.valueOf(supported));
                break;
            default:
                broadcast.putExtra(Constants.BillingSupportedExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), errorMessage);
                break;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Links the provider's user ID to a local user. If no call for this ID is pending and there is
     * an active user: a matching ID only broadcasts, a missing ID is stored, and a different ID
     * either attaches the app ID of a stored user who already has it or detaches this device to
     * get a new app ID. Example: active user has "A", provider returns "B", a stored user has "B",
     * so attach.
     */
    protected void onPaymentSystemUserIDReceived(final String paymentSystemUserID, ResponseStatus status, String errorMessage) {
        final Intent broadcast = new Intent(Constants.PaymentResponseActions.PAYMENT_SYSTEM_USER_ID_RECEIVED.getActionString());
        switch (status) {
            case SUCCESS:
                // Read from the database on the background thread that runs the subclass hooks.
                User currentActiveUser = DatabaseFacade.getActiveUser(null, this);
                broadcast.putExtra(Constants.PaymentSystemUserIDExtras.PAYMENT_SYSTEM_USER_ID.getExtraString(), paymentSystemUserID);

                // Null when no call was ever started for this ID.
                Boolean appIdRequestInProgress = mPaymentUserIDAppIDRequestInProgress.get(paymentSystemUserID);

                if ((appIdRequestInProgress == null || !appIdRequestInProgress) && currentActiveUser != null) {
                    String currentUsersPaymentUserId = currentActiveUser.getPaymentUserID();
                    if (currentUsersPaymentUserId == null || !currentUsersPaymentUserId.equals(paymentSystemUserID)) {
                        if (currentUsersPaymentUserId == null) {
                            // The active user has no payment ID yet, so it is simply assigned and
                            // purchases are synced for it.
                            DatabaseFacade.updateUser(null, this, currentActiveUser.getId(), null, null, null, null, paymentSystemUserID);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
                            synchronizePurchases();
                        } else {
                            // Looks for another stored user that already has the received payment
                            // ID.
                            final User otherExistingUser = DatabaseFacade.selectUser(null, this, 0L, null, null, paymentSystemUserID);
                            if (otherExistingUser != null) {
                                // Attaches the other user's app ID to this device's UUID; on
                                // success that user becomes the active user.
                                AttachAppIDApiCall attachCall = new AttachAppIDApiCall(this, Authentificator.getUUID(this), otherExistingUser.getAppID());

                                attachCall.setListener(new AbstractGenericAPICall.GenericApiCallListener<AttachAppIDApiCall.AttachAppIDResponse>() {

                                    @Override
                                    public void onCallFinished(String urlString, AttachAppIDApiCall.AttachAppIDResponse response, int statusCode) {
                                        try {
                                            if (response != null) {
                                                Log.i(LOG_TAG, "succeeded attaching app id:" + otherExistingUser.getAppID());
                                                // Switches the active user only when the server sent
                                                // a response.
                                                DatabaseFacade.setActiveUserID(AbstractPaymentService.this, otherExistingUser.getId());
                                            } else {
                                                Log.i(LOG_TAG, "failed attaching app id:" + otherExistingUser.getAppID() + "; message: response was null");
                                                broadcast.putExtra(Constants.PaymentSystemUserIDExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), "failed attaching app id; message: response was null");
                                            }
                                            // Cleared in every callback so a later ID notification
                                            // can start a new call.
                                            mPaymentUserIDAppIDRequestInProgress.remove(paymentSystemUserID);
                                        } catch (Exception e) {
                                            Log.e(LOG_TAG, "failed attaching app id: exception occurred: " + e.getLocalizedMessage());
                                        } finally {
                                            // Every attach outcome broadcasts, with an error extra
                                            // on failure, and then syncs purchases for whichever
                                            // user is now active.
                                            LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(broadcast);
                                            synchronizePurchases();
                                        }
                                    }

                                    @Override
                                    public void onCallNeedsToBeSentAgain(String urlString) {
                                        try {
                                            Log.i(LOG_TAG, "failed attaching app id: call needs to be sent again");
                                            // No retry is scheduled; the failure is reported and
                                            // the in-progress flag cleared.
                                            broadcast.putExtra(Constants.PaymentSystemUserIDExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), "failed attaching app id: call must be sent again");
                                            mPaymentUserIDAppIDRequestInProgress.remove(paymentSystemUserID);
                                        } catch (Exception e) {
                                            Log.e(LOG_TAG, "failed attaching app id: call needs to be sent again: exception occurred: " + e.getLocalizedMessage());
                                        } finally {
                                            LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(broadcast);
                                            synchronizePurchases();
                                        }
                                    }

                                    @Override
                                    public void onCallAborted(String urlString, boolean cancelled, int statusCode, String errorMessage) {
                                        try {
                                            Log.i(LOG_TAG, "failed attaching app id:" + otherExistingUser.getAppID() + "; cancelled: " + cancelled + "; status code: " + statusCode + "; message: " + errorMessage);
                                            broadcast.putExtra(Constants.PaymentSystemUserIDExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), "failed attaching app id: " + errorMessage);
                                            mPaymentUserIDAppIDRequestInProgress.remove(paymentSystemUserID);
                                        } catch (Exception e) {
                                            Log.e(LOG_TAG, "failed attaching app id: call aborted: exception occurred: " + e.getLocalizedMessage());
                                        } finally {
                                            LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(broadcast);
                                            synchronizePurchases();
                                        }
                                    }
                                });
                                attachCall.executeOnThreadPool(new Void[0]);
                                // The flag is set after the call is queued; until a callback
                                // removes it, repeated notifications for this ID only broadcast.
                                mPaymentUserIDAppIDRequestInProgress.put(paymentSystemUserID, true);
                            } else {
                                // No stored user has this payment ID, so the active user's app ID
                                // is detached from this device.
                                DetachAppIDApiCall detachCall = new DetachAppIDApiCall(this, Authentificator.getUUID(this), DatabaseFacade.getActiveUser(null, this).getAppID());
                                detachCall.setListener(new AbstractGenericAPICall.GenericApiCallListener<DetachAppIDApiCall.DetachAppIDResponse>() {

                                    @Override
                                    public void onCallFinished(String urlString, DetachAppIDApiCall.DetachAppIDResponse response, int statusCode) {
                                        try {
                                            if (response != null) {
                                                Log.i(LOG_TAG, "succeeded detaching app id, received new app id:" + response.getKey());
                                                // The server's new key becomes the app ID of a newly
                                                // inserted user that carries the received payment
                                                // ID.
                                                DatabaseFacade.insertDefaultUser(null, AbstractPaymentService.this, response.getKey(), paymentSystemUserID, true);
                                            } else {
                                                Log.i(LOG_TAG, "failed detaching app id; message: response was null");
                                                // On a null response no user is inserted and the
                                                // active user stays as it was.
                                                broadcast.putExtra(Constants.PaymentSystemUserIDExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), "failed detaching app id; message: response was null");
                                            }
                                            mPaymentUserIDAppIDRequestInProgress.remove(paymentSystemUserID);
                                        } catch (Exception e) {
                                            Log.e(LOG_TAG, "failed detaching app id due to exception: " + e.getLocalizedMessage());
                                        } finally {
                                            // Same pattern as attach: always broadcast, then sync.
                                            LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(broadcast);
                                            synchronizePurchases();
                                        }
                                    }

                                    @Override
                                    public void onCallNeedsToBeSentAgain(String urlString) {
                                        try {
                                            Log.i(LOG_TAG, "failed detaching app id: call needs to be sent again");
                                            // Reported as a failure without scheduling a retry.
                                            broadcast.putExtra(Constants.PaymentSystemUserIDExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), "failed detaching app id: call must be sent again");
                                            mPaymentUserIDAppIDRequestInProgress.remove(paymentSystemUserID);
                                        } catch (Exception e) {
                                            Log.e(LOG_TAG, "failed detaching app id: call needs to be sent again: exception occurred: " + e.getLocalizedMessage());
                                        } finally {
                                            LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(broadcast);
                                            synchronizePurchases();
                                        }
                                    }

                                    @Override
                                    public void onCallAborted(String urlString, boolean cancelled, int statusCode, String errorMessage) {
                                        try {
                                            Log.i(LOG_TAG, "failed detaching app id; cancelled: " + cancelled + "; status code: " + statusCode + "; message: " + errorMessage);
                                            broadcast.putExtra(Constants.PaymentSystemUserIDExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), "failed detaching app id: " + errorMessage);
                                            mPaymentUserIDAppIDRequestInProgress.remove(paymentSystemUserID);
                                        } catch (Exception e) {
                                            Log.e(LOG_TAG, "failed detaching app id: cancelled: exception occurred: " + e.getLocalizedMessage());
                                        } finally {
                                            LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(broadcast);
                                            synchronizePurchases();
                                        }
                                    }
                                });
                                detachCall.executeOnThreadPool(new Void[0]);
                                mPaymentUserIDAppIDRequestInProgress.put(paymentSystemUserID, true);
                            }
                        }
                    } else {
                        // The active user already has this payment ID, so nothing changes and
                        // there is no sync.
                        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
                    }
                } else {
                    // Reached while a call for this ID is pending or when there is no active user;
                    // the broadcast carries the ID but nothing is changed.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
                }
                break;
            case FAILED:
                broadcast.putExtra(Constants.PaymentSystemUserIDExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), errorMessage);
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
                break;
            // CANCELLED broadcasts with no extras at all.
            default:
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
                break;
        }
    }

    /**
     * Runs on the thread that delivers onStartCommand; extras are read here and the work is posted
     * to the background handler. Actions not matched are ignored without any broadcast.
     */
    private void handleCommand(Intent intent, int startID) {
        final String action = intent.getAction();

        if (Constants.PaymentServiceActions.GET_PAYMENT_SYSTEM_USER_ID.getActionString().equals(action)) {
            mBackgroundTasksHandler.post(new Runnable() {

                @Override
                public void run() {
                    Log.i(LOG_TAG, "get payment user id");
                    getPaymentUserID();
                }
            });
        } else if (Constants.PaymentServiceActions.SYNCHRONIZE_PURCHASES.getActionString().equals(action)) {
            mBackgroundTasksHandler.post(new Runnable() {

                @Override
                public void run() {
                    Log.i(LOG_TAG, "synchronize purchases");
                    synchronizePurchases();
                }
            });
        } else if (Constants.PaymentServiceActions.CHECK_BILLING_SUPPORTED.getActionString().equals(action)) {
            mBackgroundTasksHandler.post(new Runnable() {

                @Override
                public void run() {
                    Log.i(LOG_TAG, "check billing supported");
                    checkBillingSupported();
                }
            });
        } else if (Constants.PaymentServiceActions.GET_PRODUCT_INFO.getActionString().equals(action)) {
            // Unchecked cast from the serialized extra; a null list means nothing is posted and no
            // PRODUCT_INFOS_RETRIEVED broadcast follows.
            final ArrayList<ProductInfoQuery> productInfoQueries = (ArrayList<ProductInfoQuery>) intent.getExtras().getSerializable(Constants.PaymentServiceExtras.PRODUCT_INFO_QUERIES_ARRAYLIST.getExtraString());

            if (productInfoQueries != null) {
                mBackgroundTasksHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        for (ProductInfoQuery pi : productInfoQueries) {
                            Log.i(LOG_TAG, "get product info for product id: " + pi.productID + "; magazine id: " + pi.magazineID);
                        }
                        startProductInformationFetching(productInfoQueries);
                    }
                });
            }
        } else if (Constants.PaymentServiceActions.HANDLE_PURCHASE_INTENT_RESULT.getActionString().equals(action)) {
            // Bundle.getInt returns 0 when the key is missing, so absent codes reach the subclass
            // as 0.
            final int requestCode = intent.getExtras().getInt(Constants.PaymentServiceExtras.PURCHASE_INTENT_RESULT_REQUEST_CODE.getExtraString());
            final int resultCode = intent.getExtras().getInt(Constants.PaymentServiceExtras.PURCHASE_INTENT_RESULT_CODE.getExtraString());
            // The data Intent may be null; the log line below guards against that.
            final Intent data = intent.getExtras().getParcelable(Constants.PaymentServiceExtras.PURCHASE_INTENT_RESULT_DATA.getExtraString());
            mBackgroundTasksHandler.post(new Runnable() {

                @Override
                public void run() {
                    Log.i(LOG_TAG, "handle purchase intent result: request code: " + requestCode + "; resultCode: " + resultCode + "; data: " + (data != null ? data.toString() : ""));
                    handlePurchasIntentResult(requestCode, resultCode, data);
                }
            });
        } else if (Constants.PaymentServiceActions.START_PURCHASE.getActionString().equals(action)) {
            final String productID = intent.getExtras().getString(Constants.PaymentServiceExtras.PRODUCT_ID.getExtraString());
            final String magazineID = intent.getExtras().getString(Constants.PaymentServiceExtras.MAGAZINE_ID.getExtraString());
            final String externalMagazineID = intent.getExtras().getString(Constants.PaymentServiceExtras.EXTERNAL_MAGAZINE_ID.getExtraString());
            // Read now and only stored in the map below, so it need not be final.
            String magazineTitle = intent.getExtras().getString(Constants.PaymentServiceExtras.MAGAZINE_TITLE.getExtraString());
            final String subscriptionId = intent.getExtras().getString(Constants.PaymentServiceExtras.SUBSCRIPTION_ID.getExtraString());
            final String ownerId = intent.getExtras().getString(Constants.PaymentServiceExtras.OWNER_ID.getExtraString());
            final Constants.PurchaseType purchaseType = (Constants.PurchaseType) intent.getExtras().getSerializable(Constants.PaymentServiceExtras.PURCHASE_TYPE.getExtraString());

            // The maps are reset even when productID is null, which leaves a single null key and
            // starts no purchase.
            mMagazineTitleForProductId.clear();
            mMagazineTitleForProductId.put(productID, magazineTitle);

            mSubscriptionIdForProductId.clear();
            mSubscriptionIdForProductId.put(productID, subscriptionId);

            mOwnerIdForProductId.clear();
            mOwnerIdForProductId.put(productID, ownerId);

            // Without a product ID nothing is posted and no PURCHASE_FINISHED broadcast follows.
            if (productID != null) {
                mBackgroundTasksHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Log.i(LOG_TAG, "start purchase of product id: " + productID + "; magazine id: " + magazineID);
                        // Keyed by magazine ID; stopped in onPurchaseFinished and again, then
                        // removed, after server verification.
                        mTimeTrackEventsHolder.put(magazineID, TrackingManager.getInstance().startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.PURCHASE_SUCCESS, null));
                        startPurchase(magazineID, externalMagazineID, productID, purchaseType);
                    }
                });
            }
        } else if (Constants.PaymentServiceActions.START_RESTORE.getActionString().equals(action)) {
            // RESTORE_STARTED goes out at once on this thread, before the restore itself is
            // queued.
            Intent broadcast = new Intent(Constants.PaymentResponseActions.RESTORE_STARTED.getActionString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
            mBackgroundTasksHandler.post(new Runnable() {

                @Override
                public void run() {
                    Log.i(LOG_TAG, "restore purchases");
                    // The event is stored before restorePurchases so onRestoreFinished can find it
                    // even if the subclass answers synchronously.
                    mTimeTrackEventsHolder.put(TrackingManager.TrackingEventResponseTime.BUTTON_RESTORE.getTrackingEventResponseTime(), TrackingManager.getInstance().startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.BUTTON_RESTORE, null));
                    restorePurchases();
                }
            });
        }
    }

    /**
     * Handles one server verification of a new purchase. It adds its outcome to the shared
     * PURCHASE_FINISHED intent, stores a purchase row, sends the intent once and then syncs;
     * retries are chained through new listeners that share the same intent and magazine ID.
     */
    private class ProductVerificationListener implements ProductVerificationApiCall.ProductVerificationApiCallListener {

        private final Intent mBroadcast;
        private final ProductVerificationInfo mProductVerificationInfo;
        private final String mMagId;

        public ProductVerificationListener(Intent broadcast, ProductVerificationInfo productVerificationInfo, String magID) {
            mBroadcast = broadcast;
            mProductVerificationInfo = productVerificationInfo;
            mMagId = magID;
        }

        @Override
        public void onCallFinished(String urlString, ProductVerificationApiCall.ProductVerificationResponse response, int statusCode) {
            Log.i(LOG_TAG, "product verification finished: url: " + urlString + "; verified: " + response.isVerified() + "; productID : " + response.getProductVerificationInfo().productID);
            try {
                // An unverified purchase still reaches the database below, with verified false,
                // and clients get an error message.
                if (!response.isVerified()) {
                    Log.i(LOG_TAG, "purchase was not verified for user: " + DatabaseFacade.getActiveUserID(AbstractPaymentService.this) + "; magazine: " + mMagId + "; product verification info: " + response.getProductVerificationInfo().toString());
                    mBroadcast.putExtra(Constants.PurchaseFinishedExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), "Purchase was not verified");
                }

                DatabaseFacade.DatabaseResponse dbResponse = new DatabaseFacade.DatabaseResponse();
                // Stores the product ID and receipt from the original purchase with the server's
                // verified flag and the saved magazine ID.
                DatabaseFacade.addPurchase(dbResponse, AbstractPaymentService.this, "", 0,
                        response.isVerified(), mProductVerificationInfo.productID, mProductVerificationInfo.receipt, mMagId);
                if (dbResponse.status == DatabaseFacade.Status.SUCCESS) {
                    String productId = response.getProductVerificationInfo().productID;
                    // These maps hold only the latest START_PURCHASE product and the latest price
                    // query, so values for any other product ID are null.
                    String magazineTitle = mMagazineTitleForProductId.get(productId);
                    String subscriptionId = mSubscriptionIdForProductId.get(productId);
                    String ownerId = mOwnerIdForProductId.get(productId);
                    String price = mProductPriceForProductId.get(productId);

                    // Without a known price, revenue tracking, e-commerce data and the buy
                    // statistic are all skipped.
                    if (price != null) {
                        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAGAZINE_PURCHASE_SUCCESS, null, TrackingManager.priceStringToLong(price));
                        TrackingManager.getInstance().sendECommerceTrackingData(response.getProductVerificationInfo().receipt, productId, magazineTitle, price);
                        Statistics.getInstance().magazineBuyEvent(AbstractPaymentService.this, mMagId, ownerId, subscriptionId);
                    }

                    Log.i(LOG_TAG, "purchase saved for user: " + DatabaseFacade.getActiveUserID(AbstractPaymentService.this) + "; magazine: " + mMagId + "; product verification info: " + response.getProductVerificationInfo().toString());
                } else {
                    Log.i(LOG_TAG, "purchase save failed for user: " + DatabaseFacade.getActiveUserID(AbstractPaymentService.this) + "; magazine: " + mMagId + "; errorMessage:" + dbResponse.message + "; product verification info: " + response.getProductVerificationInfo().toString());
                }

                // Stops the purchase timer with false and removes its entry, so a later purchase
                // of the same magazine starts clean.
                TrackingManager.getInstance().stopTimeTrakingEvent(mTimeTrackEventsHolder.get(mMagId), false);
                mTimeTrackEventsHolder.remove(mMagId);
            } catch (Exception e) {
                Log.e(LOG_TAG, "purchase save failed due to exception: " + e.getLocalizedMessage());
            } finally {
                // Runs whatever happened above, so clients always get PURCHASE_FINISHED for a new
                // purchase and the server list is always synced.
                LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(mBroadcast);
                synchronizePurchases();
            }
        }

        @Override
        public void onCallAborted(String urlString, boolean cancelled, int statusCode, String errorMessage) {
            try {
                Log.i(LOG_TAG, "product verification failed: url: " + urlString + "; errorMessage: " + errorMessage + "; statusCode: " + statusCode + "; cancelled: " + cancelled);
                mBroadcast.putExtra(Constants.PurchaseFinishedExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), errorMessage);
                DatabaseFacade.DatabaseResponse dbResponse = new DatabaseFacade.DatabaseResponse();
                DatabaseFacade.addPurchase(dbResponse, AbstractPaymentService.this, "", 0,
                        false, "", "", mMagId);
                if (dbResponse.status == DatabaseFacade.Status.SUCCESS) {
                    Log.i(LOG_TAG, "purchase saved for user: " + DatabaseFacade.getActiveUserID(AbstractPaymentService.this) + "; magazine: " + mMagId);
                } else {
                    Log.i(LOG_TAG, "purchase save failed for user: " + DatabaseFacade.getActiveUserID(AbstractPaymentService.this) + "; magazine: " + mMagId + "; errorMessage:" + dbResponse.message);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "purchase save failed due to exception: " + e.getLocalizedMessage());
            } finally {
                LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(mBroadcast);
                synchronizePurchases();
            }
        }

        @Override
        public void onCallNeedsToBeSentAgain(final String urlString, final ProductVerificationInfo productVerificationInfo, final Constants.PaymentProvider paymentProvider, final String externalMagId, final boolean isRestore, final int nrOfRetries) {
            if (nrOfRetries >= 3) {
                try {
                    Log.i(LOG_TAG, "product verification failed: retry limit reached (3) and call won't be sent again: url: " + urlString);
                    mBroadcast.putExtra(Constants.PurchaseFinishedExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), "Product verification call retried 3 times without success.");
                    DatabaseFacade.DatabaseResponse dbResponse = new DatabaseFacade.DatabaseResponse();
                    DatabaseFacade.addPurchase(dbResponse, AbstractPaymentService.this, "", 0, false, "", "", mMagId);
                    if (dbResponse.status == DatabaseFacade.Status.SUCCESS) {
                        Log.i(LOG_TAG, "purchase saved for user: " + DatabaseFacade.getActiveUserID(AbstractPaymentService.this) + "; magazine: " + mMagId);
                    } else {
                        Log.i(LOG_TAG, "purchase save failed for user: " + DatabaseFacade.getActiveUserID(AbstractPaymentService.this) + "; magazine: " + mMagId + "; errorMessage:" + dbResponse.message);
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "purchase save failed due to exception: " + e.getLocalizedMessage());
                } finally {
                    LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(mBroadcast);
                    synchronizePurchases();
                }
                return;
            } else {
                Log.i(LOG_TAG, "product verification failed: call needs to be sent again: url: " + urlString);
                Timer timerPostponeSend = new Timer();
                // The new listener reuses the same broadcast intent and magazine ID, so the final
                // send still carries this purchase's extras.
                timerPostponeSend.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        Log.i(LOG_TAG, "product verification failed: retrying for the " + (nrOfRetries + 1) + " time");
                        ProductVerificationApiCall verify = new ProductVerificationApiCall(AbstractPaymentService.this, productVerificationInfo, paymentProvider, externalMagId, isRestore, nrOfRetries + 1);
                        verify.setProductVerificationApiCallListener(new ProductVerificationListener(mBroadcast, productVerificationInfo, mMagId));
                        verify.executeOnThreadPool(new Void[0]);
                    }
                }, 2000);
                return;
            }
        }

        @Override
        public void onCallNeedsToBeSentAgain(String urlString) {
            return;
        }
    }

    /**
     * Completes a purchase sync: it sends the SYNCHRONIZE_PURCHASES_FINISHED intent exactly once
     * per chain of calls, with an error extra on failure, and retries through new listeners
     * sharing that intent.
     */
    private class GetPurchasesListener implements GetPurchasesApiCall.GetPurchasesApiCallListener {

        private final Intent mBroadcast;

        public GetPurchasesListener(Intent broadcast) {
            mBroadcast = broadcast;
        }

        @Override
        public void onCallFinished(String urlString, final GetPurchasesApiCall.GetPurchasesResponse response, int statusCode) {
            Log.i(LOG_TAG, "purchased magazines received: url: " + urlString + "; statusCode: " + statusCode + "; response: " + response);
            // The response is handled on the service thread handler, so the delete-and-refill
            // below runs on that looper and not on the API call's pool thread.
            getServiceThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (response != null) {
                        // The server list replaces the local one: all registered purchases of the
                        // active user are deleted first, so an empty server list leaves none.
                        DatabaseFacade.deleteRegisteredPurchasesForActiveUser(null, AbstractPaymentService.this);

                        ArrayList<CoverItem> serverRegisteredMagazines = response.getMagazines();

                        // One response object is reused, so each status check reads the result of
                        // that loop's addPurchase.
                        DatabaseFacade.DatabaseResponse dbResponse = new DatabaseFacade.DatabaseResponse();
                        for (CoverItem c : serverRegisteredMagazines) {
                            // Server purchases are stored as verified, with empty product ID and
                            // receipt, keyed only by magazine ID.
                            DatabaseFacade.addPurchase(dbResponse, AbstractPaymentService.this, "", 0, true, "", "", c.getMagId());
                            if (dbResponse.status == DatabaseFacade.Status.SUCCESS) {
                                Log.i(LOG_TAG, "purchase saved for user: " + DatabaseFacade.getActiveUserID(AbstractPaymentService.this) + "; magazine: " + c.getMagId());
                            } else {
                                Log.i(LOG_TAG, "purchase save failed for user: " + DatabaseFacade.getActiveUserID(AbstractPaymentService.this) + "; magazine: " + c.getMagId() + "; errorMessage:" + dbResponse.message);
                            }
                        }
                    } else {
                        Log.i(LOG_TAG, "purchases not received: reponse was null");
                        // On a null response nothing is deleted and local purchases stay as they
                        // were.
                        mBroadcast.putExtra(Constants.SynchronizePurchasesExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), "Purchase synchronization failed due to empty response.");
                    }
                    LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(mBroadcast);
                }
            });
        }

        @Override
        public void onCallNeedsToBeSentAgain(String urlString, final int nrOfRetries) {
            // Same retry scheme as verification: a new call after 2000 ms with the count raised by
            // one, and the failure broadcast once the reported count reaches 3.
            if (nrOfRetries >= 3) {
                Log.i(LOG_TAG, "failed to get purchases: retry limit reached (3) and call won't be sent again: url: " + urlString);
                mBroadcast.putExtra(Constants.SynchronizePurchasesExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), "Purchase synchronization retried 3 times without success.");
                LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(mBroadcast);
                return;
            } else {
                Log.i(LOG_TAG, "failed to get purchases: call needs to be sent again: url: " + urlString);
                Timer timerPostponeSend = new Timer();
                timerPostponeSend.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        Log.i(LOG_TAG, "failed to get purchases: retrying for the " + (nrOfRetries + 1) + " time");
                        GetPurchasesApiCall getPurchases = new GetPurchasesApiCall(AbstractPaymentService.this, nrOfRetries + 1);
                        getPurchases.setGetPurchasesApiCallListener(new GetPurchasesListener(mBroadcast));
                        getPurchases.executeOnThreadPool(new Void[0]);
                    }
                }, 2000);
                return;
            }
        }

        @Override
        public void onCallNeedsToBeSentAgain(String urlString) {
            return;
        }

        @Override
        public void onCallAborted(String urlString, boolean cancelled, int statusCode, String errorMessage) {
            Log.i(LOG_TAG, "failed to get purchases: url: " + urlString + "; cancelled: " + cancelled + "; statusCode: " + statusCode + "; errorMessage: " + errorMessage);
            mBroadcast.putExtra(Constants.SynchronizePurchasesExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), errorMessage);
            LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(mBroadcast);
        }
    }
}
