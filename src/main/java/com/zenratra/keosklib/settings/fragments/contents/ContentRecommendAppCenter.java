/*
 * Builds share buttons that send the app's store address through social apps, e-mail or the
 * clipboard, plus a button that opens the store page. The fragment and any popup both use the
 * static setUpRecommendButtons, and every click first dismisses the popup when one is passed. The
 * Facebook and Twitter buttons check whether their app accepts a plain-text send and otherwise
 * open showAddThis. That dialog's WebView loads a share page built from two static URL parts, and
 * the Google+ button swaps those parts for the duration of one showAddThis call. getStoreUri picks
 * the address from the configured market type and may return null.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.util.AppConfig;

import java.util.List;

/****************************************************
 * Displays the screen with buttons to recommend app
 ****************************************************/
public class ContentRecommendAppCenter extends ContentFragment {
    /**
     * showAddThis builds the share page address as base + service + body + encoded app address;
     * both parts are static and mutable so the Google+ fallback can swap them temporarily.
     */
    private static String mBaseAddThisURL = "https://api.addthis.com/oexchange/0.8/forward/";
    private static String mBodyAddThisURL = "/offer?url=";
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_section_recommend_app, null);
        // No popup hosts this screen, so null is passed and every closePopupWindow call becomes a
        // no-op.
        setUpRecommendButtons(getActivity(), view, getStoreUri(getActivity()), null);
        return view;
    }

    /**
     * Wires the buttons of the recommend layout to share the address; the rate button opens the store page.
     * A click closes the popup window that shows them, if there is one.
     */
    public static void setUpRecommendButtons(final Activity activity, View view, final Uri uri, final PopupWindow popupWindow) {
        // The passed view must contain all six button ids, because each button is used without a
        // null check.
        Button recommendFacebook = (Button) view.findViewById(R.id.button_recommend_facebook);
        Button recommendTwitter = (Button) view.findViewById(R.id.button_recommend_twitter);
        Button recommendGooglePlus = (Button) view.findViewById(R.id.button_recommend_google_plus);
        Button recommendEmail = (Button) view.findViewById(R.id.button_link_to_app_email);
        Button recommendClipboard = (Button) view.findViewById(R.id.button_link_to_app_clipboard);
        Button recommendRate = (Button) view.findViewById(R.id.button_rate_app);

		recommendFacebook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				closePopupWindow(popupWindow);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // String.valueOf turns a null store address into the text null rather than
                // throwing.
                sendIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.recommend_center_email_body) + " " + String.valueOf(uri));
                // First try sending using Facebook app
                sendIntent.setPackage("com.facebook.katana");
                // Restricting the intent to one package and querying it tells whether that app is
                // installed and accepts a plain-text send; an empty result falls back to the web
                // share dialog.
                List<ResolveInfo> activities = activity.getPackageManager().queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
                if (activities.size() > 0)
                	activity.startActivity(Intent.createChooser(sendIntent, ""));
                else
                	showAddThis(activity, "facebook", String.valueOf(uri));
			}
		});

		recommendTwitter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				closePopupWindow(popupWindow);
				// First try sending using Twitter app
				Intent tweetIntent = new Intent(android.content.Intent.ACTION_SEND);
				tweetIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.recommend_center_email_body) + " " + String.valueOf(uri));
	            tweetIntent.setType("text/plain");
	            tweetIntent.setPackage("com.twitter.android");
                // Same check as the Facebook button: the intent is limited to one package, and the
                // web dialog is the fallback when nothing matches.
                List<ResolveInfo> activities = activity.getPackageManager().queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);
                if (activities.size() > 0)
                	activity.startActivity(Intent.createChooser(tweetIntent, ""));
                else
                	showAddThis(activity, "twitter", String.valueOf(uri));
			}
		});

		recommendGooglePlus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				closePopupWindow(popupWindow);
				// First try sending using Google+ app
				try {
		            // Unlike the other two social buttons, this one does not query first; it
		            // relies on startActivity throwing ActivityNotFoundException when the package
		            // is missing.
		            Intent shareIntent = ShareCompat.IntentBuilder.from(activity)
		                    .setType("text/plain")
		                    .setText(activity.getString(R.string.recommend_center_email_body) + " " + String.valueOf(uri))
		                    .getIntent().setPackage("com.google.android.apps.plus");
		            activity.startActivity(shareIntent);
				} catch (android.content.ActivityNotFoundException activityException ) {
					// If no Google+ app installed, just show web page.
					// Temporarily set the web page for addThis to work
					String tempBaseUrl = mBaseAddThisURL;
					String tempBodyUrl = mBodyAddThisURL;
					mBaseAddThisURL = "https://plus.google.com/share?url=";
					mBodyAddThisURL = "";
					showAddThis(activity, "", String.valueOf(uri));
					// Restoring url
					mBaseAddThisURL = tempBaseUrl;
					mBodyAddThisURL = tempBodyUrl;
				}
			}
		});
		
		// Use E-mail app for recommending address
		recommendEmail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				closePopupWindow(popupWindow);
				try {
		    		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		    		emailIntent.setType("message/rfc822");
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.recommend_center_email_subject) + " " + activity.getString(R.string.app_name));
					// Html.fromHtml gives a Spanned body whose link text is the app name and whose
					// target is the store address.
					Spanned bodyText = Html.fromHtml(activity.getString(R.string.recommend_center_email_body) + " <a href=\"" + String.valueOf(uri) + "\">" + activity.getString(R.string.app_name) + "</a>");
					emailIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
					activity.startActivity(emailIntent);
		        } catch(android.content.ActivityNotFoundException ex) {
		        	Toast.makeText(activity, activity.getString(R.string.no_email), Toast.LENGTH_SHORT).show();
		        }
			}
		});
		
		// Use Clipboard
		recommendClipboard.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View view) {
				closePopupWindow(popupWindow);
				// Depending on the version of Android use new or deprecated ClipboardManager
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					// Deprecated ClipboardManager suitable for older devices
					ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(activity.CLIPBOARD_SERVICE);
					clipboard.setText(String.valueOf(uri));
				} else {
					// New ClipboardManager to use on newer devices
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
					// The label only describes the clip; the copied text is the store address.
					ClipData clip = ClipData.newPlainText("text label", String.valueOf(uri));
					clipboard.setPrimaryClip(clip);
				}
				// The confirmation toast is shown on both clipboard branches.
				Toast.makeText(activity, activity.getString(R.string.recommend_center_url_copied), Toast.LENGTH_SHORT).show();
			}
		});
		
		recommendRate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				closePopupWindow(popupWindow);
				// Open the store page of the app
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, getStoreUri(activity));
				// If no app handles the store address, the click does nothing.
				try {
					activity.startActivity(goToMarket);
				} catch (ActivityNotFoundException ex) {}
			}
		});
	}
	
    /**
     * @return the address of the app in the store of the device's market, or null
     */
    public static Uri getStoreUri(Activity activity) {
        // Store address of the app
		final Uri uri;
	    AppConfig.DeviceMarketType deviceType = AppConfig.getInstance().getDeviceMarketType();
	    // A null market type, or one without a case below, yields a null address.
	    if (deviceType != null) {
	        // Each case appends the package name to that market's details address.
	        switch(deviceType) {
	            case GOOGLE:
		            uri = Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName());
		            break;
	            case AMAZON:
		            uri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + activity.getPackageName());
	            	break;
	            case SAMSUNG:
	            	uri = Uri.parse("http://www.samsungapps.com/appquery/appDetail.as?appId=" + activity.getPackageName());
	            	break;
	            default:
	            	uri = null;
	            	break;
	        }
        } else {
            uri = null;
        }
        return uri;
    }

    private static void closePopupWindow(PopupWindow popupWindow) {
        // Lets the same click handlers serve both the fragment and a popup host.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

	/**
	 * Displays the window with integrated AddThis web page
	 */
	private static void showAddThis(Activity activity, String service, String uri) {
		// Each fallback creates a new dialog, which its Close button dismisses.
		final Dialog alert = new Dialog(activity);
		// An empty service, as the Google+ fallback passes, gets a fixed suffix in the title
		// instead.
		if (service.length() > 0)
			alert.setTitle(activity.getString(R.string.recommend_window_title) + " " + service);
		else
			alert.setTitle(activity.getString(R.string.recommend_window_title) + " google+");

		alert.setContentView(R.layout.recommend_app_addthis_layout);
		// Setting up web view to show AddThis page
		WebView webView = (WebView) alert.findViewById(R.id.addthis_web_view);
		// Uri.encode escapes the app address so it can sit inside the share page's query string.
		webView.loadUrl(mBaseAddThisURL + service + mBodyAddThisURL + Uri.encode(uri));
		// Overriding URL loading and returning true keeps every link the share page follows inside
		// this WebView rather than handing it to a browser.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	view.loadUrl(url);
		    	return true;
		   }
		});
		// Close button
		Button addThisCancelButton = (Button) alert.findViewById(R.id.addthis_close_button);
		addThisCancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				alert.dismiss();
			}
		});
		// Resize dialog when the keyboard is shown, then show dialog
		alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		alert.show();
	}
}
