/*
 * Stand-in for the ActionBarCompat sample's ActionBarActivity (com.example.android.actionbarcompat):
 * a support-v4 FragmentActivity; the app reaches its action bar through the platform's getActionBar().
 */
package com.example.android.actionbarcompat;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public abstract class ActionBarActivity extends FragmentActivity
{
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
}
