/*
 * Action and extra keys for the in-app broadcasts that open and close content boxes. Every action
 * carries a box ID, and the open, close and close-all actions also carry an animation flag.
 */
package com.zenratra.keosklib.viewer.contentbox;

public class Constants
{
	public static final String ACTION_OPEN_CONTENT_BOX				= "com.zenratra.contentbox.OPEN";
	public static final String ACTION_CONTENT_BOX_OPENED				= "com.zenratra.contentbox.OPENED";
	
	public static final String ACTION_CLOSE_CONTENT_BOX				= "com.zenratra.contentbox.CLOSE";
	public static final String ACTION_CONTENT_BOX_CLOSED				= "com.zenratra.contentbox.CLOSED";
	public static final String ACTION_CLOSE_CONTENT_BOX_ALL_EXCEPT_ID = "com.zenratra.contentbox.CLOSE_EXCEPT_ID";
	
	public static final String EXTRA_CONTENT_BOX_ID					= "com.zenratra.contentbox.ID";
	/**
	 * The receiver reads this with getBoolean, so a sender that leaves it out gets false.
	 */
	public static final String	EXTRA_ANIMATED = "com.zenratra.contentbox.ANIMATED";
}
