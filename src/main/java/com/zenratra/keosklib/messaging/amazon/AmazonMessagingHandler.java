package com.zenratra.keosklib.messaging.amazon;

import android.content.Context;

import com.amazon.device.messaging.ADM;
import com.zenratra.keosklib.messaging.AbstractMessagingHandler;

/**
 * Registers the app to Amazon Device Messaging; the registration id and the messages come to the
 * AmazonMessageReceiver.
 */
public class AmazonMessagingHandler extends AbstractMessagingHandler {

    public AmazonMessagingHandler(final Context context) {
        super(context);
    }

    @Override
    public void registerAppToCloudMessaging(final String projectNumber) {
        final ADM adm = new ADM(mContext);
        if (adm.getRegistrationId() == null) {
            adm.startRegister();
        } else {
            sendRegistrationIdToBackend(adm.getRegistrationId());
        }
    }

    @Override
    public String getRegistrationId() {
        return new ADM(mContext).getRegistrationId();
    }
}
