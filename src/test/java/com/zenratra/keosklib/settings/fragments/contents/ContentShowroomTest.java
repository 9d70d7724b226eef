package com.zenratra.keosklib.settings.fragments.contents;

import static com.zenratra.keosklib.settings.activity.SettingsScreen.content;
import static com.zenratra.keosklib.settings.activity.SettingsScreen.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.cover.CoverTasksService;
import com.zenratra.keosklib.settings.Constants.SETTINGS_SECTION;
import com.zenratra.keosklib.settings.activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import kiosk.KioskServer;

@RunWith(RobolectricTestRunner.class)
public class ContentShowroomTest
{
	@Test
	public void showroomLogsInWithTheCustomersKeyOnlyAndLogsOut() throws Exception
	{
		KioskServer.ensureRunning();
		Application application = RuntimeEnvironment.getApplication();
		// Android creates the cover tasks service that the page binds
		TestSupport.bindService(CoverTasksService.class);
		SharedPreferences preferences = application.getSharedPreferences("MyDataDocument", 0);

		SettingsActivity activity = open(SETTINGS_SECTION.SHOWROOM);
		View view = content(activity).getView();
		((EditText) view.findViewById(R.id.settings_showroom_user_field)).setText("harbour-press");
		((EditText) view.findViewById(R.id.settings_showroom_password_field)).setText("not-the-key");
		view.findViewById(R.id.settings_showroom_ok_button).performClick();
		TestSupport.await(() -> "The login failed.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.isFinishing());
		assertFalse(preferences.getBoolean("showroom", false));

		((EditText) view.findViewById(R.id.settings_showroom_password_field)).setText("harbour-demo");
		view.findViewById(R.id.settings_showroom_ok_button).performClick();
		final SettingsActivity loggingIn = activity;
		TestSupport.await(() -> loggingIn.isFinishing());
		assertTrue(preferences.getBoolean("showroom", false));
		assertEquals("harbour-press", preferences.getString("showroomCustomer", null));

		activity = open(SETTINGS_SECTION.SHOWROOM);
		view = content(activity).getView();
		assertEquals(View.GONE, view.findViewById(R.id.showroom_fields_container).getVisibility());
		Button logout = (Button) view.findViewById(R.id.settings_showroom_ok_button);
		assertEquals("Log out", logout.getText().toString());
		logout.performClick();
		assertTrue(activity.isFinishing());
		assertFalse(preferences.getBoolean("showroom", true));
	}
}
