/*
 * Grid cell that shows two page labels and exposes its two ImageViews so other code can load
 * images into them. It also remembers which half was last touched, so the grid's click handler can
 * pick the left or right page. setup must run after the child views exist and before
 * showThumbnailItem or the image getters, since it looks those views up.
 */
package com.zenratra.keosklib.thumbnail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenratra.keosklib.R;

public class ThumbnailItemView extends RelativeLayout {

    private ImageView mLeftImage;

    private ImageView mRightImage;

    private TextView mLeftText;

    private TextView mRightText;

    public enum TouchSide {
        LEFT_SIDE_TOUCH, RIGHT_SIDE_TOUCH
    }

    /**
     * Defaults to the left side until a touch arrives.
     */
    private TouchSide mTouchSide = TouchSide.LEFT_SIDE_TOUCH;

    public ThumbnailItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup() {
        mLeftImage = (ImageView) findViewById(R.id.thumbnail_image_left);
        mRightImage = (ImageView) findViewById(R.id.thumbnail_image_right);
        mLeftText = (TextView) findViewById(R.id.thumbnail_text_left);
        mRightText = (TextView) findViewById(R.id.thumbnail_text_right);
    }

    public void showThumbnailItem(ThumbnailItem thumbnailItem) {
        if (thumbnailItem != null) {
            mLeftText.setText(thumbnailItem.getLeftPageLabel());
            mRightText.setText(thumbnailItem.getRightPageLabel());
        }
    }

    public ImageView getLeftImageView() {
        return mLeftImage;
    }

    public ImageView getRightImageView() {
        return mRightImage;
    }

    public TouchSide getTouchSide() {
        return mTouchSide;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Integer half of the width decides the side: for width 200, x below 100 is left, and 100
        // or more is right. super still handles the event, so the grid's click still fires
        // afterwards.
        if (event.getX() < (getWidth() / 2)) {
            mTouchSide = TouchSide.LEFT_SIDE_TOUCH;
        } else {
            mTouchSide = TouchSide.RIGHT_SIDE_TOUCH;
        }
        return super.onTouchEvent(event);
    }
}
