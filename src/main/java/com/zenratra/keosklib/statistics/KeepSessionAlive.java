package com.zenratra.keosklib.statistics;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

/**
 * Tells the statistics server that the tracking session is still open.
 */
public class KeepSessionAlive extends AsyncTaskThreadPool<String, Void, Void> {
    private static final String LOG_TAG = KeepSessionAlive.class.getSimpleName();

    private final String mKeepAliveUrl = Util.getStatisticsServerUrlBase() + "/1.0/api/track_keepalive.php";

    @Override
    protected Void doInBackground(String... params) {
        HttpsURLConnection urlConnection = null;
        try {
            urlConnection = (HttpsURLConnection) new URL(mKeepAliveUrl).openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.write(("s=" + URLEncoder.encode(params[0], "UTF-8")).getBytes("UTF-8"));
            wr.close();
            Log.d(LOG_TAG, "Session " + params[0] + " kept alive: " + urlConnection.getResponseCode());
        } catch (IOException e) {
            Log.w(LOG_TAG, "Session " + params[0] + " not kept alive: " + e.getMessage());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }
}
