package com.zenratra.keosklib.settings.fragments.contents;

import static com.zenratra.keosklib.settings.activity.SettingsScreen.content;
import static com.zenratra.keosklib.settings.activity.SettingsScreen.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.settings.Constants.SETTINGS_SECTION;
import com.zenratra.keosklib.settings.activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import database.AppID;
import kiosk.KioskServer;

@RunWith(RobolectricTestRunner.class)
public class ContentAppIDTest
{
	@Test
	public void appIdListsSwitchesDeactivatesDeletesAndActivatesAndTheServerRefusesKeysThatItDidNotIssue() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		SettingsActivity activity = openWithTwoAppIds();
		ListView list = (ListView) content(activity).getView().findViewById(R.id.listView_appIDs);
		assertEquals("[AB 12 CD 34 EF, GH 56 JK 78 LM]", shown(list));
		int active = 0;
		assertEquals(active, list.getCheckedItemPosition());

		// Switch to the other App.ID
		list.performItemClick(list.getAdapter().getView(1 - active, null, list), 1 - active, 1 - active);
		confirm("Switch to this App.ID?");
		awaitToast("The App.ID could not be activated: App ID GH56JK78LM was not issued by this server");
		assertEquals("AB12CD34EF", DatabaseFacade.getActiveUser(null, context).getAppID());
		assertEquals(active, list.getCheckedItemPosition());

		// Deactivate the active one
		content(activity).getView().findViewById(R.id.button_deactivateAppID).performClick();
		confirm("Deactivate the App.ID AB 12 CD 34 EF? You get a new App.ID.");
		awaitToast("The App.ID could not be deactivated: App ID AB12CD34EF was not issued by this server");
		assertEquals("AB12CD34EF", DatabaseFacade.getActiveUser(null, context).getAppID());

		// Delete the other one from the device; the active one stays
		list.getOnItemLongClickListener().onItemLongClick(list, null, active, active);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// the long touch is consumed: no click asks to switch behind the question
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 1 - active, 1 - active));
		confirm("Delete the App.ID GH 56 JK 78 LM from this device?");
		assertEquals("[AB 12 CD 34 EF]", shown(list));

		// Activate one that the server did not issue
		content(activity).getView().findViewById(R.id.button_activateAppID).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(content(activity) instanceof ContentAppIDActivate);
		EditText key = (EditText) content(activity).getView().findViewById(R.id.editText_addAppID);
		key.setText("zz99yy88xx");
		assertEquals("ZZ 99 YY 88 XX", key.getText().toString());
		content(activity).getView().findViewById(R.id.button_addAppID).performClick();
		awaitToast("This App.ID is not valid.");
		assertEquals("AB12CD34EF", DatabaseFacade.getActiveUser(null, context).getAppID());
		List<String> stored = new ArrayList<String>();
		for (AppID appID : DatabaseFacade.selectAppIDs(null, context, DatabaseFacade.getActiveUserID(context), null))
		{
			stored.add(appID.getAppID());
		}
		assertEquals("[AB12CD34EF]", stored.toString());
	}

	/** A first start without a connection creates no user: the page lists no App.ID, and the server still refuses. */
	@Test
	public void withoutAUserThePageListsNoAppIdAndDeactivatingIsRefused() throws Exception
	{
		KioskServer.ensureRunning();
		SettingsActivity activity = open(SETTINGS_SECTION.APP_ID);
		ListView list = (ListView) content(activity).getView().findViewById(R.id.listView_appIDs);
		assertEquals("[]", shown(list));

		content(activity).getView().findViewById(R.id.button_deactivateAppID).performClick();
		confirm("Deactivate the App.ID ? You get a new App.ID.");
		awaitToast("The App.ID could not be deactivated: App ID  was not issued by this server");
	}

	/** The server answers after the reader has gone back from the page: the answer is still told, without a crash. */
	@Test
	public void anAnswerAfterThePageWasLeftIsStillTold() throws Exception
	{
		SettingsActivity activity = openWithTwoAppIds();
		ListView list = (ListView) content(activity).getView().findViewById(R.id.listView_appIDs);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		confirm("Switch to this App.ID?");
		leave(activity);
		awaitToast("The App.ID could not be activated: App ID GH56JK78LM was not issued by this server");

		activity = open(SETTINGS_SECTION.APP_ID);
		content(activity).getView().findViewById(R.id.button_deactivateAppID).performClick();
		confirm("Deactivate the App.ID AB 12 CD 34 EF? You get a new App.ID.");
		leave(activity);
		awaitToast("The App.ID could not be deactivated: App ID AB12CD34EF was not issued by this server");

		activity = open(SETTINGS_SECTION.APP_ID);
		content(activity).getView().findViewById(R.id.button_activateAppID).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) content(activity).getView().findViewById(R.id.editText_addAppID)).setText("zz99yy88xx");
		content(activity).getView().findViewById(R.id.button_addAppID).performClick();
		leave(activity);
		awaitToast("This App.ID is not valid.");
		assertTrue(content(activity) instanceof ContentAppID);
	}

	/** The App.ID page of a device that used the App.IDs AB12CD34EF (active) and GH56JK78LM before. */
	private static SettingsActivity openWithTwoAppIds() throws Exception
	{
		KioskServer.ensureRunning();
		Context context = RuntimeEnvironment.getApplication();
		DatabaseFacade.initUser(null, context, "AB12CD34EF");
		DatabaseFacade.insertAppID(null, context, DatabaseFacade.getActiveUserID(context), "GH56JK78LM");
		return open(SETTINGS_SECTION.APP_ID);
	}

	private static void leave(SettingsActivity activity)
	{
		Fragment page = content(activity);
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.getActivity() == null);
	}

	private static String shown(ListView list)
	{
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			shown.add(((android.widget.TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textView_appIDListItem)).getText().toString());
		}
		return shown.toString();
	}

	private static void confirm(String question)
	{
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(question, shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void awaitToast(String text) throws InterruptedException
	{
		TestSupport.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}
}
