package com.zenratra.keosklib.serverapi.payment;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.payment.AbstractPaymentService;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.overview.AbstractGenericOverviewApiCall;
import com.zenratra.keosklib.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Sends the receipt of a purchase to the server, which verifies it with the payment provider.
 */
public class ProductVerificationApiCall extends AbstractGenericOverviewApiCall<ProductVerificationApiCall.ProductVerificationResponse> {
    private static final String LOG_TAG = ProductVerificationApiCall.class.getSimpleName();

    private final AbstractPaymentService.ProductVerificationInfo mProductVerificationInfo;
    private final Constants.PaymentProvider mPaymentProvider;
    private final String mExternalMagId;
    private final boolean mIsRestore;
    private final int mNrOfRetries;
    private ProductVerificationApiCallListener mListener;

    public interface ProductVerificationApiCallListener extends AbstractGenericAPICall.GenericApiCallListener<ProductVerificationResponse> {
        void onCallNeedsToBeSentAgain(String urlString, AbstractPaymentService.ProductVerificationInfo productVerificationInfo,
                                      Constants.PaymentProvider paymentProvider, String externalMagId, boolean isRestore, int nrOfRetries);
    }

    public ProductVerificationApiCall(Context context, AbstractPaymentService.ProductVerificationInfo productVerificationInfo,
                                      Constants.PaymentProvider paymentProvider, String externalMagId, boolean isRestore, int nrOfRetries) {
        super(context);
        mProductVerificationInfo = productVerificationInfo;
        mPaymentProvider = paymentProvider;
        mExternalMagId = externalMagId;
        mIsRestore = isRestore;
        mNrOfRetries = nrOfRetries;
        setUrlString(Util.getServerUrlBase() + "/clientapi/v1/purchases/verify");

        putParameter("payment_provider", String.valueOf(paymentProvider));
        putParameter("product_id", productVerificationInfo.productID);
        putParameter("receipt", productVerificationInfo.receipt);
        putParameter("signature", productVerificationInfo.signature);
        putParameter("user_id", productVerificationInfo.userID);
        putParameter("magazine_external_id", externalMagId);
        putParameter("restore", String.valueOf(isRestore));
    }

    private void putParameter(String name, String value) {
        if (value != null) {
            try {
                getPutParameters().put(name, URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    public void setProductVerificationApiCallListener(ProductVerificationApiCallListener listener) {
        mListener = listener;
        setListener(listener);
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    @Override
    protected void onOverviewApiCallResponseReceived(String result, int statusCode) {
        ProductVerificationResponse response = null;
        if (statusCode == 204) {
            response = new ProductVerificationResponse();
            response.verified = true;
        } else if (statusCode == 200) {
            try {
                response = new Gson().fromJson(result, ProductVerificationResponse.class);
            } catch (JsonSyntaxException e) {
                Log.e(LOG_TAG, "verification could not be parsed: " + e.getLocalizedMessage());
            }
        }
        if (mListener != null) {
            if (response != null) {
                response.productVerificationInfo = mProductVerificationInfo;
                mListener.onCallFinished(getUrlString(), response, statusCode);
            } else {
                mListener.onCallAborted(getUrlString(), false, statusCode, Util.parseErrorJson(result));
            }
        }
    }

    @Override
    public void onAuthentified(String appID) {
        Log.i(LOG_TAG, "app was reauthentified, api call must be sent again");
        if (mListener != null) {
            mListener.onCallNeedsToBeSentAgain(getUrlString(), mProductVerificationInfo, mPaymentProvider, mExternalMagId, mIsRestore, mNrOfRetries);
        }
    }

    public static class ProductVerificationResponse {
        private boolean verified;
        private transient AbstractPaymentService.ProductVerificationInfo productVerificationInfo;

        public boolean isVerified() {
            return verified;
        }

        public AbstractPaymentService.ProductVerificationInfo getProductVerificationInfo() {
            return productVerificationInfo;
        }
    }
}
