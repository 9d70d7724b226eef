package com.zenratra.keosklib.settings.fragments.contents;

import static com.zenratra.keosklib.settings.activity.SettingsScreen.content;
import static com.zenratra.keosklib.settings.activity.SettingsScreen.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.settings.Constants.SETTINGS_SECTION;
import com.zenratra.keosklib.settings.activity.SettingsActivity;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContentAppImprovementTest
{
	private final GoogleAnalytics mAnalytics = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication());
	private final Tracker mTracker = EasyTracker.getTracker();

	@Before
	public void trackWithTheTrackerOfThisApplication() throws Exception
	{
		TestSupport.forgetSingleton(TrackingManager.class, "mTrackingManager");
	}

	@After
	public void optInAgain()
	{
		mAnalytics.setAppOptOut(false);
		AppConfig.getInstance().setGoogleAnalyticsOptOut(false);
	}

	@Test
	public void theSwitchOptsOutOfAnalyticsOnLeavingOrAfterTenSecondsAndInAgain() throws Exception
	{
		SettingsActivity activity = open(SETTINGS_SECTION.APP_IMPROVEMENT);
		ToggleButton toggle = (ToggleButton) content(activity).getView().findViewById(R.id.toggle_appImprovement);
		assertTrue(toggle.isChecked());

		// The opt-out is still tracked; leaving the page opts out at once
		toggle.performClick();
		assertEquals("event:page_improvement/button/opt_out/null", last(mTracker.getHits()));
		assertFalse(mAnalytics.getAppOptOut());
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mAnalytics.getAppOptOut());
		int hits = mTracker.getHits().size();
		TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_STORAGE_CACHE_DELETED, null, 0);
		assertEquals(hits, mTracker.getHits().size());

		activity = open(SETTINGS_SECTION.APP_IMPROVEMENT);
		toggle = (ToggleButton) content(activity).getView().findViewById(R.id.toggle_appImprovement);
		assertFalse(toggle.isChecked());
		toggle.performClick();
		assertFalse(mAnalytics.getAppOptOut());
		assertFalse(AppConfig.getInstance().isGoogleAnalyticsOptOut());
		assertEquals("event:page_improvement/button/opt_in/null", last(mTracker.getHits()));

		// Switched back on within the ten seconds, analytics stay on
		toggle.performClick();
		toggle.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertFalse(mAnalytics.getAppOptOut());

		// Staying on the page opts out ten seconds after the switch
		toggle.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertFalse(mAnalytics.getAppOptOut());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(mAnalytics.getAppOptOut());
		assertTrue(AppConfig.getInstance().isGoogleAnalyticsOptOut());
	}

	private static String last(List<String> hits)
	{
		return hits.get(hits.size() - 1);
	}
}
