/*
 * Shows a drawable that the user can zoom by pinch or double tap and pan by drag or fling; onDraw
 * draws it without calling the superclass. onTouch passes each event to a gesture detector and a
 * scale detector, then turns single-finger drags into the offsets mPosX and mPosY. The pinch
 * listener, ZoomRunnable and FlingRunnable each change mScale or the offsets and call invalidate,
 * so onDraw is where scale, offsets and edge clamping come together. The first draw with a
 * drawable sets the fit scale and notifies an optional DrawListener.
 */
package com.zenratra.keosklib.viewer.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.Scroller;

import java.util.Date;

public class GalleryZoomImageView extends ImageView implements android.view.View.OnTouchListener {


/**
 * Percentage of the view that the drawable's relatively larger dimension fills at the fit scale.
 */
private final static int INITAL_SIZE_PROCENT = 90;

public boolean mIsZooming;

private static final float MAX_SCALE = 8f;
public static final float VELOCITY_SCALE = 4f;
private static final int INVALID_POINTER_ID = -1;
/**
 * Cleared after the first draw that has a drawable, so the DrawListener fires once per view
 * instance.
 */
private boolean mIsFirstDraw = true;

private GestureDetector mDetector;
private ScaleGestureDetector mScaleDetector;
private DrawListener mListener;
private Scroller mScroller;

/**
 * Clears no paint flags and sets the dither flag on every paint used while drawing.
 */
DrawFilter mFilter;

/**
 * Fit-to-view scale set by calculateInitialScale; pinch never goes below it, and onTouch treats
 * any scale above it as zoomed in.
 */
private float mMinScale = 1;

private float mScale = 1.f;
private int mActivePointerId = INVALID_POINTER_ID;
private int mLastHeight;
private boolean mInitialScaleDone;

private float mLastTouchX;
private float mLastTouchY;
/**
 * Pan offsets in view pixels, applied only on an axis where the scaled drawable is larger than the
 * canvas.
 */
private float mPosX;
private float mPosY;

/**
 * Edge latches maintained by checkBoundary; while one of an axis's latches is set, FlingRunnable
 * stops moving that axis.
 */
boolean mLeftReached = false;
boolean mTopReached = false;
boolean mRightReached = false;
boolean mBottomReached = false;

public GalleryZoomImageView(Context context) {

	super(context);

	mDetector = new GestureDetector(context, new ImageGestureDetector());
	mScaleDetector = new ScaleGestureDetector(context, new ImageScaleGestureDetector());
	mScroller = new Scroller(context, new DecelerateInterpolator());

	setOnTouchListener(this);

	mFilter = new PaintFlagsDrawFilter(0, Paint.DITHER_FLAG); 

}

@Override
protected void onDraw(Canvas canvas) {

    canvas.save();
    canvas.setDrawFilter(mFilter);
	canvas.concat(getImageMatrix());
	if (getDrawable() != null ) {

		// As the lower size for the page is the min scale which is returned by
		// calculate initial scale we need to recalculate this here to have correct values
		if(!mInitialScaleDone || hasOrientationChanged(canvas.getHeight())) {
			calculateInitialScale(canvas.getWidth(), canvas.getHeight());
			mInitialScaleDone = true;
		}

		if(mIsFirstDraw) {
			if(mListener != null) {
				mListener.onImageDrawn();
			}
			mIsFirstDraw = false;
		}

		// Scaling pivots on the drawable's centre; the division is done in integers before
		// conversion to float.
		float x = getDrawable().getIntrinsicWidth() / 2;
		float y = getDrawable().getIntrinsicHeight() / 2;
		float w =  getDrawable().getIntrinsicWidth() * mScale;
		float h = 	getDrawable().getIntrinsicHeight() * mScale;

		// Runs before the translate, so a clamp it applies takes effect in this same frame.
		checkBoundary(w,h, canvas.getWidth(), canvas.getHeight());

		// On an axis where the scaled drawable fits the canvas, no translation is applied and
		// dragging along it has no visible effect.
		if(w > canvas.getWidth() && h > canvas.getHeight()) {
			canvas.translate(mPosX, mPosY);
		} else if(w > canvas.getWidth()) {
			canvas.translate(mPosX, 0);
		} else if(h  > canvas.getHeight()) {
			canvas.translate(0, mPosY);
		}

		canvas.scale(mScale, mScale, x, y);
		getDrawable().draw(canvas);
	}
	canvas.restore();
}

/**
 * Measures what percentage of the view each dimension fills at scale 1 and fits the larger one to
 * 90 percent. Example: a 2000x1000 image in a 1000x1000 view gives pW 200 and pH 100, so mMinScale
 * = 90/200 = 0.45 and the image is drawn 900 pixels wide.
 */
private void calculateInitialScale(float vWidth, float vHeight) {

	float pH = getDrawable().getIntrinsicHeight() * 100 / vHeight;
	float pW = getDrawable().getIntrinsicWidth() * 100 / vWidth;
	if(pH > pW){
		mMinScale = INITAL_SIZE_PROCENT / pH;
	} else {
		mMinScale = INITAL_SIZE_PROCENT / pW;
	}
	mScale = mMinScale;
}

/**
 * Returns true on its first call and whenever the height differs from the stored one, and stores
 * the new height in both cases.
 */
private boolean hasOrientationChanged(int height) {

	boolean hasOrientationChanged = true;

	if(mLastHeight == 0) {
		mLastHeight = height;
	} else {

		if(mLastHeight != height) {
			mLastHeight = height;
		} else {
			hasOrientationChanged = false;
		}
	}
	return hasOrientationChanged;
}


/**
 * bx and by are half of the amount by which the scaled drawable overflows the view. The first time
 * an offset goes past that limit, only the edge flag is set; a later call while it is still at or
 * past the limit clamps the offset, and moving back inside clears the flag. Example: w 1200 with
 * view width 1000 gives bx 100, so mPosX -150 sets mRightReached and the next call sets mPosX to
 * -100.
 */
private void checkBoundary(float w, float h, int vWidth, int vHeight) {

	float bx = (w - vWidth) / 2;
	float by = (h - vHeight) / 2;

	if(mPosX < 0) {

		mLeftReached = false;
		if (Math.abs(mPosX) > bx && mRightReached == false) {
			mRightReached = true;
		} else if(Math.abs(mPosX)  < bx) {
			mRightReached = false;
		} else if(mRightReached) {

			mPosX = -bx;
		}
	} else {

		mRightReached = false;
		if (Math.abs(mPosX) > bx && mLeftReached == false) {
			mLeftReached = true;
		} else if(Math.abs(mPosX)  < bx) {
			mLeftReached = false;
		} else if(mLeftReached) {
			mPosX = bx;
		}
	}

	if(mPosY < 0) {

		mTopReached = false;
		if (Math.abs(mPosY) > by && mBottomReached == false) {
			mBottomReached = true;
		} else if(Math.abs(mPosY)  < by) {
			mBottomReached = false;
		} else if(mBottomReached) {
			mPosY = -by;
		}
	} else {

		mBottomReached = false;
		if (Math.abs(mPosY) > by && mTopReached == false) {
			mTopReached = true;
		} else if(Math.abs(mPosY)  < by) {
			mTopReached = false;
		} else if(mTopReached) {
			mPosY = by;
		}
	}
}

private class ImageScaleGestureDetector extends ScaleGestureDetector.SimpleOnScaleGestureListener {

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// Multiplies by this event's factor, then clamps the result to the range mMinScale to
		// MAX_SCALE.
		mScale *= detector.getScaleFactor();
		mScale = Math.max(mMinScale, Math.min(mScale, MAX_SCALE));
		invalidate();
		return true;
	}
}

private class ImageGestureDetector extends GestureDetector.SimpleOnGestureListener {

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if(mIsZooming == false) {
			ZoomRunnable zoom = new ZoomRunnable();
			post(zoom);
		}
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Drags are applied in onTouch, so scroll callbacks are ignored.
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		// Dividing by VELOCITY_SCALE shortens the fling.
		FlingRunnable flingRunnable = new FlingRunnable(velocityX / VELOCITY_SCALE, velocityY / VELOCITY_SCALE);
		post(flingRunnable);
		return true;
	}
}

/**
 * Runs a Scroller fling with no bounds, starting from the current offsets, and reposts itself
 * until the scroller finishes.
 */
private class FlingRunnable implements Runnable {

	private int mLastX = 0;
	private int mLastY = 0;

	public FlingRunnable(float velocityX, float velocityY) {
		mLastX = (int) mPosX;
		mLastY = (int) mPosY;
		mScroller.fling(mLastX, mLastY, (int) velocityX, (int) velocityY, Integer.MIN_VALUE,
				Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	@Override
	public void run() {

		if (mScroller.isFinished() == false) {
			mScroller.computeScrollOffset();

            // Using deltas from the previous scroller position lets the fling add to whatever
            // offset dragging or clamping has already set.
            float dx = mScroller.getCurrX() - mLastX;
            float dy = mScroller.getCurrY() - mLastY;
			if(mLeftReached == false && mRightReached == false) {
                mPosX = mPosX + dx;
			}
			if(mTopReached == false && mBottomReached == false){
                mPosY = mPosY + dy;
			}
			invalidate();
			mLastX = mScroller.getCurrX();
			mLastY = mScroller.getCurrY();
			post(this);
		} else {
			invalidate();
		}
	}
}

/**
 * Animates mScale linearly over ZOOM_DURATION milliseconds, toward mMinScale when zoomed in and
 * otherwise toward MAX_SCALE. Example: going from 0.45 to 8 gives a step of 7.55/300, about 0.025
 * per millisecond.
 */
private class ZoomRunnable implements Runnable {

	public static final float ZOOM_DURATION = 300;

	private float mStartScale = 1;
	private float mEndScale = 1;
	private float mCurrentScale = 1;
	private float mStepSizePerMillisecond = 0;
	/**
	 * Stays zero until the first run, which therefore measures no elapsed time.
	 */
	private double mPrevTimestamp = 0;
	private boolean mIncrease = true;

	ZoomRunnable() {
		mStartScale = mScale;
		mEndScale = mStartScale > mMinScale ? mMinScale : MAX_SCALE;
		mCurrentScale = mStartScale;
		mStepSizePerMillisecond = (mEndScale - mStartScale) / ZOOM_DURATION;
		if(mStepSizePerMillisecond < 0) {
			mIncrease = false;
		}
	}

	@Override
	public void run() {
		mIsZooming = true;
		double timestamp = new Date().getTime();
		if(mPrevTimestamp == 0) {
			mPrevTimestamp = timestamp;
		}
		double millisecondsPassed = timestamp - mPrevTimestamp;
		mPrevTimestamp = timestamp;
		mCurrentScale += mStepSizePerMillisecond * millisecondsPassed;

		// Snaps to the end scale once it is reached or passed in the direction of travel, which
		// also stops the reposting.
		if( (mIncrease && mCurrentScale >= mEndScale) || ((mIncrease == false && mCurrentScale <= mEndScale )  )) {
			mCurrentScale = mEndScale;
			mScale = mCurrentScale;
			mIsZooming = false;
		} else {
			mScale = mCurrentScale;
			post(this);
		}
		invalidate();
	}
}

public interface DrawListener {
	public void onImageDrawn();
}

public void setDrawListener(DrawListener listener) {
	mListener = listener;
}


@Override
public boolean onTouch(View v, MotionEvent event) {


	// While zoomed in, the parent is told not to intercept, so drags pan the image; at the fit
	// scale the parent may take the gesture.
	if(mScale > mMinScale) {
		getParent().requestDisallowInterceptTouchEvent(true);
	} else {
		getParent().requestDisallowInterceptTouchEvent(false);
	}

	mDetector.onTouchEvent(event);
	mScaleDetector.onTouchEvent(event);

	final int action = event.getAction();
	switch (action & MotionEvent.ACTION_MASK) {
	case MotionEvent.ACTION_DOWN: {
		final float x = event.getX();
		final float y = event.getY();

		mLastTouchX = x;
		mLastTouchY = y;
		mActivePointerId = event.getPointerId(0);
		break;
	}

	case MotionEvent.ACTION_MOVE: {
		final int pointerIndex = event.findPointerIndex(mActivePointerId);
		final float x = event.getX(pointerIndex);
		final float y = event.getY(pointerIndex);

		// Only move if no scale gesture is in progress and only one finger touches the display
		if(mScaleDetector.isInProgress() == false && event.getPointerCount() == 1) {
			// Calculate the distance moved
			final float dx = x - mLastTouchX;
			final float dy = y - mLastTouchY;

			mPosX += dx;
			mPosY += dy;
			invalidate();
		} else {
			// During a pinch or a multi-finger move, the offsets reset to zero and the image
			// returns to centre.
			mPosX = 0;
			mPosY = 0;
		}

		mLastTouchX = x;
		mLastTouchY = y;

		break;
	}

	case MotionEvent.ACTION_UP: {
		mActivePointerId = INVALID_POINTER_ID;
		break;
	}

	case MotionEvent.ACTION_CANCEL: {
		mActivePointerId = INVALID_POINTER_ID;
		break;
	}

	case MotionEvent.ACTION_POINTER_UP: {

		final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>
				MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		final int pointerId = event.getPointerId(pointerIndex);
		if (pointerId == mActivePointerId) {
			// When the active pointer lifts, tracking switches to another pointer and starts from
			// its position, so the next delta does not jump.
			final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
			mLastTouchX = event.getX(newPointerIndex);
			mLastTouchY = event.getY(newPointerIndex);
			mActivePointerId = event.getPointerId(newPointerIndex);
		}
		break;
	}
	}

	// Every event is consumed, so the rest of the gesture keeps arriving here.
	return true;
}
}
