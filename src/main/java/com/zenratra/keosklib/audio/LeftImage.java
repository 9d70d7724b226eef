/*
 * Draws a loudspeaker icon as a drawable: a 39 by 30 unit rectangle in the button colour, rounded
 * on its left corners only, with a speaker shape and a vertical line in the text colour.
 * Coordinates are multiplied by the zoom, and draw scales the canvas by 1/zoom. setZoom rebuilds
 * the shape and the path through init.
 */
package com.zenratra.keosklib.audio;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

public class LeftImage extends Drawable {

    private final Paint mColorStrokeAndFill = new Paint();
    private final int mButtonColor;
    private final int mTextColor;

    private ShapeDrawable mShape;
    private Path mPathLoudSpeaker;
    private float mZoom;

    public LeftImage(final int btnColor, final int txtColor) {
        mButtonColor = btnColor;
        mTextColor = txtColor;
        mZoom = 1f;
        init();
    }

    @Override
    public void draw(final Canvas canvas) {
        canvas.save();
        canvas.scale(1 / mZoom, 1 / mZoom);
        mShape.draw(canvas);
        canvas.drawPath(mPathLoudSpeaker, mColorStrokeAndFill);
        // The line runs at x 26 from y 7 to y 23, just right of the speaker's cone edge at x 23.
        // No stroke width is set on this paint, so it draws as a hairline.
        canvas.drawLine(26 * mZoom, 7 * mZoom, 26 * mZoom, 23 * mZoom, mColorStrokeAndFill);
        canvas.restore();
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    public void setAlpha(final int alpha) {
    }

    @Override
    public void setColorFilter(final ColorFilter cf) {
    }

    private void init() {
        // Radii come as x/y pairs clockwise from the top-left corner: the top-left and bottom-left
        // corners are 15 units, and the right corners are square.
        float[] r = new float[]{15 * mZoom, 15 * mZoom, 0, 0, 0,
                0, 15 * mZoom, 15 * mZoom};
        mShape = new ShapeDrawable(new RoundRectShape(r, null, null));
        mShape.getPaint().setColor(mButtonColor);
        mShape.setBounds(0, 0, (int) (39 * mZoom), (int) (30 * mZoom));

        mColorStrokeAndFill.setAntiAlias(true);
        mColorStrokeAndFill.setColor(mTextColor);
        mColorStrokeAndFill.setStyle(Paint.Style.FILL_AND_STROKE);

        mPathLoudSpeaker = new Path();
        // The outline is a box from x 11 to 20 between y 10 and 20, flaring into a cone whose
        // right edge runs at x 23 from y 5 to y 25.
        mPathLoudSpeaker.moveTo(11 * mZoom, 10 * mZoom);
        mPathLoudSpeaker.lineTo(20 * mZoom, 10 * mZoom);
        mPathLoudSpeaker.lineTo(23 * mZoom, 5 * mZoom);
        mPathLoudSpeaker.lineTo(23 * mZoom, 25 * mZoom);
        mPathLoudSpeaker.lineTo(20 * mZoom, 20 * mZoom);
        mPathLoudSpeaker.lineTo(11 * mZoom, 20 * mZoom);
        mPathLoudSpeaker.close();

    }

    public void setZoom(final float zoom) {
        mZoom = zoom;
        init();
    }
}
