/*
 * Propagates scale changes and visible-region draws one level, from a ZoomContentInterface view
 * group to those of its children that also implement the interface; each such child then forwards
 * further down itself. For drawing, each child's bounds are scaled, clipped against the visible
 * rectangle and shifted into the child's own coordinates, and children outside the visible area
 * are skipped.
 */
package com.zenratra.keosklib.viewer.scrollview.content;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.zenratra.keosklib.util.Log;

/**
 * This is a helper class for ViewGroup classes that need to implement ZoomContentInterface
 */
public class ZoomContentViewGroupHelper {

    public static final String LOG_TAG = ZoomContentViewGroupHelper.class.getSimpleName();

    /**
     * Result of a clip test; the rect stays null when the flag is false.
     */
    private static class Intersection {
        private Rect mRect;
        private boolean mIsIntersection;
        public Rect getRect() {
            return mRect;
        }
        public void setRect(Rect rect) {
            this.mRect = rect;
        }
        public boolean isIntersection() {
            return mIsIntersection;
        }
        public void setIntersection(boolean isIntersection) {
            this.mIsIntersection = isIntersection;
        }
    }

    public static void dispatchScaleChanged(ViewGroup vg, float scale)
    {
        // The group must be a ZoomContentInterface; otherwise the call only logs an error and
        // nothing is dispatched.
        if(!(vg instanceof ZoomContentInterface))
        {
            Log.e(LOG_TAG, "ViewGroup must implement ZoomContentInterface!");
            return;
        }
        int nrOfChildViews = vg.getChildCount();
        for(int i=0;i<nrOfChildViews;i++)
        {
            View v = vg.getChildAt(i);
            // The child has static type View, so this picks the private View overload; children
            // that do not implement the interface are skipped along with their descendants.
            ZoomContentViewGroupHelper.dispatchScaleChanged(v, scale);
        }
    }

    /**
     * Update the ZoomContent after the position/scale of the ScrollView changed
     * This method just iterates over the items in the ViewGroup and calls
     * {@link ZoomContentViewGroupHelper#dispatchDrawRegion(View, Rect, float)} for every item
     * @param vg The ViewGroup that was linked to the {@link ZoomContentInterface}
     * @param visibleRect The currently visible region
     * @param scale The scale value from the {@link ZoomContentInterface}
     */
    public static void dispatchDrawRegion(ViewGroup vg, Rect visibleRect, float scale)
    {
        if(!(vg instanceof ZoomContentInterface))
        {
            Log.e(LOG_TAG, "ViewGroup must implement ZoomContentInterface!");
            return;
        }
        int nrOfChildViews = vg.getChildCount();
        for(int i=0;i<nrOfChildViews;i++)
        {
            View v = vg.getChildAt(i);
            ZoomContentViewGroupHelper.dispatchDrawRegion(v, visibleRect, scale);
        }
    }

    private static void dispatchScaleChanged(View v, float scale)
    {
        if(!(v instanceof ZoomContentInterface))
            return;
        ((ZoomContentInterface)v).onScaleChanged(scale);
    }

    /**
     * Bounds come from the child's position in its parent and its measured size, then are scaled;
     * each multiply truncates back to int, so bounds (10,20,110,220) at scale 1.5 give
     * (15,30,165,330), and a left of 11 becomes 16.
     */
    public static Rect getRectForView(View v, float scale)
    {
        Rect r = new Rect(v.getLeft(), v.getTop(), v.getLeft()+v.getMeasuredWidth(), v.getTop()+v.getMeasuredHeight());
        r.left  *= scale;
        r.top *= scale;
        r.right  *= scale;
        r.bottom *= scale;
        return r;
    }

    private static void dispatchDrawRegion(View v, Rect visibleRect, float scale)
    {
        if(!(v instanceof ZoomContentInterface))
            return;
        Intersection is = ZoomContentViewGroupHelper.getIntersectionRectForView(v, visibleRect, scale);
        if(is.isIntersection()) {
            ((ZoomContentInterface) v).drawRegion(is.getRect(), scale);
        }
    }

    private static Intersection getIntersectionRectForView(View v, Rect visibleScreenRect, float scale)
    {
        Intersection i = new Intersection();
        i.setIntersection(false);

        Rect dst = ZoomContentViewGroupHelper.getRectForView(v, scale);

        Rect r = new Rect(dst);
        // Rect.intersect clips r in place and returns false, leaving r unchanged, when there is no
        // overlap.
        if(r.intersect(visibleScreenRect))
        {
            // The clipped rect is moved to the child's own origin but stays scaled: child at
            // (100,50,300,250) with visible (0,0,200,200) clips to (100,50,200,200) and becomes
            // (0,0,100,150).
            r.right -= dst.left;
            r.left -= dst.left;

            r.bottom -= dst.top;
            r.top -= dst.top;

            i.setRect(r);
            i.setIntersection(true);
        }
        return i;
    }
}
