/*
 * Verifies a batch of purchased products with the server, one item at a time, then hands the split
 * results to a listener. The constructor copies the input list into a work queue. verify() starts
 * a ProductVerificationApiCall for the head item. Each callback of the inner listener records or
 * drops that item, removes index 0 and calls verify() again, so, when verify() is started once, a
 * single call is in flight and index 0 is the item being verified. When the queue is empty,
 * verify() reports the verified and unverified lists; calls asked to be resent are retried after a
 * delay until a retry limit is reached.
 */
package com.zenratra.keosklib.payment;

import android.content.Context;

import com.zenratra.keosklib.payment.AbstractPaymentService.ProductVerificationInfo;
import com.zenratra.keosklib.serverapi.payment.ProductVerificationApiCall;
import com.zenratra.keosklib.serverapi.payment.ProductVerificationApiCall.ProductVerificationApiCallListener;
import com.zenratra.keosklib.serverapi.payment.ProductVerificationApiCall.ProductVerificationResponse;
import com.zenratra.keosklib.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Used for the calls to the server to verify that the products have been purchased.
 */
public class VerifyProducts {

    protected static final String LOG_TAG = VerifyProducts.class.getSimpleName();
    private final Context mContext;
    private final String mMagId;
    private final boolean mIsRestore;
    private final ArrayList<ProductVerificationInfo> mProductVerificationInfos;
    private final Constants.PaymentProvider mPaymentProvider;
    /**
     * Filled from the server's responses; items whose calls were aborted or ran out of retries go
     * into neither list, so the two lists together can hold fewer items than were passed in.
     */
    private final ArrayList<ProductVerificationInfo> mVerifiedProducts;
    private final ArrayList<ProductVerificationInfo> mUnverifiedProducts;

    public VerifyProducts(Context context, ArrayList<ProductVerificationInfo> productVerificationInfos,
                          Constants.PaymentProvider paymentProvider, String magId, boolean isRestore) {
        mContext = context;
        mMagId = magId;
        mIsRestore = isRestore;
        // The shallow clone lets this class remove items as they finish without changing the
        // caller's list, while the items themselves are shared with the caller.
        mProductVerificationInfos = (ArrayList<ProductVerificationInfo>) productVerificationInfos.clone();
        mPaymentProvider = paymentProvider;
        mVerifiedProducts = new ArrayList<ProductVerificationInfo>();
        mUnverifiedProducts = new ArrayList<ProductVerificationInfo>();
    }

    public VerifyProductsListener getListener() {
        return mListener;
    }

    public void setListener(VerifyProductsListener listener) {
        this.mListener = listener;
    }

    /**
     * Optional; with no listener set, the finished lists are never reported.
     */
    private VerifyProductsListener mListener;

    public interface VerifyProductsListener {
        public void onProductVerificationFinished(ArrayList<ProductVerificationInfo> verifiedProducts,
                                                  ArrayList<ProductVerificationInfo> unverifiedProducts);
    }

    /**
     * A non-empty queue launches one asynchronous call for the head item and returns, while an
     * empty queue reports at once, so calling verify() on an empty input notifies the listener
     * synchronously with two empty lists.
     */
    public void verify() {
        if (!mProductVerificationInfos.isEmpty()) {
            ProductVerificationInfo productVerificationInfo = mProductVerificationInfos.get(0);
            ProductVerificationApiCall verifyProduct = new ProductVerificationApiCall(
                    mContext, productVerificationInfo, mPaymentProvider, mMagId, mIsRestore, 0);
            verifyProduct.setProductVerificationApiCallListener(new ProductVerificationListener());
            verifyProduct.executeOnThreadPool();
        }
        else {
            if (mListener != null) {
                mListener.onProductVerificationFinished(mVerifiedProducts, mUnverifiedProducts);
            }
        }
    }

    private class ProductVerificationListener implements ProductVerificationApiCallListener {

        @Override
        public void onCallFinished(String url, ProductVerificationResponse response, int statusCode) {
            Log.i(LOG_TAG, "product verification finished: " +
                    "url: " + url +
                    "; verified: " + response.isVerified() +
                    "; productID : " + response.getProductVerificationInfo().productID);
            // The item is sorted using the verification info carried in the response rather than
            // the queued item.
            if (response.isVerified()) {
                mVerifiedProducts.add(response.getProductVerificationInfo());
            }
            else {
                mUnverifiedProducts.add(response.getProductVerificationInfo());
            }
            // The head is removed only after the result is recorded, so index 0 keeps pointing at
            // the in-flight item until its call ends; verify() then moves on to the next item.
            mProductVerificationInfos.remove(0);
            verify();
        }

        @Override
        public void onCallAborted(String caller, boolean canceled, int status, String responseData) {
            Log.i(LOG_TAG, "product verification failed: " +
                    "url: " + caller +
                    "; errorMessage: " + responseData +
                    "; statusCode: " + status +
                    "; cancelled: " + canceled);
            // An aborted call drops the item without adding it to either result list.
            mProductVerificationInfos.remove(0);
            verify();
        }

        @Override
        public void onCallNeedsToBeSentAgain(String caller,
                                             final ProductVerificationInfo productVerificationInfo, final Constants.PaymentProvider paymentProvider,
                                             final String externalMagId, final boolean isRestore, final int nrOfRetries) {
            // nrOfRetries is the count of the call that just asked to be resent, so calls with
            // counts 0, 1 and 2 are resent and the call with count 3 gives up, which makes at most
            // four calls per item.
            if (nrOfRetries < 3) {
                Log.i(LOG_TAG, "product verification failed: call needs to be sent again: " +
                        "url: " + caller);
                // Each retry uses its own Timer and waits 2000 ms; the queue head is not removed,
                // so the item stays at index 0 while the retry is pending.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                                   @Override
                                   public void run() {
                                       Log.i(LOG_TAG, "product verification failed: retrying for the " + nrOfRetries + "1 time");
                                       ProductVerificationApiCall productVerification = new ProductVerificationApiCall(
                                               mContext, productVerificationInfo, paymentProvider, externalMagId, isRestore, nrOfRetries + 1);
                                       productVerification.setProductVerificationApiCallListener(new ProductVerificationListener());
                                       productVerification.executeOnThreadPool();
                                   }
                               },
                        2000);
            }
            else {
                Log.i(LOG_TAG, "product verification failed: retry limit reached (3) and call won't be sent again: " +
                        "url: " + caller);
                // Giving up drops the item like an aborted call and continues with the next one.
                mProductVerificationInfos.remove(0);
                verify();
            }
        }

        @Override
        public void onCallNeedsToBeSentAgain(String caller) {}

    }

}
