/*
 * Describes rotation through angles rather than an Animation: opening turns a content box from ±90
 * degrees to 0 and closing turns it from 0 to ∓90, the sign set by left or right direction. The
 * layout methods keep the parent centred on its target or starting size and shift the child back
 * by the parent's margins.
 */
package com.zenratra.keosklib.viewer.contentbox.animation.types;

import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.zenratra.keosklib.magazine.MagazinePageObject.ContentBoxTransition;
import com.zenratra.keosklib.magazine.MagazinePageObject.ContentBoxTransitionDirection;

public class RotationAnimationProperties extends AnimationProperties {

    public RotationAnimationProperties(ContentBoxTransitionDirection subtype) {
        super(ContentBoxTransition.rotation, subtype);
    }

    @Override
    public Animation getAnimation(boolean isOpen, int nContentOffsetX, int nContentOffsetY, int nContentBoxContainerWidth, int nContentBoxContainerHeight, int nPageWidth, int nPageHeight) {
        // Callers get null and must use the angle getters instead.
        return null; // Rotation is not a real Animation, it is described by the start and end degrees
    }

    public double getDuration() {
        return AnimationProperties.ANIMATION_DURATION; // this is the default duration for everything, except shows, which are instant
    }

    @Override
    public float getOpenStartDegrees() {
        float startDegress = 0f;
        // tl and bl start at 90, tr and br at -90; any other subtype keeps 0 and does not turn.
        switch (mSubtype){
            case tl:
            case bl:
                startDegress = 90f;
                break;
            case tr:
            case br:
                startDegress = - 90f;
                break;
        }
        return startDegress;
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
        float endDegress = 0f;
        // Closing ends at the negative of the opening start, so tl goes 90 to 0 on open and 0 to
        // -90 on close, turning the same way both times.
        switch (mSubtype){
            case tl:
            case bl:
                endDegress = - 90f;
                break;
            case tr:
            case br:
                endDegress = 90f;
                break;
        }
        return endDegress;
    }

    @Override
    public FrameLayout.LayoutParams updateParentLayoutParams(FrameLayout.LayoutParams layoutParams, int nFromWidth, int nToWidth, double nCurrentWidth, int nFromHeight, int nToHeight, double nCurrentHeight, boolean isOpening) {
        // Target width 400 and current width 300 give leftMargin (400 - 300) / 2 = 50, centring
        // the current size; closing centres against the starting size instead, and the int cast
        // drops any fraction.
        if (isOpening) {
            layoutParams.leftMargin = (int) ((nToWidth - nCurrentWidth) / 2);
            layoutParams.topMargin = (int) ((nToHeight - nCurrentHeight) / 2);
        } else {  // closing
            layoutParams.leftMargin = (int) ((nFromWidth - nCurrentWidth) / 2);
            layoutParams.topMargin = (int) ((nFromHeight - nCurrentHeight) / 2);
        }
        return layoutParams;
    }

    @Override
    public FrameLayout.LayoutParams updateChildLayoutParams(FrameLayout.LayoutParams layoutParamsChild, FrameLayout.LayoutParams layoutParamsParent, FrameLayout.LayoutParams layoutParamsChildOriginal) {
        // Original left margin 120 with parent leftMargin 50 gives 70, so parent plus child margin
        // stays 120.
        layoutParamsChild.leftMargin = layoutParamsChildOriginal.leftMargin - layoutParamsParent.leftMargin;
        layoutParamsChild.topMargin = layoutParamsChildOriginal.topMargin - layoutParamsParent.topMargin;
        return layoutParamsChild;
    }
}
