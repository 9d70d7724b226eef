/*
 * Acts as a payment backend whose lifecycle hooks, purchase start, purchase-result handling and
 * restore do nothing. Three queries answer asynchronously on the service thread handler: product
 * information reports success with empty collections, billing support reports true, and the
 * user-ID lookup reports failure with a not-implemented message.
 */
package com.zenratra.keosklib.payment.samsung;

import android.content.Intent;

import com.zenratra.keosklib.payment.AbstractPaymentService;
import com.zenratra.keosklib.payment.Constants;

import java.util.ArrayList;
import java.util.HashSet;

public class SamsungPaymentService extends AbstractPaymentService {

    @Override
    protected void onCreateHook() {

    }

    @Override
    protected void onDestroyHook() {

    }

    @Override
    protected void getProductInformation(ArrayList<ProductInfoQuery> productInfoQueries) {
        // Posting instead of calling directly delivers the result later on the handler's thread,
        // not inside the caller's stack.
        getServiceThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                onProductInformationReceived(new ArrayList<>(), new HashSet<>(), ResponseStatus.SUCCESS, null);
            }
        });
    }

    @Override
    protected void startPurchase(String productID, Constants.PurchaseType purchaseType) {

    }

    @Override
    protected void handlePurchasIntentResult(int requestCode, int resultCode, Intent userData) {

    }

    @Override
    protected void restorePurchases() {

    }

    @Override
    protected void checkBillingSupported() {
        getServiceThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                onBillingSupportedFinished(true, ResponseStatus.SUCCESS, null);
            }
        });
    }

    @Override
    protected void getPaymentUserID() {
        getServiceThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // The user ID is null here, so callers must check the FAILED status before using
                // it.
                onPaymentSystemUserIDReceived(null, ResponseStatus.FAILED, "Samsung payment not implemented yet.");
            }
        });
    }

}
