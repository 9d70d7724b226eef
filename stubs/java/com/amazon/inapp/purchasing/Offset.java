/*
 * Stand-in for Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing), which no reachable
 * registry serves: the position in the purchase updates of the user.
 */
package com.amazon.inapp.purchasing;

public final class Offset
{
	public static final Offset BEGINNING = new Offset("BEGINNING");

	private final String mValue;

	private Offset(final String value)
	{
		mValue = value;
	}

	public static Offset fromString(final String value)
	{
		return new Offset(value);
	}

	@Override
	public String toString()
	{
		return mValue;
	}
}
