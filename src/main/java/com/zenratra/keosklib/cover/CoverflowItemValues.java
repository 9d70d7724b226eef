package com.zenratra.keosklib.cover;

import android.content.Context;
import android.os.Build;

import com.zenratra.keosklib.misc.Util;

/**
 * Static class that provides the values based on the device screen size. It is
 * used to resize and relocate magazine views in Coverflow.</br></br> The following
 * params can be loaded: magazineHeight, magazineWidth and the magazine relative
 * X (from the center of the screen) and Y (depending on the API level) from the
 * title bar</br></br> In some cases the values need to be
 * given/saved in order to use for other calculations (this is applied to the
 * following params: sCoverflowYCoordonate, sCoversOverlapSize and
 * sScreenHeight)
 * 
 */
public class CoverflowItemValues {

	public static final int STATUS_BAR_HEIGHT = 48;

	private static int sScreenHeight = 0;
	private static int sMagazineHeight = 0;
	private static int sMagazineWidth = 0;
	private static int sInfoYCoordonate = 0;
	private static int sInfoXCoordonate = 0;
	private static int sCoverflowYCoordonate = 0;
	private static int sCoversOverlapSize = 0;

	private static final int SCREEN_FULL_PROCENTAGE = 100;
	private static final int SCREEN_WIDTH_PROCENTAGE = 65;
	private static final int SCREEN_HEIGHT_PROCENTAGE = 69;

	private static final int ACTIONBAR_Y_PADDING_AREA = 15;

	/**
	 * The shorter screen side is used, so the size does not depend on orientation. For 800x1280
	 * the height is 800*69/100 = 552. On API 12 the status bar is taken off first, giving
	 * (800-48)*69/100 = 518. This also sets sScreenHeight, which getMagazineCoverflowYCoordonate
	 * reads.
	 */
	public static int getMagazineHeight(Context context) {

		if (Build.VERSION.SDK_INT == 12) {

			sMagazineHeight = (((Math.min(
					Util.getScreenHeight(context, true),
					Util.getScreenWidth(context)) - STATUS_BAR_HEIGHT) * SCREEN_HEIGHT_PROCENTAGE) / SCREEN_FULL_PROCENTAGE);

			sScreenHeight = Math.min(Util.getScreenHeight(context, true),
					Util.getScreenWidth(context)) - STATUS_BAR_HEIGHT;

		} else {

			sMagazineHeight = ((Math.min(Util.getScreenHeight(context, true),
					Util.getScreenWidth(context)) * SCREEN_HEIGHT_PROCENTAGE) / SCREEN_FULL_PROCENTAGE);

			sScreenHeight = Math.min(Util.getScreenHeight(context, true),
					Util.getScreenWidth(context));

		}

		return sMagazineHeight;
	}

	public static int getMagazineWidth(Context context) {
		getMagazineHeight(context);

		// Width is 65% of height, for example 552*65/100 = 358.
		sMagazineWidth = (sMagazineHeight * SCREEN_WIDTH_PROCENTAGE) / SCREEN_FULL_PROCENTAGE;

		return sMagazineWidth;
	}

	public static int getMagazineInfoYCoordonate(Context context,
			int actionBarHeight, int titleBarSize) {

		if (titleBarSize > 30) {
			titleBarSize = titleBarSize / 2;
		}
		if (Build.VERSION.SDK_INT > 12)
			titleBarSize = 0;

		getMagazineHeight(context);

		// sCoverflowYCoordonate is 0 until getMagazineCoverflowYCoordonate has run, so call that
		// first for a non-zero offset here. Title bars above 30 are halved, and above API 12 they
		// are ignored.
		sInfoYCoordonate = (Util.getScreenHeight(context, true) / 2)
				+ (sCoverflowYCoordonate / 4) + (titleBarSize)
				+ (sMagazineHeight / 2) - actionBarHeight;

		return sInfoYCoordonate;
	}

	public static int getMagazineInfoXCoordonate(Context context,
			int magazineInfoWidth) {

		getMagazineWidth(context);

		int differenceToCenter = (Util.getScreenWidth(context) / 2)
				- (magazineInfoWidth / 2);
		// The screen-half terms cancel, so this equals magazineInfoWidth/2 - sMagazineWidth/2. For
		// example 400/2 - 358/2 = 21.
		sInfoXCoordonate = ((Util.getScreenWidth(context) / 2) - (sMagazineWidth / 2))
				- differenceToCenter;

		return sInfoXCoordonate;
	}

	
	public static int getMagazineCoverflowYCoordonate(Context context,
			int actionBarHeight) {

		actionBarHeight -= ACTIONBAR_Y_PADDING_AREA;

		getMagazineHeight(context);

		// Example: screen 800, magazine 552, action bar 63 (48 after padding) gives 400-276-48 =
		// 76, which is returned negated as -76.
		sCoverflowYCoordonate = (((sScreenHeight / 2) - (sMagazineHeight / 2)) - actionBarHeight);
		sCoverflowYCoordonate *= -1;

		return sCoverflowYCoordonate;

	}

	public static int getMagazineOverlapSize(Context context) {

		getMagazineHeight(context);

		sCoversOverlapSize = Util.getScreenWidth(context) / 10; // 10%

		// Negative so that neighbouring covers overlap. For example a width of 1280 gives -128.
		// The getMagazineHeight call above only refreshes the cached values.
		return -sCoversOverlapSize;

	}

	/**
	 * Clears the cached values. Until they are recomputed, getMagazineInfoYCoordonate uses a
	 * coverflow offset of 0.
	 */
	public static void onDestroy() {
		sScreenHeight = 0;
		sMagazineHeight = 0;
		sMagazineWidth = 0;
		sInfoYCoordonate = 0;
		sInfoXCoordonate = 0;
		sCoverflowYCoordonate = 0;
		sCoversOverlapSize = 0;

	}

}
