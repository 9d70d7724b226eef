/*
 * Draws a round audio play/pause control over a progress bar. Callers set it up with init for the
 * paints, then setPlayerSize for the layout and the triangle, and setMediaPlayer so onDraw can
 * tell whether audio is playing. While playing, onDraw paints an outer disc, a wedge sweeping
 * clockwise from the top in proportion to progress, an inner disc that leaves only a ring of the
 * wedge visible, and two pause bars. Otherwise it paints the two discs and a play triangle.
 * Coordinates are multiplied by the zoom while the canvas is scaled down by the same factor.
 */
package com.zenratra.keosklib.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zenratra.keosklib.util.Colour;

public class CircleProgress extends ProgressBar {

    private static final String LOG_TAG = CircleProgress.class.getName();
    private static final int DEGREES_IN_CIRCLE = 360;

    private final Paint mColorBlueForCircle = new Paint();
    private final Path mPathForTriangle = new Path();
    private final Paint mButtonColor= new Paint();
    private final Paint mDisplayColor= new Paint();
    private final Paint mColorBluePause =new Paint();
    private final Paint mColorBlueFillAndStroke=new Paint();
    private MediaPlayer mMediaPlayer;
    private int mPlayerSize;
    private float mZoom;


    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each colour goes through Colour.colourToHex before use, and the text colour is shared by the
     * wedge, triangle and pause paints. Zoom is reset to 1 here, so setZoom must come after init
     * to have effect.
     */
    public void init(final int displayColor, final int buttonColor, final int textColor) {

        final int localDisplayColor = Colour.colourToHex(displayColor);
        final int localButtonColor = Colour.colourToHex(buttonColor);
        final int localTextColor = Colour.colourToHex(textColor);

        mButtonColor.setAntiAlias(true);
        mButtonColor.setColor(localButtonColor);

        mDisplayColor.setAntiAlias(true);
        mDisplayColor.setColor(localDisplayColor);

        mColorBlueForCircle.setAntiAlias(true);
        mColorBlueForCircle.setColor(localTextColor);

        mColorBlueFillAndStroke.setAntiAlias(true);
        mColorBlueFillAndStroke.setColor(localTextColor);
        mColorBlueFillAndStroke.setStyle(Paint.Style.FILL_AND_STROKE);

        mColorBluePause.setAntiAlias(true);
        mColorBluePause.setColor(localTextColor);

        mZoom = 1.0f;
    }

    public void setZoom(final float zoom) {
        mZoom = zoom;
    }

    public void setPlayerSize(final int playerSize) {
        mPlayerSize = playerSize;

        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mPlayerSize, mPlayerSize);

        setLayoutParams(params);
        // Integer division sets the pause stroke to one seventh of the size, e.g. size 70 gives a
        // stroke of 10.
        mColorBluePause.setStrokeWidth(mPlayerSize / 7);

        // Rebuilds the triangle for the new size; onDraw also rebuilds it on each non-playing
        // draw, so a later zoom change is picked up there.
        resizePlayTriangle();
    }

    public void setMediaPlayer(final MediaPlayer mediaPlayer) {
        mMediaPlayer = mediaPlayer;
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected synchronized void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // The canvas is scaled by 1 / mZoom.
        // All drawing coordinates are multiplied with mZoom so the end result remains proportional.
        canvas.save();
        canvas.scale(1 / mZoom, 1 / mZoom);
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            final int progress = this.getProgress();
            // The multiplication and division are done in int before widening to float, so
            // progress 25 of max 100 gives 25 * 360 / 100 = 90 degrees, and fractions of a degree
            // are dropped.
            final float angleProgress = progress * DEGREES_IN_CIRCLE / this.getMax();
            final float rectangleWidth = (mZoom * mPlayerSize) / 7;
            final float rectangleHeight = (mZoom * mPlayerSize) / 2;
            // Each bar is one seventh wide and half the size tall. The first bar starts at two
            // sevenths and the second at four sevenths, with a one-seventh gap. For size 70 at
            // zoom 1 the bars span x 20 to 30 and 40 to 50, and y 18 to 53 after rounding 17.5 and
            // 52.5.
            final float rectangleOriginX = rectangleWidth * 2;
            final float rectangleOriginY = (mZoom * mPlayerSize) / 4;

            final Rect rect1 = new Rect(Math.round(rectangleOriginX), Math.round(rectangleOriginY), Math.round(rectangleOriginX + rectangleWidth), Math.round(rectangleOriginY + rectangleHeight));
            final Rect rect2 = new Rect(Math.round(2 * rectangleOriginX), Math.round(rectangleOriginY), Math.round(2 * rectangleOriginX +rectangleWidth), Math.round(rectangleOriginY + rectangleHeight));

            canvas.drawCircle((mZoom * mPlayerSize) / 2, (mZoom * mPlayerSize) / 2, (mZoom * mPlayerSize) / 2, mButtonColor);
            // A start of -90 degrees puts the sweep at twelve o'clock. With useCenter true the arc
            // is filled as a pie wedge. The inner disc drawn next has a radius of two fifths of
            // the size and covers the wedge's middle.
            canvas.drawArc(new RectF(0, 0, mZoom * mPlayerSize, mZoom * mPlayerSize), -90f, angleProgress, true, mColorBlueForCircle);
            canvas.drawCircle((mZoom * mPlayerSize) / 2, (mZoom * mPlayerSize) / 2, (mZoom * mPlayerSize) / 5 * 2, mDisplayColor);
            canvas.drawRect(rect1, mColorBlueForCircle);
            canvas.drawRect(rect2, mColorBlueForCircle);
        } else {
            // The path is rebuilt before drawing so it matches the current zoom and size.
            resizePlayTriangle();
            canvas.drawCircle((mZoom * mPlayerSize) / 2, (mZoom * mPlayerSize) / 2, (mZoom * mPlayerSize) / 2, mButtonColor);
            canvas.drawCircle((mZoom *  mPlayerSize) / 2, (mZoom * mPlayerSize) / 2, (mZoom * mPlayerSize) / 5 * 2, mDisplayColor);
            canvas.drawPath(mPathForTriangle, mColorBlueFillAndStroke);
        }
        canvas.restore();
    }

    /**
     * Builds a right-pointing triangle. Its left edge sits at zoom times (size/2 - size/9), using
     * integer division. It is a third of the size wide and half tall, with the tip at mid-height.
     * For size 90 at zoom 1 the points are (35, 22.5), (65, 45) and (35, 67.5).
     */
    private void resizePlayTriangle() {
        mPathForTriangle.reset();
        final float triangleOriginX = mZoom * ((mPlayerSize / 2) - (mPlayerSize / 9));
        final float triangleOriginY = (mZoom * mPlayerSize) / 4;
        final float triangleWidth = (mZoom * mPlayerSize) / 3;
        final float triangleHeight = (mZoom * mPlayerSize) / 2;
        mPathForTriangle.moveTo(triangleOriginX, triangleOriginY);
        mPathForTriangle.lineTo(triangleOriginX + triangleWidth, triangleOriginY + triangleHeight / 2);
        mPathForTriangle.lineTo(triangleOriginX, triangleOriginY + triangleHeight);
        mPathForTriangle.close();

    }

}
