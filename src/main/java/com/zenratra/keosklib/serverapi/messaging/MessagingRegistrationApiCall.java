package com.zenratra.keosklib.serverapi.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.AppConfig;

import java.util.Locale;

/**
 * the purpose of this class is to send the registration id to the information center, so that
 * messages can be sent to this device

 */
public class MessagingRegistrationApiCall extends AbstractGenericAPICall<Void> {

  private static final String PUSH_TOKEN = "push_token";
  private static final String LANGUAGE = "language";
  private static final String TIME_ZONE = "time_zone";
  private static final String DEVICE_TYPE = "device_type";
  private static final String DEVICE_TYPE_VALUE = "Android";

  /**
   * when PUT request success
   */
  private static final int SUCCCES = 204;

  /**
   * construct a messaging api call
   * @param context needed for HTTP requests
   * @param registrationId push token to register
   * @param language language of the device
   * @param timeZone time zone of the device
   */
  public MessagingRegistrationApiCall(Context context, String registrationId, String language,
                                      String timeZone) {

    super(context);

    // get application token from AppConfig
    String appToken = AppConfig.getInstance().getAppToken();

    // retrieve the UUID from shared preferences
    SharedPreferences prefs = context.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE);
    // Without a stored uuid this is null, and String.format then writes the text "null" into the
    // path.
    String udid = prefs.getString("uuidKey", null);

    // Locale.US keeps the formatting independent of the device locale. The server base is joined
    // into the format string itself, so a '%' in it would be read as a format specifier.
    setUrlString(String.format(Locale.US, Util.getServerUrlBase() + "/clientapi/v1/push/app/%s/udid/%s", appToken, udid));

    // add the PUT parameters to the call: push token, language, time zone and device type
    getPutParameters().put(PUSH_TOKEN, registrationId);
    getPutParameters().put(LANGUAGE, language);
    getPutParameters().put(TIME_ZONE, timeZone);
    getPutParameters().put(DEVICE_TYPE, DEVICE_TYPE_VALUE);
  }

  @Override
  protected boolean shouldDownloadData() {
    // Registration is always sent. No local cache is checked first.
    return true;
  }

  @Override
  protected void onResponseReceived(String result, int statusCode) {

    // The listener hears only about a 204. Any other status code produces no callback at all.
    if (statusCode == SUCCCES) {

      // inform the listener that the call was successful. return null as the result, because we do not receive any response from the server
      if (getGenericListener()!= null) {
        // The server sends no body with a 204, so the result passed on is null.
        getGenericListener().onCallFinished(getUrlString(), null, SUCCCES);
      }
    }
  }
}
