/*
 * Fills a rounded rectangle of the given width and 30 units high with the display colour, every
 * corner with radius 15. The shape is built scaled up by the zoom and drawn on a canvas scaled by
 * 1/zoom, so it renders at about width by 30.
 */
package com.zenratra.keosklib.audio;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

public class DrawDisplay extends Drawable {

    private final int mDisplayColor;
    private final int mWidth;

    private ShapeDrawable mShape;
    private float mZoom;

    public DrawDisplay(final int displayColor, final int width, final float zoom) {

        mZoom= zoom;
        mDisplayColor = displayColor;
        mWidth = width;

        initShape();
    }

    @Override
    public void draw(final Canvas canvas) {
        canvas.save();
        canvas.scale(1 / mZoom, 1 / mZoom);
        mShape.draw(canvas);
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

    public void setZoom(final float zoom) {
        mZoom= zoom;

        // Rebuilds the shape so the radii and bounds follow the new zoom.
        initShape();
    }

    private void initShape () {
        float [] r = new float[] { 15*mZoom, 15*mZoom, 15*mZoom, 15*mZoom, 15*mZoom, 15*mZoom, 15*mZoom, 15*mZoom };
        mShape= new ShapeDrawable(new RoundRectShape(r, null , null));
        mShape.getPaint().setColor(mDisplayColor);
        // One pixel is taken off before truncation. For example, width 200 at zoom 1.5 gives
        // bounds 299 wide, which draws about 199.3 wide after the 1/zoom scale.
        mShape.setBounds(0, 0, (int)(mWidth*mZoom-1), (int)(30*mZoom));
    }
}
