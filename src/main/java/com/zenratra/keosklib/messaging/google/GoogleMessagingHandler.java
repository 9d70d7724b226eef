package com.zenratra.keosklib.messaging.google;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zenratra.keosklib.messaging.AbstractMessagingHandler;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.Log;

import java.io.IOException;

/**
 * Registers the app to Google Cloud Messaging; the messages come to the PushMessageReceiver.
 */
public class GoogleMessagingHandler extends AbstractMessagingHandler {

    private static final String LOG_TAG = GoogleMessagingHandler.class.getSimpleName();

    private static final String REGISTRATION_ID_KEY = "gcmRegistrationId";

    public GoogleMessagingHandler(final Context context) {
        super(context);
    }

    @Override
    public void registerAppToCloudMessaging(final String projectNumber) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                try {
                    return GoogleCloudMessaging.getInstance(mContext).register(projectNumber);
                } catch (IOException e) {
                    Log.e(LOG_TAG, "The registration to GCM failed: " + e.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String registrationId) {
                if (registrationId != null) {
                    mContext.getSharedPreferences(Util.MY_PRIVATE_DOCUMENT, Context.MODE_PRIVATE).edit()
                            .putString(REGISTRATION_ID_KEY, registrationId).commit();
                    sendRegistrationIdToBackend(registrationId);
                }
            }
        }.execute();
    }

    @Override
    public String getRegistrationId() {
        return mContext.getSharedPreferences(Util.MY_PRIVATE_DOCUMENT, Context.MODE_PRIVATE).getString(REGISTRATION_ID_KEY, null);
    }
}
