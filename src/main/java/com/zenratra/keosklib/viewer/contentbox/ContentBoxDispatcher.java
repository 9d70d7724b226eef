/*
 * Static helpers that send content-box messages and subscribe receivers to them through the
 * process-local LocalBroadcastManager. Each sender builds an intent with one of the Constants
 * actions and the box ID, plus the animation flag where the action takes one.
 * registerBroadcastReceiver subscribes a ContentBoxBroadcastReceiver to all five actions, so
 * commands and opened or closed notices reach every registered receiver. A receiver must be
 * unregistered with the same instance that was registered.
 */
package com.zenratra.keosklib.viewer.contentbox;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class ContentBoxDispatcher
{
	public static final void registerBroadcastReceiver(final Context context, final ContentBoxBroadcastReceiver broadcastReceiver)
	{
		// The filter lists all five actions that onReceive can dispatch; an action left out here
		// would never reach the receiver.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constants.ACTION_OPEN_CONTENT_BOX);
		intentFilter.addAction(Constants.ACTION_CONTENT_BOX_OPENED);
		intentFilter.addAction(Constants.ACTION_CLOSE_CONTENT_BOX);
		intentFilter.addAction(Constants.ACTION_CONTENT_BOX_CLOSED);
		intentFilter.addAction(Constants.ACTION_CLOSE_CONTENT_BOX_ALL_EXCEPT_ID);
		LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, intentFilter);
	}
	
	public static final void unregisterBroadcastReceiver(final Context context, final ContentBoxBroadcastReceiver broadcastReceiver)
	{
		LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
	}
	
	public static void openContentBox(final Context context, final String contentBoxID, final boolean animated, final boolean closeAllExcept)
	{
		// The close-all request is sent first, so it is queued before the open request for the
		// same ID. It is always animated, whatever value the animated argument has.
		if(closeAllExcept){
			closeContentBoxAllExceptID(context, contentBoxID, true);
		}
		Intent intent = new Intent(Constants.ACTION_OPEN_CONTENT_BOX);
		intent.putExtra(Constants.EXTRA_CONTENT_BOX_ID, contentBoxID);
		intent.putExtra(Constants.EXTRA_ANIMATED, animated);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	/**
	 * This notice is sent once a box has finished opening, as
	 * MagazineContentBox.onAnimationFinished does; it carries no animation flag.
	 */
	public static void contentBoxOpened(final Context context, final String contentBoxID)
	{
		Intent intent = new Intent(Constants.ACTION_CONTENT_BOX_OPENED);
		intent.putExtra(Constants.EXTRA_CONTENT_BOX_ID, contentBoxID);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static void closeContentBox(final Context context, final String contentBoxID, final boolean animated)
	{
		Intent intent = new Intent(Constants.ACTION_CLOSE_CONTENT_BOX);
		intent.putExtra(Constants.EXTRA_CONTENT_BOX_ID, contentBoxID);
		intent.putExtra(Constants.EXTRA_ANIMATED, animated);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static void contentBoxClosed(final Context context, final String contentBoxID)
	{
		Intent intent = new Intent(Constants.ACTION_CONTENT_BOX_CLOSED);
		intent.putExtra(Constants.EXTRA_CONTENT_BOX_ID, contentBoxID);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	public static void closeContentBoxAllExceptID(final Context context, final String contentBoxID, final boolean animated)
	{
		Intent intent = new Intent(Constants.ACTION_CLOSE_CONTENT_BOX_ALL_EXCEPT_ID);
		intent.putExtra(Constants.EXTRA_CONTENT_BOX_ID, contentBoxID);
		intent.putExtra(Constants.EXTRA_ANIMATED, animated);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
