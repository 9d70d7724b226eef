package com.zenratra.keosklib.serverapi.promo;

import android.content.Context;

import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.serverapi.pak.AbstractGenericPrintAboConnApiCall;
import com.zenratra.keosklib.util.Log;

import java.util.Date;

/**
 * Base for promo-code calls. A 403 response starts reauthentication instead of being passed on.
 * Every other status, including other errors, goes to onPromoCodeApiCallResponseReceived. The
 * outcome of reauthentication is forwarded to the generic listener.
 */
public abstract class AbstractGenericPromoCodeApiCall<ResponseObject> extends AbstractGenericAPICall<ResponseObject> implements Authentificator.AuthentificatorListener {
	
	
	//flag for Print&Abos functionality:
	// false: disable all feature
	// true: enable all feature
	private static final boolean PRINT_ABO_ENABLED = true;
	/**
	 * Returns a flag whether Print&Abo functionality is enabled in app
	 * @return
	 * <br>	true: enabled
	 * <br>	false: disabled
	 */
	public static boolean isPrintAboEnabled(){
		// This is a compile-time constant, so the method always returns true.
		return PRINT_ABO_ENABLED;
	}
	
	
	//LOG
	private static final String LOG_TAG = AbstractGenericPrintAboConnApiCall.class.getSimpleName();

	
	/**
	 * Constructor
	 * @param context a valid context
	 */
	public AbstractGenericPromoCodeApiCall(Context context){
		
		super(context);
	}
	
	
	
	/**
	 * Handles responses of API calls
	 * @param pResponseObject the API response
	 * @param pStatusCode the HTTP status code of the response
	 */
	@Override
	protected void onResponseReceived(String pResponseObject, int pStatusCode) {
		
		//check response for errors, when error occurs start process for generation of
		//new token with client info and appName
		if(pStatusCode == 403){
			
			//response from server indicates that authentification is expired, 
			//so start process of reauthentification and let it inform this object 
			//via AuthentificatorListener
			if(getContext() != null){
				Log.i(LOG_TAG, "need to reauthentificate the application" );
				// A new Authentificator is made for each 403. This object is its listener, so the
				// result comes back through onAuthentified, onAborted or onAppTokenExpired.
				Authentificator tAuth = new Authentificator();
				tAuth.setListener(this);
				tAuth.authentificate(getContext());
			}else{
				Log.i(LOG_TAG, "cannot reauthentificate the application: mContext = null" );
				if(getGenericListener() != null){
					// Without a context no reauthentication can start, so the call is reported as
					// aborted and not as cancelled by the user.
					getGenericListener().onCallAborted(getUrlString(), false, mStatusCode, "Authentification expired. Cannot authentificate, because context is not available.");
				}
			}
		}
		else{
			//here we know, that application is authenticated
			Log.i(LOG_TAG, "app is authentificated, continue as usual" );
			onPromoCodeApiCallResponseReceived(pResponseObject, pStatusCode);
		}
	}
	
	
	@Override
	//called by Authentificator: the api call has to be sent again
	public void onAuthentified(String appID) {
		Log.i(LOG_TAG, "app was reauthentified, api call must be sent again" );
		if(getGenericListener() != null){
			// The call is not repeated here. The generic listener is asked to send it again.
			getGenericListener().onCallNeedsToBeSentAgain(getUrlString());
		}
	}

	
	/**
	 * Token warnings are not handled here
	 */
	@Override
	public void onAppTokenWarning(Date tokenExpires, String expiresLink, String message) {
	}

	
	@Override
	public void onAborted(boolean wasCanceledByUser, String message) {
		Log.i(LOG_TAG, "app reauthentification failed: cancelled: "+wasCanceledByUser+"; errorMessage: "+message);
		if(getGenericListener() != null){
			getGenericListener().onCallAborted(getUrlString(), wasCanceledByUser, mStatusCode, message);
		}
	}
	
	
	@Override
	public void onAppTokenExpired(Date tokenValidUntil, String newAppTokenDownloadAddress, String message) {
		// tokenValidUntil must not be null, since toString is called on it.
		Log.i(LOG_TAG, "app reauthentification failed: expireDate: "+tokenValidUntil.toString()+
				"; expiredLink: "+newAppTokenDownloadAddress+"; message"+message);
		if(getGenericListener() != null){
			getGenericListener().onCallAborted(getUrlString(), false, mStatusCode, message);
		}
	}
	/**
	 * Receives every response whose status is not 403.
	 */
	protected abstract void onPromoCodeApiCallResponseReceived(String response, int statusCode);
}
