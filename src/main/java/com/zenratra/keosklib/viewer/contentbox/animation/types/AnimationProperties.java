/*
 * Turns a content box transition type and direction into what an animator needs: a view Animation,
 * a duration in milliseconds, start and end angles for opening and closing, and margin updates for
 * a resizing parent and its child. getInstance picks the subclass for the type. Each subclass
 * reads only the direction stored by this constructor and keeps no other state, so one instance
 * can serve repeated open and close calls.
 */
package com.zenratra.keosklib.viewer.contentbox.animation.types;

import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.zenratra.keosklib.magazine.MagazinePageObject.ContentBoxTransition;
import com.zenratra.keosklib.magazine.MagazinePageObject.ContentBoxTransitionDirection;

/**
 * This is a factory for return animation settings as Animation and LayoutParams objects.
 * For each MagazineObject type, there is a sub-class, containing the animation properties for each subtype (if there is one).
 */
public abstract class AnimationProperties {

    /**
     * Milliseconds, as handed to Animation.setDuration after a cast to long; every subclass except
     * show returns it.
     */
    protected static final double ANIMATION_DURATION = 400.0;

    protected ContentBoxTransition mType;
    protected ContentBoxTransitionDirection mSubtype;

    public AnimationProperties(ContentBoxTransition type, ContentBoxTransitionDirection subtype) {
        mType = type;
        mSubtype = subtype;
    }

    /**
     * Fade is built without the subtype, so any direction passed with it is dropped and getSubtype
     * reports none.
     */
    public static AnimationProperties getInstance(ContentBoxTransition type, ContentBoxTransitionDirection subtype) {
        AnimationProperties obj = null;
        switch (type) {
            case fade:
                obj = new FadeAnimationProperties();
                break;
            case show:
                obj = new ShowAnimationProperties(subtype);
                break;
            case rotation:
                obj = new RotationAnimationProperties(subtype);
                break;
            case move:
                obj = new MoveAnimationProperties(subtype);
                break;
            case zoom:
                obj = new ZoomAnimationProperties(subtype);
                break;
            case slide:
                obj = new SlideAnimationProperties(subtype);
                break;
            // Any other transition type leaves obj null, and null is returned.
            default:
                break;
        }
        return obj;
    }

    public ContentBoxTransition getType() {
        return mType;
    }

    public ContentBoxTransitionDirection getSubtype() {
        return mSubtype;
    }

    /**
     * Offsets and sizes are pixel values; rotation and zoom return null here because they work
     * through angles and margins instead.
     */
    public abstract Animation getAnimation(boolean isOpen, int nContentOffsetX, int nContentOffsetY, int nContentBoxContainerWidth, int nContentBoxContainerHeight, int nPageWidth, int nPageHeight);

    public abstract double getDuration();

    public abstract float getOpenStartDegrees();

    public abstract float getCloseStartDegrees();

    public abstract float getOpenEndDegrees();

    public abstract float getCloseEndDegrees();

    /**
     * Rotation and zoom write margins into the given params and return them; the other subclasses
     * return null.
     */
    public abstract FrameLayout.LayoutParams updateParentLayoutParams(FrameLayout.LayoutParams lp, int nFromWidth, int nToWidth, double nCurrentWidth, int nFromHeight, int nToHeight, double nCurrentHeight, boolean isOpening);

    /**
     * Reads the parent's current margins, so it sees whatever updateParentLayoutParams last wrote
     * into them.
     */
    public abstract FrameLayout.LayoutParams updateChildLayoutParams(FrameLayout.LayoutParams layoutParamsChild, FrameLayout.LayoutParams layoutParamsParent, FrameLayout.LayoutParams layoutParamsChildOriginal);

}
