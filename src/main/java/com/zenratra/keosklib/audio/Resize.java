/*
 * Animates a view's layout width between two values and repaints its background as a DrawDisplay
 * on every frame. With direction true the width moves from the original toward the final width as
 * time runs from 0 to 1. With false it starts at the final width and returns to the original.
 */
package com.zenratra.keosklib.audio;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class Resize extends Animation {
    private final View mView;
    private final int mOriginalWidth;
    private final int mFinalWidth;
    private final int mOffsetWidth;
    private final boolean mDirection;

    private final int mDisplayColor;
    private float mZoom;

    private DrawDisplay mDrawDisplay;

    public Resize(final View view, final int originalWidth, final int finalWidth, final boolean dir, final int displayColor, final float zoom) {
        mView = view;
        mOriginalWidth = originalWidth;
        mFinalWidth = finalWidth;
        mOffsetWidth = mFinalWidth - mOriginalWidth;
        mDirection = dir;

        mDisplayColor = displayColor;
        mZoom = zoom;
    }

    @Override
    protected void applyTransformation(final float interpolatedTime, final Transformation t) {
        int offsetWidth;
        if (mDirection) {
            offsetWidth = (int)(mOffsetWidth * interpolatedTime);
        } else {
            // Reverse example: original 100, final 300 and time 0.25 give an offset of (int)(200 *
            // 0.75) = 150, so the width is 250.
            offsetWidth = (int)(mOffsetWidth * (1.0f - interpolatedTime));
        }

        mView.getLayoutParams().width = mOriginalWidth + offsetWidth;

        // The background is built from getWidth, which reports the size from the last layout pass,
        // so it can trail the width just set by one frame.
        mDrawDisplay = new DrawDisplay(mDisplayColor, mView.getWidth(), mZoom);
        mView.setBackgroundDrawable(mDrawDisplay);
        mView.requestLayout();
    }

    @Override
    public void initialize(final int width, final int height, final int parentWidth, final int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

    /**
     * Applies the zoom to the current background at once; backgrounds created on later frames read
     * mZoom.
     */
    public void setZoom(final float zoom) {
        mZoom = zoom;
        if (mDrawDisplay != null) {
            mDrawDisplay.setZoom(zoom);
        }
    }
}
