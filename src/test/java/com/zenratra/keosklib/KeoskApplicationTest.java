package com.zenratra.keosklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import com.google.analytics.tracking.android.EasyTracker;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class KeoskApplicationTest
{
	@Test
	public void disableAnalyticsMetaDataKeepsEventsFromTheTracker() throws Exception
	{
		KeoskApplication application = (KeoskApplication) RuntimeEnvironment.getApplication();
		assertFalse(AppConfig.getInstance().isDisableAnalytics());

		ApplicationInfo info = Shadows.shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).applicationInfo;
		info.metaData = new Bundle();
		info.metaData.putBoolean("com.zenratra.startup.disableAnalytics", true);
		application.onCreate();
		assertTrue(AppConfig.getInstance().isDisableAnalytics());

		TestSupport.forgetSingleton(TrackingManager.class, "mTrackingManager");
		int hits = EasyTracker.getTracker().getHits().size();
		TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_TOP_NAV_SEARCH, null, 0);
		assertEquals(hits, EasyTracker.getTracker().getHits().size());
	}
}
