package com.zenratra.keosklib.payment.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.zenratra.keosklib.payment.AbstractPaymentService;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * Payment service for Google Play In-app Billing (version 3).
 */
public class GooglePaymentService extends AbstractPaymentService {
    private static final String LOG_TAG = GooglePaymentService.class.getSimpleName();

    private static final int API_VERSION = 3;
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    private IInAppBillingService mService;
    private boolean mServiceConnected = false;
    private boolean mServiceBound = false;
    private LinkedList<Runnable> mRequestsQueue;
    private String mPurchaseProductID;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.i(LOG_TAG, "billing service connected: " + name);
            onConnectionAnswered(IInAppBillingService.Stub.asInterface(binder));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(LOG_TAG, "billing service disconnected");
            mService = null;
        }
    };

    @Override
    protected void onCreateHook() {
        mRequestsQueue = new LinkedList<Runnable>();
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        mServiceBound = bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);
        if (!mServiceBound) {
            Log.i(LOG_TAG, "billing service not available");
            onConnectionAnswered(null);
        }
    }

    @Override
    protected void onDestroyHook() {
        if (mServiceBound) {
            unbindService(mServiceConnection);
        }
    }

    private synchronized void onConnectionAnswered(IInAppBillingService service) {
        mService = service;
        mServiceConnected = true;
        while (!mRequestsQueue.isEmpty()) {
            getBackgroundTaskHandler().post(mRequestsQueue.pollFirst());
        }
    }

    /**
     * Runs the request once the billing service has answered the connection.
     */
    private synchronized void runWhenConnected(Runnable request) {
        if (mServiceConnected) {
            request.run();
        } else {
            mRequestsQueue.add(request);
        }
    }

    @Override
    protected void getPaymentUserID() {
        getServiceThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                onPaymentSystemUserIDReceived(null, ResponseStatus.FAILED, "Google user id cannot be read.");
            }
        });
    }

    @Override
    protected void checkBillingSupported() {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                boolean supported = false;
                try {
                    supported = mService != null && mService.isBillingSupported(API_VERSION, getPackageName(), ITEM_TYPE_INAPP) == BILLING_RESPONSE_RESULT_OK;
                } catch (RemoteException e) {
                    Log.e(LOG_TAG, "billing supported check failed: " + e.getLocalizedMessage());
                }
                final boolean billingSupported = supported;
                getServiceThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        onBillingSupportedFinished(billingSupported, ResponseStatus.SUCCESS, null);
                    }
                });
            }
        });
    }

    @Override
    protected void getProductInformation(final ArrayList<ProductInfoQuery> productInfoQueries) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                final ArrayList<ProductInfo> productInfos = new ArrayList<ProductInfo>();
                final HashSet<String> invalidProductIDs = new HashSet<String>();
                String errorMessage = mService == null ? "Google Play billing is not available." : null;
                for (int i = 0; i < 2 && errorMessage == null; i++) {
                    Constants.PurchaseType purchaseType = i == 0 ? Constants.PurchaseType.SINGLE_ISSUE : Constants.PurchaseType.SUBSCRIPTION;
                    ArrayList<String> productIDs = new ArrayList<String>();
                    for (ProductInfoQuery query : productInfoQueries) {
                        if (query.purchaseType == purchaseType) {
                            productIDs.add(query.productID);
                        }
                    }
                    if (productIDs.isEmpty()) {
                        continue;
                    }
                    invalidProductIDs.addAll(productIDs);
                    Bundle skus = new Bundle();
                    skus.putStringArrayList("ITEM_ID_LIST", productIDs);
                    try {
                        Bundle details = mService.getSkuDetails(API_VERSION, getPackageName(), getItemType(purchaseType), skus);
                        int response = details.getInt("RESPONSE_CODE");
                        if (response != BILLING_RESPONSE_RESULT_OK) {
                            errorMessage = "Failed to retrieve product information: response code " + response;
                        } else {
                            for (String detail : details.getStringArrayList("DETAILS_LIST")) {
                                JSONObject json = new JSONObject(detail);
                                productInfos.add(new ProductInfo(json.getString("productId"), json.getString("price")));
                                invalidProductIDs.remove(json.getString("productId"));
                            }
                        }
                    } catch (RemoteException | JSONException e) {
                        errorMessage = "Failed to retrieve product information: " + e.getLocalizedMessage();
                    }
                }
                final String error = errorMessage;
                getServiceThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        onProductInformationReceived(productInfos, invalidProductIDs, error == null ? ResponseStatus.SUCCESS : ResponseStatus.FAILED, error);
                    }
                });
            }
        });
    }

    @Override
    protected void startPurchase(final String productID, final Constants.PurchaseType purchaseType) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                mPurchaseProductID = productID;
                int response = -1;
                PendingIntent purchaseIntent = null;
                try {
                    if (mService != null) {
                        Bundle buyIntent = mService.getBuyIntent(API_VERSION, getPackageName(), productID, getItemType(purchaseType), null);
                        response = buyIntent.getInt("RESPONSE_CODE");
                        purchaseIntent = buyIntent.getParcelable("BUY_INTENT");
                    }
                } catch (RemoteException e) {
                    Log.e(LOG_TAG, "buy intent failed: " + e.getLocalizedMessage());
                }
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    final PendingIntent intent = purchaseIntent;
                    getServiceThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            onPurchaseIntentReceived(intent, Constants.PURCHASE_INTENT_REQUEST_CODE);
                        }
                    });
                } else {
                    postPurchaseFinished(null, null, response);
                }
            }
        });
    }

    @Override
    protected void handlePurchasIntentResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != Constants.PURCHASE_INTENT_REQUEST_CODE) {
            return;
        }
        int response = data != null ? data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK) : BILLING_RESPONSE_RESULT_USER_CANCELED;
        if (resultCode == Activity.RESULT_CANCELED && response == BILLING_RESPONSE_RESULT_OK) {
            response = BILLING_RESPONSE_RESULT_USER_CANCELED;
        }
        String purchaseData = data != null ? data.getStringExtra("INAPP_PURCHASE_DATA") : null;
        postPurchaseFinished(purchaseData, data != null ? data.getStringExtra("INAPP_DATA_SIGNATURE") : null, response);
    }

    private void postPurchaseFinished(final String purchaseData, final String signature, final int response) {
        String productID = mPurchaseProductID;
        if (purchaseData != null) {
            try {
                productID = new JSONObject(purchaseData).getString("productId");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "purchase data could not be read: " + e.getLocalizedMessage());
            }
        }
        final ProductVerificationInfo info = new ProductVerificationInfo(productID, purchaseData, signature, null);
        getServiceThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                switch (response) {
                    case BILLING_RESPONSE_RESULT_OK:
                        onPurchaseFinished(info, false, ResponseStatus.SUCCESS, null);
                        break;
                    case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                        onPurchaseFinished(info, true, ResponseStatus.SUCCESS, null);
                        break;
                    case BILLING_RESPONSE_RESULT_USER_CANCELED:
                        onPurchaseFinished(info, false, ResponseStatus.CANCELLED, null);
                        break;
                    default:
                        onPurchaseFinished(info, false, ResponseStatus.FAILED, "Google Play billing response code " + response);
                        break;
                }
            }
        });
    }

    @Override
    protected void restorePurchases() {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                final ArrayList<ProductVerificationInfo> verificationInfos = new ArrayList<ProductVerificationInfo>();
                String errorMessage = mService == null ? "Google Play billing is not available." : null;
                for (String itemType : new String[]{ITEM_TYPE_INAPP, ITEM_TYPE_SUBS}) {
                    String continuationToken = null;
                    do {
                        if (errorMessage != null) {
                            break;
                        }
                        try {
                            Bundle purchases = mService.getPurchases(API_VERSION, getPackageName(), itemType, continuationToken);
                            if (purchases.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK) {
                                errorMessage = "Failed to restore purchases: response code " + purchases.getInt("RESPONSE_CODE");
                                break;
                            }
                            ArrayList<String> productIDs = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            ArrayList<String> purchaseData = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                            ArrayList<String> signatures = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                            for (int i = 0; i < productIDs.size(); i++) {
                                verificationInfos.add(new ProductVerificationInfo(productIDs.get(i), purchaseData.get(i), signatures.get(i), null));
                            }
                            continuationToken = purchases.getString("INAPP_CONTINUATION_TOKEN");
                        } catch (RemoteException e) {
                            errorMessage = "Failed to restore purchases: " + e.getLocalizedMessage();
                        }
                    } while (continuationToken != null);
                }
                final String error = errorMessage;
                getServiceThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        onRestoreFinished(verificationInfos, error == null ? ResponseStatus.SUCCESS : ResponseStatus.FAILED, error);
                    }
                });
            }
        });
    }

    private static String getItemType(Constants.PurchaseType purchaseType) {
        return purchaseType == Constants.PurchaseType.SUBSCRIPTION ? ITEM_TYPE_SUBS : ITEM_TYPE_INAPP;
    }
}
