/*
 * Passes zoom scale changes and visible-region draws down to child views through
 * ZoomContentViewGroupHelper, while redraw requests and scale lookups go up to the parent. Because
 * the class implements ZoomContentInterface, the helper's type check on it passes and children
 * that implement the interface are reached.
 */
package com.zenratra.keosklib.viewer.scrollview.content;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewParent;

import com.zenratra.keosklib.viewer.contentbox.animation.AnimationFrameLayout;

/**
 * FrameLayout that passes scale and draw region updates on to its child views
 */
public class ZoomContentFrameLayout extends AnimationFrameLayout implements ZoomContentInterface {

    public ZoomContentFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ZoomContentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomContentFrameLayout(Context context) {
        super(context);
    }

    @Override
    public void onScaleChanged(float scale)
    {
        ZoomContentViewGroupHelper.dispatchScaleChanged(this, scale);
    }

    @Override
    public void drawRegion(Rect visibleRect, float scale) {
        ZoomContentViewGroupHelper.dispatchDrawRegion(this, visibleRect, scale);
    }

    @Override
    public void requestDrawRegion() {
        // A redraw request is forwarded only to a parent that implements ZoomContentInterface;
        // otherwise it is dropped.
        ViewParent vp = this.getParent();
        if(vp instanceof ZoomContentInterface)
            ((ZoomContentInterface)vp).requestDrawRegion();
    }

    @Override
    public float getScale() {
        // The scale comes from the nearest ZoomContentInterface parent, which may ask its own
        // parent in turn; a detached view or one under a plain parent reports 1.0.
        ViewParent vp = this.getParent();
        if(vp==null) {
            return 1.0f;
        } else if (vp instanceof ZoomContentInterface) {
            return ((ZoomContentInterface)vp).getScale();
        } else {
            return 1.0f;
        }
    }
}
