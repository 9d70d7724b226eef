/*
 * Asks the server, with an HTTP DELETE on the same UUID/key URL that the attach call uses, to
 * unlink an app ID from a device UUID. The body is parsed into a DetachAppIDResponse whatever the
 * status. A 200 is reported through onCallFinished with the parsed object, and every other status
 * through onCallAborted with the parsed error text.
 */
package com.zenratra.keosklib.serverapi.appid;

import android.content.Context;

import com.google.gson.Gson;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;

import java.net.HttpURLConnection;
import java.util.Locale;

public class DetachAppIDApiCall extends AbstractGenericAPICall<DetachAppIDApiCall.DetachAppIDResponse> {

    public DetachAppIDApiCall(Context context, String uuid, String appID) {
        super(context);
        setUrlString(Util.getServerUrlBase() + String.format(Locale.US, "/clientapi/v1/auth/udid/%s/key/%s", uuid, appID));
        setRequestMethod("DELETE");
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    @Override
    protected void onResponseReceived(String responseData, int responseCode) {
        Gson gson = new Gson();
        // Success here means 200 with a body, unlike the attach call, which expects 204; a 204
        // reply would therefore be reported as an abort.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            DetachAppIDResponse response = gson.fromJson(responseData, DetachAppIDResponse.class);

            if (getGenericListener() != null) {
                getGenericListener().onCallFinished(getUrlString(), response, responseCode);
            }
        } else {
            DetachAppIDResponse response = gson.fromJson(responseData, DetachAppIDResponse.class);
            if (getGenericListener() != null) {
                // response is null when parsing yields nothing, and the abort then carries a null
                // message.
                getGenericListener().onCallAborted(getUrlString(), false, responseCode, response != null ? response.getError() : null);
            }
        }
    }

    /**
     * Gson fills these fields by name from the JSON keys udid, key and error.
     */
    public static class DetachAppIDResponse {

        private String udid;
        private String key;
        private String error;

        public DetachAppIDResponse(String udid, String key, String error) {
            this.udid = udid;
            this.key = key;
            this.error = error;
        }

        public String getUdid() {
            return udid;
        }

        public void setUdid(String udid) {
            this.udid = udid;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }
    }
}
