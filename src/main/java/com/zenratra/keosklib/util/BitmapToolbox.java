package com.zenratra.keosklib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import java.io.IOException;
import java.io.InputStream;

/**
 * A static helper class for creating Bitmaps out of file resources.
 * 
 */
public class BitmapToolbox
{
	// A maximum width allowed for loading a bitmap
	public static int BITMAP_MAX_WIDTH = 2048;
	// A maximum height allowed for loading a bitmap
	public static int BITMAP_MAX_HEIGHT = 2048;

	/**
	 * Calculate an inSampleSize for use in a {@link BitmapFactory.Options} object when decoding bitmaps using the decode* methods from {@link BitmapFactory}. The requested size is first limited to
	 * the maximum bitmap size, then the ratio of the raw size to the requested size is rounded; a result other than 1 is made even. <br>
	 * <br>
	 * Pay attention to prevent manipulating the same object inside your logic.
	 * 
	 * @param options
	 *            An options object with out* params already populated (run through a decode* method with inJustDecodeBounds==true
	 * @param width
	 *            The requested width of the resulting bitmap
	 * @param height
	 *            The requested height of the resulting bitmap
	 * @return The value to be used for inSampleSize
	 */
	public static int calculateInSampleSize(final BitmapFactory.Options options, int width, int height)
	{
		// Requested sizes are expected to be positive, because they are used as divisors below.
		int inSampleSize = 1;

		// The requested size is first scaled into 2048x2048, keeping its aspect ratio. Example:
		// 4096x3000 becomes 2796x2048 after the height step and 2048x1500 after the width step.
		if (height > BITMAP_MAX_HEIGHT)
		{
			float scale = (float) BITMAP_MAX_HEIGHT / (float) height;
			height = BITMAP_MAX_HEIGHT;
			width = (int) ((float) width * scale);
		}

		if (width > BITMAP_MAX_WIDTH)
		{
			float scale = (float) BITMAP_MAX_WIDTH / (float) width;
			width = BITMAP_MAX_WIDTH;
			height = (int) ((float) height * scale);
		}

		final int reqHeight = height;
		final int reqWidth = width;
		// Raw height and width of image
		final int rawHeight = options.outHeight;
		final int rawWidth = options.outWidth;

		if (rawHeight > reqHeight || rawWidth > reqWidth)
		{

			// Calculate ratios of height and width to requested height and width
			if (rawHeight > rawWidth)
			{
				inSampleSize = Math.round((float) rawHeight / (float) reqHeight);
			} else
			{
				inSampleSize = Math.round((float) rawWidth / (float) reqWidth);
			}
		}
		// Odd results other than 1 are bumped to the next even value, so 3 becomes 4 and 5 becomes
		// 6.
		if (inSampleSize != 1 && inSampleSize % 2 != 0)
		{
			inSampleSize++;
		}
		return inSampleSize;
	}

	/**
	 * Updates the given {@link Options} for creating a bitmap from it for a given by width and height size.
	 * 
	 * @param options
	 *            The {@link Options} to consider
	 * @param reqWidth
	 *            The width requested for the final bitmap
	 * @param reqHeight
	 *            The height requested for the final bitmap
	 * @return The {@link Options} for creating a bitmap with the desired width and height
	 */
	public static BitmapFactory.Options updateBitmapOptionsForSize(final BitmapFactory.Options options, final int reqWidth, final int reqHeight)
	{
		options.inSampleSize = BitmapToolbox.calculateInSampleSize(options, reqWidth, reqHeight);
		// Cleared so the next decode with these options returns pixels instead of only bounds.
		options.inJustDecodeBounds = false;
		return options;
	}

	/**
	 * Updates the given {@link Options} for creating a bitmap from it for a given size that does not exceed half of the maximum allowed bitmap size. If the {@link Options} describe a larger
	 * size, the original size switches to a smaller one but stays within that size. Right after the size has been computed, the altered
	 * {@link Options} are returned.
	 * 
	 * @param options
	 *            The {@link Options} to consider
	 * @return The adjusted {@link Options} with a size within the allowed size
	 */
	public static BitmapFactory.Options updateBitmapOptionsForSafeSize(final BitmapFactory.Options options)
	{
		int width = options.outWidth;
		int height = options.outHeight;
		// The safe target is half the maximum size, 1024x1024. Example: raw 4000x3000 is scaled to
		// 1365x1024 and then to 1024x768. The width ratio round(4000 / 1024) = 4 then gives a
		// 1000x750 bitmap.
		final int reqHeight = BITMAP_MAX_HEIGHT / 2;
		final int reqWidth = BITMAP_MAX_WIDTH / 2;

		if (height > reqHeight)
		{
			float scale = (float) reqHeight / (float) height;
			height = reqHeight;
			width = (int) ((float) width * scale);
		}

		if (width > reqWidth)
		{
			float scale = (float) reqWidth / (float) width;
			width = reqWidth;
			height = (int) ((float) height * scale);
		}
		options.inSampleSize = BitmapToolbox.calculateInSampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		return options;
	}

	/**
	 * Decodes a file resource into a {@link Bitmap}. During decoding the bitmap is resized to a size that fits into the maximum size allowed for this device.
	 * 
	 * @param inputStream
	 *            The file stream as input for generating a bitmap from
	 * @param outWidthHeight
	 *            If this is not null, the original width and height of the {@link InputStream} will be written out to it (x = width, y = height)
	 * @return The bitmap resized to within the maximum allowed size
	 */
	public static Bitmap decodeStreamForSafeSize(final InputStream inputStream, final Point outWidthHeight)
	{
		final BitmapFactory.Options options = new BitmapFactory.Options();

		options.inJustDecodeBounds = true;
		// The first pass reads only the header, so no pixel memory is allocated; it only fills
		// outWidth and outHeight.
		BitmapFactory.decodeStream(inputStream, null, options);

		if (outWidthHeight != null)
		{
			// These are the original dimensions, before any sampling.
			outWidthHeight.x = options.outWidth;
			outWidthHeight.y = options.outHeight;
		}

		updateBitmapOptionsForSafeSize(options);
		try
		{
			// The stream must support reset() back to its start for the second decode. If reset
			// fails, the trace is printed and decoding continues from wherever the first pass
			// stopped.
			inputStream.reset();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		return BitmapFactory.decodeStream(inputStream, null, options);
	}
}
