/*
 * Stand-in for the Google Analytics Android SDK v2 Tracker: keeps the hits that it is given
 * (nothing is sent), and drops them while the app has opted out.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Tracker
{
	private final List<String> mHits = Collections.synchronizedList(new ArrayList<String>());
	private Context mContext;
	private boolean mUseSecure;

	void setContext(final Context context)
	{
		mContext = context;
	}

	public void setUseSecure(final boolean useSecure)
	{
		mUseSecure = useSecure;
	}

	public void trackEvent(final String category, final String action, final String label, final Long value)
	{
		hit("event:" + category + "/" + action + "/" + label + "/" + value);
	}

	public void trackTiming(final String category, final long intervalMillis, final String name, final String label)
	{
		hit("timing:" + category + "/" + name + "/" + label + "/" + intervalMillis);
	}

	public void trackTransaction(final Transaction transaction)
	{
		hit("transaction:" + transaction);
	}

	/** The hits kept so far, oldest first. */
	public List<String> getHits()
	{
		synchronized (mHits)
		{
			return new ArrayList<String>(mHits);
		}
	}

	private void hit(final String hit)
	{
		if (mContext != null && !GoogleAnalytics.getInstance(mContext).getAppOptOut())
		{
			mHits.add(hit);
		}
	}
}
