/*
 * Builds translate animations that carry a content box across the page: it enters from one side
 * when opening and leaves through the opposite side when closing, chosen by the direction subtype.
 * Entry offsets match the move transition; only the exits differ. Angles are 0 and the layout
 * methods return null, so all motion comes from the Animation.
 */
package com.zenratra.keosklib.viewer.contentbox.animation.types;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.zenratra.keosklib.magazine.MagazinePageObject.ContentBoxTransition;
import com.zenratra.keosklib.magazine.MagazinePageObject.ContentBoxTransitionDirection;

public class SlideAnimationProperties extends AnimationProperties {

    public SlideAnimationProperties(ContentBoxTransitionDirection subtype) {
        super(ContentBoxTransition.slide, subtype);
    }

    @Override
    public Animation getAnimation(boolean isOpen, int nContentOffsetX, int nContentOffsetY, int nContentBoxContainerWidth, int nContentBoxContainerHeight, int nPageWidth, int nPageHeight) {
        // Arguments run X from, X to, Y from, Y to; ABSOLUTE values are pixel offsets from the
        // laid-out position and RELATIVE_TO_SELF 0 is no offset.
        TranslateAnimation animation = null;
        switch (mSubtype) {
            // bl: enters from nPageHeight pixels below and exits upward to minus container height
            // minus Y offset; height 200 and offset 50 end it 250 pixels above its resting spot.
            case bl:
                if (isOpen)
                    animation = new TranslateAnimation(
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.ABSOLUTE, nPageHeight,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
                else
                    animation = new TranslateAnimation(
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.ABSOLUTE, - nContentBoxContainerHeight - nContentOffsetY);
                break;
            // br: enters from the left at minus container width minus X offset, e.g. -400 for
            // width 300 and offset 100, and exits to the right by nPageWidth pixels.
            case br:
                if (isOpen)
                    animation = new TranslateAnimation(
                            TranslateAnimation.ABSOLUTE, - nContentBoxContainerWidth - nContentOffsetX,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
                else
                    animation = new TranslateAnimation(
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.ABSOLUTE, nPageWidth,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
                break;
            // tl: enters from above at minus container height minus Y offset and exits downward by
            // nPageHeight pixels.
            case tl:
                if (isOpen)
                    animation = new TranslateAnimation(
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.ABSOLUTE, - nContentBoxContainerHeight - nContentOffsetY,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
                else
                    animation = new TranslateAnimation(
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.ABSOLUTE, nPageHeight);
                break;
            // tr: enters from nPageWidth pixels to the right and exits to the left at minus
            // container width minus X offset.
            case tr:
                if (isOpen)
                    animation = new TranslateAnimation(
                            TranslateAnimation.ABSOLUTE, nPageWidth,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
                else
                    animation = new TranslateAnimation(
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.ABSOLUTE, - nContentBoxContainerWidth - nContentOffsetX,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
                break;
            default:
                break;
        }
        animation.setFillAfter(true);  // this means keep it afterwards
        // 400.0 becomes 400 milliseconds.
        animation.setDuration((long) getDuration());
        return animation;
    }

    public double getDuration() {
        // Same 400 millisecond default as fade, move, rotation and zoom.
        return ANIMATION_DURATION;
    }

    @Override
    public float getOpenStartDegrees() {
        // Sliding never rotates; every angle getter returns 0.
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
        // Returns null, as updateChildLayoutParams does: sliding leaves margins unchanged.
        return null;
    }

    @Override
    public FrameLayout.LayoutParams updateChildLayoutParams(FrameLayout.LayoutParams layoutParamsChild, FrameLayout.LayoutParams layoutParamsParent, FrameLayout.LayoutParams layoutParamsChildOriginal) {
        return null;
    }
}
