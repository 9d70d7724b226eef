package com.zenratra.keosklib.util;

/**
 * Turns the colours of the magazine XML into the colours that Android draws with.
 */
public final class Colour
{
	private Colour()
	{
	}

	/**
	 * @param colour an RGB colour, as the magazine XML gives it
	 * @return the opaque ARGB colour
	 */
	public static int colourToHex(final int colour)
	{
		return 0xFF000000 | (colour & 0xFFFFFF);
	}
}
