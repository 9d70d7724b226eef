package com.zenratra.keosklib.util;

/**
 * Logs through android.util.Log; a null message is logged as "null"
 */
public final class Log
{
	private Log()
	{
	}

	private static String text(final String msg)
	{
		return msg == null ? "null" : msg;
	}

	public static void v(final String tag, final String msg)
	{
		android.util.Log.v(tag, text(msg));
	}

	public static void d(final String tag, final String msg)
	{
		android.util.Log.d(tag, text(msg));
	}

	public static void i(final String tag, final String msg)
	{
		android.util.Log.i(tag, text(msg));
	}

	public static void w(final String tag, final String msg)
	{
		android.util.Log.w(tag, text(msg));
	}

	public static void w(final String tag, final String msg, final Throwable tr)
	{
		android.util.Log.w(tag, text(msg), tr);
	}

	public static void e(final String tag, final String msg)
	{
		android.util.Log.e(tag, text(msg));
	}
}
