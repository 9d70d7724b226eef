/*
 * Draws a play/pause button as a drawable: a rounded rectangle in the button colour, overlaid with
 * two vertical pause bars whenever a media player is set, or a play triangle when it is null.
 * Shapes are laid out on a 39 by 30 unit grid multiplied by the zoom. The canvas is scaled by
 * 1/zoom when drawing. setZoom rebuilds every shape through init.
 */
package com.zenratra.keosklib.audio;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.MediaPlayer;

public class DrawButton extends Drawable {

    private final int mButtonColor;
    private final int mTextColor;
    private final Paint mBlueForPause = new Paint();
    private final Paint mBlueStrokeAndFill = new Paint();
    private MediaPlayer mMediaPlayer;
    private float mZoom;

    private ShapeDrawable mShape;
    private Path mPathTriangle;

    public DrawButton(final int btnColor, final int txtColor) {
        mButtonColor = btnColor;
        mTextColor = txtColor;
        mZoom = 1f;
        init();
    }

    public void setMedia(final MediaPlayer mediaPlayer) {
        mMediaPlayer = mediaPlayer;
        // The icon depends only on whether the player is null, not on whether it is playing, so a
        // redraw is requested each time it is replaced.
        invalidateSelf();
    }

    @Override
    public void draw(final Canvas canvas) {
        canvas.save();
        canvas.scale(1 / mZoom, 1 / mZoom);
        mShape.draw(canvas);
        if (mMediaPlayer != null) {
            // showing pause
            canvas.drawLine(8 * mZoom, 5 * mZoom, 8 * mZoom, 25 * mZoom, mBlueForPause);
            canvas.drawLine(22 * mZoom, 5 * mZoom, 22 * mZoom, 25 * mZoom, mBlueForPause);
        } else {
            // showing play
            canvas.drawPath(mPathTriangle, mBlueStrokeAndFill);
        }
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
    public void setColorFilter(ColorFilter cf) {

    }

    private void init() {

        // Radii come as x/y pairs clockwise from the top-left corner, so only the top-right and
        // bottom-right corners are rounded, with radius 15 units.
        float [] mRadii= new float[] { 0, 0, 15 * mZoom, 15 * mZoom, 15 * mZoom, 15 * mZoom, 0, 0 };
        mShape= new ShapeDrawable(new RoundRectShape(mRadii, null , null));
        mShape.getPaint().setColor(mButtonColor);
        mShape.setBounds(0, 0, (int) (39 * mZoom), (int) (30 * mZoom));

        mBlueForPause.setAntiAlias(true);
        mBlueForPause.setColor(mTextColor);
        // The pause bars are 8-unit-wide strokes drawn at x 8 and x 22, from y 5 to y 25.
        mBlueForPause.setStrokeWidth(8 * mZoom);

        mPathTriangle =new Path();
        // The triangle points (10,7), (30,15) and (10,23) give a right-pointing arrow centred on
        // mid-height 15 of the 30-unit shape.
        mPathTriangle.moveTo(10 * mZoom, 7 * mZoom);
        mPathTriangle.lineTo(30 * mZoom, 15 * mZoom);
        mPathTriangle.lineTo(10 * mZoom, 23 * mZoom);
        mPathTriangle.close();

        mBlueStrokeAndFill.setAntiAlias(true);
        mBlueStrokeAndFill.setColor(mTextColor);
        mBlueStrokeAndFill.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    public void setZoom(final float zoom) {
        mZoom= zoom;
        init();
    }
}
