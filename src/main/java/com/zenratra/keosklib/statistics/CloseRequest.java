/*
 * Sends a session ID to the statistics server's close-tracking endpoint on a background thread, so
 * that ending a session does not block the caller. doInBackground passes the first argument to
 * closeSession, which posts it as one URL-encoded form field over HTTPS and reads the response
 * code to complete the exchange; I/O errors are only printed.
 */
package com.zenratra.keosklib.statistics;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.misc.Util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class CloseRequest extends AsyncTaskThreadPool<String, Void, Void> {
    /**
     * Built once per instance from the shared server base; the cast to HttpsURLConnection below
     * needs this URL to use https.
     */
    private final String mCloseRequestUrl = Util.getStatisticsServerUrlBase() + "/1.0/api/track_close.php";

    @Override
    protected Void doInBackground(String... params) {
        // Only the first argument is used, so callers must pass at least one value; a null ID
        // sends nothing.
        if (params[0] != null) {
            closeSession(params[0]);
        }

        return null;
    }

    private void closeSession(String sessionID) {
        HttpsURLConnection urlConnection = null;
        DataOutputStream wr = null;
        try {
            URL url = new URL(mCloseRequestUrl);
            urlConnection = (HttpsURLConnection) url.openConnection();

            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");

            wr = new DataOutputStream(urlConnection.getOutputStream());
            // The ID is percent-encoded, e.g. "a b" becomes "s=a+b".
            String urlParams = "s=" + URLEncoder.encode(sessionID, "UTF-8");
            wr.write(urlParams.getBytes());
            wr.close();
            // Reading the response code sends the request and waits for the server's reply; the
            // code itself is ignored.
            urlConnection.getResponseCode();
        } catch (MalformedURLException mue) {
            mue.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            try {
                if (wr != null) {
                    wr.close();
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
