package com.zenratra.keosklib.serverapi.pak;

import android.content.Context;

import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.util.Log;

import java.util.Date;

/**
 * Abstract class for all API calls which are related to the third party abo connection.
 * Handles the reauthentification if an API call is rejected because of an expired ServerSideApp.
 *
 */
public abstract class AbstractGenericPrintAboConnApiCall<ResponseObject> extends AbstractGenericAPICall<ResponseObject> implements Authentificator.AuthentificatorListener {

    /**
     * Fixed in code, so isPrintAboEnabled() always returns true in this build.
     */
    private final static boolean PRINT_ABO_ENABLED = true;
    private final static String LOG_TAG = AbstractGenericPrintAboConnApiCall.class.getSimpleName();

    /**
     * Provides access to a flag which indicates, whether the print abo check is enabled in this build.
     *
     * @return true if print abo check is enabled in this build
     */
    public static boolean isPrintAboEnabled(){
        return PRINT_ABO_ENABLED;
    }

    public AbstractGenericPrintAboConnApiCall(Context context){
        super(context);
    }

    @Override
    protected void onResponseReceived(String result, int statusCode) {
        // if the response code is 403, the server side app token must have expired
        // the reauthentification of the app therefore happens here implicitly because this abstract
        // class is used for all api calls related to the print abo connection
        if(statusCode == 403){
            if(getContext() != null){
                Log.i(LOG_TAG, "need to reauthentificate the application");
                // A new Authentificator per 403 reports back through the callbacks below.
                Authentificator authentificator = new Authentificator();
                authentificator.setListener(this);
                authentificator.authentificate(getContext());
            }
            else{
                // Reauthentification needs a context, so without one the call is aborted.
                Log.i(LOG_TAG, "cannot reauthentificate the application: mContext = null");

                if(getGenericListener() != null){
                    getGenericListener().onCallAborted(getUrlString(), false, mStatusCode, "Authentification expired. Cannot authentificate, because context is not available.");
                }
            }
        }
        else{
            Log.i(LOG_TAG, "app is authentificated, continue as usual");
            onPrintAboConnApiCallResponseReceived(result, statusCode);
        }
    }

    @Override
    public void onAuthentified(String appID) {
        Log.i(LOG_TAG, "app was reauthentified, api call must be sent again");
        if(getGenericListener() != null){
            getGenericListener().onCallNeedsToBeSentAgain(getUrlString());
        }
    }

    @Override
    public void onAppTokenWarning(Date warningDate, String warningLink, String message) {

    }

    @Override
    public void onAborted(boolean cancelledByUser, String errorMessage) {
        Log.i(LOG_TAG, "app reauthentification failed: cancelled: " + cancelledByUser + "; errorMessage: " + errorMessage);
        if(getGenericListener() != null){
            getGenericListener().onCallAborted(getUrlString(), cancelledByUser, mStatusCode, errorMessage);
        }
    }


    @Override
    public void onAppTokenExpired(Date expireDate, String expiredLink, String message) {
        Log.i(LOG_TAG, "app reauthentification failed: expireDate: " + expireDate.toString() + "; expiredLink: " + expiredLink + "; message" + message);
        if(getGenericListener() != null){
            getGenericListener().onCallAborted(getUrlString(), false, mStatusCode, message);
        }
    }

    /**
     * Receives every response whose status is not 403.
     */
    protected abstract void onPrintAboConnApiCallResponseReceived(String result, int statusCode);
}
