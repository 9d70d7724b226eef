package com.zenratra.keosklib.settings.fragments.contents;

import static com.zenratra.keosklib.settings.activity.SettingsScreen.content;
import static com.zenratra.keosklib.settings.activity.SettingsScreen.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.payment.PaymentBroadcastReceiver;
import com.zenratra.keosklib.payment.PaymentDispatcher;
import com.zenratra.keosklib.payment.google.GooglePaymentService;
import com.zenratra.keosklib.settings.Constants.SETTINGS_SECTION;
import com.zenratra.keosklib.settings.activity.SettingsActivity;
import com.zenratra.keosklib.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import kiosk.KioskServer;

@RunWith(RobolectricTestRunner.class)
public class ContentRestorePurchasesTest
{
	@Test
	public void restoreAsksThePlayStoreAndTheServerAndClosesTheSettings() throws Exception
	{
		KioskServer.ensureRunning();
		Application application = RuntimeEnvironment.getApplication();
		// What CoverManagerStartup stores from its meta-data; Android binds the Play Store's billing service
		AppConfig.getInstance().setPaymentProvider(Constants.PaymentProvider.GOOGLE);
		TestSupport.bindPlayBilling();
		final List<String> answers = new ArrayList<String>();
		PaymentDispatcher.registerBroadcastReceiver(application, new PaymentBroadcastReceiver()
		{
			@Override
			protected void onRestoreFinished(boolean hasPurchases)
			{
				answers.add("restored " + hasPurchases);
			}

			@Override
			protected void onPurchaseSynchronizationFinished()
			{
				answers.add("synchronized");
			}
		});

		SettingsActivity activity = open(SETTINGS_SECTION.RESTORE_PURCHASES);
		assertEquals("Restores the magazines that you bought. They are linked to your Google account.",
				((TextView) content(activity).getView().findViewById(R.id.textView_restorePurchasesFooter)).getText().toString());
		content(activity).getView().findViewById(R.id.button_restorePurchases).performClick();
		assertTrue(activity.isFinishing());

		// Android runs the command in the payment service: nothing was paid, so nothing is restored
		Intent command = shadowOf(application).getNextStartedService();
		assertEquals(new ComponentName(application, GooglePaymentService.class), command.getComponent());
		assertEquals(Constants.PaymentServiceActions.START_RESTORE.getActionString(), command.getAction());
		Robolectric.buildService(GooglePaymentService.class, command).create().startCommand(0, 1);
		TestSupport.await(() -> answers.contains("synchronized"));
		assertEquals("[restored false, synchronized]", answers.toString());
	}
}
