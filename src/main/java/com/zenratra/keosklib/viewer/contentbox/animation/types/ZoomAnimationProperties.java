/*
 * Describes zoom through margin updates for a parent whose size moves between from and to sizes,
 * so getAnimation returns null and every angle is 0. The direction picks what stays fixed: margins
 * take up the size still missing so the right edge (tr), bottom edge (bl) or both (br) stay put,
 * while other subtypes leave margins alone and growth runs from the top-left.
 * updateChildLayoutParams then subtracts the parent's margins from the child's original ones.
 */
package com.zenratra.keosklib.viewer.contentbox.animation.types;

import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.zenratra.keosklib.magazine.MagazinePageObject.ContentBoxTransition;
import com.zenratra.keosklib.magazine.MagazinePageObject.ContentBoxTransitionDirection;

public class ZoomAnimationProperties extends AnimationProperties {

    public ZoomAnimationProperties(ContentBoxTransitionDirection subtype) {
        super(ContentBoxTransition.zoom, subtype);
    }

    @Override
    public Animation getAnimation(boolean isOpen, int nContentOffsetX, int nContentOffsetY, int nContentBoxContainerWidth, int nContentBoxContainerHeight, int nPageWidth, int nPageHeight) {
        // Zoom has no Animation of its own, so callers get null.
        return null;
    }

    public double getDuration() {
        return AnimationProperties.ANIMATION_DURATION; // this is the default duration for everything, except shows, which are instant
    }

    @Override
    public float getOpenStartDegrees() {
        // Zoom never rotates; all four angles are 0.
        return 0f;
    }

    @Override
    public float getCloseStartDegrees() {
        return 0f;
    }

    @Override
    public float getOpenEndDegrees() {
        return 0f;
    }

    @Override
    public float getCloseEndDegrees() {
        return 0f;
    }

    @Override
    public FrameLayout.LayoutParams updateParentLayoutParams(FrameLayout.LayoutParams layoutParams, int nFromWidth, int nToWidth, double nCurrentWidth, int nFromHeight, int nToHeight, double nCurrentHeight, boolean isOpening) {
        // tr: with target width 400 and current width 100, leftMargin is 300 and the right edge
        // sits at 300 + 100 = 400; closing measures against the starting width instead, and the
        // int cast drops fractions.
        switch (mSubtype) {
            case tr:
                if (isOpening) {
                    layoutParams.leftMargin = (int) (nToWidth - nCurrentWidth);
                } else {  // closing
                    layoutParams.leftMargin = (int) (nFromWidth - nCurrentWidth);
                }
                break;
            // bl does the same with heights and topMargin.
            case bl:
                if (isOpening) {
                    layoutParams.topMargin = (int) (nToHeight - nCurrentHeight);
                } else {  // closing
                    layoutParams.topMargin = (int) (nFromHeight - nCurrentHeight);
                }
                break;
            // Both margins move for br; tl and other subtypes match no case and return
            // layoutParams as given.
            case br:
                if (isOpening) {
                    layoutParams.leftMargin = (int) (nToWidth - nCurrentWidth);
                    layoutParams.topMargin = (int) (nToHeight - nCurrentHeight);
                } else {  // closing
                    layoutParams.leftMargin = (int) (nFromWidth - nCurrentWidth);
                    layoutParams.topMargin = (int) (nFromHeight - nCurrentHeight);
                }
                break;
        }
        return layoutParams;
    }

    @Override
    public FrameLayout.LayoutParams updateChildLayoutParams(FrameLayout.LayoutParams layoutParamsChild, FrameLayout.LayoutParams layoutParamsParent, FrameLayout.LayoutParams layoutParamsChildOriginal) {
        // Counter-shifts the child on the same axes the parent moved; original left margin 20 with
        // parent leftMargin 300 gives -280, keeping parent plus child margin at 20.
        switch (mSubtype) {
            case tr:
                // "right" we have to shift the content back to the right
                layoutParamsChild.leftMargin = layoutParamsChildOriginal.leftMargin - layoutParamsParent.leftMargin;
                break;
            case bl:  // "bottom / left"  we have to shift the content back to the bottom
                layoutParamsChild.topMargin = layoutParamsChildOriginal.topMargin - layoutParamsParent.topMargin;
                break;
            case br: // "bottom / right"  we have to shift the content back to the bottom and to the right
                layoutParamsChild.leftMargin = layoutParamsChildOriginal.leftMargin - layoutParamsParent.leftMargin;
                layoutParamsChild.topMargin = layoutParamsChildOriginal.topMargin - layoutParamsParent.topMargin;
                break;
        }
        return layoutParamsChild;
    }
}
