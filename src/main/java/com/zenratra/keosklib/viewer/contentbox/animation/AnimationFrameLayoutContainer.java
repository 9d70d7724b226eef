/*
 * A zoom content layout that rotates only the drawing of its children: setChildViewsRotation
 * stores an angle, and dispatchDraw turns the canvas by it, truncated to whole degrees, around the
 * measured centre, then restores the canvas. Storing the angle does not trigger a redraw; the new
 * angle appears on the next draw.
 */
package com.zenratra.keosklib.viewer.contentbox.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.zenratra.keosklib.viewer.scrollview.content.ZoomContentFrameLayout;

public class AnimationFrameLayoutContainer extends ZoomContentFrameLayout {
	
	private float mDegrees = 0;

	public AnimationFrameLayoutContainer(Context context) {
		super(context);
	}
	
	public AnimationFrameLayoutContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimationFrameLayoutContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setChildViewsRotation(float degrees) {
		mDegrees = degrees;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.save();
		canvas.rotate((int) mDegrees, (int) (getMeasuredWidth() / 2.0),  (int) (getMeasuredHeight() / 2.0));
		super.dispatchDraw(canvas);
		canvas.restore();
	}

}
