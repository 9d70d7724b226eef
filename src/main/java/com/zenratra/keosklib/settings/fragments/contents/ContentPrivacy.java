package com.zenratra.keosklib.settings.fragments.contents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.serverapi.auth.AuthenticationAppSettings;
import com.zenratra.keosklib.util.AppConfig;

/**
 * Shows the privacy page whose address the authentication delivered with the app settings
 */
public class ContentPrivacy extends ContentFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.settings_section_privacy, null);
		WebView webView = (WebView) view.findViewById(R.id.webView_privacy);
		webView.setWebViewClient(new WebViewClient());

		// The app settings are known only after a successful authentication
		AuthenticationAppSettings appSettings = AppConfig.getInstance()
				.getAppSettings();
		if (appSettings != null && appSettings.getPrivacyUrl() != null)
			webView.loadUrl(appSettings.getPrivacyUrl());

		return view;
	}
}
