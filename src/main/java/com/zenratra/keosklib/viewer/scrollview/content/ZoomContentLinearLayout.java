/*
 * Same bridge as the frame layout variant but over a LinearLayout: scale and visible-region
 * updates fan out to children through ZoomContentViewGroupHelper, and draw requests and scale
 * lookups go to the parent. Only the context constructor exists, so it can be created in code but
 * not inflated from XML.
 */
package com.zenratra.keosklib.viewer.scrollview.content;

import android.content.Context;
import android.graphics.Rect;
import android.view.ViewParent;
import android.widget.LinearLayout;

/**
 * Implementation of a LinearLayout for the {@link ZoomScrollView}, i.e. its content.
 */
public class ZoomContentLinearLayout extends LinearLayout implements ZoomContentInterface {

    /* constructor(s) */
    public ZoomContentLinearLayout(Context context) {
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
        ViewParent vp = this.getParent();
        if(vp instanceof ZoomContentInterface)
            ((ZoomContentInterface)vp).requestDrawRegion();
    }

    @Override
    public float getScale() {
        // Without a ZoomContentInterface parent, including when not attached, the scale is taken
        // as 1.0.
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
