/*
 * Turns content-box broadcasts into calls on five abstract hooks that subclasses implement.
 * onReceive takes the box ID from the extras and picks the hook by matching the intent action. For
 * open, close and close-all, it also passes the animation flag. Intents without extras or without
 * an ID are dropped silently, and so are actions that match none of the five.
 */
package com.zenratra.keosklib.viewer.contentbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class ContentBoxBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle bundle = intent.getExtras();
		if( bundle != null )
		{
			final String contentBoxID = bundle.getString(Constants.EXTRA_CONTENT_BOX_ID);
			// Every hook needs an ID, so a missing one ends handling before the action is even
			// looked at.
			if (contentBoxID != null)
			{
				if( Constants.ACTION_OPEN_CONTENT_BOX.equals(intent.getAction()) )
				{
					// getBoolean returns false when the extra is absent, so an open request
					// without the flag opens without animation.
					final boolean animated = bundle.getBoolean(Constants.EXTRA_ANIMATED);
					onOpenContentBox(contentBoxID, animated);
				}
				else if( Constants.ACTION_CONTENT_BOX_OPENED.equals(intent.getAction()) )
				{
					onContentBoxOpened(contentBoxID);
				}
				else if( Constants.ACTION_CLOSE_CONTENT_BOX.equals(intent.getAction()) )
				{
					final boolean animated = bundle.getBoolean(Constants.EXTRA_ANIMATED);
					onCloseContentBox(contentBoxID, animated);
				}
				else if( Constants.ACTION_CONTENT_BOX_CLOSED.equals(intent.getAction()) )
				{
					onContentBoxClosed(contentBoxID);
				}
				else if( Constants.ACTION_CLOSE_CONTENT_BOX_ALL_EXCEPT_ID.equals(intent.getAction()) )
				{
					final boolean animated = bundle.getBoolean(Constants.EXTRA_ANIMATED);
					onCloseAllContentBoxExceptID(contentBoxID, animated);
				}
			}
		}
	}
	
	//----------------------------------------------------------------------------------------------
	// Abstract methods
	//----------------------------------------------------------------------------------------------
	protected abstract void onOpenContentBox(final String contentBoxID, final boolean isAnimated);
	protected abstract void onContentBoxOpened(final String contentBoxID);
	protected abstract void onCloseContentBox(final String contentBoxID, final boolean isAnimated);
	protected abstract void onContentBoxClosed(final String contentBoxID);
	protected abstract void onCloseAllContentBoxExceptID(final String contentBoxID, final boolean isAnimated);
}
