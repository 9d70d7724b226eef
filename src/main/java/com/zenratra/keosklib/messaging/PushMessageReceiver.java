package com.zenratra.keosklib.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenratra.keosklib.util.Log;

/**
 * Receives a push message and posts its notification.
 */
public class PushMessageReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = PushMessageReceiver.class.getSimpleName();

    public static final String MESSAGE = "message";
    public static final String TITLE = "title";
    public static final String MAG_EXID = "magExid";
    public static final String PAGE = "page";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String page = intent.getStringExtra(PAGE);
        Log.d(LOG_TAG, "Push message received, magazine " + intent.getStringExtra(MAG_EXID) + " page " + page);
        MessagingDispatcher.postNotification(context, intent.getStringExtra(MESSAGE), intent.getStringExtra(TITLE),
                intent.getStringExtra(MAG_EXID), page == null ? 0 : Integer.parseInt(page));
    }
}
