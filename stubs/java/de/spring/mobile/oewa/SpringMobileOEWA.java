/*
 * Stand-in for the ÖWA measurement SDK (de.spring.mobile.oewa), which no reachable registry serves:
 * keeps what is committed; nothing is sent.
 */
package de.spring.mobile.oewa;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpringMobileOEWA
{
	private static final List<Map<String, Object>> sCommitted = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

	private final String mSiteName;
	private final String mAppName;
	private boolean mDebug;

	public SpringMobileOEWA(final String siteName, final String appName, final Context context)
	{
		mSiteName = siteName;
		mAppName = appName;
	}

	public void setDebug(final boolean debug)
	{
		mDebug = debug;
	}

	public boolean commit(final Map<String, Object> extensions)
	{
		final Map<String, Object> measurement = new HashMap<String, Object>(extensions);
		measurement.put("site", mSiteName);
		measurement.put("app", mAppName);
		return sCommitted.add(measurement);
	}

	/** What has been committed so far, oldest first. */
	public static List<Map<String, Object>> getCommitted()
	{
		synchronized (sCommitted)
		{
			return new ArrayList<Map<String, Object>>(sCommitted);
		}
	}
}
