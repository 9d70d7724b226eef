/*
 * Stand-in for Google Cloud Messaging (com.google.android.gms.gcm, Google Play services), which no
 * reachable registry serves: registers with a token of its own per sender id, and delivers a message
 * as the GCM service on the device does, by the broadcast com.google.android.c2dm.intent.RECEIVE.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging
{
	private final Context mContext;

	private GoogleCloudMessaging(final Context context)
	{
		mContext = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(final Context context)
	{
		return new GoogleCloudMessaging(context);
	}

	public String register(final String... senderIds) throws IOException
	{
		final SharedPreferences tokens = mContext.getSharedPreferences("gcm-stand-in", Context.MODE_PRIVATE);
		final String senders = TextUtils.join(",", senderIds);
		String token = tokens.getString(senders, null);
		if (token == null)
		{
			token = UUID.randomUUID().toString();
			tokens.edit().putString(senders, token).commit();
		}
		return token;
	}

	/** What the GCM service does when a message for this app arrives. */
	public static void deliver(final Context context, final Bundle data)
	{
		final Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intent.setPackage(context.getPackageName());
		intent.putExtras(data);
		context.sendBroadcast(intent);
	}
}
