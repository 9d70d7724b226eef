/*
 * Slides four panels found by id so that they frame an area of size x by y, moving either the side
 * panels or the top and bottom panels off screen depending on which dimension limits the zoom.
 * Each call animates from the offsets reached by the previous call, kept in the mLast fields, and
 * fill-after keeps panels where they end.
 */
package com.zenratra.keosklib.viewer.scrollview.content;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.misc.Util;

public class ZoomToolAnimatedLayout extends FrameLayout {

    private final static int ANIMATION_DURATION = 500;
    float mLastLeft = 0;
    float mLastTop = 0;
    float mLastRight = 0;
    float mLastBottom = 0;

    public ZoomToolAnimatedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAnimation (float x, float y, float plusY, float plusX, int zoomActionBarHeight) {
        LinearLayout left = (LinearLayout) findViewById(R.id.zoomtool_animation_layout_left);
        LinearLayout right = (LinearLayout) findViewById(R.id.zoomtool_animation_layout_right);
        LinearLayout top = (LinearLayout) findViewById(R.id.zoomtool_animation_layout_top);
        LinearLayout bottom = (LinearLayout) findViewById(R.id.zoomtool_animation_layout_bottom);

        // remove zoom action bar from usable height
        int usableScreenHeightPx = Util.getScreenHeight(getContext(), true) - zoomActionBarHeight;

        float zoomFactorWidth = Util.getScreenWidth(getContext()) / x;
        // Measures how often the area fits across the width and the usable height; a screen 1000
        // wide and 1600 usable high with x 500 and y 400 gives 2 and 4.
        float zoomFactorHeight = usableScreenHeightPx / y;

        float toLeft;
        float toRight;
        float toTop;
        float toBottom;
        // When width is the tighter fit, the side panels go a full screen width out and top and
        // bottom move by (height + y) / 2 adjusted by plusY; in the example, 1000 - plusY up and
        // 1000 + plusY down. Otherwise the roles swap, using x and plusX.
        if (zoomFactorWidth < zoomFactorHeight) {
            toLeft = (Util.getScreenWidth(getContext()));
            toRight = (Util.getScreenWidth(getContext()));
            toTop = (usableScreenHeightPx + y) / 2 - plusY;
            toBottom = (usableScreenHeightPx + y) / 2 + plusY;
        } else {
            toLeft = ((Util.getScreenWidth(getContext()) + x) / 2 - plusX);
            toRight = ((Util.getScreenWidth(getContext()) + x) / 2 + plusX);
            toTop = usableScreenHeightPx;
            toBottom = usableScreenHeightPx;
        }

        Animation anim0 = getTranslateAnimation(mLastLeft, 0, -toLeft, 0);
        Animation anim1 = getTranslateAnimation(mLastRight, 0, toRight, 0);
        Animation anim2 = getTranslateAnimation(0, mLastTop, 0, -toTop);
        Animation anim3 = getTranslateAnimation(0, mLastBottom, 0, toBottom);

        // Recorded before the panel lookup is checked, so the next call starts from these offsets
        // even if no animation ran.
        mLastLeft = -toLeft;
        mLastRight = toRight;
        mLastTop = -toTop;
        mLastBottom = toBottom;

        if (left != null) {
            left.setAnimation(anim0);
            right.setAnimation(anim1);
            top.setAnimation(anim2);
            bottom.setAnimation(anim3);

            AnimationSet set = new AnimationSet(false);
            set.addAnimation(anim3);
            set.addAnimation(anim2);
            set.addAnimation(anim1);
            set.addAnimation(anim0);
            set.start();
        }
    }

    /**
     * Arguments arrive as (fromX, fromY, toX, toY) and are reordered for TranslateAnimation, which
     * takes (fromX, toX, fromY, toY); each lasts 500 ms.
     */
    public TranslateAnimation getTranslateAnimation(float fromX, float fromY, float toX, float toY) {
        TranslateAnimation anim = new TranslateAnimation(fromX, toX, fromY, toY);
        anim.setDuration(ANIMATION_DURATION);
        anim.setFillAfter(true);
        return anim;
    }
}
