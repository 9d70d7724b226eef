package com.zenratra.keosklib.viewer.elements.effect;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.zenratra.keosklib.magazine.MagazinePageObject;

/**
 * Apply one animation to the given view
 */
public class MagazineElementEffectAnimation {

    /**
     * This constant define the offset (delay) when the animation starts
     */
    private static final int ANIMATION_START_OFFSET = 1000;

    /**
     * Default private constructor. This class is only for utility. No instance is required (and possible)
     */
    private MagazineElementEffectAnimation(){
    }

    /**
     * Applies the requested animation effect to the view.
     *
     * @param viewToAnimate     The view that is animated.
     * @param animationType     The animation type that is applied. Must match one entry of  {@link com.zenratra.keosklib.magazine.MagazinePageObject.EffectType}
     *
     */
    public static void setAnimationEffect(View viewToAnimate, MagazinePageObject.EffectType animationType){

        // Null arguments are ignored without effect.
        if ( viewToAnimate==null || animationType==null){
            return;
        }

        //choose animation type
        switch ( animationType){
            // Types other than BLINK and PULSE leave the view unanimated.
            case BLINK:{
                setBlinkAnimation( viewToAnimate );
                break;
            }
            case PULSE:{
                setPulseAnimation( viewToAnimate );
                break;
            }
        }

    }

    /**
     * Sets an endless blink animation (fade out, fade in) at the given view.
     *
     * @param viewToAnimate The view that is animated
     */
    private static void setBlinkAnimation(View viewToAnimate){
        // One cycle lasts 2 s. The view stays visible for 1 s (the start offset on animation2),
        // fades out over 0.5 s, then fades in over 0.5 s. The cycle begins with animation2, so the
        // view is fully shown first.
        final AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f );
        animation1.setDuration( 500 );

        final AlphaAnimation animation2 = new AlphaAnimation(1.0f, 0.0f );
        animation2.setDuration( 500 );
        animation2.setStartOffset( ANIMATION_START_OFFSET );

        //if one animation ended, set other
        animation2.setAnimationListener( new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // The two listeners restart each other, so the cycle has no end condition of its own.
            @Override
            public void onAnimationEnd(Animation animation) {
                viewToAnimate.startAnimation( animation1 );
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        } );

        //if one animation ended, set other
        animation1.setAnimationListener( new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                viewToAnimate.startAnimation( animation2 );
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        } );

        //start animation
        viewToAnimate.startAnimation( animation2 );
    }

    /**
     * Sets an endless pulse animation (scale up, scale down) at the given view,
     * scaling around the center of its layout size.
     *
     * @param viewToAnimate The view that is animated
     */
    private static void setPulseAnimation(View viewToAnimate){

        // Pivots are absolute pixels from the layout params, so width 200 gives pivot 100.
        // WRAP_CONTENT and MATCH_PARENT are negative constants and put the pivot at the top-left
        // corner. Null layout params throw.
        final ScaleAnimation animation1 = new ScaleAnimation(1.0f, 1.3f , 1.0f, 1.3f, viewToAnimate.getLayoutParams().width / 2,viewToAnimate.getLayoutParams().height / 2 );
        animation1.setDuration( 500 );

        // 0.99999994f is the largest float below 1.0, so the view ends at practically its original
        // size.
        final ScaleAnimation animation2 = new ScaleAnimation(1.3f, 0.99999994f , 1.3f, 0.99999994f, viewToAnimate.getLayoutParams().width / 2,viewToAnimate.getLayoutParams().height / 2 );
        animation2.setDuration( 500 );
        // The pause is on the grow step. Each cycle holds normal size for 1 s, grows to 130% over
        // 0.5 s, then shrinks back over 0.5 s.
        animation1.setStartOffset( ANIMATION_START_OFFSET );

        //if one animation ended, set other
        animation1.setAnimationListener( new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                viewToAnimate.startAnimation(animation2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        } );

        //if one animation ended, set other
        animation2.setAnimationListener( new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                viewToAnimate.startAnimation(animation1);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        } );

        //start animation
        viewToAnimate.startAnimation( animation1 );
    }

}
