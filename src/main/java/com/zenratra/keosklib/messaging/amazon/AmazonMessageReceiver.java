package com.zenratra.keosklib.messaging.amazon;

import android.content.Context;
import android.content.Intent;

import com.zenratra.keosklib.messaging.PushMessageReceiver;

/**
 * Receives the registration id and the messages of Amazon Device Messaging.
 */
public class AmazonMessageReceiver extends PushMessageReceiver {

    private static final String REGISTRATION_ACTION = "com.amazon.device.messaging.intent.REGISTRATION";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (REGISTRATION_ACTION.equals(intent.getAction())) {
            new AmazonMessagingHandler(context).sendRegistrationIdToBackend(intent.getStringExtra("registration_id"));
        } else {
            super.onReceive(context, intent);
        }
    }
}
