/*
 * Fades a content box in or out with an alpha animation over the shared default duration; it uses
 * no rotation and no layout changes.
 */
package com.zenratra.keosklib.viewer.contentbox.animation.types;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.zenratra.keosklib.magazine.MagazinePageObject.ContentBoxTransition;
import com.zenratra.keosklib.magazine.MagazinePageObject.ContentBoxTransitionDirection;

public class FadeAnimationProperties extends AnimationProperties {

    public FadeAnimationProperties() {
        super(ContentBoxTransition.fade, ContentBoxTransitionDirection.none); // Fade has no subtype, so we always supply none
    }

    @Override
        public Animation getAnimation(boolean isOpen, int nContentOffsetX, int nContentOffsetY, int nContentBoxContainerWidth, int nContentBoxContainerHeight, int nPageWidth, int nPageHeight) {
        // Opening runs alpha from 0 (transparent) to 1 (opaque); closing runs the reverse.
        Animation animation;
        if (isOpen)
            animation= new AlphaAnimation(0, 1);
        else
            animation = new AlphaAnimation(1, 0);
        // Keeps the final alpha after the animation ends; without it a closed box would return to
        // fully visible.
        animation.setFillAfter(true);
        // 400.0 becomes 400 milliseconds.
        animation.setDuration((long) getDuration());
        return animation;
    }

    public double getDuration() {
        return AnimationProperties.ANIMATION_DURATION;
    }

    @Override
    public float getOpenStartDegrees() {
        // Fade never rotates, so both open angles are 0 and the close getters return the same
        // values.
        return 0f;
    }

    @Override
    public float getCloseStartDegrees() {
        return getOpenStartDegrees();
    }

    @Override
    public float getOpenEndDegrees() {
        return 0f;
    }

    @Override
    public float getCloseEndDegrees() {
        return getOpenEndDegrees();
    }

    @Override
    public FrameLayout.LayoutParams updateParentLayoutParams(FrameLayout.LayoutParams lp, int nFromWidth, int nToWidth, double nCurrentWidth, int nFromHeight, int nToHeight, double nCurrentHeight, boolean isOpening) {
        // No margins change during a fade, so neither layout method builds or alters params and
        // both return null.
        return null;
    }

    @Override
    public FrameLayout.LayoutParams updateChildLayoutParams(FrameLayout.LayoutParams layoutParamsChild, FrameLayout.LayoutParams layoutParamsParent, FrameLayout.LayoutParams layoutParamsChildOriginal) {
        return null;
    }
}
