/*
 * Draws a thumbnail image and, when requested at construction, overlays a centred play badge. The
 * badge is a translucent dark rounded square with a white outline and a white triangle pointing
 * right. Paints and shape objects are set up once in the constructor, and onDraw recomputes their
 * coordinates from the current size on each pass, drawing them after the image.
 */
package com.zenratra.keosklib.viewer.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * A thumb image view used to display video thumbnails including a stylish play button graphic
 */
public class VideoThumbImageView extends ImageView {

    /**
     * This is the corner radius in pixels for both rounded rectangles, passed as both the x and y
     * radius.
     */
    private static final int CORNER_ROUNDING_ANGLE = 7;
    private static final int STROKE_WIDTH = 3;

    private static final int TRIANGLE_HALF_WIDTH = 15;
    private static final int RECTANGLE_HALF_WIDTH = 25;
    /**
     * The fill square is one pixel smaller per side than the outline square.
     */
    private static final int INSIDE_RECTANGLE_HALF_WIDTH = RECTANGLE_HALF_WIDTH - 1;
    private static final int ALPHA = 150;

    private final Paint mTrianglePaint;
    private final Paint mRectanglePaint;
    private final Paint mRectangleStrokePaint;
    private final Path mTrianglePath;

    private RectF mRectangleStroke;
    private RectF mRectangleInsideStroke;

    /**
     * When this is false, the rectangle fields stay null and onDraw draws only the image, so those
     * fields must not be touched outside the guarded branch.
     */
    private final boolean mMustShowPlayButton;

    public VideoThumbImageView(Context context, boolean mustShowPlayButton) {
        super(context);

        mTrianglePath = new Path();
        mTrianglePaint = new Paint();

        mRectangleStrokePaint = new Paint();
        mRectanglePaint = new Paint();

        mMustShowPlayButton = mustShowPlayButton;
        if (mMustShowPlayButton) {

            Rect r = new Rect(0, 0, 0, 0);
            mRectangleStroke = new RectF(r);

            Rect r2 = new Rect(0, 0, 0, 0);
            mRectangleInsideStroke = new RectF(r2);

            mTrianglePaint.setAntiAlias(true);
            mTrianglePaint.setColor(Color.WHITE);
            mTrianglePaint.setStyle(Paint.Style.FILL_AND_STROKE);

            mRectangleStrokePaint.setAntiAlias(true);
            mRectangleStrokePaint.setColor(Color.WHITE);
            mRectangleStrokePaint.setStyle(Paint.Style.STROKE);
            mRectangleStrokePaint.setStrokeWidth(STROKE_WIDTH);

            mRectanglePaint.setAntiAlias(true);
            mRectanglePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mRectanglePaint.setColor(Color.argb(ALPHA, 0, 0, 0));
        }
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mMustShowPlayButton) {
            int width = getMeasuredWidth();
            // A measured size of 0 falls back to the canvas size, so the badge is still centred.
            if (width == 0) {
                width = canvas.getWidth();
            }
            int height = getMeasuredHeight();
            if (height == 0) {
                height = canvas.getHeight();
            }

            // For a 200 by 100 view, the offset is (85, 35), and the triangle points are (85,35),
            // (115,50) and (85,65): a 30-pixel triangle centred on (100, 50). Integer division
            // drops a half pixel for odd sizes.
            float offsetX = width / 2 - TRIANGLE_HALF_WIDTH;
            float offsetY = height / 2 - TRIANGLE_HALF_WIDTH;
            mTrianglePath.reset();
            mTrianglePath.moveTo(offsetX, offsetY);
            mTrianglePath.lineTo(offsetX + TRIANGLE_HALF_WIDTH * 2, offsetY + TRIANGLE_HALF_WIDTH);
            mTrianglePath.lineTo(offsetX, offsetY + TRIANGLE_HALF_WIDTH * 2);
            mTrianglePath.close();

            // For the same 200 by 100 view, the outline spans 75..125 by 25..75, and the fill
            // below spans 76..124 by 26..74.
            mRectangleStroke.left = width / 2 - RECTANGLE_HALF_WIDTH;
            mRectangleStroke.top = height / 2 - RECTANGLE_HALF_WIDTH;
            mRectangleStroke.right = width / 2 + RECTANGLE_HALF_WIDTH;
            mRectangleStroke.bottom = height / 2 + RECTANGLE_HALF_WIDTH;

            mRectangleInsideStroke.left = width / 2 - INSIDE_RECTANGLE_HALF_WIDTH;
            mRectangleInsideStroke.top = height / 2 - INSIDE_RECTANGLE_HALF_WIDTH;
            mRectangleInsideStroke.right = width / 2 + INSIDE_RECTANGLE_HALF_WIDTH;
            mRectangleInsideStroke.bottom = height / 2 + INSIDE_RECTANGLE_HALF_WIDTH;

            // The order matters: the outline is drawn first, then the translucent fill over it,
            // then the triangle on top so that it is not darkened.
            canvas.drawRoundRect(mRectangleStroke, CORNER_ROUNDING_ANGLE, CORNER_ROUNDING_ANGLE, mRectangleStrokePaint);
            canvas.drawRoundRect(mRectangleInsideStroke, CORNER_ROUNDING_ANGLE, CORNER_ROUNDING_ANGLE, mRectanglePaint);

            canvas.drawPath(mTrianglePath, mTrianglePaint);
        }
    }
}
