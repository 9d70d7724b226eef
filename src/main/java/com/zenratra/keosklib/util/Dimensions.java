package com.zenratra.keosklib.util;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.zenratra.keosklib.R;

public class Dimensions
{
	/**
	 * We accept a device as tablet if the device's smallest side (usually height) is bigger than 500dip
	 */
	public static final int TABLET_MIN_DPI = 500;

	/**
	 * It's a Helper class so this constructor should not be invoked explicitly
	 */
	private Dimensions()
	{
	}

	/**
	 * Checks if the device is a tablet - by a specific algorithm. (Returns true if the device's smallest side is bigger than 500dip)
	 * 
	 * @param resources
	 *            {@link Resources}
	 * @return true if the device is a tablet
	 */
	public static boolean isTablet(final Resources resources)
	{
		final DisplayMetrics metrics = resources.getDisplayMetrics();
		final float density = metrics.density;
		final float width = metrics.widthPixels;
		final float height = metrics.heightPixels;
		// Using the smaller side makes the result independent of orientation. Example: 800x1280 px
		// at density 1.5 gives 533 dp, a tablet; 1080x1920 px at density 3 gives 360 dp, a phone.
		return (Math.min(height, width) / density) > TABLET_MIN_DPI;
	}

	/**
	 * Returns the width of the popup window. If the device is a tablet, the width will be set. If the device is a phone the width will be as wide as the screen.
	 * 
	 * @param resources
	 * @return
	 */
	public static int getPopupWindowWidth(final Resources resources)
	{
		int width;

		if (isTablet(resources))
		{
			// Tablets use a fixed dimension resource; phones get the full screen width in pixels.
			width = resources.getDimensionPixelSize(R.dimen.popup_window_width);
		} else
		{
			final DisplayMetrics metrics = resources.getDisplayMetrics();
			width = metrics.widthPixels;
		}

		return width;
	}

	/**
	 * Returns the height of the action bar. From android API version 11 on the height is taken from the action bar, below from a compat dimension.
	 * 
	 * @param activity
	 * @return actionBar height
	 */
	public static int getActionBarHeight(final Activity activity)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// The view height is 0 until the action bar has been laid out.
			return activity.getActionBar().getHeight();
		} else
		{
			return activity.getResources().getDimensionPixelSize(R.dimen.actionbar_compat_height);
		}
	}
}
