/*
 * Sends a form POST to the v2 app authentication endpoint with the app token, device data and
 * UUID, then routes the reply by HTTP status to a dedicated listener and to the generic base-class
 * listener. A 204 counts as plain success without parsing any body and notifies only the dedicated
 * listener. Other statuses are parsed into an AppIDResponse. If parsing succeeds, the status picks
 * one dedicated callback and the generic listener then gets onCallFinished; if not, the generic
 * listener gets onCallAborted.
 */
package com.zenratra.keosklib.serverapi.auth;

import com.google.gson.Gson;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;

public class AuthentificateAppIDAPICall extends AbstractGenericAPICall<AuthentificateAppIDAPICall.AppIDResponse> {

    /**
     * Optional; every dedicated callback is skipped while this is null, but the generic listener
     * is still notified.
     */
    private AuthentificateAppIDApiCallListener mAuthentificateAppIDApiCallListener;

    public AuthentificateAppIDAPICall(final String appToken, final String uuid, final String appID,
                                      final String resolution, final String language, final String os) {
        super(null);
        // Installs a process-wide default cookie handler with a fresh in-memory store that accepts
        // cookies only from the server that set them; each new call object replaces the previous
        // handler.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER));
        setUrlString(Util.getServerUrlBase() + "/clientapi/v2/auth/app");
        // The parameters below are sent as a form-style body rather than in the URL; device_type
        // is always the literal "iPad", whatever the actual device.
        setPutParamDataType(PutParamDataType.POST);
        getPutParameters().put("app_token", appToken);
        getPutParameters().put("device_type", "iPad");
        getPutParameters().put("resolution", resolution);
        getPutParameters().put("language", language);
        getPutParameters().put("client_os", os);
        getPutParameters().put("udid", uuid);
    }

    public void setAuthentificateAppIDApiCallListener(AuthentificateAppIDApiCallListener authentificateAppIDApiCallListener) {
        mAuthentificateAppIDApiCallListener = authentificateAppIDApiCallListener;
    }

    protected void onResponseReceived(String responseData, int responseCode) {
        // This check runs before parsing, so a 204 with an empty body never reaches Gson, and the
        // dedicated listener receives a null response.
        if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
            if (mAuthentificateAppIDApiCallListener != null) {
                mAuthentificateAppIDApiCallListener.onSuccess(getUrlString(), null, responseCode);
            }
        } else {
            Gson gson = new Gson();
            AppIDResponse appIDResponse = gson.fromJson(responseData, AppIDResponse.class);

            if (appIDResponse != null) {
                if (mAuthentificateAppIDApiCallListener != null) {
                    // Example: 404 maps to onAppIDInvalid, 410 to onAppTokenExpired and 200 to
                    // onSuccessWithExpirationWarning; an unlisted status such as 401 fires no
                    // dedicated callback but still reaches the generic onCallFinished below.
                    switch (responseCode) {
                        case HttpURLConnection.HTTP_BAD_REQUEST:
                            mAuthentificateAppIDApiCallListener.onNotValidated(getUrlString(), appIDResponse, responseCode);
                            break;
                        case HttpURLConnection.HTTP_FORBIDDEN:
                            mAuthentificateAppIDApiCallListener.onAppTokenInvalid(getUrlString(), appIDResponse, responseCode);
                            break;
                        case 404:
                            mAuthentificateAppIDApiCallListener.onAppIDInvalid(getUrlString(), appIDResponse, responseCode);
                            break;
                        case 410:
                            mAuthentificateAppIDApiCallListener.onAppTokenExpired(getUrlString(), appIDResponse, responseCode);
                            break;
                        case 500:
                            mAuthentificateAppIDApiCallListener.onError(getUrlString(), appIDResponse, responseCode);
                            break;
                        case HttpURLConnection.HTTP_OK:
                            mAuthentificateAppIDApiCallListener.onSuccessWithExpirationWarning(getUrlString(), appIDResponse, responseCode);
                            break;
                        case HttpURLConnection.HTTP_NO_CONTENT:
                            mAuthentificateAppIDApiCallListener.onSuccess(getUrlString(), appIDResponse, responseCode);
                            break;
                    }
                }
                if (getGenericListener() != null) {
                    getGenericListener().onCallFinished(getUrlString(), appIDResponse, responseCode);
                }
            } else {
                if (getGenericListener() != null) {
                    getGenericListener().onCallAborted(getUrlString(), false, responseCode, "Failed to parse response");
                }
            }
        }
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    public static class AppIDResponse extends GenericAuthentificatorApiCallResponse {


    }

    public interface AuthentificateAppIDApiCallListener extends GenericAuthentificatorListener<AppIDResponse> {
        void onAppIDInvalid(String urlString, AppIDResponse authentificateUUIDResponse, int responseCode);
    }
}
