package com.zenratra.keosklib.settings.fragments.contents;

import static com.zenratra.keosklib.settings.activity.SettingsScreen.click;
import static com.zenratra.keosklib.settings.activity.SettingsScreen.content;
import static com.zenratra.keosklib.settings.activity.SettingsScreen.open;
import static com.zenratra.keosklib.settings.activity.SettingsScreen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.settings.Constants.SETTINGS_SECTION;
import com.zenratra.keosklib.settings.activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContentHelpTest
{
	@Test
	public void helpOpensTheAnswersOfTheFaqAndTheSupportMail()
	{
		DatabaseFacade.initUser(null, RuntimeEnvironment.getApplication(), "AB12CD34EF");
		SettingsActivity activity = open(SETTINGS_SECTION.HELP);
		assertEquals(Arrays.asList("How do I download a magazine?", "Where are my purchases?", "How do I free storage space?", "Support"), texts(content(activity).getView()));

		click(content(activity).getView(), "Where are my purchases?");
		assertEquals(Arrays.asList("Where are my purchases?", "Open the settings and tap Restore purchases."), texts(content(activity).getView()));

		activity.onBackPressed();
		click(content(activity).getView(), "Support");
		assertEquals(Arrays.asList("Support website", "E-mail to support"), texts(content(activity).getView()));
		click(content(activity).getView(), "Support website");
		assertEquals("https://www.magazine-host.example/support", shadowOf(activity).getNextStartedActivity().getDataString());

		click(content(activity).getView(), "E-mail to support");
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("[support@magazine-host.example]", Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals("Support request", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains("App Id: AB 12 CD 34 EF\n"));
	}
}
