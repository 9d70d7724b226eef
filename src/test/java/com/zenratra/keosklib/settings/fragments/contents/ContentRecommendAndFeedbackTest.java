package com.zenratra.keosklib.settings.fragments.contents;

import static com.zenratra.keosklib.settings.activity.SettingsScreen.content;
import static com.zenratra.keosklib.settings.activity.SettingsScreen.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.settings.Constants.SETTINGS_SECTION;
import com.zenratra.keosklib.settings.activity.SettingsActivity;
import com.zenratra.keosklib.util.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContentRecommendAndFeedbackTest
{
	private static final String STORE_PAGE = "http://play.google.com/store/apps/details?id=com.zenratra.keosklib";

	@Before
	public void theStartupStoredTheMarketOfTheManifest()
	{
		AppConfig.getInstance().setDeviceMarketType(AppConfig.DeviceMarketType.GOOGLE);
	}

	@Test
	public void recommendSharesTheStorePageOfTheApp()
	{
		SettingsActivity activity = open(SETTINGS_SECTION.RECOMMEND);
		View view = content(activity).getView();

		// No Facebook app: the AddThis page shares it
		click(view, R.id.button_recommend_facebook);
		WebView addThis = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.addthis_web_view);
		assertEquals("https://api.addthis.com/oexchange/0.8/forward/facebook/offer?url=http%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dcom.zenratra.keosklib", shadowOf(addThis).getLastLoadedUrl());
		ShadowDialog.getLatestDialog().findViewById(R.id.addthis_close_button).performClick();

		click(view, R.id.button_link_to_app_email);
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals("Have a look at Keosk", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		Spanned body = (Spanned) mail.getCharSequenceExtra(Intent.EXTRA_TEXT);
		assertEquals("I recommend this app: Keosk", body.toString());
		assertEquals(STORE_PAGE, body.getSpans(0, body.length(), URLSpan.class)[0].getURL());

		click(view, R.id.button_link_to_app_clipboard);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(STORE_PAGE, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("The link was copied.", ShadowToast.getTextOfLatestToast());

		click(view, R.id.button_rate_app);
		assertEquals(STORE_PAGE, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void feedbackOpensTheStoreAndTheFeedbackMail()
	{
		SettingsActivity activity = open(SETTINGS_SECTION.FEEDBACK);
		View view = content(activity).getView();
		assertEquals("Do you like the app? Rate it in the Google Play Store.", ((TextView) view.findViewById(R.id.settings_feedback_recommend_label)).getText().toString());

		click(view, R.id.settings_feedback_recommend_button);
		assertEquals("market://details?id=com.zenratra.keosklib", shadowOf(activity).getNextStartedActivity().getDataString());

		click(view, R.id.settings_feedback_email_button);
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals("[feedback@magazine-host.example]", Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains("App name: Keosk\n"));
	}

	private static void click(View view, int id)
	{
		view.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
