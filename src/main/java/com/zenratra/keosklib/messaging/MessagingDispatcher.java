/*
 * Routes each messaging request to the handler that matches the device market type read from
 * AppConfig, building a fresh handler per call so nothing is kept between calls. The AMAZON and
 * GOOGLE cases call the same AbstractMessagingHandler methods; any other market type does nothing
 * and reports no error. Only registration on AMAZON first checks that the ADM class exists on the
 * device.
 */
package com.zenratra.keosklib.messaging;

import android.content.Context;

import com.zenratra.keosklib.messaging.amazon.AmazonMessagingHandler;
import com.zenratra.keosklib.messaging.google.GoogleMessagingHandler;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.messaging.PushConfigApiCall;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Log;

import java.util.List;

/**
 * Abstract entry for messaging functionality.
 * Dispatches registration, notifications and push configuration to the handler of the device market type.
 */
public class MessagingDispatcher {

    /**
     * The project id is handed to either handler unchanged.
     */
    public static void startRegisterToCloudMessaging(final Context context, final String googleCloudProjectID) {
        switch (AppConfig.getInstance().getDeviceMarketType()) {
            case AMAZON:
                try{
                    // Class.forName throws ClassNotFoundException when the ADM class is missing,
                    // so on such devices no handler is built and the attempt is only logged.
                    Class.forName("com.amazon.device.messaging.ADM");
                    final AmazonMessagingHandler amazonMessagingHandler = new AmazonMessagingHandler(context);
                    amazonMessagingHandler.registerAppToCloudMessaging(googleCloudProjectID);
                }
                catch(ClassNotFoundException ex){
                    Log.d("", "ADM is not available on this device");
                }
                break;
            case GOOGLE:
                new GoogleMessagingHandler(context).registerAppToCloudMessaging(googleCloudProjectID);
                break;
            default:
                break;
        }
    }

    /**
     * Posts through whichever handler matches the market type; other market types post nothing.
     */
    public static void postNotification(final Context context, final String msg, final String notificationTitle, final String magExid, final int page) {
        switch (AppConfig.getInstance().getDeviceMarketType()) {
            case AMAZON:
                AmazonMessagingHandler amazonMessagingHandler = new AmazonMessagingHandler(context);
                amazonMessagingHandler.postNotification(msg, notificationTitle, magExid, page);
                break;
            case GOOGLE:
                new GoogleMessagingHandler(context).postNotification(msg, notificationTitle, magExid, page);
                break;
            default:
                break;
        }
    }

    /**
     * For unsupported market types the listener is never called, so callers must not wait on it.
     */
    public static void getPushConfig(final Context context,final AbstractGenericAPICall.GenericApiCallListener<List<PushConfigApiCall.PushConfigResponse>> listener) {
        switch (AppConfig.getInstance().getDeviceMarketType()) {
            case AMAZON:
                AmazonMessagingHandler amazonMessagingHandler = new AmazonMessagingHandler(context);
                amazonMessagingHandler.getConfigFromServer(listener);
                break;
            case GOOGLE:
                new GoogleMessagingHandler(context).getConfigFromServer(listener);
                break;
            default:
                break;
        }
    }

    /**
     * The settings are forwarded unchanged; setConfigToServer drops a null or empty list.
     */
    public static void setPushConfig(final Context context, final List<PushConfigApiCall.PushConfigSetting> jsonObjectsToSet) {
        switch (AppConfig.getInstance().getDeviceMarketType()) {
            case AMAZON:
                AmazonMessagingHandler amazonMessagingHandler = new AmazonMessagingHandler(context);
                amazonMessagingHandler.setConfigToServer(jsonObjectsToSet);
                break;
            case GOOGLE:
                new GoogleMessagingHandler(context).setConfigToServer(jsonObjectsToSet);
                break;
            default:
                break;
        }
    }
}
