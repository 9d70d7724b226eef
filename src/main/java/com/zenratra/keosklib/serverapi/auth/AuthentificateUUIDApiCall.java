/*
 * Authenticates a device UUID against the v2 app endpoint with a form POST carrying the app token,
 * device data and UUID, then dispatches the parsed reply by HTTP status. Unlike the app-ID
 * variant, it parses every status first, 204 included, and a null parse result ends in
 * onCallAborted on the generic listener. A 200 is split into plain success or success with an
 * expiration warning, depending on the response's warning_date. Authentificator stores the
 * returned key as the app ID.
 */
package com.zenratra.keosklib.serverapi.auth;

import com.google.gson.Gson;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;

public class AuthentificateUUIDApiCall extends AbstractGenericAPICall<AuthentificateUUIDApiCall.UUIDResponse> {

    private AuthentificateUUIDApiCallListener mAuthentificateUUIDApiCallListener;

    public AuthentificateUUIDApiCall(final String appToken, final String uuid,
                                      final String resolution, final String language, final String os) {
        super(null);
        // Replaces the process-wide default cookie handler with a new in-memory one that keeps
        // cookies only from the server that set them.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER));
        setUrlString(Util.getServerUrlBase() + "/clientapi/v2/auth/app");
        setPutParamDataType(PutParamDataType.POST);
        getPutParameters().put("app_token", appToken);
        getPutParameters().put("device_type", "iPad");
        getPutParameters().put("resolution", resolution);
        getPutParameters().put("language", language);
        getPutParameters().put("client_os", os);
        getPutParameters().put("udid", uuid);
    }

    public void setAuthentificateUUIDApiCallListener(AuthentificateUUIDApiCallListener authentificateUUIDApiCallListener) {
        mAuthentificateUUIDApiCallListener = authentificateUUIDApiCallListener;
    }

    protected void onResponseReceived(String responseData, int responseCode) {
        Gson gson = new Gson();
        // An empty body parses to null, which takes the abort branch below even for statuses that
        // would otherwise be dispatched.
        UUIDResponse uuidResponse = gson.fromJson(responseData, UUIDResponse.class);

        if (uuidResponse != null) {
            if (mAuthentificateUUIDApiCallListener != null) {
                // Statuses without a case, such as 204 or 404, fire no dedicated callback; the
                // generic listener still receives onCallFinished.
                switch (responseCode) {
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                        mAuthentificateUUIDApiCallListener.onNotValidated(getUrlString(), uuidResponse, responseCode);
                        break;
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        mAuthentificateUUIDApiCallListener.onAppTokenInvalid(getUrlString(), uuidResponse, responseCode);
                        break;
                    case 410:
                        mAuthentificateUUIDApiCallListener.onAppTokenExpired(getUrlString(), uuidResponse, responseCode);
                        break;
                    case 500:
                        mAuthentificateUUIDApiCallListener.onError(getUrlString(), uuidResponse, responseCode);
                        break;
                    case HttpURLConnection.HTTP_OK:
                        // a warning date in the response means the token is about to expire
                        if (uuidResponse.getWarning_date() == null || "".equals(uuidResponse.getWarning_date())) {
                            // Null and an empty string are treated alike, so a reply whose
                            // warning_date is "" takes the plain success path.
                            mAuthentificateUUIDApiCallListener.onSuccess(getUrlString(), uuidResponse, responseCode);
                        } else {
                            mAuthentificateUUIDApiCallListener.onSuccessWithExpirationWarning(getUrlString(), uuidResponse, responseCode);
                        }
                        break;
                }
            }
            if (getGenericListener() != null) {
                getGenericListener().onCallFinished(getUrlString(), uuidResponse, responseCode);
            }
        } else {
            if (getGenericListener() != null) {
                getGenericListener().onCallAborted(getUrlString(), false, responseCode, "Failed to parse response");
            }
        }
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    public static class UUIDResponse extends GenericAuthentificatorApiCallResponse {

        /**
         * Gson fills this from the JSON key "key"; Authentificator stores it under APP_ID_KEY, or
         * removes that entry when it is null or empty.
         */
        private String key;

        public String getKey() {
            return key;
        }
    }

    public interface AuthentificateUUIDApiCallListener extends GenericAuthentificatorListener<UUIDResponse> {
    }
}
