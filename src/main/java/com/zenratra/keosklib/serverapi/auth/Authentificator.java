/*
 * Runs device authentication. It keeps a random device UUID in the "MyDataDocument" shared
 * preferences, creating and saving one on first use, and sends it with the app token, OS, language
 * and screen resolution through AuthentificateUUIDApiCall. Two inner listeners handle the reply:
 * the generic one turns transport aborts into onAborted, and the dedicated one stores the returned
 * app ID, applies the app settings, may start a showroom call and reports to the
 * AuthentificatorListener. authentificate must run first, because it sets the context and
 * preferences that the callbacks use.
 */
package com.zenratra.keosklib.serverapi.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;

import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.overview.ShowroomApiCall;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class Authentificator {

    private static final String LOG_TAG = Authentificator.class.getSimpleName();

    public static final String UUID_KEY = "uuidKey";
    public static final String APP_ID_KEY = "appId";
    public static final int AUTH_MAX_RETRY = 3;

    /**
     * Cached by getSharedPreferences; the callbacks read and write it, so authentificate must set
     * it before the request is sent.
     */
    private SharedPreferences mPreferences;
    private String mOs;
    private String mLanguage;
    private String mResolution;
    private Context mContext;
    /**
     * Receives the final outcome; every callback checks it for null, so a run without a listener
     * still goes ahead but reports nothing.
     */
    private AuthentificatorListener mListener;

    public interface AuthentificatorListener {
        void onAuthentified(String appID);

        void onAppTokenExpired(Date expiredDate, String expiredLink, String message);

        void onAborted(boolean wasCancelled, String message);

        void onAppTokenWarning(Date warningDate, String warningLink, String message);
    }

    /**
     * Only onCallAborted acts here: finished results are handled by RegisterUUIDListener, and the
     * resend request is ignored.
     */
    private class GenericRegisterUUIDListener implements AbstractGenericAPICall.GenericApiCallListener<AuthentificateUUIDApiCall.UUIDResponse> {

        @Override
        public void onCallFinished(String urlString, AuthentificateUUIDApiCall.UUIDResponse response, int responseCode) {

        }

        @Override
        public void onCallAborted(String urlString, boolean wasCancelled, int errorCode, String errorMessage) {
            if (mListener != null) {
                mListener.onAborted(wasCancelled, errorMessage);
            }
        }

        @Override
        public void onCallNeedsToBeSentAgain(String urlString) {

        }
    }

    private class RegisterUUIDListener implements AuthentificateUUIDApiCall.AuthentificateUUIDApiCallListener {

        @Override
        public void onSuccess(String urlString, AuthentificateUUIDApiCall.UUIDResponse authentificateUUIDResponse, int responseCode) {
            // The server's key is the app ID; a missing or empty key deletes any stored app ID
            // instead of storing an empty one, and onAuthentified below then receives that null or
            // empty value.
            String appID = authentificateUUIDResponse.getKey();
            if (appID == null || "".equals(appID)) {
                mPreferences.edit().remove(APP_ID_KEY).commit();
            } else {

                mPreferences.edit().putString(APP_ID_KEY, appID).commit();
            }
            if (authentificateUUIDResponse.getAppSettings() != null) {
                AppConfig.getInstance(mContext).setAppSettings(authentificateUUIDResponse.getAppSettings());
            }
            // The showroom call starts only when the app is not branded, the showroom flag is set
            // and both stored showroom credentials exist.
            boolean inShowRoom = mPreferences.getBoolean("showroom", false);
            if (!AppConfig.getInstance().isBrandedApp()) {
                if (inShowRoom) {
                    String customer = mPreferences.getString("showroomCustomer", null);
                    String pwd = mPreferences.getString("showroomPwd", null);
                    if (customer != null && pwd != null) {
                        ShowroomApiCall showroomApiCall = new ShowroomApiCall(mContext, customer, pwd, 0, 0, false);
                        showroomApiCall.executeOnThreadPool();
                    }
                }
            }

            if (mListener != null) {
                mListener.onAuthentified(appID);
            }
        }

        @Override
        public void onSuccessWithExpirationWarning(String urlString, AuthentificateUUIDApiCall.UUIDResponse authentificateUUIDResponse, int responseCode) {
            // Expects the pattern yyyy-MM-dd; a date in any other form throws ParseException and
            // is reported as an abort.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date expirationDate = sdf.parse(authentificateUUIDResponse.getWarning_date());
                if (mListener != null) {
                    mListener.onAppTokenWarning(expirationDate, authentificateUUIDResponse.getWarning_link(), authentificateUUIDResponse.getMessage());
                }
            } catch (ParseException e) {
                e.printStackTrace();
                if (mListener != null) {
                    mListener.onAborted(false, "AppID Warning: Expiration date could not be parsed");
                }
            }
            // These steps run even after a parse failure above, so the listener can get onAborted
            // followed by onAuthentified for the same reply; the storing, settings and showroom
            // steps mirror onSuccess.
            String appID = authentificateUUIDResponse.getKey();
            if (appID == null || "".equals(appID)) {
                mPreferences.edit().remove(APP_ID_KEY).commit();
            } else {

                mPreferences.edit().putString(APP_ID_KEY, appID).commit();
            }
            if (authentificateUUIDResponse.getAppSettings() != null) {
                AppConfig.getInstance(mContext).setAppSettings(authentificateUUIDResponse.getAppSettings());
            }
            boolean inShowRoom = mPreferences.getBoolean("showroom", false);
            if (!AppConfig.getInstance().isBrandedApp()) {
                if (inShowRoom) {
                    String customer = mPreferences.getString("showroomCustomer", null);
                    String pwd = mPreferences.getString("showroomPwd", null);
                    if (customer != null && pwd != null) {
                        ShowroomApiCall showroomApiCall = new ShowroomApiCall(mContext, customer, pwd, 0, 0, false);
                        showroomApiCall.executeOnThreadPool();
                    }
                }
            }

            if (mListener != null) {
                mListener.onAuthentified(appID);
            }
        }

        @Override
        public void onNotValidated(String urlString, AuthentificateUUIDApiCall.UUIDResponse authentificateUUIDResponse, int responseCode) {
            // Reached for status 400; the error text comes from the response body and may be null,
            // in which case it is logged and passed on as it is.
            String error = authentificateUUIDResponse.getError();
            Log.e(LOG_TAG, "Error: " + error);
            if (mListener != null) {
                mListener.onAborted(false, error);
            }
        }

        @Override
        public void onAppTokenInvalid(String urlString, AuthentificateUUIDApiCall.UUIDResponse authentificateUUIDResponse, int responseCode) {
            String error = authentificateUUIDResponse.getError();
            Log.e(LOG_TAG, "Error: " + error);
            if (mListener != null) {
                mListener.onAborted(false, error);
            }
        }

        @Override
        public void onAppTokenExpired(String urlString, AuthentificateUUIDApiCall.UUIDResponse authentificateUUIDResponse, int responseCode) {
            // Reads expire_date rather than warning_date; here the listener gets no
            // onAuthentified, and no app ID is stored.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date expirationDate = sdf.parse(authentificateUUIDResponse.getExpire_date());
                if (mListener != null) {
                    mListener.onAppTokenExpired(expirationDate, authentificateUUIDResponse.getExpired_link(), authentificateUUIDResponse.getMessage());
                }
            } catch (ParseException e) {
                e.printStackTrace();
                if (mListener != null) {
                    mListener.onAborted(false, "AppToken Expired: Expiration date could not be parsed");
                }
            }
        }

        @Override
        public void onError(String urlString, AuthentificateUUIDApiCall.UUIDResponse authentificateUUIDResponse, int responseCode) {
            String error = authentificateUUIDResponse.getError();
            Log.e(LOG_TAG, "Error: " + error);
            if (mListener != null) {
                mListener.onAborted(false, error);
            }
        }
    }

    /**
     * Lazy: the context passed on the first call decides which preferences object is cached, and
     * later calls return that object unchanged.
     */
    private SharedPreferences getSharedPreferences(Context context) {
        if (mPreferences == null) {
            mPreferences = context.getSharedPreferences("MyDataDocument", 0);
        }
        return mPreferences;
    }

    public AuthentificatorListener getListener() {
        return mListener;
    }

    public void setListener(AuthentificatorListener listener) {
        mListener = listener;
    }

    /**
     * Static read of the stored UUID; returns null until authentificate has stored one.
     */
    public static String getUUID(Context context) {
        return context.getSharedPreferences("MyDataDocument", 0).getString(UUID_KEY, null);
    }

    /**
     * Starts authentication; returns true when a new UUID had to be generated.
     */
    public boolean authentificate(final Context context) {

        mContext = context;
        getSharedPreferences(context);
        // The space in the OS string is written already encoded as %20; for example, release 9
        // gives "Android%209".
        mOs = "Android%20" + Build.VERSION.RELEASE;
        mLanguage = context.getResources().getConfiguration().locale.getLanguage();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Example: a display 1080 pixels wide and 1920 high gives "1080x1920"; Locale.US keeps the
        // digits ASCII.
        mResolution = String.format(Locale.US, "%dx%d", displayMetrics.widthPixels, displayMetrics.heightPixels);
        boolean first = false;
        String oldUUID = mPreferences.getString(UUID_KEY, null);
        // first becomes true only when no UUID was stored yet, which lets callers tell the first
        // run apart from later ones.
        if (oldUUID == null) {
            first = true;
            oldUUID = generateUUID();
            mPreferences.edit().putString(UUID_KEY, oldUUID).commit();
        }

        // The request is started through executeOnThreadPool; results come back through the
        // listeners set in authentificateUUID, not through this method's return value.
        authentificateUUID(AppConfig.getInstance().getAppToken(), oldUUID, mResolution, mLanguage, mOs);

        return first;

    }

    private void authentificateUUID(final String appToken, final String uuid,
                                    final String resolution, final String language, final String os) {
        AuthentificateUUIDApiCall authentificateUUIDApiCall = new AuthentificateUUIDApiCall(appToken, uuid,
                resolution, language, os);
        // Both listeners are attached before execution: the generic one handles aborts, the
        // dedicated one the status-specific results.
        authentificateUUIDApiCall.setListener(new GenericRegisterUUIDListener());
        authentificateUUIDApiCall.setAuthentificateUUIDApiCallListener(new RegisterUUIDListener());
        authentificateUUIDApiCall.executeOnThreadPool();
    }

    /**
     * A random version 4 UUID in its standard 36-character hyphenated string form.
     */
    private String generateUUID() {
        UUID uuid = UUID.randomUUID();
        String s = uuid.toString();
        return s;
    }

}
