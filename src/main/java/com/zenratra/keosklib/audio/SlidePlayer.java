/*
 * A compact audio player row whose child views come from a layout, with a play button, a left
 * icon, a seek bar, a time label and a name label that scrolls back and forth when the name is too
 * wide. init must run first: it finds the children, builds the coloured drawables and the
 * scrolling task. setup then binds a MediaPlayer, connects the seek bar to it and starts the
 * scrolling task. The scrolling task, stopScrollingText and the seek listener share the offset,
 * direction and speed fields. setZoom passes one zoom factor to the drawables and both text views.
 */
package com.zenratra.keosklib.audio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.util.Colour;

public class SlidePlayer extends RelativeLayout {

	private static final int BODY_WIDTH = 230;
	private static final int SEEK_BAR_WIDTH = 142;
	private ZoomableTextView mName;
	private ZoomableTextView mTime;
	private ImageButton mPlayButton;
	private ImageView mLeftImageView;
	private LeftImage mDrawLeftImage;
	private DrawButton mDrawButtonImage;
	private int mSpeed;
	private int mScrollDirection;
	/**
	 * How many units the name must shift left to show its end; zero or negative when the whole
	 * name fits.
	 */
	private int mTargetOffset;
	private static final int TEXT_SCROLL_SPEED = 2;
	private int mCurrentOffset;
	private SeekBar mSeekBar;
	private MediaPlayer mMediaPlayer;
	private Runnable mScrollingRunnable;
	private static final int NAME_TEXT_WIDTH = 97;
	private static final int TIME_TEXT_WIDTH = 40;

	private final int mNameTextWidth;
	private final int mTimeTextWidth;
	private final int mBodyWidth;
	private final int mSeekBarWidth;

	public SlidePlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mNameTextWidth = NAME_TEXT_WIDTH;
		mTimeTextWidth = TIME_TEXT_WIDTH;
		mBodyWidth = BODY_WIDTH;
		mSeekBarWidth = SEEK_BAR_WIDTH;

	}

	/**
	 * Must be called after the layout's children exist, because every child is looked up by id
	 * here; setup and the getters rely on the fields set here.
	 */
	public void init(int initialButtonColor, int initialTextColor, String name) {
		mLeftImageView = (ImageView) findViewById(R.id.leftImage);
		mSeekBar = (SeekBar) findViewById(R.id.seekBar);
		mName = (ZoomableTextView) findViewById(R.id.name);
		mTime = (ZoomableTextView) findViewById(R.id.time);
		mPlayButton = (ImageButton) findViewById(R.id.imageButton);
		final int buttonColor = Colour.colourToHex(initialButtonColor);
		final int textColor = Colour.colourToHex(initialTextColor);

		mDrawLeftImage = new LeftImage(buttonColor, textColor);
		mDrawButtonImage = new DrawButton(buttonColor, textColor);

		mName.setColorOfText(textColor);
		mName.setText(name);
		mName.init();

		mTime.setColorOfText(textColor);
		mTime.init();

		mPlayButton.setImageDrawable(mDrawButtonImage);
		mLeftImageView.setImageDrawable(mDrawLeftImage);

		final ShapeDrawable thumb = new ShapeDrawable(new RectShape());
		thumb.setIntrinsicHeight(10);
		thumb.setIntrinsicWidth(30);
		thumb.getPaint().setColor(textColor);
		mSeekBar.setThumb(thumb);

		// Progress drawable that fills its whole bounds with the button colour, so the track shows
		// as one solid bar.
		final Drawable barForProgress = new Drawable() {
			@Override
			public void setColorFilter(ColorFilter cf) {
			}

			@Override
			public void setAlpha(int alpha) {
			}

			@Override
			public int getOpacity() {
				return 0;
			}

			@Override
			public void draw(Canvas canvas) {
				canvas.drawColor(buttonColor);
			}
		};

		mSeekBar.setProgressDrawable(barForProgress);

		// Runs every 30 ms while mSpeed is non-zero and moves the name back and forth between 0
		// and -mTargetOffset. With a target of 50 and speed 2 the offset goes 0, -2 … -50, where
		// it is clamped and the direction turns to 1; it then climbs back to 0 and turns to -1
		// again. When mSpeed is 0 the offset lands on 0 and the task does not post itself again.
		mScrollingRunnable = new Runnable() {
			public void run() {
				mCurrentOffset = mCurrentOffset + mSpeed * mScrollDirection;
				if (mScrollDirection == -1) {
					if (-mCurrentOffset >= mTargetOffset) {
						mCurrentOffset = -mTargetOffset;
						mScrollDirection = 1;
					}
				}
				if (mScrollDirection == 1) {
					if (mCurrentOffset >= 0) {
						mCurrentOffset = 0;
						mScrollDirection = -1;
					}
				}
				mName.setTextOffset(mCurrentOffset);
				mName.invalidate();
				if (mSpeed != 0) {
					postDelayed(this, 30);
				}
			}
		};

	}

	/**
	 * Requires init to have run, because it uses the button drawable, the seek bar and the name
	 * view created there.
	 */
	public void setup(MediaPlayer mediaPlayer) {
		mMediaPlayer = mediaPlayer;
		mDrawButtonImage.setMedia(mMediaPlayer);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			// When a drag ends, playback jumps to the chosen position and starts, whether or not
			// it was playing before the drag.
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (mMediaPlayer != null) {
					mMediaPlayer.seekTo(seekBar.getProgress());
					mMediaPlayer.start();
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				if (mMediaPlayer != null) {
					mMediaPlayer.pause();
				}
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress is in milliseconds and is shown as zero-padded mm:ss. For example,
				// 125000 gives 125 s, 2 min and 5 s, so "02:05"; 725000 gives "12:05".
				final int sec = progress / 1000;
				final int minutes = sec / 60;
				final int secund = sec - minutes * 60;
				if (secund < 10) {
					if (minutes < 10) {
						mTime.setText("0" + String.valueOf(minutes) + ":0" + String.valueOf(secund));
					} else {
						mTime.setText(String.valueOf(minutes) + ":0" + String.valueOf(secund));
					}
				} else {
					if (minutes < 10) {
						mTime.setText("0" + String.valueOf(minutes) + ":" + String.valueOf(secund));
					} else {
						mTime.setText(String.valueOf(minutes) + ":" + String.valueOf(secund));
					}
				}
			}
		});

		// Measured at the unscaled text size, so the scroll distance does not depend on the
		// current zoom.
		mTargetOffset = (int) mName.getUnscaledTextPaint().measureText((String) mName.getText()) - mNameTextWidth;
		mCurrentOffset = 0;
		mScrollDirection = -1;
		// mSpeed stays 0 when the name fits, so the single posted run sets the offset to 0 and
		// stops.
		if (mTargetOffset > 0) {
			mSpeed = TEXT_SCROLL_SPEED;
		}
		post(mScrollingRunnable);
	}

	public SeekBar getSeekbar() {
		return mSeekBar;
	}

	public ZoomableTextView getNameTextView() {
		return mName;
	}

	public ZoomableTextView getTimeTextView() {
		return mTime;
	}

	public ImageButton getButton() {
		return mPlayButton;
	}

	public int getNameTextWidth() {
		return mNameTextWidth;
	}

	public int getTimeTextWidth() {
		return mTimeTextWidth;
	}

	public int getBodyWidth() {
		return mBodyWidth;
	}

	public int getSeekBarWidth() {
		return mSeekBarWidth;
	}

	/**
	 * The running task sees the zero speed on its next pass, resets the offset toward 0 and stops
	 * posting itself.
	 */
	public void stopScrollingText() {
		mSpeed = 0;
	}

	public void setclick(View.OnTouchListener click) {
		mPlayButton.setOnTouchListener(click);
	}

	/**
	 * The null checks let this be called before init has created the drawables and found the text
	 * views.
	 */
	public void setZoom(float zoom) {
		if (mDrawLeftImage != null) {
			mDrawLeftImage.setZoom(zoom);
			mDrawLeftImage.invalidateSelf();
		}
		if (mDrawButtonImage != null) {
			mDrawButtonImage.setZoom(zoom);
			mDrawButtonImage.invalidateSelf();
		}
		if (mTime != null) {
			mTime.setZoom(zoom);
		}
		if (mName != null) {
			mName.setZoom(zoom);
		}
	}
}
