/*
 * Asks the server, with an HTTP PUT, to link an app ID to a device UUID; both go into the request
 * URL as path segments. The base class sends the request and passes the status and body to
 * onResponseReceived. That method reports a 204 as success and any other status as an abort,
 * passing on the server's error text when the body parses.
 */
package com.zenratra.keosklib.serverapi.appid;

import android.content.Context;

import com.google.gson.Gson;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;

import java.net.HttpURLConnection;
import java.util.Locale;

public class AttachAppIDApiCall extends AbstractGenericAPICall<AttachAppIDApiCall.AttachAppIDResponse> {

    public AttachAppIDApiCall(Context context, String uuid, String appID) {
        super(context);
        // Locale.US keeps the formatting independent of the device locale; uuid and appID are
        // inserted as given, without URL encoding.
        setUrlString(Util.getServerUrlBase() + String.format(Locale.US, "/clientapi/v1/auth/udid/%s/key/%s", uuid, appID));
        setRequestMethod("PUT");
    }


    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    @Override
    protected void onResponseReceived(String responseData, int responseCode) {
        // Only 204 counts as success; because a 204 has no body, the success response is built
        // locally instead of parsed.
        if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
            AttachAppIDResponse response = new AttachAppIDResponse(true, null);
            if (getGenericListener() != null) {
                getGenericListener().onCallFinished(getUrlString(), response, responseCode);
            }
        } else {
            Gson gson = new Gson();
            // Can be null when the body is empty, so the error lookup below checks for null before
            // reading it.
            AttachAppIDResponse response = gson.fromJson(responseData, AttachAppIDResponse.class);

            if (getGenericListener() != null) {
                getGenericListener().onCallAborted(getUrlString(), false, responseCode, response != null ? response.getError() : null);
            }
        }
    }

    public static class AttachAppIDResponse {

        private boolean success;
        private String error;

        public AttachAppIDResponse(boolean success, String error) {
            this.success = success;
            this.error = error;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }
    }
}
