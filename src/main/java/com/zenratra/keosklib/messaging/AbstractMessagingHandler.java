/*
 * Holds the messaging work shared by the push handlers. Subclasses supply cloud registration and
 * the registration id; this base sends that id to the backend with the device language and time
 * zone ID, reads or writes push settings through PushConfigApiCall, and posts a status bar
 * notification that can deep link into a magazine page. Every server call runs on the thread pool
 * and reports through GenericApiCallListener callbacks, and only a failed settings write is shown
 * to the user, as a short toast. The context given to the constructor serves every method for
 * resources, system services and API calls.
 */
package com.zenratra.keosklib.messaging;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManagerStartup;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.messaging.MessagingRegistrationApiCall;
import com.zenratra.keosklib.serverapi.messaging.PushConfigApiCall;
import com.zenratra.keosklib.util.Log;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Child classes of this abstract class take the responsibility to dispatch the intercepted message
 * payload to the application.
 */
public abstract class AbstractMessagingHandler {

    private static final String LOG_TAG = AbstractMessagingHandler.class.getSimpleName();

    /**
     * Id of the notification of an incoming push message.
     */
    public static final int NOTIFICATION_ID = 1;

    /**
     * The context of this app.
     */
    protected Context mContext;

    /**
     * Constructor.
     *
     * @param context the application context
     */
    public AbstractMessagingHandler(final Context context) {
        mContext = context;
    }

    /**
     * Subclasses start registration with their cloud messaging service for the given project
     * number.
     */
    public abstract void registerAppToCloudMessaging(final String projectNumber);

    /**
     * Returns the registration id that sendRegistrationIdToBackend reports to the server.
     */
    public abstract String getRegistrationId();

    public void sendRegistrationIdToBackend(final String registrationID) {

        // The time zone ID comes from the default Calendar, for example "Europe/Berlin", and the
        // language code from the current configuration locale, for example "de".
        final TimeZone tz = Calendar.getInstance().getTimeZone();
        final String language = mContext.getResources().getConfiguration().locale.getLanguage();
        String timeZone = tz.getID();

        final MessagingRegistrationApiCall apiCall = new MessagingRegistrationApiCall(mContext, getRegistrationId(), language, timeZone);
        // Only success is logged; the retry and abort callbacks are empty, so a failed
        // registration is not retried here.
        apiCall.setListener(new AbstractGenericAPICall.GenericApiCallListener<Void>() {

            @Override
            public void onCallFinished(String url, Void result, int statusCode) {
                Log.i(LOG_TAG,"The registration id was succesfuly sent to the server");
            }
            @Override
            public void onCallNeedsToBeSentAgain(String url) {

            }

            @Override
            public void onCallAborted(String url, boolean isConnectionPropablyNotAvailable, int statusCodeErrorCode, String errorMessage) {

            }
        });
        apiCall.executeOnThreadPool();

    }

    /**
     * Only starts the call; the caller's listener receives the parsed push settings or the
     * failure.
     */
    public void getConfigFromServer(AbstractGenericAPICall.GenericApiCallListener<List<PushConfigApiCall.PushConfigResponse>> listener) {
        final PushConfigApiCall apiCall = new PushConfigApiCall(mContext);
        apiCall.setListener(listener);
        apiCall.executeOnThreadPool();
    }

    public void setConfigToServer(List<PushConfigApiCall.PushConfigSetting> jsonObjectsToSet) {

        // A null or empty list sends nothing and shows no error.
        if (jsonObjectsToSet != null && jsonObjectsToSet.size() != 0) {
            PushConfigApiCall apiCall = new PushConfigApiCall(mContext, jsonObjectsToSet);
            apiCall.setListener(new AbstractGenericAPICall.GenericApiCallListener<List<PushConfigApiCall.PushConfigResponse>>() {

                @Override
                public void onCallFinished(String url, List<PushConfigApiCall.PushConfigResponse> result, int statusCode) {

                }
                @Override
                public void onCallNeedsToBeSentAgain(String url) {

                }

                @Override
                public void onCallAborted(String url, boolean isConnectionPropablyNotAvailable, int statusCodeErrorCode, String errorMessage) {
                    // A failed write shows the internet load error as a short toast, while success
                    // and retry are ignored.
                    Toast.makeText(mContext, mContext.getString(R.string.internet_data_load_error),
                            Toast.LENGTH_SHORT).show();
                }
            });
            apiCall.executeOnThreadPool();
        }
    }

    /**
     * Method to post a notification in the status bar.
     *
     * @param message             the message of the notification
     * @param notificationTitle   the title of the notification
     * @param magExid             user-defined identifier of the magazine to open
     * @param page                page to open
     */
    public void postNotification(final String message, final String notificationTitle, final String magExid, final int page) {
        final NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        //build the deeplink URI
        String deeplinkUri = null;
        // With magExid "abc" and page 3 the URI becomes
        // "<deeplink_name>://?mag_ext_id=abc&page=3"; without a magazine id there is no URI and no
        // tap target.
        if (magExid != null) {
            deeplinkUri = mContext.getString(R.string.deeplink_name) + "://?mag_ext_id=" + magExid + "&page=" + page;
        }

        // CLEAR_TOP together with SINGLE_TOP makes an already running CoverManagerStartup come to
        // the top and receive the intent instead of a new instance being stacked.
        final Intent notificationIntent = new Intent(mContext, CoverManagerStartup.class);
        if (deeplinkUri != null) {
            notificationIntent.setData(Uri.parse(deeplinkUri));
        }
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.setAction(Intent.ACTION_VIEW);

        // Without a deep link no PendingIntent is set, so tapping the notification opens nothing;
        // FLAG_IMMUTABLE keeps the wrapped intent from being changed by whoever fires it.
        PendingIntent contentIntent = null;
        if (deeplinkUri != null) {
            contentIntent = PendingIntent.getActivity(mContext,
                0,
                notificationIntent,
                PendingIntent.FLAG_IMMUTABLE);
        }

        // setAutoCancel removes the notification once the user taps it.
        mBuilder =
            new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(notificationTitle)
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        final NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Because the id is the fixed NOTIFICATION_ID, each new push replaces the previous
        // notification instead of adding another.
        notificationManager.notify(NOTIFICATION_ID, mBuilder.getNotification());
    }

    /**
     * Builder of the latest notification, recreated on every postNotification call.
     */
    private NotificationCompat.Builder mBuilder;
}
