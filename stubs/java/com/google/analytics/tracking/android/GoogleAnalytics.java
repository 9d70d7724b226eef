/*
 * Stand-in for the Google Analytics Android SDK v2 GoogleAnalytics singleton: holds the app-level opt-out.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics
{
	private static GoogleAnalytics sInstance;

	private volatile boolean mAppOptOut;

	public static synchronized GoogleAnalytics getInstance(final Context context)
	{
		if (sInstance == null)
		{
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	public void setAppOptOut(final boolean optOut)
	{
		mAppOptOut = optOut;
	}

	public boolean getAppOptOut()
	{
		return mAppOptOut;
	}
}
