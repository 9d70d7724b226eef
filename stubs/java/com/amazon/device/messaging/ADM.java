/*
 * Stand-in for Amazon Device Messaging (com.amazon.device.messaging), which no reachable registry
 * serves: registers with a token of its own and reports it as ADM does, by the broadcast
 * com.amazon.device.messaging.intent.REGISTRATION.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM
{
	private final Context mContext;

	public ADM(final Context context)
	{
		mContext = context.getApplicationContext();
	}

	private SharedPreferences tokens()
	{
		return mContext.getSharedPreferences("adm-stand-in", Context.MODE_PRIVATE);
	}

	public String getRegistrationId()
	{
		return tokens().getString("registration_id", null);
	}

	public void startRegister()
	{
		final String token = UUID.randomUUID().toString();
		tokens().edit().putString("registration_id", token).commit();
		final Intent intent = new Intent("com.amazon.device.messaging.intent.REGISTRATION");
		intent.setPackage(mContext.getPackageName());
		intent.putExtra("registration_id", token);
		mContext.sendBroadcast(intent);
	}
}
