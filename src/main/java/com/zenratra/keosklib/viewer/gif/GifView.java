/*
 * Plays an animated Movie inside a View: each frame is drawn into an offscreen ARGB bitmap the
 * size of the movie, then scaled onto the view's full bounds with a paint whose alpha can be set.
 * A movie arrives through setMovie or decodeStream, and both also allocate that bitmap and its
 * canvas. onDraw draws nothing until the movie, bitmap and canvas all exist. Playback time is
 * measured from the first onDraw call and loops modulo the movie duration.
 */
package com.zenratra.keosklib.viewer.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

public class GifView extends View {
    private long mMovieStart;
    private Movie mMovie;

    private final Paint mPaint = new Paint();

    private Bitmap mBitmap;
    private Canvas mBitmapCanvas;

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMovie(Movie movie) {
        if(movie != null) {
            mMovie = movie;
            if(mMovie.width() > 0 && mMovie.height() > 0) {
                mBitmap = Bitmap.createBitmap(mMovie.width(), mMovie.height(),
                                              Bitmap.Config.ARGB_8888);
                mBitmapCanvas = new Canvas(mBitmap);
            }
        }
    }

    public Movie getMovie() {
        return mMovie;
    }

    /**
     * Sets the alpha value to be used on drawing GIF
     * @param alpha
     */
    public void setAlphaValue(int alpha) {
        mPaint.setAlpha(alpha);
    }

    public void decodeStream(InputStream inputStream) {
        mMovie = Movie.decodeStream(inputStream);
        if(mMovie != null) {
            mBitmap = Bitmap.createBitmap(mMovie.width(), mMovie.height(),
                    Bitmap.Config.ARGB_8888);
            mBitmapCanvas = new Canvas(mBitmap);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final long now = SystemClock.uptimeMillis();
        // mMovieStart is set only on the first draw and never reset, so a movie set later plays on
        // from the time already elapsed.
        if(mMovieStart == 0) {
            mMovieStart = now;
        }

        if(mMovie != null && mBitmap != null && mBitmapCanvas != null) {
            int dur = mMovie.duration();
            // A zero duration would make the modulo below divide by zero, so 1000 ms is used and
            // relTime stays in 0..999.
            if(dur == 0) {
                dur = 1000;
            }

            // Example: 2500 ms after the first draw, a 1000 ms movie is set to frame time 500.
            final int relTime = (int)((now - mMovieStart) % dur);
            mMovie.setTime(relTime);
            mMovie.draw(mBitmapCanvas, 0, 0);
            canvas.drawBitmap(mBitmap, null, new Rect(0, 0, getWidth(), getHeight()), mPaint);
            // Requesting another draw at once keeps the animation running for as long as the view
            // keeps being drawn.
            invalidate();
        }
    }
}
