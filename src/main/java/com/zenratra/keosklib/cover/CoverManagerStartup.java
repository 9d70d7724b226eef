/*
 * Startup activity that reads the app's settings from this activity's manifest metadata, applies
 * them to AppConfig, authenticates the app token and then opens the cover screen that fits the
 * device's API level. onCreate records any deeplink, sends offline statistics and starts a launch
 * timer; onStart waits 100 ms, loads the metadata, prepares the web view, sends session tracking
 * and authenticates, or skips authentication when offline. The Authentificator callbacks drive the
 * next step: onAuthentified launches the cover screen and then waits for the payment user ID
 * before finishing, errors and expired tokens end the app, and a token warning holds startup back
 * until the user dismisses it. mAppTokenWarningReceived is the state shared between the warning
 * handlers and onAuthentified.
 */
package com.zenratra.keosklib.cover;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.messaging.MessagingDispatcher;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.payment.LaunchPurchaseSynchronizer;
import com.zenratra.keosklib.payment.PaymentBroadcastReceiver;
import com.zenratra.keosklib.payment.PaymentDispatcher;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.serverapi.messaging.ProjectNumberApiCall;
import com.zenratra.keosklib.statistics.Statistics;
import com.zenratra.keosklib.tracking.OWATracking;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Log;

import io.fabric.sdk.android.Fabric;

import java.util.Date;

/**
 * CoverManager to show startup screen in the latest App version
 *
 */
@SuppressLint("NewApi")
public class CoverManagerStartup extends Activity implements Authentificator.AuthentificatorListener {
	
	private static final String LOG_TAG = CoverManagerStartup.class.getSimpleName();
	
	/**
	 * Keys read from this activity's meta-data by getMetaData; the token and payment provider keys
	 * must be present, while OWA tracking and pak-only are optional and default to false.
	 */
	private static final String APP_TOKEN_META_DATA = "com.zenratra.startup.appToken";
	private static final String PAYMENT_PROVIDER_META_DATA = "com.zenratra.startup.paymentProvider";
	private static final String IS_BRANDED_APP_META_DATA = "com.zenratra.startup.isBrandedApp";
	private static final String DEVICE_MARKET_TYPE_META_DATA = "com.zenratra.startup.deviceMarketType";
	private static final String DEFAULT_SHARE_TYPE_META_DATA = "com.zenratra.startup.defaultShare";
	private static final String USES_OWA_TRACKING_META_DATA = "com.zenratra.startup.usesOWATracking";
	private static final String PAK_ONLY_META_DATA = "com.zenratra.viewer.isPakOnly";

    /**
     * Holds the result of authentificate and decides between restoring purchases and only
     * synchronizing them.
     */
    private boolean mIsFirstLaunch = false;
	/**
	 * True while a token warning is on screen; onAuthentified returns early until the dialog or
	 * web view is dismissed.
	 */
	private boolean mAppTokenWarningReceived;
	
	/**
	 * Stored from the first non-null appID passed to onAuthentified, so the user database is set
	 * up only once.
	 */
	private String mAppID = null;

	private AppConfig.ShareType mDefaultShareType;
	private AppConfig.DeviceMarketType mDeviceMarketType;
	private Constants.PaymentProvider mPaymentProvider;
	private String mAppToken;
	private boolean mIsBrandedApp;
	private boolean mIsPakOnly;

	private Button mCloseWebViewButton;
	private RelativeLayout mWebViewLayout;
	private WebView mWebView;
	private boolean mUsesOWATracking = false;
    private String mDeeplinkMagId;
    private String mDeeplinkPage;
    private boolean mIsStartedFromDeeplink = false;
	/**
	 * Id of the APP_LAUNCH response-time timer, stopped just before the cover screen is started.
	 */
	private String mTrackId;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialize Crashlytics
        Fabric.with(this, new Crashlytics());
		
		// The no-title feature has to be requested before setContentView, or the framework rejects
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.startup_screen);

		Uri data = getIntent().getData();
		if (data != null){
			mDeeplinkMagId = data.getQueryParameter("mag_ext_id");
            mDeeplinkPage = data.getQueryParameter("page");

			// Only a non-empty mag_ext_id marks a deeplink launch; a URI carrying only page=3, for
			// example, starts normally.
			if(mDeeplinkMagId != null && !"".equals(mDeeplinkMagId)){
				mIsStartedFromDeeplink = true;
			}
		}

		if(Util.checkForInternetConnection()){
			//always send offline tracked data first
			Statistics.getInstance().sendOfflineTracking(this);
		}

		mTrackId = TrackingManager.getInstance().startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.APP_LAUNCH, null);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		Handler handler = new Handler();
		// The Handler is created on the main thread in onStart, so the delayed setup runs there
		// 100 ms later.
		handler.postDelayed(new Runnable() {
			public void run() {

				// If the required metadata is missing, the activity finishes without starting
				// anything.
				if (getMetaData()) {
					AppConfig appConfig = AppConfig.getInstance();
					appConfig.setAppToken(mAppToken);
					appConfig.setPaymentProvider(mPaymentProvider);
					appConfig.setIsBrandedApp(mIsBrandedApp);
					appConfig.setDeviceMarketType(mDeviceMarketType);
					appConfig.setDefaultShareType(mDefaultShareType);
					appConfig.setIsPakOnly(mIsPakOnly);
					
					// This can only switch OWA tracking on; the flag is never used to switch it
					// off.
					if (mUsesOWATracking) {
						OWATracking.getInstance().setEnabled(true);
					}

					mWebViewLayout = (RelativeLayout) findViewById(R.id.web_view_layout);
					mWebView = (WebView) findViewById(R.id.web_view);
					mWebView.setWebViewClient(new WebViewClient() {
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							boolean loadUrlFromView = false;
							
							// Store detail links open in an external app through ACTION_VIEW and
							// return true so the web view skips them; any other link is loaded in
							// the same view.
							if (url.contains("http://play.google.com/store/apps/details?id=")) {
								Intent mIntent = new Intent(Intent.ACTION_VIEW);
								mIntent.setData(Uri.parse(url));
								startActivity(mIntent);
								loadUrlFromView = true;
							} else {
								view.loadUrl(url);
							}
							
							return loadUrlFromView;
						}
					});
					
					sendSessionTracking();
					
					// Looked up before authentication starts, because showWebView in the token
					// callbacks sets this button's text and listener.
					mCloseWebViewButton = (Button) findViewById(R.id.close_web_view_button);

					// When offline, onAuthentified is called directly with mAppID, which is still
					// null, so no app ID is stored and no user is initialized.
					if(Util.checkForInternetConnection()){
						// If the Internet connection exists, we proceed with the authentication.
						Authentificator tokenManager = new Authentificator();
						tokenManager.setListener(CoverManagerStartup.this);
						mIsFirstLaunch = tokenManager.authentificate(CoverManagerStartup.this);
					}
					else{
						// If the Internet connection does not exists, we will bypass
						// token authentication and move on to start the CoverManager.
						onAuthentified(mAppID);
					}					
				} else {
					finish();
				}
			}
		}, 100);
	}
	
	/**
	 * When the flag is set, every extra of the intent that started this activity, such as push
	 * payload data, is copied onto the cover intent.
	 */
	public static Intent getCoverManagerIntent(Activity startupManager, boolean addStartupManagerIntentExtras) {
		
		Intent coverManagerIntent = getCoverManagerIntent(startupManager);
		
		if (coverManagerIntent != null && addStartupManagerIntentExtras) {
			Bundle startupIntentExtras = startupManager.getIntent().getExtras();
			
			if (startupIntentExtras != null) {
				coverManagerIntent.putExtras(startupIntentExtras);
			}
		}
		
		return coverManagerIntent;
	}
	
	public static Intent getCoverManagerIntent(Context context) {
		Intent coverActivityIntent;
		
		// API 11 and up get the action-bar cover and older devices the pre-Honeycomb one;
		// SINGLE_TOP makes a launch onto an existing top instance go to its onNewIntent.
		if (Build.VERSION.SDK_INT >= 11) {
			coverActivityIntent = new Intent(context, CoverManagerActionBar.class);
			coverActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		} else {
			coverActivityIntent = new Intent(context, CoverManagerPreHoneycomb.class);
			coverActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		
		return coverActivityIntent;
	}
	
	@Override
	public void onAuthentified(String appID) {
        // A later call with an ID already stored, or with a null ID, skips the user setup.
        if (mAppID == null && appID != null) {
            mAppID = appID;

            DatabaseFacade.DatabaseResponse response = new DatabaseFacade.DatabaseResponse();
            DatabaseFacade.initUser(response, this, appID);
            // A failed user init is only logged and startup continues.
            if (response.status != DatabaseFacade.Status.SUCCESS) {
                Log.e(LOG_TAG, response.message);
            }
        }
        // While a token warning is pending nothing else happens; the warning's dismiss handlers
        // clear the flag and call this method again.
        if (!mAppTokenWarningReceived) {
			// The project number is fetched on a thread pool, and cloud messaging registration
			// starts only when a non-empty number comes back; aborts and resend requests are
			// ignored.
			ProjectNumberApiCall projectNumberApicall = new ProjectNumberApiCall(getApplicationContext());
			projectNumberApicall.setListener(new AbstractGenericAPICall.GenericApiCallListener<ProjectNumberApiCall.ProjectNumberResponse>() {

				@Override
				public void onCallNeedsToBeSentAgain(String urlString) {

				}

				@Override
				public void onCallAborted(String urlString, boolean cancelled, int statusCode, String errorMessage) {

				}

				@Override
				public void onCallFinished(String urlString, ProjectNumberApiCall.ProjectNumberResponse projectNumberApiResponse, int statusCode) {
					if(projectNumberApiResponse != null
							&& projectNumberApiResponse.getProjectNumber() != null
							&& !projectNumberApiResponse.getProjectNumber().equals("")){
						Log.d(LOG_TAG,
								"projectNumberapiCall = " + projectNumberApiResponse.getProjectNumber() + " ; status code = " + statusCode);
						MessagingDispatcher.startRegisterToCloudMessaging(getApplicationContext(), projectNumberApiResponse.getProjectNumber());
					}
				}
			});
			projectNumberApicall.executeOnThreadPool();

            Intent intent = CoverManagerStartup.getCoverManagerIntent(CoverManagerStartup.this, true);

            if (intent != null) {
				// Stopped with false just before the cover activity is launched, so the measured
				// time covers the startup up to this point.
				TrackingManager.getInstance().stopTimeTrakingEvent(mTrackId, false);

				// The flag is cleared after use so the deeplink extras are added to a cover intent
				// at most once.
				if(mIsStartedFromDeeplink){
					mIsStartedFromDeeplink = false;
					intent.putExtra("mag_ext_id", mDeeplinkMagId);
					intent.putExtra("page", mDeeplinkPage);
				}

				startActivity(intent);
            }

			// The PaymentDispatcher reports the payment system user ID retrieval via this BroadcastReceiver.
			if(PaymentDispatcher.hasPaymentProvider()){
				// register receiver
                PaymentDispatcher.registerBroadcastReceiver(this,
						new PaymentBroadcastReceiver(){
							// The receiver unregisters itself after the single result it expects,
							// and only then is the startup activity finished.
							@Override
							protected void onPaymentSystemUserIDRetrievalFinished(
									String paymentSystemUserID) {
								// Restore purchases on the first launch, otherwise synchronize them
                                if(mIsFirstLaunch){
                                    PaymentDispatcher.restorePurchases(CoverManagerStartup.this);
                                }
                                else{
                                    LaunchPurchaseSynchronizer.synchronizePurchases(CoverManagerStartup.this);
                                }

								// unregister receiver
								PaymentDispatcher.unregisterBroadcastReceiver(CoverManagerStartup.this, this);
								// close CoverManagerStartup activity
								finish();
							}

							// Even when the payment user ID cannot be retrieved, purchases are
							// still handled per provider: GOOGLE behaves as on success, SAMSUNG
							// always synchronizes, NONE acts only for pak-only apps, and any other
							// value does nothing before finishing.
							@Override
							protected void onPaymentSystemUserIDRetrievalFailed(
									String errorMessage) {
								// unregister receiver
								PaymentDispatcher.unregisterBroadcastReceiver(CoverManagerStartup.this, this);
												
								switch(AppConfig.getInstance().getPaymentProvider()){
								case GOOGLE:
				                    if(mIsFirstLaunch){
				                        PaymentDispatcher.restorePurchases(CoverManagerStartup.this);
				                    }
				                    else{
				                        LaunchPurchaseSynchronizer.synchronizePurchases(CoverManagerStartup.this);
				                    }
									break;
								case SAMSUNG:
									LaunchPurchaseSynchronizer.synchronizePurchases(CoverManagerStartup.this);
									break;
								case NONE:
									if(AppConfig.getInstance().isPakOnly()){
										if(mIsFirstLaunch){
						                    PaymentDispatcher.restorePurchases(CoverManagerStartup.this);
						                }
						                else{
						                    LaunchPurchaseSynchronizer.synchronizePurchases(CoverManagerStartup.this);
						                }
									}
								default:
									break;
								}

								// close CoverManagerStartup activity
								finish();
							}
						});
				// trigger the retrieval. The results will be received via BroadcastReceiver
				PaymentDispatcher.getPaymentSystemUserID(this);
			} else{
				// close CoverManagerStartup activity
				finish();
			}
        }
	}

	@Override
	public void onAborted(boolean needsToBeSentAgain, String reason) {
		// Aborts that will be retried show nothing; otherwise an error dialog shows the reason
		// plus the close-app text, and both its button and cancelling it finish the activity.
		if (!needsToBeSentAgain) {
			createAndShowAlertDialog(getString(R.string.error), reason + "\n\n" + getString(R.string.close_app), getString(R.string.close), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
		}
	}
	
	@Override
	public void onAppTokenExpired(Date expires, String expiredLink, String expiredMsg) {
		// Without a link the expiry message is shown in a dialog; with a link the page is shown in
		// the web view and releasing the exit button finishes the activity.
		if (expiredLink == null || "".equals(expiredLink)) {
			createAndShowAlertDialog(getString(R.string.warning), expiredMsg, getString(R.string.exit),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
		} else {
			showWebView(fixURL(expiredLink), getString(R.string.exit), new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					// Returning true consumes every touch, so only the ACTION_UP event acts on the
					// button.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						finish();
					}
					return true;
				}
			});
		}
	}

	@Override
	public void onAppTokenWarning(Date warningExpires, String warningLink,
			String warningMsg) {
		// Set before any UI is shown so that an onAuthentified arriving during the warning stops
		// early; every dismiss path clears it and resumes with the stored mAppID.
		mAppTokenWarningReceived = true;
		
		if (warningLink == null || "".equals(warningLink)) {
			createAndShowAlertDialog(getString(R.string.warning), warningMsg, getString(R.string.close),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mAppTokenWarningReceived = false;
							onAuthentified(mAppID);
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							mAppTokenWarningReceived = false;
							onAuthentified(mAppID);
						}
					});
		} else {
			showWebView(fixURL(warningLink), getString(R.string.close),
					new View.OnTouchListener() {
						@Override
						public boolean onTouch(View view, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_UP) {
								mAppTokenWarningReceived = false;
								onAuthentified(mAppID);
							}
							return true;
						}
					});
		}
	}
	
	private void createAndShowAlertDialog(String title, String message, String buttonText,
			DialogInterface.OnClickListener buttonListener,
			DialogInterface.OnCancelListener cancelListener) {
		
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		
		alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton(buttonText, buttonListener);
		alertDialogBuilder.setOnCancelListener(cancelListener);
		
		// The dialog is skipped when the activity is already finishing, for example after an
		// earlier callback closed it.
		if (!isFinishing()) {
			alertDialogBuilder.show();
		}
	}
	
	/**
	 * The URL goes through fixURL a second time here, which changes nothing because an
	 * http-prefixed string is returned unchanged.
	 */
	private void showWebView(String url, String buttonText, View.OnTouchListener buttonListener) {
		mWebViewLayout.setVisibility(View.VISIBLE);
		mWebView.loadUrl(fixURL(url));
		mCloseWebViewButton.setText(buttonText);
		mCloseWebViewButton.setOnTouchListener(buttonListener);
	}
	
	private String fixURL(String url) {
		if (!url.startsWith("http")) {
			url = "http://" + url;
		}
		return url;
	}
	
	private void sendSessionTracking() {
		
		String interfaceOrientation = null;
		if (Util.deviceIsInPortrait(this)) {
			interfaceOrientation = "portrait";
		} else {
			interfaceOrientation = "landscape";
		}
		
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
	    
        int height = dm.heightPixels;
        int width = dm.widthPixels;
        
        // getCountry gives the country code, while getDisplayLanguage gives the language name in
        // the default locale, such as "English" instead of "en".
        String country = getResources().getConfiguration().locale.getCountry();
        
        String langCode = getResources().getConfiguration().locale.getDisplayLanguage();
	    
	    String appVersion = null;
		try {
			// If the package lookup fails, appVersion stays null and null is tracked as the
			// version.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			appVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			Log.e("CoverManagerStartup",ex.getMessage());
		}
		
		TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.INFORMATION_ORIENTATION, interfaceOrientation, 0);
		// Height comes first, so a portrait phone reports something like "1920x1080".
		TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.INFORMATION_RESOLUTION, height+"x"+width, 0);
		TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.INFORMATION_COUNTRY, country, 0);
		TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.INFORMATION_LANGUAGE, langCode, 0);
		TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.INFORMATION_PLATFORM, "Android : " + Build.VERSION.RELEASE, 0);
		TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.INFORMATION_DEVICE_NAME, Build.MODEL, 0);
		TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.INFORMATION_APP_VERSION, appVersion, 0);
	}
	
	/**
	 * Method to set all the fields from the AndroidManifest.xml.
	 * @return Boolean indicates whether all data are valid and set.
	 */
	private boolean getMetaData() {
		// Stays false unless both the token and the payment provider are found, which makes
		// onStart finish the activity.
		boolean isValid = false;
		
		try {
			ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(),
					PackageManager.GET_META_DATA);
			Bundle bundle = info.metaData;
	
			Object appTokenValue = bundle.get(APP_TOKEN_META_DATA);
			Object paymentProviderValue = bundle.get(PAYMENT_PROVIDER_META_DATA);
			Object isBrandedAppValue = bundle.get(IS_BRANDED_APP_META_DATA);
			Object deviceMarketTypeValue = bundle.get(DEVICE_MARKET_TYPE_META_DATA);
			Object defaultShareTypeValue = bundle.get(DEFAULT_SHARE_TYPE_META_DATA);
			Object usesOWATrackingValue = bundle.get(USES_OWA_TRACKING_META_DATA);
			Object isPakOnlyValue = bundle.get(PAK_ONLY_META_DATA);
			
			// The token and payment provider are the only keys checked; the branded flag, market
			// type and share type are read without a presence check.
			if (appTokenValue != null && paymentProviderValue != null) {
				
				mAppToken = (String) appTokenValue;
				mPaymentProvider = Constants.PaymentProvider.valueOf((String) paymentProviderValue);
				
				mIsBrandedApp = (Boolean) isBrandedAppValue;
				mDeviceMarketType = AppConfig.DeviceMarketType.valueOf((String) deviceMarketTypeValue);
				mDefaultShareType = AppConfig.ShareType.valueOf((String) defaultShareTypeValue);

				// A missing pak-only entry counts as false.
				mIsPakOnly = isPakOnlyValue == null ? false : (Boolean) isPakOnlyValue;
				
				// OWA tracking keeps its default of false unless the entry is present.
				if (usesOWATrackingValue != null) {
					mUsesOWATracking = (Boolean) usesOWATrackingValue;
				}
				
				isValid = true;
			} else {
				isValid = false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// After a failed lookup isValid remains false and the stack trace is printed.
			e.printStackTrace();
		} 
 
		return isValid;
	}
}
