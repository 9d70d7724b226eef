package com.zenratra.keosklib.settings.activity;

import static com.zenratra.keosklib.settings.activity.SettingsScreen.content;
import static com.zenratra.keosklib.settings.activity.SettingsScreen.open;
import static com.zenratra.keosklib.settings.activity.SettingsScreen.select;
import static com.zenratra.keosklib.settings.activity.SettingsScreen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.ListFragment;
import android.webkit.WebView;
import android.widget.ListAdapter;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.serverapi.auth.AuthenticationAppSettings;
import com.zenratra.keosklib.settings.Constants.SETTINGS_SECTION;
import com.zenratra.keosklib.settings.fragments.SettingsSections;
import com.zenratra.keosklib.settings.fragments.contents.ContentAbout;
import com.zenratra.keosklib.settings.fragments.contents.ContentLegal;
import com.zenratra.keosklib.settings.fragments.contents.ContentPoweredBy;
import com.zenratra.keosklib.settings.fragments.contents.ContentPrivacy;
import com.zenratra.keosklib.util.AppConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest
{
	@After
	public void forgetTheAppSettings()
	{
		AppConfig.getInstance().setAppSettings(null);
	}

	@Test
	public void onePaneListsTheSectionsOfTheManifestAndOpensTheStaticPages()
	{
		SettingsActivity activity = open(null);
		ListAdapter sections = ((ListFragment) content(activity)).getListAdapter();
		List<Object> titles = new ArrayList<Object>();
		for (int i = 0; i < sections.getCount(); i++)
		{
			titles.add(sections.getItem(i));
		}
		assertEquals("[Storage, Help, About, Recommend, Legal information, App improvement, Showroom, Powered by, Feedback, Privacy, Restore purchases, App.ID]", titles.toString());

		select(activity, SETTINGS_SECTION.LEGAL);
		assertTrue(content(activity) instanceof ContentLegal);
		assertTrue(texts(content(activity).getView()).contains(activity.getString(R.string.legal_text)));

		activity.onBackPressed();
		assertTrue(content(activity) instanceof SettingsSections);
		select(activity, SETTINGS_SECTION.POWERED_BY);
		assertTrue(content(activity) instanceof ContentPoweredBy);
		assertTrue(texts(content(activity).getView()).contains(activity.getString(R.string.powered_by_text)));
	}

	@Test
	@Config(qualifiers = "large")
	public void twoPanesShowTheSectionAskedForBesideTheListAndNoPageBeforeAnAuthentication()
	{
		SettingsActivity activity = open(SETTINGS_SECTION.PRIVACY);
		assertNotNull(activity.findViewById(R.id.sections_fragment));
		assertTrue(content(activity) instanceof ContentPrivacy);
		assertNull(shadowOf((WebView) content(activity).getView().findViewById(R.id.webView_privacy)).getLastLoadedUrl());

		select(activity, SETTINGS_SECTION.ABOUT);
		assertTrue(content(activity) instanceof ContentAbout);
		assertNull(shadowOf((WebView) content(activity).getView().findViewById(R.id.webView_about)).getLastLoadedUrl());
	}

	@Test
	public void aboutAndPrivacyShowThePagesOfTheAppSettings()
	{
		AuthenticationAppSettings appSettings = new AuthenticationAppSettings("https://www.magazine-host.example/about");
		appSettings.setPrivacyUrl("https://www.magazine-host.example/privacy");
		AppConfig.getInstance().setAppSettings(appSettings);

		SettingsActivity activity = open(SETTINGS_SECTION.ABOUT);
		assertEquals("https://www.magazine-host.example/about", shadowOf((WebView) content(activity).getView().findViewById(R.id.webView_about)).getLastLoadedUrl());
		activity = open(SETTINGS_SECTION.PRIVACY);
		assertEquals("https://www.magazine-host.example/privacy", shadowOf((WebView) content(activity).getView().findViewById(R.id.webView_privacy)).getLastLoadedUrl());
	}
}
