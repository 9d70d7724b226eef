/*
 * Amazon in-app purchasing backend for the payment service. It turns product-info, purchase,
 * restore and user-ID requests into PurchasingManager calls, and it turns the observer's responses
 * into the parent's callbacks, posted on the service thread handler. Until the SDK is reported
 * available, each request is wrapped in a BasePaymentRequest subclass and queued. onSdkAvailable
 * and each later response pop one queued request and re-issue it on the background handler, so the
 * queue drains one request per response. Shared preferences hold the user ID, a
 * request-ID-to-product-ID entry for each pending purchase, and the paging offset of an unfinished
 * restore.
 */
package com.zenratra.keosklib.payment.amazon;

import android.content.Context;
import android.content.Intent;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.PurchasingObserver;
import com.amazon.inapp.purchasing.Receipt;
import com.zenratra.keosklib.payment.AbstractPaymentService;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class AmazonPaymentService extends AbstractPaymentService {
    private static final String LOG_TAG = AmazonPaymentService.class.getSimpleName();

    /*  SharedPreferences keys.	*/
    private static final String OFFSET_KEY = "purchaseUpdateOffset";
    /**
     * Key for the user ID received in onGetUserIdResponse; purchase and restore responses read it
     * and fall back to an empty string if it was never stored.
     */
    private static final String USERID_KEY = "amazonUserIDKey";

    /**
     * Both flags start false and only become true in onSdkAvailable, since checkBillingSupported
     * copies mSDKAvailable; while either flag is false, public requests are queued instead of
     * sent.
     */
    private boolean mSDKAvailable = false;
    private boolean mIsBillingSupported = false;

    /**
     * Holds requests made before the SDK was available, in arrival order; it is created in
     * onCreateHook, so requests must not be made before that hook runs.
     */
    private LinkedList<BasePaymentRequest> mRequestsQueue;

    /**
     * List of <code>ProductVerificationInfo</code>s gathered so far during a restore.
     * Passed to onRestoreFinished() once all receipts have been received.
     */
    private ArrayList<ProductVerificationInfo> mVerificationInfos;

    @Override
    protected void onCreateHook() {
        // The observer is registered first so that SDK callbacks, including onSdkAvailable, have a
        // receiver.
        PurchasingManager.registerObserver(new AmazonPurchasingObserver(this));

        // Test if In-App Billing is supported.
        checkBillingSupported();
        // Created after checkBillingSupported; that method only posts a callback and does not
        // touch the queue.
        mRequestsQueue = new LinkedList<BasePaymentRequest>();
    }

    @Override
    protected void onDestroyHook() {
    }

    @Override
    public void getProductInformation(ArrayList<ProductInfoQuery> productInfoQueries) {
        // Without the SDK the whole query list is queued, and runNextRequest later passes it back
        // unchanged.
        if (mSDKAvailable && mIsBillingSupported) {
            // Fetch localized prices of the specified in-app purchase items.
            HashSet<String> skus = new HashSet<String>();
            String subscrTermsSKU;
            // Subscriptions are requested under their term SKU, so a query for "mag_sub" asks for
            // "mag_sub_period", which onItemDataResponse maps back; the HashSet collapses
            // duplicate SKUs.
            for (ProductInfoQuery productInfo : productInfoQueries) {
                switch (productInfo.purchaseType) {
                    case SUBSCRIPTION:
                        subscrTermsSKU = productInfo.productID.concat("_period");
                        skus.add(subscrTermsSKU);
                        break;
                    default:
                        skus.add(productInfo.productID);
                }
            }
            PurchasingManager.initiateItemDataRequest(skus);
        } else {
            ProductInfoPaymentRequest productInfoRequest = new ProductInfoPaymentRequest(productInfoQueries);
            mRequestsQueue.add(productInfoRequest);
        }
    }

    @Override
    public void startPurchase(String productID, Constants.PurchaseType type) {
        if (mSDKAvailable && mIsBillingSupported) {
            // The returned request ID is stored with the product ID so that onPurchaseResponse can
            // name the product for outcomes that carry no receipt; the entry is removed once the
            // response arrives.
            String requestID = PurchasingManager.initiatePurchaseRequest(productID);
            getSharedPreferences().edit().putString(requestID, productID).commit();
        } else {
            PurchasePaymentRequest purchaseRequest;
            purchaseRequest = new PurchasePaymentRequest(productID, type);
            mRequestsQueue.add(purchaseRequest);
        }
    }

    @Override
    protected void handlePurchasIntentResult(int requestCode, int resultCode, Intent dataIntent) {
        //dummy method to satisfy abstract parent
    }

    /**
     * On Amazon, restoring purchases basically means initiating a <code>PurchaseUpdatesRequest</code>.
     */
    @Override
    public void restorePurchases() {
        if (mSDKAvailable && mIsBillingSupported) {
            // A stored offset means a restore is still paging or was interrupted, so the call
            // resumes from it and keeps the receipts gathered so far; only a fresh restore starts
            // at the beginning and resets mVerificationInfos.
            String offsetString = getSharedPreferences().getString(OFFSET_KEY, null);
            Offset offset;
            if (offsetString != null) {
                Log.i(LOG_TAG, "Continuing restore from offset: " + offsetString);

                offset = Offset.fromString(offsetString);
            } else {
                offset = Offset.BEGINNING;

                // Storing the starting offset marks the restore as in progress until
                // onPurchaseUpdatesResponse removes the key, so another restorePurchases call in
                // between takes the resume branch and keeps the list.
                getSharedPreferences().edit().putString(OFFSET_KEY, offset.toString()).commit();
                Log.i(LOG_TAG, "Starting restore from beginning");

                // keep track of the products being restored
                mVerificationInfos = new ArrayList<ProductVerificationInfo>();
            }

            PurchasingManager.initiatePurchaseUpdatesRequest(offset);
        } else {
            mRequestsQueue.add(new RestorePaymentRequest());
        }
    }

    @Override
    protected void checkBillingSupported() {

        // Billing support mirrors SDK availability; the result is posted to the service thread
        // with a SUCCESS status even when the answer is false.
        ResponseStatus responseStatus = ResponseStatus.SUCCESS;
        mIsBillingSupported = mSDKAvailable;
        getServiceThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                onBillingSupportedFinished(mIsBillingSupported, responseStatus, null);
            }
        });
    }

    @Override
    protected void getPaymentUserID() {
        if (mSDKAvailable && mIsBillingSupported) {
            PurchasingManager.initiateGetUserIdRequest();
        } else {
            mRequestsQueue.add(new UserIDPaymentRequest());
        }
    }

    /**
     * Runs the next request, if such exists.
     */

    private void runNextRequest() {
        // pollFirst returns null on an empty queue, and then nothing happens. Only one request is
        // taken per call, so the rest wait for the next response. Once onSdkAvailable has run,
        // both flags stay true, so the re-issued public method sends the request to
        // PurchasingManager instead of queueing it again.
        final BasePaymentRequest nextRequest = mRequestsQueue.pollFirst();
        if (nextRequest != null) {
            switch (nextRequest.getRequestType()) {
                case GET_PRODUCT_INFO:
                    final ProductInfoPaymentRequest productInfoRequest = (ProductInfoPaymentRequest) nextRequest;
                    getBackgroundTaskHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            getProductInformation(productInfoRequest.getProductInfos());
                        }
                    });
                    break;
                case START_PURCHASE:
                    final PurchasePaymentRequest purchaseRequest = (PurchasePaymentRequest) nextRequest;
                    getBackgroundTaskHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            startPurchase(purchaseRequest.getProductID(), purchaseRequest.getType());
                        }
                    });
                    break;
                case RESTORE_PURCHASES:
                    getBackgroundTaskHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            restorePurchases();
                        }
                    });
                    break;
                case GET_USER_ID:
                    getBackgroundTaskHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            getPaymentUserID();
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Receives the SDK callbacks; each handler reports through the parent's callbacks on the
     * service thread and ends by calling runNextRequest to release the next queued request.
     */
    private class AmazonPurchasingObserver extends PurchasingObserver {

        public AmazonPurchasingObserver(Context context) {
            super(context);
        }

        /**
         * Called when a response to a GetUserIdRequest is received.
         */
        @Override
        public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
            // Any status other than SUCCESSFUL, and a successful response with a null ID, are both
            // reported as FAILED with no ID.
            switch (getUserIdResponse.getUserIdRequestStatus()) {
                case SUCCESSFUL:
                    final String userID = getUserIdResponse.getUserId();
                    if (userID != null) {
                        Log.i(LOG_TAG, "Amazon user id received: " + userID);
                        // The ID is persisted so that later purchase and restore responses can
                        // attach it to their verification infos.
                        getSharedPreferences().edit().putString(USERID_KEY, userID).commit();

                        getServiceThreadHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                onPaymentSystemUserIDReceived(userID, ResponseStatus.SUCCESS, null);
                            }
                        });
                    } else {
                        Log.i(LOG_TAG, "Amazon user id was null");

                        getServiceThreadHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                onPaymentSystemUserIDReceived(null, ResponseStatus.FAILED, "Amazon user id was null");
                            }
                        });
                    }
                    break;
                default:
                    Log.i(LOG_TAG, "Failed to get the Amazon user id");

                    getServiceThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            onPaymentSystemUserIDReceived(null, ResponseStatus.FAILED, "Failed to get the Amazon user id");
                        }
                    });
                    break;
            }
            runNextRequest();
        }

        @Override
        public void onItemDataResponse(ItemDataResponse itemDataResponse) {
            switch (itemDataResponse.getItemDataRequestStatus()) {
                // Partial success is handled as success, and the unavailable SKUs are passed along
                // to onProductInformationReceived.
                case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
                case SUCCESSFUL:
                    Map<String, Item> itemData = itemDataResponse.getItemData();
                    // A null map is reported as a failure; this early return needs its own
                    // runNextRequest because the one at the end of the method is skipped.
                    if (itemData == null) {
                        getServiceThreadHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                onProductInformationReceived(null, null, ResponseStatus.FAILED,
                                        "Failed to retrieve item information: item data map was null");
                            }
                        });
                        runNextRequest();
                        return;
                    }
                    HashSet<String> unavailableSKUs = (HashSet<String>) itemDataResponse.getUnavailableSkus();
                    if (unavailableSKUs == null) unavailableSKUs = new HashSet<String>();

                    Set<String> keys = itemData.keySet();
                    final ArrayList<ProductInfo> productInfos = new ArrayList<ProductInfo>(keys.size());

                    for (String key : keys) {
                        Item item = itemData.get(key);
                        String itemSKU = item.getSku();

                        switch (item.getItemType()) {
                            case SUBSCRIPTION:
                                // Undoes the suffix added in getProductInformation, so
                                // "mag_sub_period" is reported as "mag_sub" and matches the
                                // product ID of the original query.
                                itemSKU = itemSKU.replace("_period", "");
                                break;
                            default:
                                break;
                        }
                        // Adds one ProductInfo per returned item, holding the mapped SKU and the
                        // item's price.
                        productInfos.add(new ProductInfo(itemSKU, item.getPrice()));
                    }

                    getServiceThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            onProductInformationReceived(productInfos, (HashSet<String>) itemDataResponse.getUnavailableSkus(),
                                    ResponseStatus.SUCCESS, null);
                        }
                    });
                    break;
                default:
                    getServiceThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            onProductInformationReceived(null, null, ResponseStatus.FAILED,
                                    "Failed to retrieve item information.");
                        }
                    });
                    break;
            }
            runNextRequest();
        }

        /**
         * Called when a response to a PurchaseRequest is received.
         * The outcome is passed to onPurchaseFinished() together with a ProductVerificationInfo.
         */
        @Override
        public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
            // Empty string when no user ID has been stored yet.
            final String userID = getSharedPreferences().getString(USERID_KEY, "");

            switch (purchaseResponse.getPurchaseRequestStatus()) {
                // Outcomes without a receipt recover the product ID from the entry startPurchase
                // stored under the request ID, and default to an empty string if the entry is
                // missing.
                case ALREADY_ENTITLED:
                    // User is already subscribed.
                    final String entitledProductID = getSharedPreferences().getString(purchaseResponse.getRequestId(), "");
                    getServiceThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            ProductVerificationInfo verificationInfo = new ProductVerificationInfo(entitledProductID, null, null, userID);
                            // Passes true for the already-entitled case; every other outcome
                            // passes false.
                            onPurchaseFinished(verificationInfo, true, ResponseStatus.SUCCESS, null);
                        }
                    });
                    break;
                case SUCCESSFUL:
                    getServiceThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // A successful purchase takes its SKU and purchase token from the
                            // receipt rather than from preferences.
                            ProductVerificationInfo verificationInfo = new ProductVerificationInfo(purchaseResponse.getReceipt().getSku(),
                                    purchaseResponse.getReceipt().getPurchaseToken(), null, userID);
                            onPurchaseFinished(verificationInfo, false, ResponseStatus.SUCCESS, null);
                        }
                    });
                    break;
                case INVALID_SKU:
                    final String invalidProductID = getSharedPreferences().getString(purchaseResponse.getRequestId(), "");
                    getServiceThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            ProductVerificationInfo verificationInfo = new ProductVerificationInfo(invalidProductID, null, null, userID);
                            onPurchaseFinished(verificationInfo, false, ResponseStatus.FAILED, "Invalid product: " + invalidProductID);
                        }
                    });
                    break;
                // A FAILED purchase is reported to the parent with the CANCELLED status.
                case FAILED:
                    final String failedProductID = getSharedPreferences().getString(purchaseResponse.getRequestId(), "");
                    getServiceThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            ProductVerificationInfo verificationInfo = new ProductVerificationInfo(failedProductID, null, null, userID);
                            onPurchaseFinished(verificationInfo, false, ResponseStatus.CANCELLED, null);
                        }
                    });
                    break;
                // Other statuses report nothing, but the method still clears the stored request ID
                // and advances the queue.
                default:
                    break;
            }
            // The request-ID entry is removed for every response, so preferences do not keep one
            // entry per finished purchase.
            getSharedPreferences().edit().remove(purchaseResponse.getRequestId()).commit();
            runNextRequest();
        }

        /**
         * Called when a response to PurchaseUpdatesRequest is received.
         */
        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
            final String userID = getSharedPreferences().getString(USERID_KEY, "");

            switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
                case SUCCESSFUL:
                    // Receipts from every page accumulate in mVerificationInfos, one
                    // ProductVerificationInfo per receipt, with the stored user ID.
                    HashSet<Receipt> receipts = (HashSet<Receipt>) purchaseUpdatesResponse.getReceipts();
                    // save the receipts
                    if (mVerificationInfos == null) {
                        mVerificationInfos = new ArrayList<ProductVerificationInfo>();
                    }

                    for (Receipt receipt : receipts) {
                        ProductVerificationInfo verificationInfo = new ProductVerificationInfo(receipt.getSku(),
                                receipt.getPurchaseToken(), null, userID);
                        mVerificationInfos.add(verificationInfo);
                    }

                    // if there are more receipts to restore, fetch them right away
                    if (purchaseUpdatesResponse.isMore()) {
                        getSharedPreferences().edit().putString(OFFSET_KEY, purchaseUpdatesResponse.getOffset().toString()).commit();
                        restorePurchases();
                    } else {
                        // finally, done. No more receipts.
                        getSharedPreferences().edit().remove(OFFSET_KEY).commit();
                        // The combined list from all pages is reported once, and since the offset
                        // key was just removed, the next restore starts from the beginning with a
                        // new list.
                        getServiceThreadHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                onRestoreFinished(mVerificationInfos, ResponseStatus.SUCCESS, null);
                            }
                        });
                    }
                    break;
                default:
                    // A failed page ends the restore: the offset is cleared so the next attempt
                    // starts over, and the receipts gathered so far are passed along with the
                    // FAILED status.
                    getSharedPreferences().edit().remove(OFFSET_KEY).commit();
                    getServiceThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_RESTORE_RESTORE_PURCHASES_ERROR_AMAZON, null, 0L);
                            onRestoreFinished(mVerificationInfos, ResponseStatus.FAILED, "Failed to restore purchases.");
                        }
                    });
                    break;
            }
            runNextRequest();
        }

        @Override
        public void onSdkAvailable(boolean isSandboxMode) {
            Log.i(LOG_TAG, "on sdk available, sandbox: " + isSandboxMode);
            // Both flags become true here and stay true; runNextRequest then starts draining the
            // requests that were queued before the SDK was ready.
            mSDKAvailable = true;
            mIsBillingSupported = true;
            runNextRequest();
        }
    }
}
