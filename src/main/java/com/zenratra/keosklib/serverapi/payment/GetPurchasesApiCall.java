package com.zenratra.keosklib.serverapi.payment;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.overview.AbstractGenericOverviewApiCall;
import com.zenratra.keosklib.util.Log;

import java.util.ArrayList;

/**
 * Downloads the magazines that the server has registered as bought for the current App ID.
 */
public class GetPurchasesApiCall extends AbstractGenericOverviewApiCall<GetPurchasesApiCall.GetPurchasesResponse> {
    private static final String LOG_TAG = GetPurchasesApiCall.class.getSimpleName();

    private final int mNrOfRetries;
    private GetPurchasesApiCallListener mListener;

    public interface GetPurchasesApiCallListener extends AbstractGenericAPICall.GenericApiCallListener<GetPurchasesResponse> {
        void onCallNeedsToBeSentAgain(String urlString, int nrOfRetries);
    }

    public GetPurchasesApiCall(Context context, int nrOfRetries) {
        super(context);
        mNrOfRetries = nrOfRetries;
        setUrlString(Util.getServerUrlBase() + "/clientapi/v1/purchases/magazines");
    }

    public void setGetPurchasesApiCallListener(GetPurchasesApiCallListener listener) {
        mListener = listener;
        setListener(listener);
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    @Override
    protected void onOverviewApiCallResponseReceived(String result, int statusCode) {
        ArrayList<CoverItem> magazines = null;
        if (statusCode == 200) {
            try {
                magazines = new Gson().fromJson(result, new TypeToken<ArrayList<CoverItem>>() {}.getType());
            } catch (JsonSyntaxException e) {
                Log.e(LOG_TAG, "purchases could not be parsed: " + e.getLocalizedMessage());
            }
        }
        if (mListener != null) {
            if (magazines != null) {
                mListener.onCallFinished(getUrlString(), new GetPurchasesResponse(magazines), statusCode);
            } else {
                mListener.onCallAborted(getUrlString(), false, statusCode, Util.parseErrorJson(result));
            }
        }
    }

    @Override
    public void onAuthentified(String appID) {
        Log.i(LOG_TAG, "app was reauthentified, api call must be sent again");
        if (mListener != null) {
            mListener.onCallNeedsToBeSentAgain(getUrlString(), mNrOfRetries);
        }
    }

    public static class GetPurchasesResponse {
        private final ArrayList<CoverItem> mMagazines;

        public GetPurchasesResponse(ArrayList<CoverItem> magazines) {
            mMagazines = magazines;
        }

        public ArrayList<CoverItem> getMagazines() {
            return mMagazines;
        }

        @Override
        public String toString() {
            return mMagazines.size() + " magazines";
        }
    }
}
