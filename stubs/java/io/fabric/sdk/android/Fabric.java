/*
 * Stand-in for Fabric (io.fabric.sdk.android): keeps the kits that the app starts; nothing is reported.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric
{
	private static Fabric sInstance;

	private final List<Kit> mKits;

	private Fabric(final Kit... kits)
	{
		mKits = Arrays.asList(kits);
	}

	public static synchronized Fabric with(final Context context, final Kit... kits)
	{
		if (sInstance == null)
		{
			sInstance = new Fabric(kits);
		}
		return sInstance;
	}
}
