/*
 * A TextView that draws its own text with a separate Paint, so the text can be shifted sideways
 * for scrolling and resized by a zoom factor. The base size and baseline height are stored in
 * density-independent form and multiplied by the zoom.
 */
package com.zenratra.keosklib.audio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class ZoomableTextView extends TextView {

	private float mInitialTextSize;
	private float mZoom;
	private int mTextOffset;
	private Paint mTextPaint;
	private int mColorOfText;
	private int mInitialHeight;

	public ZoomableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ZoomableTextView(Context context) {
		super(context);
	}

	/**
	 * Only this constructor sets mZoom to 1 and reads the layout height. The digits before the
	 * first non-digit are kept, so "40dp" gives 40, and that number is divided by the display
	 * density.
	 */
	public ZoomableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mZoom = 1f;
		String height = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "layout_height");
		String heightDigits = height == null ? "" : height.replaceFirst("[^0-9].*", "");
		mInitialHeight = heightDigits.isEmpty() ? 0 : Integer.parseInt(heightDigits);
		mInitialHeight = (int) (mInitialHeight / getResources().getDisplayMetrics().density);
	}

	/**
	 * The base size is captured only once, so a later call after a zoom keeps the original size.
	 * The paint is rebuilt with the current colour, so setColorOfText must come before this call.
	 */
	public void init() {
		if (mInitialTextSize == 0) {
			mInitialTextSize = getTextSize() / getResources().getDisplayMetrics().density;
		}

		mTextPaint = new Paint();
		mTextPaint.setColor(mColorOfText);
		mTextPaint.setTextSize(mInitialTextSize * mZoom);
	}

	public void setColorOfText(int colorOfText) {
		mColorOfText = colorOfText;
	}

	public Paint getUnscaledTextPaint() {
		final Paint unscaledPaint = new Paint();
		unscaledPaint.setTextSize(mInitialTextSize);
		return unscaledPaint;
	}

	/**
	 * Returns true only when the stored offset changes; the caller must invalidate for the change
	 * to appear.
	 */
	public boolean setTextOffset(int textOffset) {
		boolean changed;
		if (mTextOffset == textOffset) {
			changed = false;
		} else {
			changed = true;
			mTextOffset = textOffset;
		}
		return changed;
	}

	/**
	 * Uses mTextPaint, so init must have run before this call.
	 */
	public void setZoom(float zoom) {
		mZoom = zoom;
		setTextSize(mInitialTextSize * zoom);
		requestLayout();
		mTextPaint.setTextSize(mInitialTextSize * zoom);
	}

	/**
	 * The drawing of the superclass is replaced. Scaling by 1/zoom cancels the zoom in the
	 * baseline and text size, so zoomed text fills the same drawn area.
	 */
	@Override
	protected void onDraw(final Canvas canvas) {
		canvas.save();
		canvas.translate(0, translateByDensity());
		canvas.translate(mTextOffset, 0);
		canvas.scale(1 / mZoom, 1 / mZoom);
		canvas.drawText((String) getText(), 0, mInitialHeight * mZoom, mTextPaint);
		canvas.restore();
	}

	/**
	 * A fixed vertical nudge in pixels by density range: below 1.5 it is -3, from 1.5 up to 2 it
	 * is 2, and from 2 upward it is 5.
	 */
	private int translateByDensity() {
		final float dens = getResources().getDisplayMetrics().density;
		if (dens < 1.5) {
			return -3;
		} else if (dens < 2) {
			return 2;
		} else {
			return 5;
		}
	}
}
