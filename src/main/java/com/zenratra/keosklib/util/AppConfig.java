/*
 * Keeps app-wide settings in one lazily created instance. Payment provider, app token, share type,
 * market type and several flags are stored in a private SharedPreferences file, while the
 * analytics flag and the authentication settings live only in memory. The instance must first be
 * created through getInstance(Context); after that the no-argument getInstance returns it, and
 * before that it throws AppConfigInitException. Setters for enum and string values skip null, so
 * they cannot clear a stored entry. Getters for enums rebuild the constant from its stored name
 * with valueOf.
 */
package com.zenratra.keosklib.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.serverapi.auth.AuthenticationAppSettings;

public class AppConfig
{
	/**
	 * Exception to be thrown if the public getInstance() method was called without first initializing it with an application context at least once when starting the application. Must be called after {@link
	 * AppConfig#getInstance(Context)}.
	 */
	public static class AppConfigInitException extends RuntimeException
	{
		private static final long serialVersionUID = 1L;

		public AppConfigInitException()
		{
			super("AppConfig was not initialized with an application context: call AppConfig.getInstance(Context applicationContext)");
		}
	}

	public static enum ShareType
	{
		HTML5, FLASH, APPSTORE
	}

	/**
	 * Name of the preferences file that holds every persisted key below; APP_SETTINGS names a
	 * second, separate file that only getAppSettingsSharedPreferences opens.
	 */
	private static final String APP_CONFIG_PREFERENCES = "AppConfigPreferences";
	
	private static final String PAYMENT_PROVIDER_KEY = "PaymentProviderKey";
	private static final String APP_TOKEN_KEY = "AppTokenKey";
	private static final String IS_PAK_ONLY_KEY = "isPakOnly";
	private static final String IS_BRANDED_APP_KEY = "isBrandedAppKey";
	private static final String GOOGLE_ANALYTICS_OPT_OUT_KEY = "GoogleAnalyticsOptOut";
	private static final String DEVICE_MARKET_TYPE_KEY = "deviceMarketType";
	private static final String DEFAULT_SHARE_KEY = "defaultShare";

	public static final String APP_SETTINGS = "appSettings";

	public static enum DeviceMarketType
	{
		GOOGLE, AMAZON, SAMSUNG
	};

	/**
	 * The only instance, created once by getInstance(Context); a context passed in any later call
	 * is ignored.
	 */
	private static AppConfig mInstance = null;

	private boolean mDisableAnalytics = false;

	private Context mApplicationContext = null;

	/**
	 * Static and never written to preferences, so it stays null until setAppSettings is called,
	 * and every instance sees the same value.
	 */
	private static AuthenticationAppSettings sAppSettings;

	private AppConfig(final Context applicationContext)
	{
		this.mApplicationContext = applicationContext;
	}

	public static synchronized AppConfig getInstance(final Context applicationContext)
	{
		if (mInstance == null)
		{
			// The first caller's context is kept for the life of the instance, so callers should
			// pass the application context rather than an activity.
			mInstance = new AppConfig(applicationContext);
		}
		return mInstance;
	}

	public static synchronized AppConfig getInstance()
	{
		if (mInstance == null)
		{
			throw new AppConfigInitException();
		}
		return mInstance;
	}

	private SharedPreferences getSharedPreferences()
	{
		// The field is null only when getInstance(Context) was first called with null; every
		// persisted getter and setter then fails with the same exception.
		if (mApplicationContext == null)
		{
			throw new AppConfigInitException();
		}
		return mApplicationContext.getSharedPreferences(APP_CONFIG_PREFERENCES, Context.MODE_PRIVATE);
	}
	
	private SharedPreferences getAppSettingsSharedPreferences()
	{
		if (mApplicationContext == null)
		{
			throw new AppConfigInitException();
		}
		return mApplicationContext.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
	}

	public void setDisableAnalytics(final boolean disableAnalytics)
	{
		this.mDisableAnalytics = disableAnalytics;
	}

	public boolean isDisableAnalytics()
	{
		return mDisableAnalytics;
	}

	/**
	 * Save specific paymentProvider to shared pref.
	 * 
	 * @param paymentProvider
	 */
	public void setPaymentProvider(final Constants.PaymentProvider paymentProvider)
	{
		if (paymentProvider != null)
		{
			// commit writes synchronously and blocks the caller until the value is on disk; the
			// enum's name is stored so valueOf can restore it.
			getSharedPreferences().edit().putString(PAYMENT_PROVIDER_KEY, paymentProvider.toString()).commit();
		}
	}

	/**
	 * Loads from shared pref the specific paymentProvider.
	 * 
	 * @return
	 */
	public Constants.PaymentProvider getPaymentProvider()
	{
		String paymentProvider = getSharedPreferences().getString(PAYMENT_PROVIDER_KEY, null);
		// valueOf throws IllegalArgumentException if the stored name matches no current
		// PaymentProvider constant; null means nothing was ever stored.
		return paymentProvider != null ? Constants.PaymentProvider.valueOf(paymentProvider) : null;
	}

	/**
	 * Save and store app token of specific payment provider.
	 * 
	 * @param appToken
	 */
	public void setAppToken(final String appToken)
	{
		if (appToken != null)
		{
			getSharedPreferences().edit().putString(APP_TOKEN_KEY, appToken).commit();
		}
	}

	/**
	 * Retrieve specific app Token.
	 * 
	 * @return
	 */
	public String getAppToken()
	{
		return getSharedPreferences().getString(APP_TOKEN_KEY, null);
	}

	public boolean isPakOnly()
	{
		// Defaults to false when the flag was never written.
		return getSharedPreferences().getBoolean(IS_PAK_ONLY_KEY, false);
	}

	public void setIsPakOnly(final boolean isPakOnly)
	{
		getSharedPreferences().edit().putBoolean(IS_PAK_ONLY_KEY, isPakOnly).commit();
	}

	public void setDefaultShareType(final ShareType defaultShareType)
	{
		if (defaultShareType != null)
		{
			getSharedPreferences().edit().putString(DEFAULT_SHARE_KEY, defaultShareType.toString()).commit();
		}
	}

	public ShareType getDefaultShareType()
	{
		String defaultShare = getSharedPreferences().getString(DEFAULT_SHARE_KEY, null);
		// Unlike the other enum getters this never returns null: with nothing stored, APPSTORE is
		// the default, e.g. on a fresh install.
		return defaultShare == null ? ShareType.APPSTORE : ShareType.valueOf(defaultShare);
	}

	public void setIsBrandedApp(final boolean isBrandedApp)
	{
		getSharedPreferences().edit().putBoolean(IS_BRANDED_APP_KEY, isBrandedApp).commit();
	}

	public boolean isBrandedApp()
	{
		return getSharedPreferences().getBoolean(IS_BRANDED_APP_KEY, false);
	}

	public void setDeviceMarketType(final DeviceMarketType deviceMarketType)
	{
		if (deviceMarketType != null)
		{
			getSharedPreferences().edit().putString(DEVICE_MARKET_TYPE_KEY, deviceMarketType.toString()).commit();
		}
	}

	public DeviceMarketType getDeviceMarketType()
	{
		final String deviceMarketType = getSharedPreferences().getString(DEVICE_MARKET_TYPE_KEY, null);
		// Returns null when no market type has been saved, so callers must handle that case.
		return deviceMarketType != null ? DeviceMarketType.valueOf(deviceMarketType) : null;
	}

	/**
	 * Stores the opt out state for Google Analytics.
	 * 
	 * @param googleAnalyticsOptOutState
	 */
	public void setGoogleAnalyticsOptOut(final boolean googleAnalyticsOptOutState)
	{
		getSharedPreferences().edit().putBoolean(GOOGLE_ANALYTICS_OPT_OUT_KEY, googleAnalyticsOptOutState).commit();
	}

	/**
	 * @return true if Google Analytics tracking was disabled, false otherwise
	 */
	public boolean isGoogleAnalyticsOptOut()
	{
		return getSharedPreferences().getBoolean(GOOGLE_ANALYTICS_OPT_OUT_KEY, false);
	}

	/**
	 * Sets the {@link AuthenticationAppSettings} object of this application.
	 * 
	 * @param authenticationAppSettings
	 */
	public void setAppSettings(final AuthenticationAppSettings authenticationAppSettings)
	{
		// Held only in this static field, so the value is shared by every caller and is not
		// restored from storage.
		sAppSettings = authenticationAppSettings;
	}
	
	/**
	 * @return The custom {@link AuthenticationAppSettings} object for the current application
	 */
	public AuthenticationAppSettings getAppSettings()
	{
		return sAppSettings;
	}
}
