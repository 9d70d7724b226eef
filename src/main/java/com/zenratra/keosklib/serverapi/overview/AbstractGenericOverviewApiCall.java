package com.zenratra.keosklib.serverapi.overview;

import android.content.Context;

import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.util.Log;

import java.util.Date;

/**
 *
 * This class is an abstract class for all api calls that fetch cover items from the server. It
 * ensures that if authentication fails, app is authentificated with the server again
 */
public abstract class AbstractGenericOverviewApiCall<ResponseObject> extends AbstractGenericAPICall<ResponseObject> implements Authentificator.AuthentificatorListener {
  private static final String LOG_TAG = AbstractGenericOverviewApiCall.class.getSimpleName();

  /**
   * construct generic api call
   *
   * @param context optional. set this. otherwise the call cannot
   *                be carried out, if authentication fails
   */
  public AbstractGenericOverviewApiCall(Context context) {
    super(context);
  }

  @Override
  protected void onResponseReceived(String result, int statusCode) {

    // A 403 starts reauthentication instead of handing the response on. The subclass handler is
    // not called for it.
    if (statusCode == 403) {
      if (getContext() != null) {

        Log.i(LOG_TAG, "need to reauthentificate the application");

        Authentificator authentificator = new Authentificator();
        // This object receives the result and reports back to the generic listener through the
        // callbacks below.
        authentificator.setListener(this);

        authentificator.authentificate(getContext());

      } else {
        // Without a context there is no reauthentication. The listener gets onCallAborted with
        // byUser false.
        Log.i(LOG_TAG, "cannot reauthentificate the application: mContext = null");
        // -> mContext is not available
        if (getGenericListener() != null) {
          // log to the user that something went wrong
          getGenericListener().onCallAborted(getUrlString(), false, mStatusCode,
            "Authentification expired. Cannot authentificate, because context is not available.");
        }
      }
    } else {
      // Every status except 403 goes to the subclass, including other errors.
      Log.i(LOG_TAG, "app is authentificated, continue as usual");
      // -> app authtentification still valid. do normal procedure.
      onOverviewApiCallResponseReceived(result, statusCode);
    }

  }

  protected abstract void onOverviewApiCallResponseReceived(String result, int statusCode);

  /**
   * This function is called when the application was reauthentificated. In this case, we send
   * the api call again
   *
   * @param appID
   */
  @Override
  public void onAuthentified(String appID) {
    // The call itself is not repeated here. The listener is expected to send it again.
    Log.i(LOG_TAG, "app was reauthentified, api call must be sent again");
    if (getGenericListener() != null) {
      getGenericListener().onCallNeedsToBeSentAgain(getUrlString());
    }
  }

  /**
   * Token warnings are ignored and reach no listener.
   */
  @Override
  public void onAppTokenWarning(Date warningDate, String warningLink, String message) {

  }

  @Override
  public void onAborted(boolean byUser, String errorMesssage) {
    Log.i(LOG_TAG, "app reauthentification failed: cancelled: " + byUser + "; errorMessage: " + errorMesssage);
    // -> triggered by user (e.g. no connection) or the server
    if (getGenericListener() != null) {
      // The byUser flag from the authenticator is passed through unchanged.
      getGenericListener().onCallAborted(getUrlString(), byUser, mStatusCode, errorMesssage);
    }
  }

  @Override
  public void onAppTokenExpired(Date expireDate, String expiredLink, String message) {
    // expireDate must not be null here, because toString is called on it.
    Log.i(LOG_TAG, "app reauthentification failed: expireDate: " + expireDate.toString() + "; expiredLink: " + expiredLink + "; message" + message);
    // -> app token expired
    if (getGenericListener() != null) {
      // log to the user that something went wrong
      getGenericListener().onCallAborted(getUrlString(), false, mStatusCode, message);
    }
  }
}
