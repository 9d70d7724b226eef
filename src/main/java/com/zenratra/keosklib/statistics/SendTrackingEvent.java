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
 * Reports one event of a tracking session: params are session id, event type and content (may be null).
 */
public class SendTrackingEvent extends AsyncTaskThreadPool<Object, Void, Void> {
    private static final String LOG_TAG = SendTrackingEvent.class.getSimpleName();

    private final String mTrackEventUrl = Util.getStatisticsServerUrlBase() + "/1.0/api/track_event.php";

    private SendTrackingEventListener mSendTrackingEventListener;

    public interface SendTrackingEventListener {

        void onSendTrackingEventFinished();
    }

    public void setSendTrackingEventListener(SendTrackingEventListener listener) {
        mSendTrackingEventListener = listener;
    }

    @Override
    protected Void doInBackground(Object... params) {
        Statistics.StatisticsEventType type = (Statistics.StatisticsEventType) params[1];
        HttpsURLConnection urlConnection = null;
        try {
            String urlParams = "s=" + URLEncoder.encode((String) params[0], "UTF-8") + "&t=" + type.getTypeCode();
            if (params[2] != null) {
                urlParams += "&c=" + params[2];
            }
            urlConnection = (HttpsURLConnection) new URL(mTrackEventUrl).openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.write(urlParams.getBytes("UTF-8"));
            wr.close();
            Log.d(LOG_TAG, type + " reported: " + urlConnection.getResponseCode());
        } catch (IOException e) {
            Log.w(LOG_TAG, "Event " + type + " not reported: " + e.getMessage());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (mSendTrackingEventListener != null) {
            mSendTrackingEventListener.onSendTrackingEventFinished();
        }
    }
}
