/*
 * Stand-in for Google Analytics Android SDK v2 (EasyTracker), which no reachable registry serves.
 * Only the members that the app calls.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker
{
	private static final EasyTracker sInstance = new EasyTracker();
	private static final Tracker sTracker = new Tracker();

	public static EasyTracker getInstance()
	{
		return sInstance;
	}

	public static Tracker getTracker()
	{
		return sTracker;
	}

	public void setContext(final Context context)
	{
		sTracker.setContext(context);
	}
}
