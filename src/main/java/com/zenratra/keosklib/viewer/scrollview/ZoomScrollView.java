/*
 * A zoomable, pannable frame holding one content view inside an inner container, which it moves by
 * a single scale and a single translation. Touch input goes to one of two listeners. The normal
 * listener feeds a gesture detector, plus a scale detector when two or more pointers are down, and
 * these update the shared mScale, mScrollX/mScrollY and pivot fields. The zoom-tool listener turns
 * horizontal swipes into moves between zoom scenes. After each change,
 * calculateAndApplyTransformations derives the fit scale, folds any pending pivot zoom into the
 * scroll and clamps to the edges; it then either sets the container's translation and scale or,
 * before Honeycomb, leaves dispatchDraw to transform the canvas. Animated scrolls and zooms are
 * self-reposting runnables that hold mRunnableStarted while they run and, when they finish, call
 * listeners' onSettle and push the visible region to the content.
 */
package com.zenratra.keosklib.viewer.scrollview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Scroller;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.magelements.PageView;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.tracking.TrackingManager.TrackingEventType;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.ValueChangeRunnable;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomContentFrameLayout;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomContentInterface;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomContentLinearLayout;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomSceneObject;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomSceneObject.Page;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomToolAnimatedLayout;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ZoomScrollView extends ZoomContentFrameLayout {

	private static final String LOG_TAG = "ZoomScrollView";

	/**
	 * Pixels added to a scene's scaled origin in zoomToNextZoomScene, so the synthetic tap point
	 * it builds falls just inside the scene rather than on its edge.
	 */
	private static final int ZOOM_TOOL_CLICK_PADDING = 5;

	/**
	 * Bit flags, so they can be OR-ed together. calculateInitialScale tests FIT_WIDTH, then
	 * FIT_HALF_WIDTH, then FIT_HEIGHT, so only the first of these that is set takes effect.
	 * SCALE_CENTER is tested separately and combines with any of them.
	 */
	public static final byte SCALE_DEFAULT = 1;
	public static final byte SCALE_FIT_WIDTH = 2;
	public static final byte SCALE_FIT_HEIGHT = 4;	
	public static final byte SCALE_FIT_HALF_WIDTH = 8;
	public static final byte SCALE_CENTER = 16;

	/**
	 * Page-turn arrows pinned to the left and right edges. They become visible only when a zoomed
	 * view is pushed against a horizontal boundary. A click hides the arrow and asks every
	 * listener to turn the page.
	 */
	private ImageButton mTurnWhileZoomedLeftButton;
	private ImageButton mTurnWhileZoomedRightButton;
	/**
	 * Notifications walk this list in insertion order; add does not check for duplicates, so a
	 * listener added twice is called twice.
	 */
	public ArrayList<ZoomScrollViewListener> mListeners = new ArrayList<ZoomScrollViewListener>();

	/**
	 * Callbacks for settling, taps, page visibility and the zoom tool. The view counts as being in
	 * the zoom tool when any listener's isInZoomTool returns true.
	 */
	public interface ZoomScrollViewListener {
		public void onSettle(String who);

		public void onSingleTapUp(ZoomScrollView zoomScrollView);

		public void onVisiblePageChanged(boolean right);

		public void onDominantPageChanged(boolean right);

		public void scrollToPreviousPage();

		public void scrollToNextPage();

		public boolean isInZoomTool();

		public void onZoomToolClosed(boolean isResumeVideoAllowed);
		
		public void onZoomToolSceneChanged(String sceneTitle);

		public void openZoomTool(ZoomToolSceneMove scenePosition);

		public void onZoomToolEntered();
		
	}

	/**
	 * The axis along which a target rect is centred. zoomToZoomScene picks WIDTH when the
	 * height-fit scale is the smaller one, so the rect fills the height and is centred
	 * horizontally.
	 */
	public enum ZoomRectCenter {
		WIDTH, HEIGHT
	}

	/**
	 * GALLERY suppresses the page-turn arrows in showTurnWhileZoomButtons.
	 */
	public enum ZoomParentType {
		GALLERY, MAGAZINE
	}

	private GestureDetector mGestureDetector = null;

	private GestureListener mGestureListener = null;

	private ScaleGestureDetector mScaleGestureDetector = null; 

	/**
	 * The running animations are kept here so that a new touch, fling or double tap can stop them
	 * before starting another.
	 */
	private ScrollRunnable mScrollRunnable = null;

	private ZoomRunnable mZoomRunnable = null;

	private ValueChangeRunnable<Integer> mRescaleRunnable = null;

	/**
	 * The only child that is scaled and translated. It wraps mContentLayout, and all size
	 * arithmetic uses its measured size at scale 1.
	 */
	private ZoomContentLinearLayout mContentLayoutContainer = null;

	private ViewGroup mContentLayout = null;
	/**
	 * Index into mZoomScenesList. checkIfZoomToolClicked sets it from a tap, and
	 * zoomToNextZoomScene steps it.
	 */
	private int mCurrentZoomScene = 0;
	private ZoomToolAnimatedLayout mAnimatedLayout = null;
	private ZoomToolGestureListener mZoomToolGestureListener = null;
	private GestureDetector mZoomToolGestureDetector = null;
	/**
	 * USE_CURRENT_POSITION has no case of its own in zoomToNextZoomScene, so the index stays as it
	 * is.
	 */
	public enum ZoomToolSceneMove {
		MOVE_NEXT, MOVE_PREVIOUS, USE_LAST_POSITION, USE_FIRST_POSITION, USE_CURRENT_POSITION
	}

	/**
	 * Overwritten by calculateInitialScale with the fit scale. Pinch zoom clamps between this
	 * value and mMaxScale, and several size helpers divide by it.
	 */
	private float mMinScale = 0.2f;
	private final float mMaxScale = 8.0f;	

	/**
	 * Translation of the container in view pixels. When the scaled content is wider or taller than
	 * the view, calculateBoundaries keeps it between view size minus scaled content size and 0, so
	 * it is negative once scrolled right or down.
	 */
	private float mScrollX = 0;
	private float mScrollY = 0;
	private float mScale = 1.0f;
	/**
	 * The zoom pivot in view coordinates, consumed by calculateScaleTranslate. updateScroll shifts
	 * it by the same distance as the scroll, so it stays on the same content point during a pan.
	 */
	private float mScalePivotX = 0.0f;
	private float mScalePivotY = 0.0f;
	/**
	 * The scale at which the pivot was last folded into the scroll. The next fold uses the
	 * difference between this and mScale.
	 */
	private float mPrevScale = 1.0f;

	/**
	 * mScaleBegin, mScaling and mScaleEnd form a handshake. Begin snapshots mPrevScale; scaling or
	 * end make calculateScaleTranslate run. End starts as true so the very first pass runs once
	 * with no scale change and clears both flags.
	 */
	public boolean mScaling = false;

	private boolean mScaleBegin = false;
	private boolean mScaleEnd = true;

	private byte mInitialScale = SCALE_FIT_WIDTH;
	/**
	 * Set once the fit scale has been computed. rescale(false) clears it so the next transform
	 * pass recomputes mScale and mMinScale.
	 */
	private boolean mInitialScaleUpdated = false;

	private GeometryTransformations mGeomTransforms = null;
	/**
	 * Reset and recomputed by calculateBoundaries on every transform pass. updateScroll therefore
	 * sees the values left by the previous pass.
	 */
	private boolean mLeftBoundaryReached = false;
	private boolean mTopBoundaryReached = false;
	private boolean mRightBoundaryReached = false;
	private boolean mBottomBoundaryReached = false;	
	/**
	 * True while a content child has consumed the current touch; onScroll and onScale then leave
	 * the scroll and scale alone.
	 */
	private boolean mTouchHandledByContentLayout = false;
	/**
	 * Set when ACTION_DOWN lands on a ProgressBar. Until ACTION_UP, move and up events are
	 * forwarded to the content and panning or zooming is suppressed.
	 */
	private boolean mInSeekable = false;
	/**
	 * Set by any actual pan, fling or zoom. It stops the gesture from also counting as a tap, and
	 * is cleared once the gesture or animation settles.
	 */
	private boolean mTouchIsScrollingOrZooming = false;
	/**
	 * Set by onScroll. On ACTION_UP it makes the touch listener run handleSingleTapOrGestureEnd.
	 */
	private boolean mManualScrollStarted = false;
	/**
	 * True from posting a scroll or zoom animation until its onPostRun. While set, taps are not
	 * dispatched and zoom-tool swipes are ignored.
	 */
	private boolean mRunnableStarted = false;

	/**
	 * One-shot requests consumed and cleared inside calculateInitialScale, which then scrolls to
	 * the requested page.
	 */
	private boolean mShowRightPage = false;
	private boolean mShowLeftPage = false;
	/**
	 * Together with mIsFirstPage, this decides whether portrait logic treats the whole width as
	 * the right page. A first page that does not start with two pages has no left page.
	 */
	private boolean mStartsWith2Pages = false;

	private boolean mIsLastPage;
	private boolean mIsFirstPage;

	/**
	 * While true, zoom-tool swipes are ignored.
	 */
	private boolean mConfigurationChanged;
	/**
	 * True for the 100 ms between closeZoomTool and its delayed rescale; zoom-tool touches are
	 * ignored during that window.
	 */
	private boolean mZoomToolIsClosing;
	private ZoomParentType mZoomParentType = ZoomParentType.MAGAZINE;
	private int mActionBarHeight;

	/**
	 * May be null. zoomToNextZoomScene closes the tool only when the list is non-null and empty.
	 */
	private List<ZoomSceneObject> mZoomScenesList;

	/**
	 * Each constructor builds the container, the arrows and the gesture detectors through
	 * initialize.
	 */
	public ZoomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public ZoomScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public ZoomScrollView(Context context) {
		super(context);
		initialize();
	}

	public ViewGroup getContentLayout() { 
		return mContentLayout;
	}

	public void setZoomParentType(ZoomParentType zoomParentType) {
		mZoomParentType = zoomParentType;
	}

	/**
	 * A square view counts as portrait.
	 */
	public boolean isInPortrait() {
		if (getWidth() <= getHeight()) {
			return true;
		}
		return false;
	}

	public void onConfigurationChangedOccured(boolean b) {
		mConfigurationChanged = b;
	}

	/**
	 * In portrait a single page fills the view at minimum scale. The tap x is moved into scrolled
	 * content by adding the scroll magnitude and the right-side compensation, then compared with
	 * one scaled page width. For example, with width 800 at minimum scale, no compensation, scroll
	 * -800 and tap x 100: 800 + 100 - 800 = 100, which is not negative, so this is the right page.
	 * It is always false for a lone first page.
	 */
	public boolean isLeftPagePortrait(float x) {
		return !(mIsFirstPage && !mStartsWith2Pages) && (Math.abs(mScrollX) + x + getScaleOnHightCompensation(true)) - getScaledWidth() < 0;
	}

	/**
	 * In landscape both pages sit side by side, so the test splits the scaled width in half
	 * without adding the scroll.
	 */
	public boolean isLeftPageLandscape(float x) {
		return x < (getScaledWidth() / 2f);
	}

	public void setIsLastPage(boolean isLastPage) {
		mIsLastPage = isLastPage;
	}

	public void setIsFirstPage(boolean isFirstPage) {
		mIsFirstPage = isFirstPage;
	}

	private void removeAnimationLayout() {
		if (mAnimatedLayout != null) {
			removeView(mAnimatedLayout);
			invalidate();
		}
	}

	/**
	 * ORs the answers of all listeners; with no listeners it returns false.
	 */
	private boolean isInZoomTool() {
		boolean resultBool = false;
		for (ZoomScrollViewListener inListenerObject : mListeners) {
			if (inListenerObject.isInZoomTool()) {
				resultBool = true;
			}
		}
		return resultBool;
	}

	/**
	 * Listeners are told first, so their isInZoomTool can already report false before the touch
	 * listener is swapped back. The delayed task resets to the fit scale, and with backToViewer
	 * also returns to the left edge. It posts through getHandler directly, so the view must be
	 * attached.
	 */
	public void closeZoomTool(final boolean isResumeVideoAllowed, final boolean backToViewer) {
		mZoomToolIsClosing = true;
		removeAnimationLayout();
		

		for (ZoomScrollViewListener inListenerObject : mListeners) {
			inListenerObject.onZoomToolClosed(isResumeVideoAllowed);
		}

		if (!isInZoomTool()) {			
			setOnTouchListener(new TouchListener());
		}

		getHandler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (backToViewer) {
					mScrollX = 0;
				}

				rescale(false);
				mZoomToolIsClosing = false;
			}
		}, 100);
	}

	/**
	 * The zoom-tool touch listener is installed before jumping to the first scene, so later swipes
	 * step between scenes. The action bar height is kept for the animation offsets.
	 */
	public void openZoomTool(int actionBarHeight, ZoomToolSceneMove scenePosition) {
		mActionBarHeight = actionBarHeight;
		setOnTouchListener(new ZoomToolOnTouchListener());
		zoomToNextZoomScene(scenePosition);
	}

	/**
	 * Replaces the current content inside the container. Passing null just removes the current
	 * content.
	 */
	public void setContentLayout(ViewGroup contentLayout) {
		if (mContentLayout != null) {
			mContentLayoutContainer.removeView(mContentLayout);
		}

		if (contentLayout == null) {
			mContentLayout = null;
		} else {
			mContentLayout = contentLayout;
			mContentLayoutContainer.addView(mContentLayout);
		}
	}

	public byte getInitialScale() {
		return mInitialScale;
	}

	public void setInitialScale(byte initialScale) {
		mInitialScale = initialScale;
	}

	/**
	 * The immediate transform pass reaches calculateInitialScale, which consumes the flag and
	 * scrolls to the right page.
	 */
	public void setShowRightPage(boolean showRightPage) {
		mShowRightPage = showRightPage;
		calculateAndApplyTransformations();
	}

	public void setShowLeftPage(boolean showLeftPage) {
		mShowLeftPage = showLeftPage;
		calculateAndApplyTransformations();
	}

	public void setZoomScenes(List<ZoomSceneObject> zoomScenesList) {
		mZoomScenesList = zoomScenesList;
	}

	public void setStartsWith2Pages(boolean startsWith2Pages) {
		this.mStartsWith2Pages = startsWith2Pages;
	}	

	public void addListener(ZoomScrollViewListener listener) {
		mListeners.add(listener);
	}

	public void removeListener(ZoomScrollViewListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Negates scroll plus centring padding to get the visible origin in scaled content pixels,
	 * then extends the far edges by 50. For example, mScrollX -300 with no padding gives left 300
	 * and right 300 + width + 50.
	 */
	public Rect getVisibleRectInViewCoordinates() {
		float[] padding = calculatePadding();
		int left = ((int)(mScrollX + padding[0])) * -1;
		int top = ((int)(mScrollY + padding[1])) * -1;
		int right = left + getMeasuredWidth() + 50;
		int bottom = top + getMeasuredHeight() + 50;

		Rect rect = new Rect(left, top, right, bottom);
		return rect;
	}

	/**
	 * With a delay, the current measured size is snapshotted and handed to ValueChangeRunnable.
	 * Its callback rescales at once and returns true only when both width and height differ from
	 * that snapshot. Without a handler nothing is posted. Without a delay, the fit scale is marked
	 * stale, recomputed and laid out straight away.
	 */
	public void rescale(boolean addDelay) {
		if (addDelay) {

			/* remove any old runnables (as a safe-guard) */
			if (mRescaleRunnable != null) {
				mRescaleRunnable.stop();
				mRescaleRunnable = null;
			}

			if (getHandler() != null) {
				mRescaleRunnable = new ValueChangeRunnable<Integer>(getHandler(), 
						new ValueChangeRunnable.ValueChangeCallback<Integer>() {
					@Override
					public boolean valuesChanged(Integer... startValues) {
						if (startValues[0] != getMeasuredWidth() && startValues[1] != getMeasuredHeight()) {
							rescale(false);
							return true;
						} else {
							return false;
						}
					}	        	
				}, new Integer[]{getMeasuredWidth(), getMeasuredHeight()});    			
				post(mRescaleRunnable);
			}
		} else {
			mInitialScaleUpdated = false;
			calculateAndApplyTransformations();
			requestLayout();
		} 
	}

	/**
	 * Besides the inherited request, pushes the current visible rect and scale to the content.
	 */
	public void requestDrawRegion() {
		super.requestDrawRegion();

		sendDrawRegion();
	}

	public float getScale() {
		return mScale;
	}

	/**
	 * Reads the content's top margin, which SCALE_CENTER sets in unscaled content units. It
	 * returns 0 when there is no content or no layout params.
	 */
	public int getContentTopPadding() {
		if ((mContentLayout == null) || (mContentLayout.getLayoutParams() == null)) {
			return 0;
		} else {
			return ((MarginLayoutParams) mContentLayout.getLayoutParams()).topMargin;
		}
	}

	public int getContentLeftPadding() {
		if ((mContentLayout == null) || (mContentLayout.getLayoutParams() == null)) {
			return 0;
		} else {
			return ((MarginLayoutParams) mContentLayout.getLayoutParams()).leftMargin;
		}
	}

	/**
	 * Derives the pivot that, once calculateScaleTranslate folds the change from mScale to
	 * newScale, brings the rect's edge to the view origin. Horizontally it starts from the
	 * distance between the scroll magnitude and the rect's left edge plus the page offset. It
	 * turns that into a ratio of container width times the scale delta, then multiplies back by
	 * width and newScale, giving scrollX * newScale / (mScale - newScale). Vertically it uses the
	 * content's top offset, and a divisor of 1 when both scales are equal, to avoid dividing by
	 * zero.
	 */
	public float[] getPivotForRect(Rect rect, float newScale, float tapXPositionInView,
			float tapYPositionInView, boolean handleLeftRightPage, ZoomRectCenter center) {

		float scrollX, pivotDeltaX;
		float pivotX;

		float scrollY, pivotDeltaY;
		float pivotRatioY;
		float pivotY;

		int centerWidthOffset = 0;
		int centerHeightOffset = 0;

		// Centring offsets shift the target edge so that the rect ends up in the middle along the
		// chosen axis. For example, rect width 200, mScale 1, newScale 2 and view width 800 give a
		// scaled width of 400 and an offset of ceil((400 - 800) / 2 / 2 * 1) = -100.
		if (center != null) {
			switch (center) {
				case WIDTH: {
					float currentScaledRectWidth = rect.width() * (newScale / mScale);
					centerWidthOffset = (int) Math.ceil(((currentScaledRectWidth - getWidth()) / 2f / newScale) * mScale);
					break;
				}
				case HEIGHT: {
					float currentScaledRectHeight = rect.height() * (newScale / mScale);
					centerHeightOffset = (int) Math.ceil(((currentScaledRectHeight - getHeight()) / 2f / newScale) * mScale);
					break;
				}
				default:
					break;
			}
		}

		// The page offset depends on orientation. In portrait the right page begins one scaled
		// page width in, or at 0 for a lone first page; in landscape it begins at half the scaled
		// width. Right pages also add the height-limited compensation.
		if (isInPortrait()) {
			if (isLeftPagePortrait(tapXPositionInView)) {
				scrollX = Math.abs(mScrollX) - (rect.left + centerWidthOffset + getLeftPadding());
				pivotX = scrollX;
				pivotDeltaX = scrollX;
			} else {
				int widthDeltaOffset = (int) getScaledWidth();
				if (mIsFirstPage && !mStartsWith2Pages) {
					widthDeltaOffset = 0;
				}
				scrollX = Math.abs(mScrollX) - (rect.left + centerWidthOffset + widthDeltaOffset);
				scrollX += getScaleOnHightCompensation(true);
				pivotX = scrollX;
				pivotDeltaX = scrollX;
			}
		} else {
			if (isLeftPageLandscape(tapXPositionInView)) {
				scrollX = Math.abs(mScrollX) - (rect.left + centerWidthOffset + getLeftPadding());				
			} else {
				scrollX = Math.abs(mScrollX) - (rect.left + centerWidthOffset + getScaledWidth() / 2f);
				scrollX += getScaleOnHightCompensation(true);
			}
			pivotX = scrollX;
			pivotDeltaX = scrollX;
		}
		pivotDeltaX = pivotDeltaX / (mContentLayoutContainer.getMeasuredWidth() * (mScale - newScale));
		pivotX = mContentLayoutContainer.getMeasuredWidth() * pivotDeltaX;
		pivotX = pivotX * newScale;

		scrollY = Math.abs(mScrollY) - (rect.top + mContentLayout.getTop() * mScale + centerHeightOffset);
		pivotDeltaY = scrollY / (((mScale == newScale ? 1 : mScale - newScale) * mContentLayoutContainer
				.getMeasuredHeight()));
		pivotRatioY = pivotDeltaY;
		pivotY = mContentLayoutContainer.getMeasuredHeight() * pivotRatioY;
		pivotY = pivotY * newScale;

		if (mScrollX > 0) {
			pivotX = Math.abs(pivotX);
		}

		return new float[] { pivotX, pivotY };
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initialize();
	}

	/**
	 * Before Honeycomb only the fit scale is computed here, because dispatchDraw applies the
	 * transform on the canvas. Later versions set the container properties before the children are
	 * laid out.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			calculateInitialScale();
		} else {
			calculateAndApplyTransformations();
		}
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * A spec of 0 is MeasureSpec.UNSPECIFIED, so the container takes its content's natural size no
	 * matter how large this view is. Every scale calculation depends on that unscaled size.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mContentLayoutContainer.measure(0, 0);
	}

	/**
	 * Before Honeycomb the canvas is scaled and then translated. This is why
	 * calculateGeometryTransformations divides the translation by the scale on those versions.
	 * Only the container is drawn on this path.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			calculateGeometryTransformations();
			canvas.save();
			canvas.scale(mGeomTransforms.getScale(), mGeomTransforms.getScale());
			canvas.translate(mGeomTransforms.getTranslateX(), mGeomTransforms.getTranslateY());
			mContentLayoutContainer.draw(canvas);
			canvas.restore();
		} else {
			super.dispatchDraw(canvas);
		}
	}

	/**
	 * Claims every touch, so all input reaches this view's own OnTouchListener. Content children
	 * receive events only when that listener forwards copies mapped by copyMotionEventForContent.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		super.onInterceptTouchEvent(ev);
		return true;
	}

	/**
	 * Children are added in order — container, then left arrow, then right arrow — so the arrows
	 * draw above the content. setWillNotDraw(true) skips this view's own onDraw, while children
	 * are still drawn through dispatchDraw.
	 */
	private void initialize() {
		this.setWillNotDraw(true);

		/* This linearlayout holds any content (subviews) of the ZoomScrollViewView */
		mContentLayoutContainer = new ZoomContentLinearLayout(getContext());

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		mContentLayoutContainer.setLayoutParams(layoutParams);
		mContentLayoutContainer.setBackgroundColor(Color.TRANSPARENT);
		addView(mContentLayoutContainer);

		mTurnWhileZoomedLeftButton = new ImageButton(getContext());
		mTurnWhileZoomedRightButton = new ImageButton(getContext());

		FrameLayout.LayoutParams lpLeft = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lpLeft.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		lpLeft.leftMargin = Util.convertDpToPx(getContext(), 10);

		FrameLayout.LayoutParams lpRight = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lpRight.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		lpRight.rightMargin = Util.convertDpToPx(getContext(), 10);

		mTurnWhileZoomedLeftButton.setLayoutParams(lpLeft);
		mTurnWhileZoomedRightButton.setLayoutParams(lpRight);

		mTurnWhileZoomedLeftButton.setVisibility(View.INVISIBLE);
		mTurnWhileZoomedRightButton.setVisibility(View.INVISIBLE);

		mTurnWhileZoomedLeftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				view.setVisibility(View.INVISIBLE);
				for (ZoomScrollViewListener inListenerObject : mListeners) {
					inListenerObject.scrollToPreviousPage();
				}
			}
		});

		mTurnWhileZoomedRightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				view.setVisibility(View.INVISIBLE);
				for (ZoomScrollViewListener inListenerObject : mListeners) {
					inListenerObject.scrollToNextPage();
				}
			}
		});

		mTurnWhileZoomedLeftButton.setBackgroundResource(R.drawable.page_turn_left_arrow);
		mTurnWhileZoomedRightButton.setBackgroundResource(R.drawable.page_turn_right_arrow);

		addView(mTurnWhileZoomedLeftButton);
		addView(mTurnWhileZoomedRightButton);

		mGeomTransforms = new GeometryTransformations();

		setOnTouchListener(new TouchListener());

		mGestureListener = new GestureListener();
		mGestureDetector = new GestureDetector(getContext(), mGestureListener);
		mZoomToolGestureListener = new ZoomToolGestureListener();
		mZoomToolGestureDetector = new GestureDetector(getContext(), mZoomToolGestureListener);
		// Long press is disabled on both detectors.
		mGestureDetector.setIsLongpressEnabled(false);
		mZoomToolGestureDetector.setIsLongpressEnabled(false);
		mScaleGestureDetector = new ScaleGestureDetector(getContext(), new SimpleScaleGestureListener());

		// Before Honeycomb a repeating DrawRunnable keeps invalidating, because canvas-based zoom
		// has no view properties that would redraw on their own.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			post(new DrawRunnable());
		}
	}

	/**
	 * Returns at once when the fit scale is known and no page scroll is pending, or while the view
	 * is still unmeasured. Whichever fit branch runs sets both mScale and mMinScale, so the fitted
	 * size becomes the zoom-out limit.
	 */
	private void calculateInitialScale() {

		if (mInitialScaleUpdated && !mShowRightPage && !mShowLeftPage) {
			return;
		}

		Log.d(LOG_TAG, String.format(Locale.US, "Old scale: %.1f - parent size: (%d, %d)", mScale, getMeasuredWidth(),
				getMeasuredHeight()));

		if ((getMeasuredWidth() == 0) || (getMeasuredHeight() == 0)) {
			// Do nothing
			return;
		}

		if (!mInitialScaleUpdated) {
			float unformatedScale;
			mInitialScaleUpdated = true;

			if (mContentLayout != null) {
				// Fit width, then shrink to fit height if needed. For example, a view of 800x1200
				// with content 1600x3000 gives 0.5 first; 0.5 * 3000 = 1500 exceeds 1200, so the
				// scale becomes 1200 / 3000 = 0.4.
				if ((mInitialScale & SCALE_FIT_WIDTH) == SCALE_FIT_WIDTH) {
					if (mContentLayout.getMeasuredWidth() == 0) {
						// Do nothing
					} else {
						unformatedScale = getMeasuredWidth() / (float) mContentLayout.getMeasuredWidth();
						if ((unformatedScale * mContentLayout.getMeasuredHeight()) > getMeasuredHeight()) {
							unformatedScale = getMeasuredHeight() / (float) mContentLayout.getMeasuredHeight();
						}
						mScale = unformatedScale;
						mMinScale = unformatedScale;
					}

				} else if ((mInitialScale & SCALE_FIT_HALF_WIDTH) == SCALE_FIT_HALF_WIDTH) {
					
					if (mContentLayout.getMeasuredWidth() == 0) {
						// Do nothing
					} else {
						// Half width fits one of two side-by-side pages across the view. For
						// example, a view 800 wide with content 1600 wide gives 800 / 800 = 1.0
						// before the height check.
						unformatedScale = getMeasuredWidth() / (float) (mContentLayout.getMeasuredWidth() / 2d);
						if ((unformatedScale * mContentLayout.getMeasuredHeight()) > getMeasuredHeight()) {
							unformatedScale = getMeasuredHeight() / (float) mContentLayout.getMeasuredHeight();
						}
						mScale = unformatedScale;
						mMinScale = unformatedScale;
					}

				} else if ((mInitialScale & SCALE_FIT_HEIGHT) == SCALE_FIT_HEIGHT) {
					
					if (mContentLayout.getMeasuredHeight() == 0) {
						// Do nothing
					} else {
						float tempScale = getMeasuredHeight() / (float) mContentLayout.getMeasuredHeight();
						mScale = tempScale;
						mMinScale = tempScale;
					}

				}
				
				// The centring gaps are measured in view pixels and stored as margins in unscaled
				// content units, hence the division by mScale. For example, a view 800 wide with
				// content 1000 wide at scale 0.5 leaves (800 - 500) / 2 = 150, which becomes a
				// margin of 300.
				if ((mInitialScale & SCALE_CENTER) == SCALE_CENTER) {
					
					float leftPadding = (getMeasuredWidth() - (mContentLayout.getMeasuredWidth() * mScale)) / 2f;
					if (leftPadding < 0) {
						leftPadding = 0;
					}
					float topPadding = (getMeasuredHeight() - (mContentLayout.getMeasuredHeight() * mScale)) / 2f;
					if (topPadding < 0) {
						topPadding = 0;
					}
					
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mContentLayout.getLayoutParams();
					params.leftMargin = (int)(leftPadding / mScale);
					params.topMargin = (int)(topPadding / mScale);
					params.rightMargin = params.leftMargin;
					params.bottomMargin = params.topMargin;
					
				}
			}
		}

		Log.d(LOG_TAG, String.format(Locale.US, "New scale: %.1f - parent size: (%d, %d)", mScale, getMeasuredWidth(),
				getMeasuredHeight()) + " ; unformatedScale = " + mScale);

		// The flags are cleared before scrolling, so the nested transform pass below returns
		// straight from this method. A distance of half the scaled container moves the content
		// left onto the right page; passing mScrollX itself makes the new x exactly 0, the left
		// page.
		if (mShowRightPage) {
			mShowRightPage = false;

			updateScroll(mContentLayoutContainer.getMeasuredWidth() * mScale / 2f, 0.0f);
			for (ZoomScrollViewListener inListenerObject : mListeners) {
				inListenerObject.onVisiblePageChanged(true);
			}

		} else if (mShowLeftPage) {
			mShowLeftPage = false;

			updateScroll(mScrollX, 0.0f);
			for (ZoomScrollViewListener inListenerObject : mListeners) {
				inListenerObject.onVisiblePageChanged(false);
			}
		}
		
		for (ZoomScrollViewListener inListenerObject : mListeners) {
			inListenerObject.onSettle("first onSettle");
		}

		sendScaleChanged();

		calculateAndApplyTransformations();

		sendDrawRegion();
	}

	/**
	 * The gap between the centred content and its container, both at the current scale; it is
	 * clamped at 0 when the content is larger. For example, a container 1000 wide and content 900
	 * wide at scale 2 give (2000 - 1800) / 2 = 100.
	 */
	private float[] calculatePadding() {
		if (mContentLayout != null) {
			// Padding:
			float left, top;

			left = (mContentLayoutContainer.getMeasuredWidth() * mScale)
					- (mContentLayout.getMeasuredWidth() * mScale);
			left /= 2f;
			if (left < 0f) {
				left = 0f;
			}

			top = (mContentLayoutContainer.getMeasuredHeight() * mScale)
					- (mContentLayout.getMeasuredHeight() * mScale);
			top /= 2f;
			if (top < 0f) {
				top = 0f;
			}

			return new float[] { left, top };
		} else {
			return new float[] { 0f, 0f };
		}
	}

	/**
	 * Shifts the scroll so that the content point under the pivot stays under it as the scale
	 * changes. For example, pivot 400, scroll 0, previous scale 1, new scale 2 and container width
	 * 1000 give a ratio of 0.4 and a shift of 1000 * (1 - 2) * 0.4 = -400. Content x 400 then sits
	 * at 800 - 400 = 400 as before. Zero coordinates leave the ratio at 0, so no shift is added on
	 * that axis.
	 */
	private void calculateScaleTranslate() {

		// Handle pivot scaling:
		if ((mScaling || mScaleEnd)) {
			if (mScaleEnd) {
				mScaleEnd = false;
				mScaling = false;
			}

			if (mScaleBegin) {
				mScaleBegin = false;
				mPrevScale = mScale;
			}

			float x, y;
			float pivotDeltaX;
			float pivotRatioX = 0;
			float pivotX = 0;
			float pivotDeltaY;
			float pivotRatioY = 0;
			float pivotY = 0;

			/* Change the pivot-point representation to scrolled-content coordinates (at scale 1x) */
			x = mScalePivotX - mScrollX;
			y = mScalePivotY - mScrollY;

			x /= mPrevScale;
			y /= mPrevScale;

			/* Change the pivot-point representation to ratios of the content at scale 1x */
			if (x != 0) {
				pivotDeltaX = x;
				pivotRatioX = pivotDeltaX / (mContentLayoutContainer.getMeasuredWidth());
			}

			if (y != 0) {
				pivotDeltaY = y;
				pivotRatioY = pivotDeltaY / (mContentLayoutContainer.getMeasuredHeight());
			}

			/* Calculate the pivot according to the scale delta and its ratio within the content */
			if (pivotRatioX != 0) {
				pivotX = mContentLayoutContainer.getMeasuredWidth() * (mPrevScale - mScale) * pivotRatioX;
			}

			if (pivotRatioY != 0) {
				pivotY = mContentLayoutContainer.getMeasuredHeight() * (mPrevScale - mScale) * pivotRatioY;
			}

			/* Add the pivot to the current scroll values */
			mScrollX += pivotX;
			mScrollY += pivotY;

			/* Store current scale, to be used as previous scale for the next time */
			mPrevScale = mScale;
		}

	}

	/**
	 * Two regimes per axis. When the scaled content fits the view, the scroll stays within [0,
	 * view - content]; otherwise it stays within [view - content, 0]. For example, view 800 and
	 * scaled content 2000 allow -1200 to 0. Each clamp also sets the matching boundary flag, and
	 * content exactly as wide as the view sets both flags.
	 */
	private void calculateBoundaries() {
		mLeftBoundaryReached = false;
		mTopBoundaryReached = false;
		mRightBoundaryReached = false;
		mBottomBoundaryReached = false;

		/* Check left boundary */
		if ((mContentLayoutContainer.getMeasuredWidth() * mScale) <= getMeasuredWidth()) {
			if (mScrollX <= 0) {
				mLeftBoundaryReached = true;
				mScrollX = 0;
			}

			/* Check right boundary */
			if ((mScrollX + (mContentLayoutContainer.getMeasuredWidth() * mScale)) >= getMeasuredWidth()) {
				mRightBoundaryReached = true;
				mScrollX = getMeasuredWidth() - (mContentLayoutContainer.getMeasuredWidth() * mScale);
			}
		} else if ((mContentLayoutContainer.getMeasuredWidth() * mScale) > getMeasuredWidth()) {
			if (mScrollX >= 0) {
				mLeftBoundaryReached = true;
				mScrollX = 0;
			} else if ((mScrollX + (mContentLayoutContainer.getMeasuredWidth() * mScale)) <= getMeasuredWidth()) {
				mRightBoundaryReached = true;
				mScrollX = getMeasuredWidth() - (mContentLayoutContainer.getMeasuredWidth() * mScale);
			}
		}

		/* Check top boundary */
		if ((mContentLayoutContainer.getMeasuredHeight() * mScale) <= getMeasuredHeight()) {
			if (mScrollY <= 0) {
				mTopBoundaryReached = true;
				mScrollY = 0;
			}

			/* Check bottom boundary */
			if ((mScrollY + (mContentLayoutContainer.getMeasuredHeight() * mScale)) >= getMeasuredHeight()) {
				mBottomBoundaryReached = true;
				mScrollY = getMeasuredHeight() - (mContentLayoutContainer.getMeasuredHeight() * mScale);
			}
		} else if ((mContentLayoutContainer.getMeasuredHeight() * mScale) > getMeasuredHeight()) {
			if (mScrollY >= 0) {
				mTopBoundaryReached = true;
				mScrollY = 0;
			} else if ((mScrollY + (mContentLayoutContainer.getMeasuredHeight() * mScale)) <= getMeasuredHeight()) {
				mBottomBoundaryReached = true;
				mScrollY = getMeasuredHeight() - (mContentLayoutContainer.getMeasuredHeight() * mScale);
			}
		}
	}

	/**
	 * The order matters. The fit scale may change mScale, the pivot fold then moves the scroll for
	 * that scale, and the clamp runs last so the stored translation is always within bounds.
	 */
	private void calculateGeometryTransformations() {
		float scale = 1.0f;

		calculateInitialScale();
		calculateScaleTranslate();
		calculateBoundaries();

		mGeomTransforms.setScale(mScale);
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			scale = mScale;
		}
		mGeomTransforms.setTranslateX(mScrollX / scale);
		mGeomTransforms.setTranslateY(mScrollY / scale);
	}

	/**
	 * The arrows are hidden unless the view is zoomed past the fit scale and already resting on a
	 * horizontal boundary; the flags come from the previous pass. The pivot is set to 0,0, so setX
	 * and setY place the scaled container's top-left corner exactly at the scroll values.
	 */
	@SuppressLint("NewApi")
	private void calculateAndApplyTransformations() {

		if ((!(mLeftBoundaryReached || mRightBoundaryReached)) || (mScale == mMinScale)) {
			mTurnWhileZoomedLeftButton.setVisibility(View.INVISIBLE);
			mTurnWhileZoomedRightButton.setVisibility(View.INVISIBLE);
		}

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			calculateGeometryTransformations();

			/* Apply/animate changes */
			mContentLayoutContainer.setX(mGeomTransforms.getTranslateX());
			mContentLayoutContainer.setY(mGeomTransforms.getTranslateY());
			mContentLayoutContainer.setPivotX(0);
			mContentLayoutContainer.setPivotY(0);
			mContentLayoutContainer.setScaleX(mGeomTransforms.getScale());
			mContentLayoutContainer.setScaleY(mGeomTransforms.getScale());
		} else {
			invalidate();
		}
	}

	/**
	 * Animated scrolls are routed through the gesture listener's onScroll, so they get the same
	 * dominant and visible page tracking and boundary rules as a finger drag.
	 */
	private void scroll(float distanceX, float distanceY) {
		mGestureListener.onScroll(null, null, distanceX, distanceY);
	}

	/**
	 * A positive distance moves the content left, because updateScroll subtracts it; a full view
	 * width brings the next page into view.
	 */
	public void scrollToRightPage(boolean isRight) {
		if (isRight) {
			updateScroll(getMeasuredWidth(), 0);
			for (ZoomScrollViewListener inListenerObject : mListeners) {
				inListenerObject.onVisiblePageChanged(true);
			}
		} else {
			updateScroll(-getMeasuredWidth(), 0);
			for (ZoomScrollViewListener inListenerObject : mListeners) {
				inListenerObject.onVisiblePageChanged(false);
			}
		}
	}

	/**
	 * Distances follow the GestureDetector onScroll convention, where a positive value means the
	 * finger moved left or up, so they are subtracted. Each axis moves only when it is free, or
	 * when it moves away from the boundary it is resting on. The pivot moves by the same amount so
	 * an ongoing pinch stays anchored to the content.
	 */
	public void updateScroll(float distanceX, float distanceY) {
		
		float update_nx = mScrollX - distanceX;
		float update_ny = mScrollY - distanceY;

		// When the content fits horizontally, it may only move off the one boundary it touches. A
		// blocked move at fit scale lets the parent intercept again so it can take the swipe; when
		// zoomed in, it shows the page-turn arrow for that edge instead.
		if ((mContentLayoutContainer.getMeasuredWidth() * mScale) <= getMeasuredWidth()) /* <= size of view */{
			if (((mLeftBoundaryReached && (update_nx > mScrollX)) && (!mRightBoundaryReached))
					|| ((mRightBoundaryReached && (update_nx < mScrollX)) && (!mLeftBoundaryReached))) {
				mScrollX = update_nx;
				mScalePivotX -= distanceX;
				mTouchIsScrollingOrZooming = true;
			} else { // Cannot scroll anymore

				if (mScale == mMinScale) {
					requestDisallowInterceptTouchEvent(false);
				} else {
					showTurnWhileZoomButtons(); // If arrow will be visible or not,
					// that depends on what page had been
					// reached
				}

			}
		} else /* > size of screen */{
			/* X: */

			if ((mLeftBoundaryReached && (update_nx < mScrollX))
					|| (mRightBoundaryReached && (update_nx > mScrollX))
					|| ((!mLeftBoundaryReached) && (!mRightBoundaryReached))) {
				mScrollX = update_nx;
				mScalePivotX -= distanceX;
				mTouchIsScrollingOrZooming = true;
			} else { // Cannot scroll anymore
				if (mScale == mMinScale) {
					requestDisallowInterceptTouchEvent(false);
				} else {
					showTurnWhileZoomButtons(); // If arrow will be visible or not,
					// that depends on what page had been
					// reached
				}
			}
		}

		if ((mContentLayoutContainer.getMeasuredHeight() * mScale) <= getMeasuredHeight()) /* <= size of view */{
			/* Y: */
			if (((mTopBoundaryReached && (update_ny > mScrollY)) && (!mTopBoundaryReached))
					|| ((mBottomBoundaryReached && (update_ny < mScrollY)) && (!mBottomBoundaryReached))) {
				mScrollY = update_ny;
				mScalePivotY -= distanceY;
				mTouchIsScrollingOrZooming = true;
			} else {
				// Cannot scroll anymore
			}
		} else /* > size of screen */{
			/* Y: */
			if ((mTopBoundaryReached && (update_ny < mScrollY))
					|| (mBottomBoundaryReached && (update_ny > mScrollY))
					|| ((!mTopBoundaryReached) && (!mBottomBoundaryReached))) {
				mScrollY = update_ny;
				mScalePivotY -= distanceY;
				mTouchIsScrollingOrZooming = true;
			} else {
				// Cannot scroll anymore
			}
		}

	}

	/**
	 * At the left edge the previous-page arrow may show, and at the right edge the next-page
	 * arrow. Neither shows on the first or last page respectively, inside the zoom tool, or under
	 * a GALLERY parent. When both flags are set, the left branch wins.
	 */
	private void showTurnWhileZoomButtons() {
		if (mLeftBoundaryReached || mRightBoundaryReached) {
			if (mLeftBoundaryReached) {
				mTurnWhileZoomedRightButton.setVisibility(View.INVISIBLE);

				if ((!mIsFirstPage) && (!isInZoomTool()) && (mZoomParentType != ZoomParentType.GALLERY)) {
					mTurnWhileZoomedLeftButton.setVisibility(View.VISIBLE);
				}
			} else {
				mTurnWhileZoomedLeftButton.setVisibility(View.INVISIBLE);

				if ((!mIsLastPage) && (!isInZoomTool()) && (mZoomParentType != ZoomParentType.GALLERY)) {
					mTurnWhileZoomedRightButton.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * The copied event is dispatched and then re-sent as ACTION_UP, so a content child sees a
	 * complete press. Listeners get onSingleTapUp only when no child handled the tap and no pan,
	 * zoom or animation took place. A finished gesture settles here unless an animation is still
	 * running, which will settle on its own. A null event, sent at scale end, skips dispatch.
	 */
	private boolean handleSingleTapOrGestureEnd(MotionEvent e) {
		mTouchHandledByContentLayout = false;
		if (e != null) {
			MotionEvent contentEvent = copyMotionEventForContent(e);

			if ((!mTouchIsScrollingOrZooming) && (!mRunnableStarted)) {
				mTouchHandledByContentLayout = mContentLayoutContainer
						.dispatchTouchEvent(contentEvent);
				contentEvent.setAction(MotionEvent.ACTION_UP);
				mContentLayoutContainer.dispatchTouchEvent(contentEvent);
			}

		}

		if ((!mTouchHandledByContentLayout) && (!mTouchIsScrollingOrZooming) && (!mRunnableStarted)
				&& (!mManualScrollStarted)) {
			for (ZoomScrollViewListener inListenerObject : mListeners) {
				inListenerObject.onSingleTapUp(this);
			}
		}
		
		if ((mTouchIsScrollingOrZooming) && (!mRunnableStarted)) {
			mTouchIsScrollingOrZooming = false;

			for (ZoomScrollViewListener inListenerObject : mListeners) {
				inListenerObject.onSettle("onTouch ACTION_UP");
			}

			sendDrawRegion();
		}

		return mTouchHandledByContentLayout;
	}

	/**
	 * Walks children from the topmost (last) to the first. Groups are entered with coordinates
	 * shifted by their hit rect, without first testing the group's own bounds, and only leaf views
	 * are returned. For example, x 120 in a group whose hit rect starts at 100 is searched at x
	 * 20.
	 */
	private View getChildAtCoordinates(ViewGroup viewGroup, int x, int y) {
		final int childCount = viewGroup.getChildCount();
		for (int i = childCount - 1; i >= 0; i--) {
			View child = viewGroup.getChildAt(i);
			if (child instanceof ViewGroup) {
				final Rect childRect = new Rect();
				child.getHitRect(childRect);
				child = getChildAtCoordinates(
								(ViewGroup) child, 
								x - childRect.left, 
								y - childRect.top);
				if (child != null) {
					return child;
				}
			} else {
				final Rect childRect = new Rect();
				child.getHitRect(childRect);
				if (childRect.contains(x, y)) {
					return child;
				}
			}
		}
		return null;
	}

	/**
	 * Maps a view-space tap to page-local scaled coordinates: add the scroll magnitude, then
	 * subtract the page offset and the top padding. For example, in landscape at fit scale with
	 * width 1600, scroll -200 and tap x 900, the tap is on the right page and maps to 900 + 200 -
	 * 800 = 300.
	 */
	public int[] getXYScaledCoords(int xAxis, int yAxis) {
		int xCoord, yCoord;

		if (isInPortrait()) {
			if (isLeftPagePortrait(xAxis)) {
				xCoord = (int) (xAxis - getLeftPadding() + Math.abs(mScrollX));
			} else {
				xCoord = (int) (xAxis - ((mIsFirstPage && !mStartsWith2Pages ? 0 : getScaledWidth()) + mScrollX));
			}
		} else {
			if (isLeftPageLandscape(xAxis)) {
				xCoord = (int) (xAxis + Math.abs(mScrollX) - getLeftPadding());
			} else {
				xCoord = (int) (xAxis + Math.abs(mScrollX) - (getScaledWidth() / 2));
			}
		}

		yCoord = (int) (yAxis + Math.abs(mScrollY));
		yCoord -= (int) getTopPadding();
		return new int[] { xCoord, yCoord };
	}

	/**
	 * Both the scaled width and the rect grow with mScale, so the result does not depend on the
	 * current zoom. For example, a view 800 wide at fit scale 0.5 and a rect 200 wide give 800 /
	 * 200 * 0.5 = 2.0.
	 */
	public float getScaleForRectWidth(Rect rect) {
		float newScaleBaseOnRectWidth = getScaledWidth() / rect.width();
		return newScaleBaseOnRectWidth * mMinScale;
	}

	public float getScaleForRectHeight(Rect rect) {
		float newScaleBaseOnRectHeight = getScaledHeight() / rect.height();
		return newScaleBaseOnRectHeight * mMinScale;
	}

	/**
	 * Scene coordinates in unscaled content units are multiplied by mScale and floored. The rect
	 * is page-local, so the page offset is not included.
	 */
	private Rect getZoomSceneRect(ZoomSceneObject sceneObject) {
		int left = (int) Math.floor((sceneObject.getMagazineScene().getSceneX()) * mScale);
		int top = (int) Math.floor((sceneObject.getMagazineScene().getSceneY()) * mScale);
		int right = (int) (left + Math.floor(sceneObject.getMagazineScene().getSceneWidth() * mScale));
		int bottom = (int) (top + Math.floor((sceneObject.getMagazineScene().getSceneHeight() * mScale)));
		return new Rect(left, top, right, bottom);
	}

	/**
	 * Only on Honeycomb and later. The first scene in list order that contains the point and lies
	 * on the tapped page wins, and its index is stored in mCurrentZoomScene as a side effect.
	 */
	private boolean checkIfZoomToolClicked(float xAxis, float yAxis) {
        boolean returnBoolean = false;
        int xCoord;
        int yCoord;
        Rect rect;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			int[] coords = getXYScaledCoords((int)xAxis, (int)yAxis);
            xCoord = coords[0];
			yCoord = coords[1];

			if (mZoomScenesList != null) {
				for (int i = 0; i < mZoomScenesList.size(); i++) {
					ZoomSceneObject scene = mZoomScenesList.get(i);
					rect = getZoomSceneRect(scene);
					if (rect.contains(xCoord, yCoord)) {
						if (isInPortrait()) {
							if (isLeftPagePortrait(xAxis)) {
								if (scene.getPage() == ZoomSceneObject.Page.LEFT) {
									mCurrentZoomScene = i;
									return true;
								}
							} else if (scene.getPage() == ZoomSceneObject.Page.RIGHT) {
								mCurrentZoomScene = i;
								return true;
							}
						} else {
							if (isLeftPageLandscape(xAxis)) {
								if (scene.getPage() == ZoomSceneObject.Page.LEFT) {
									mCurrentZoomScene = i;
									return true;
								}
							} else if (scene.getPage() == ZoomSceneObject.Page.RIGHT) {
								mCurrentZoomScene = i;
								return true;
							}
						}

					}

				}
			}
		}
		return returnBoolean;
	}

	/**
	 * Uses the smaller of the width-fit and height-fit scales so the whole scene is visible, and
	 * lifts it to minimum + 0.1 when it falls below the minimum. Both scales are floored to seven
	 * decimals as BigDecimal, so floats that differ only in noise count as equal. A null scene
	 * does nothing and returns false.
	 */
	public boolean zoomToZoomScene(float xAxis, float yAxis, final ZoomSceneObject zoomScene) {

		boolean handled = false;
		Rect zoomedRect = null;
		ZoomRectCenter zoomRectCenter = null;
		float newScale = mMinScale;

		if (zoomScene != null) {
			zoomedRect = getZoomSceneRect(zoomScene);
			handled = true;
		} 

		boolean sameScaleBool = false;
		BigDecimal scaleDec, newScaleDec;
		if (zoomedRect != null) {
			float newScaleBaseOnHeight, newScaleBaseOnWidth;

			newScaleBaseOnWidth = getScaleForRectWidth(zoomedRect);
			newScaleBaseOnHeight = getScaleForRectHeight(zoomedRect);

			if (newScaleBaseOnHeight < newScaleBaseOnWidth) {
				newScale = newScaleBaseOnHeight;
				zoomRectCenter = ZoomRectCenter.WIDTH;
			} else {
				newScale = newScaleBaseOnWidth;
				zoomRectCenter = ZoomRectCenter.HEIGHT;
			}
			
			if (newScale < mMinScale) {
				newScale = mMinScale + 0.1f;
			}

			scaleDec = new BigDecimal(mScale, MathContext.DECIMAL32).setScale(7,
					BigDecimal.ROUND_FLOOR);
			newScaleDec = new BigDecimal(newScale, MathContext.DECIMAL32).setScale(7,
					BigDecimal.ROUND_FLOOR);

			// At equal scale no zoom is needed, so only a scroll is animated; otherwise the pivot
			// is set so the zoom animation lands on the scene.
			if (scaleDec.compareTo(newScaleDec) == 0) {
				sameScaleBool = true;
			} else {
				// Scale pivot
				float[] ret;
				ret = getPivotForRect(zoomedRect, newScale, xAxis, yAxis, false, zoomRectCenter);
				mScalePivotX = ret[0];
				mScalePivotY = ret[1];
			}
			
			addZoomToolAnimatedLayout(zoomScene, newScale, zoomRectCenter);
		}

		// The scroll target is the page offset plus the scene's left or top edge, centred along
		// the chosen axis and floored at 0. For example, a left-page scene at left 700 and width
		// 200 in a view 800 wide gives 700 + 100 - 400 = 400.
		if (handled) {
			if (sameScaleBool) { // In case we already are in that scale
				int scrollXUpdate = 0;

				if (isInPortrait()) {
					if (isLeftPagePortrait(xAxis)) {
						scrollXUpdate = (int) (getLeftPadding() + zoomedRect.left);
					} else {
						scrollXUpdate = (int) (getScaledWidth() + zoomedRect.left);
					}
				} else {
					if (isLeftPageLandscape(xAxis)) {
						scrollXUpdate = (int) (getLeftPadding() + zoomedRect.left);
					} else {
						scrollXUpdate = (int) ((getScaledWidth() / 2f) + zoomedRect.left);
					}
				}
				int scrollYUpdate = (int) (zoomedRect.top + getTopPadding());

				switch (zoomRectCenter) {
					case WIDTH: {
						scrollXUpdate += (zoomedRect.width() / 2); // Center x
						if (scrollXUpdate < (getWidth() / 2)) {
							scrollXUpdate = 0;
						} else {
							scrollXUpdate -= (getWidth() / 2);
						}

						break;
					}
					case HEIGHT: {
						scrollYUpdate += (zoomedRect.height() / 2); // Center y
						if (scrollYUpdate < (getHeight() / 2)) {
							scrollYUpdate = 0;
						} else {
							scrollYUpdate -= (getHeight() / 2);
						}

						break;
					}
					default:
						break;
				}

				mRunnableStarted = true;
				mScrollRunnable = new ScrollRunnable(scrollXUpdate, scrollYUpdate);
				post(mScrollRunnable);
			} else {
				// Applying the transform once with mScaleBegin set snapshots mPrevScale at the
				// starting scale, before ZoomRunnable starts changing mScale.
				mScaleBegin = true;
				mScaling = true;
				calculateAndApplyTransformations();

				mRunnableStarted = true;
				mZoomRunnable = new ZoomRunnable(mScale, newScale);
				post(mZoomRunnable);
			}
			
			for (ZoomScrollViewListener inListenerObject : mListeners) {
				inListenerObject.onZoomToolSceneChanged(zoomScene.getZoomToolSceneDisplayText());
			}
		}

		return handled;
	}

	/**
	 * Scales the scene rect and paddings back to the fit scale. It then checks, edge by edge,
	 * whether centring the scene at newScale leaves less than half a view between its centre and
	 * the page edge. If so, it passes the shortfall as an offset, together with the scene's size
	 * at newScale, to the overlay animation. Only the first matching edge applies, in the order
	 * bottom, top, left, right.
	 */
	private void addZoomToolAnimatedLayout(ZoomSceneObject zoomScene, float newScale, ZoomRectCenter zoomRectCenter) {
		Rect rect = getZoomSceneRect(zoomScene);
		// Scene rect and paddings brought back to the minimum scale

		int left = (int) Math.floor((rect.left) * (mMinScale / mScale));
		int top = (int) Math.floor((rect.top) * (mMinScale / mScale));
		int right = (int) Math.floor((rect.right) * (mMinScale / mScale));
		int bottom = (int) Math.floor((rect.bottom) * (mMinScale / mScale));
		int topPadding = (int) Math.floor((getTopPadding()) * (mMinScale / mScale));
		int leftPadding = (int) Math.floor((getLeftPadding()) * (mMinScale / mScale));
		int pageHeight = (int) Math.floor(getHeight() - (2 * topPadding));
		int pageWidth = (int) Math.floor((getWidth() - (2 * leftPadding)) / (isInPortrait() ? 1 : 2));

		Rect newRect = new Rect(left, top, right, bottom);

		int rectHeight = (int) Math.floor(newRect.height() * (newScale / mMinScale));
		int rectWidth = (int) Math.floor(newRect.width() * (newScale / mMinScale));

		// The distance from the scene's bottom to the page's bottom, less the action bar height,
		// scaled to newScale, plus half the scene height. It is only considered when the HEIGHT
		// axis is being centred.
		float heightPlusTop = (((topPadding + pageHeight) - (newRect.bottom - mActionBarHeight)) * (newScale / mMinScale));
		heightPlusTop += (rectHeight / 2);
		boolean addOffsetToBot;
		if ((heightPlusTop <= (getHeight() / 2)) && (zoomRectCenter == ZoomRectCenter.HEIGHT)) {
			addOffsetToBot = true;
		} else {
			addOffsetToBot = false;
		}

		float heightMinusTop = (((newRect.top + topPadding)) * (newScale / mMinScale));
		heightMinusTop += (rectHeight / 2);
		boolean addOffsetToTop;
		if ((heightMinusTop <= (getHeight() / 2)) && (zoomRectCenter == ZoomRectCenter.HEIGHT)) {
			addOffsetToTop = true;
		} else {
			addOffsetToTop = false;
		}

		float widthPlusLeft = (((newRect.left + leftPadding)) * (newScale / mMinScale));
		widthPlusLeft += (rectWidth / 2);
		boolean addOffsetLeft;
		if ((widthPlusLeft <= (getWidth() / 2)) && (zoomRectCenter == ZoomRectCenter.WIDTH)) {
			addOffsetLeft = true;
		} else {
			addOffsetLeft = false;
		}

		float widthMinusRight = (((pageWidth - (newRect.right) + leftPadding)) * (newScale / mMinScale));
		widthMinusRight += (rectWidth / 2);
		boolean addOffsetRight;
		if ((widthMinusRight <= (getWidth() / 2)) && (zoomRectCenter == ZoomRectCenter.WIDTH)) {
			addOffsetRight = true;
		} else {
			addOffsetRight = false;
		}

		float heightOffset = 0, widthOffset = 0;
		if (addOffsetToBot) {
			heightOffset = (getHeight() / 2) - heightPlusTop;
		} else if (addOffsetToTop) {
			heightOffset = heightMinusTop - (getHeight() / 2);
		} else if (addOffsetLeft && ((zoomScene.getPage() == Page.RIGHT) && ((mIsFirstPage && isInPortrait()) && (!mStartsWith2Pages)) || (zoomScene.getPage() == Page.LEFT))) {
			widthOffset = widthPlusLeft - (getWidth() / 2);
			widthOffset += getScaleOnHightCompensation(zoomScene.getPage() == Page.RIGHT);
		} else if (addOffsetRight && (((zoomScene.getPage() == Page.LEFT) && (mIsLastPage)) || (zoomScene.getPage() == Page.RIGHT))) {
			widthOffset = (getWidth() / 2) - widthMinusRight;
			widthOffset += getScaleOnHightCompensation(zoomScene.getPage() == Page.RIGHT);
		}

		// An existing overlay child is reused; otherwise one is inflated and added on top of the
		// container and arrows.
		boolean addToParent = true;
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof ZoomToolAnimatedLayout) {
				addToParent = false;
				mAnimatedLayout = (ZoomToolAnimatedLayout) getChildAt(i);
				break;
			}
		}

		if (addToParent) {
			mAnimatedLayout = (ZoomToolAnimatedLayout) LayoutInflater.from(getContext()).inflate(
					R.layout.zoom_tool_animation_container_layout, null);
			addView(mAnimatedLayout);
		}

		if (mAnimatedLayout != null) {
			mAnimatedLayout.invalidate();
			mAnimatedLayout.startAnimation(((rect.width() / mScale) * newScale), (((rect.height() / mScale) * newScale)),
					heightOffset, widthOffset, mActionBarHeight);
		}
	}

	/**
	 * Steps through the scenes. Stepping forward past the last scene turns to the next page when
	 * that scene is on a right page and this is not the last page; from a left page it closes back
	 * to the viewer; otherwise it just closes. Stepping back past the first scene turns back from
	 * a left page, or resets the scroll and closes from a right page. Otherwise it builds a
	 * view-space tap point just inside the chosen scene, so zoomToZoomScene's page tests pick the
	 * right side.
	 */
	public void zoomToNextZoomScene(ZoomToolSceneMove scenePosition) {
		if ((mZoomScenesList != null) && (mZoomScenesList.size() == 0)) {
			closeZoomTool(true, false);
		} else {
			switch (scenePosition) {
				case MOVE_NEXT: {
					// If we are on last Zoomable scene we switch whole page.
					if (mCurrentZoomScene == (mZoomScenesList.size() - 1)) {
						if ((mIsLastPage == false)
								&& (mZoomScenesList.get(mCurrentZoomScene).getPage() == Page.RIGHT)) {
							for (ZoomScrollViewListener inListenerObject : mListeners) {
								inListenerObject.scrollToNextPage();
							}

							return;
						} else if ((!mIsLastPage)
								&& (mZoomScenesList.get(mCurrentZoomScene).getPage() == Page.LEFT)) {
							closeZoomTool(true, true);
							return;
						} else {
							closeZoomTool(true, false);
							return;
						}

					} else {
						mCurrentZoomScene++;
					}

					break;
				}
				case MOVE_PREVIOUS: {
					if (mCurrentZoomScene == 0) {
						if (((mIsFirstPage == false)
								&& (mZoomScenesList.get(mCurrentZoomScene).getPage() == Page.LEFT))) {
							for (ZoomScrollViewListener inListenerObject : mListeners) {
								inListenerObject.scrollToPreviousPage();
							}
							return;
						} else if (((mIsLastPage == false)
								&& (mZoomScenesList.get(mCurrentZoomScene).getPage() == Page.RIGHT))) {
							mScrollX = 0;
							closeZoomTool(true, true);
							return;
						} else {
							closeZoomTool(true, false);
							return;
						}
					} else {
						mCurrentZoomScene--;
					}
					break;
				}
				case USE_LAST_POSITION: {
					mCurrentZoomScene = mZoomScenesList.size() - 1;
					break;
				}
				case USE_FIRST_POSITION: {
					mCurrentZoomScene = 0;
					break;
				}
				default:
					break;
			}

			float xAxis = 0f;
			float yAxis = 0f;
			ZoomSceneObject zoomScene = mZoomScenesList.get(mCurrentZoomScene);
			// The scroll is added only in portrait, matching isLeftPagePortrait, which adds the
			// scroll magnitude while the landscape test does not.
			if (isInPortrait()) {
				if (zoomScene.getPage() == Page.RIGHT) {
					xAxis = getScaledWidth()
										+ (zoomScene.getMagazineScene().getSceneX() * mScale + ZOOM_TOOL_CLICK_PADDING)
										+ mScrollX;
				} else {
					xAxis = zoomScene.getMagazineScene().getSceneX() * mScale + ZOOM_TOOL_CLICK_PADDING + mScrollX;
				}
			} else {
				if (zoomScene.getPage() == Page.RIGHT) {
					xAxis = (getScaledWidth() / 2f)
										+ (zoomScene.getMagazineScene().getSceneX() * mScale + ZOOM_TOOL_CLICK_PADDING);
				} else {
					xAxis = zoomScene.getMagazineScene().getSceneX() * mScale + ZOOM_TOOL_CLICK_PADDING;
				}
			}

			yAxis = zoomScene.getMagazineScene().getSceneY() * mScale + ZOOM_TOOL_CLICK_PADDING;

			zoomToZoomScene(xAxis, yAxis, zoomScene);
		}

	}

	/**
	 * The view width relative to the fit scale, which in portrait is the width of one page at the
	 * current zoom. For example, width 800, scale 1 and minimum 0.5 give 1600.
	 */
	private float getScaledWidth() {
		return getWidth() * (mScale / mMinScale);
	}

	/**
	 * Only for the right side. When a page is limited by height — its height-fit scale is below
	 * its width-fit scale, with half the content width used in portrait — this returns the
	 * leftover horizontal space at fit scale, grown to the current zoom. For example, view
	 * 800x1000, content 1200x1000 in portrait, fit and left offset 0: 800 - 600 = 200, and 400 at
	 * double zoom.
	 */
	private float getScaleOnHightCompensation(boolean rightSide) {
		float compensation = 0f;

		if (rightSide) {
			float scaledHeightOriginal = mContentLayout.getMeasuredHeight();
			float scaledWidthOrginal = mContentLayout.getMeasuredWidth() / (isInPortrait() ? 2 : 1);

			float newScaleBaseOnHeight = getHeight() / scaledHeightOriginal;
			float newScaleBaseOnWidth = getWidth() / scaledWidthOrginal;

			if (newScaleBaseOnHeight < newScaleBaseOnWidth) {

				float widthDiff = getWidth()
																	- (((mContentLayout.getMeasuredWidth() + (mContentLayout.getLeft() * 2)) * mMinScale) / 
																			(ZoomScrollView.this.isInPortrait() ? 2 : 1));
				compensation = widthDiff * (mScale / mMinScale);
			}
		}
		return compensation;
	}

	private float getScaledHeight() {
		return getHeight() * (mScale / mMinScale);
	}

	/**
	 * The content's offset inside the container at the current scale, floored to whole pixels.
	 */
	private float getLeftPadding() {
		return (int) Math.floor(mContentLayout.getLeft() * mScale);
	}

	private float getTopPadding() {
		return (int) Math.floor(mContentLayout.getTop() * mScale);
	}

	/**
	 * Only ZoomContentInterface content receives regions. Exceptions from it are caught and
	 * logged, so a failure there does not end the touch or animation that triggered it.
	 */
	private void sendDrawRegion() {
		try {
			if (mContentLayout instanceof ZoomContentInterface) {
				ZoomContentInterface sceneLayout = (ZoomContentInterface) mContentLayout;
				sceneLayout.drawRegion(getVisibleRectInViewCoordinates(), mScale);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage());
		}
	}

	private void sendScaleChanged() {
		try {
			if (mContentLayout instanceof ZoomContentInterface) {
				ZoomContentInterface sceneLayout = (ZoomContentInterface) mContentLayout;
				sceneLayout.onScaleChanged(mScale);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage());
		}
	}

	/**
	 * Maps view coordinates to the container's unscaled coordinates with (x - scroll) / scale. For
	 * example, scroll -400, scale 2 and x 400 give 400.
	 */
	private MotionEvent copyMotionEventForContent(MotionEvent e) {
		/* Generate a copy of the event, and configure it with the parameters of the mLayout */
		MotionEvent contentEvent = MotionEvent.obtain(e);

		/* Calculate TouchPoint */
		float x = contentEvent.getX();
		float y = contentEvent.getY();

		/* Scale to the content's coordinates */
		x -= mScrollX;
		y -= mScrollY;
		x /= mScale;
		y /= mScale;

		contentEvent.setLocation(x, y);

		return contentEvent;
	}

	/**
	 * Holds the dominant and visible page state between scroll events, so listeners are only told
	 * when that state changes.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		private final float mDoubleTapScale = 4f;
		/**
		 * Reset to the current minimum on every double-tap event before it is used.
		 */
		private float mOrigScale = mMinScale;
		private boolean mRightPageDominant = false;
		private boolean mLeftPageDominant = false;
		private boolean mRightPageOnlyVisible = false;
		private boolean mLeftPageOnlyVisible = false;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean handleEvent = false;

			if ((e1 != null) && (e2 != null)) {
				Log.i(LOG_TAG,
						String.format(Locale.US, "onFling velocity (%.1f, %.1f), (%.1f, %.1f), %.1f, %.1f", e1.getX(), e1.getY(),
								e2.getX(), e2.getY(), velocityX, velocityY));

				if (mScrollRunnable != null) {
					mScrollRunnable.stop();
				}

				// The Scroller starts at the finger position with unlimited bounds;
				// calculateBoundaries does the clamping as the steps are applied.
				mScrollRunnable = new ScrollRunnable((int) (e2.getX()), (int) (e2.getY()),
						(int) velocityX, (int) velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
				post(mScrollRunnable);

				mRunnableStarted = true;
				mTouchIsScrollingOrZooming = true;
				handleEvent = true;
			}

			return handleEvent;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			View v = null;
			View topView;

			MotionEvent contentEvent = copyMotionEventForContent(e);

			v = getChildAtCoordinates(mContentLayoutContainer, (int) contentEvent.getX(), (int) contentEvent.getY());

			topView = getChildAtCoordinates(ZoomScrollView.this, (int) e.getX(), (int) e.getY());

			if ((topView != null) && (topView instanceof ImageButton) && (topView.getVisibility() == View.VISIBLE)) {
				mTouchHandledByContentLayout = ((ImageButton) topView).performClick();
			} else if (!(v instanceof ProgressBar)) { // A seek bar is left to handle the tap itself
				mTouchHandledByContentLayout = false;
				handleSingleTapOrGestureEnd(e);
			}

			return mTouchHandledByContentLayout;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return false;
		}

		/**
		 * Called for each event of the second tap. ACTION_DOWN stops any zoom and pins the pivot
		 * at the tap. ACTION_UP either zooms back to the minimum when the scale is 0.1 or more
		 * away from it, or zooms in. For example, with minimum 0.5, scale 0.55 goes to 4.0 and
		 * scale 1.2 goes back to 0.5. A tap on a zoom scene opens the zoom tool instead.
		 */
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			float newScale = 0;
			mOrigScale = mMinScale;

			switch (e.getAction()) {

				case MotionEvent.ACTION_DOWN: {
					if (mZoomRunnable != null) {
						mZoomRunnable.stop();
					}

					/* Scaling uses pivot points: The pivot-point will be the center of the double-tap */
					mScalePivotX = e.getX();
					mScalePivotY = e.getY();

					mScaleBegin = true;
					mScaling = true;
					calculateAndApplyTransformations();

					Log.i(LOG_TAG, "onDoubleTap ACTION_DOWN");
					break;
				}

				case MotionEvent.ACTION_UP: {

					MotionEvent contentEvent = copyMotionEventForContent(e);

					Log.i(LOG_TAG, String.format(Locale.US, "onDoubleTap (%.1f, %.1f), %.1f", mScalePivotX, mScalePivotY, mScale));

					/* If small amount of zoom, then zoom-in, else zoom-out */
					if (mScale <= mOrigScale - 0.1f || mScale >= mOrigScale + 0.1f) {
						newScale = mOrigScale;
					} else {
						newScale = mDoubleTapScale;
					}

					if (!checkIfZoomToolClicked(e.getX(), e.getY())) {
						// Smart zoom:
						Rect zoomedRect = null;
						View contentView;

						contentView = getChildAtCoordinates(mContentLayoutContainer,
								(int) contentEvent.getX(), (int) contentEvent.getY());
						if (contentView != null) {
							try {
								int xAxis = 0, yAxis;
								int[] coords = getXYScaledCoords((int) e.getX(), (int) e.getY());
								xAxis = coords[0];
								yAxis = coords[1];
								zoomedRect  = ((PageView) contentView.getParent()).getSmartZoomRect(xAxis, yAxis);
							} catch (Exception ex) {
								Log.d(LOG_TAG, ex.toString());
							}

						}

						if (zoomedRect != null) {
							float[] ret;

							// When zooming in to a smart rect, the scale fits its width, at least
							// minimum + 0.1, and only the horizontal pivot is replaced; the
							// vertical pivot stays at the tap.
							if (newScale == mDoubleTapScale) {
								// Scale the document to occupy all the width on the screen:
								float hypotheticalNewScaleForRect = getScaleForRectWidth(zoomedRect);
								if (hypotheticalNewScaleForRect < mOrigScale) { // Keep the scale just above the minimum when smart zoom scale is smaller than min scale
									hypotheticalNewScaleForRect = mOrigScale + 0.1f;
								}
								newScale = hypotheticalNewScaleForRect;

								ret = getPivotForRect(zoomedRect, newScale, e.getX(), e.getY(), true, ZoomRectCenter.WIDTH);
								mScalePivotX = ret[0];
								/* Doesnot calculate pivot Y for simplicity.. */
							}
						}
					
						mRunnableStarted = true;
						mZoomRunnable = new ZoomRunnable(mScale, newScale);
						post(mZoomRunnable);
					} else {
						getHandler().post(new Runnable() {

							@Override
							public void run() {
								for (ZoomScrollViewListener inListenerObject : mListeners) {
									inListenerObject.openZoomTool(ZoomToolSceneMove.USE_CURRENT_POSITION);
								}
							}
						});
					
					}

					break;
				}
			}

			return true;
		}

		/**
		 * The container's midpoint in view coordinates decides which page dominates and which is
		 * the only visible one. For example, view 800, scaled container 3200 and scroll -1600 put
		 * the midpoint at 0, so the right page is both dominant and alone, since 0 < 100. Blocked
		 * touches skip scrolling but still apply transformations.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if ((!mTouchHandledByContentLayout) && (!mInSeekable)) {
				mManualScrollStarted = true;

				// Calculate dominant page
				float globalPositiveScrollX = mScrollX
									+ ((mContentLayoutContainer.getMeasuredWidth() * mScale) / 2f);

				if (globalPositiveScrollX < (getMeasuredWidth() / 2)) {
					if (mRightPageDominant == false) {
						mRightPageDominant = true;
						mLeftPageDominant = false;
						dominantPageChanged();
					}
				} else {
					if (mLeftPageDominant == false) {
						mRightPageDominant = false;
						mLeftPageDominant = true;
						dominantPageChanged();
					}
				}

				// Only one page counts as visible once the middle is within 1/8 of either edge
				if (globalPositiveScrollX < (getMeasuredWidth() / 8d)) {
					if (mRightPageOnlyVisible == false) {
						mRightPageOnlyVisible = true;
						mLeftPageOnlyVisible = false;
						visiblePageChanged();
					}
				} else if (globalPositiveScrollX > (getMeasuredWidth() * 0.875)) {
					if (mLeftPageOnlyVisible == false) {
						mRightPageOnlyVisible = false;
						mLeftPageOnlyVisible = true;
						visiblePageChanged();
					}
				}

				updateScroll(distanceX, distanceY);
			}

			calculateAndApplyTransformations();

			return true;
		}

		private void dominantPageChanged() {
			for (ZoomScrollViewListener inListenerObject : mListeners) {
				inListenerObject.onDominantPageChanged(mRightPageDominant);
			}
		}

		private void visiblePageChanged() {
			for (ZoomScrollViewListener inListenerObject : mListeners) {
				inListenerObject.onVisiblePageChanged(mRightPageOnlyVisible);
			}
		}

	}

	/**
	 * Zoom in and zoom out are each tracked once per change of direction.
	 */
	private class SimpleScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		private float mPreviousSpan = 0f;
		private boolean mZoomInTrackEventSent = false;
		private boolean mZoomOutTrackEventSent = false;
		private float mDistanceX = 0;
		private float mDistanceY = 0;

		/**
		 * The scale follows the ratio of finger spans and is clamped to the minimum and mMaxScale.
		 * Scrolling by the focus's offset from the pivot moves the pivot onto the focus, so the
		 * content pans with the fingers' midpoint. mPreviousSpan is updated even while blocked, so
		 * the next ratio starts from the current span.
		 */
		public boolean onScale(ScaleGestureDetector detector) {
			float span = detector.getCurrentSpan();
			float change = span / mPreviousSpan;

			if ((!mTouchHandledByContentLayout) && (!mInSeekable)) {
				mScale *= change;
				mScale = Math.max(mMinScale, Math.min(mScale, mMaxScale));

				mDistanceX = detector.getFocusX() - mScalePivotX;
				mDistanceY = detector.getFocusY() - mScalePivotY;

				updateScroll(-mDistanceX, -mDistanceY);

				Log.i(LOG_TAG, String.format(Locale.US, "onScale %.1f, %.1f, %.1f, %.1f", mPreviousSpan, span, change, mScale));

				// Track one event per zoom direction
				if (span > mPreviousSpan) {
					if (mZoomInTrackEventSent == false) {
						TrackingManager.getInstance().trackEvent(TrackingEventType.MAGAZINE_ZOOM_IN, null, 0);
						mZoomInTrackEventSent = true;
						mZoomOutTrackEventSent = false;
					}
				} else if (span < mPreviousSpan) {
					if (mZoomOutTrackEventSent == false) {
						TrackingManager.getInstance().trackEvent(TrackingEventType.MAGAZINE_ZOOM_OUT, null, 0);
						mZoomInTrackEventSent = false;
						mZoomOutTrackEventSent = true;
					}
				}

				sendScaleChanged();

				calculateAndApplyTransformations();

				mTouchIsScrollingOrZooming = true;
			}

			mPreviousSpan = span;

			return super.onScale(detector);
		}

		/**
		 * Snapshots the span and pivot and starts a pivot fold, so mPrevScale holds the scale from
		 * before the pinch.
		 */
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mTouchIsScrollingOrZooming = true;

			mPreviousSpan = detector.getCurrentSpan();

			mScalePivotX = detector.getFocusX();
			mScalePivotY = detector.getFocusY();

			mScaleBegin = true;
			mScaling = true;
			calculateAndApplyTransformations();

			Log.i(LOG_TAG, "onScaleBegin");

			return super.onScaleBegin(detector);
		}

		/**
		 * A final fold, then settling without tap dispatch, because the event passed is null.
		 */
		public void onScaleEnd(ScaleGestureDetector detector) {
			mScaleEnd = true;
			calculateAndApplyTransformations();
			handleSingleTapOrGestureEnd(null);

			super.onScaleEnd(detector);
		}

	}

	/**
	 * Once the zoom tool is active, it hands control to a new ZoomToolOnTouchListener, which stays
	 * installed until the tool ends.
	 */
	private class TouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View view, MotionEvent e) {
			if (isInZoomTool()) {
				requestDisallowInterceptTouchEvent(true);
				View.OnTouchListener onZoomToolOnTouchListener = new ZoomToolOnTouchListener();
				setOnTouchListener(onZoomToolOnTouchListener);
				onZoomToolOnTouchListener.onTouch(view, e);
			} else {
				/* Gesture detection */

				mGestureDetector.onTouchEvent(e);
				// The scale detector only sees multi-pointer events, so a single finger never
				// starts a pinch.
				if (e.getPointerCount() >= 2) {
					mScaleGestureDetector.onTouchEvent(e);
				}

				MotionEvent contentEvent = copyMotionEventForContent(e);

				mTouchHandledByContentLayout = false;
				View contentView;

				contentView = getChildAtCoordinates(mContentLayoutContainer,
						(int) contentEvent.getX(), (int) contentEvent.getY());

				// The action is compared unmasked.
				switch (e.getAction()) {
					// A new touch stops any fling or scroll animation. The parent is kept from
					// intercepting until ACTION_UP, or until updateScroll releases it at a
					// fit-scale edge.
					case MotionEvent.ACTION_DOWN:
						if (mScrollRunnable != null) {
							mScrollRunnable.stop();
						}

						/* Prevent intercepting the touch-event to allow contentView and ScrollViewParent to receive
						* touch-events */

						if ((!mTouchIsScrollingOrZooming) && (contentView != null)
								&& (contentView instanceof ProgressBar)) {
							mInSeekable = true;
							mContentLayoutContainer.requestDisallowInterceptTouchEvent(true);
							mTouchHandledByContentLayout = mContentLayoutContainer
									.dispatchTouchEvent(contentEvent);
						}

						requestDisallowInterceptTouchEvent(true);
						break;

					case MotionEvent.ACTION_MOVE:

						if ((!mTouchIsScrollingOrZooming) && (contentView != null)) {
							if (mInSeekable) {
								mContentLayoutContainer.requestDisallowInterceptTouchEvent(true);
								mTouchHandledByContentLayout = mContentLayoutContainer
										.dispatchTouchEvent(contentEvent);
							}
						}

						break;
					case MotionEvent.ACTION_UP:

						if (contentView != null) {
							if (mInSeekable) {
								mContentLayoutContainer.requestDisallowInterceptTouchEvent(true);
								mTouchHandledByContentLayout = mContentLayoutContainer
										.dispatchTouchEvent(contentEvent);
							}
						}

						// Seek mode always ends on ACTION_UP. A pan that took place is settled
						// here, while plain taps are left to onSingleTapConfirmed.
						mInSeekable = false;

						if (mManualScrollStarted) {
							handleSingleTapOrGestureEnd(e);
							mManualScrollStarted = false;
						}

						requestDisallowInterceptTouchEvent(false);

						mContentLayoutContainer
								.requestDisallowInterceptTouchEvent(false);

						mTouchHandledByContentLayout = false;

						break;
				}

				Log.i(LOG_TAG,
						String.format(Locale.US, "onTouch: (%.1f, %.1f), %d, %b", e.getX(), e.getY(), e.getAction(),
								mTouchHandledByContentLayout));

				calculateAndApplyTransformations();
			}
			return true;
		}
	}

	/**
	 * Remembers where a touch went down so ACTION_UP can measure the swipe.
	 */
	private class ZoomToolOnTouchListener implements View.OnTouchListener {
		private float mLastX = 0f;

		@Override
		public boolean onTouch(View view, MotionEvent e) {
			requestDisallowInterceptTouchEvent(true);

			// When no listener reports the zoom tool any more, it installs and forwards to a fresh
			// TouchListener.
			if (!isInZoomTool()) {
				View.OnTouchListener onTouchZoomScrollViewListener = new TouchListener();
				setOnTouchListener(onTouchZoomScrollViewListener);
				onTouchZoomScrollViewListener.onTouch(view, e);
			} else {
				if ((!mZoomToolIsClosing) && (!mConfigurationChanged) && (!mRunnableStarted)) {
					/* Gesture detection */
					mZoomToolGestureDetector.onTouchEvent(e);

					switch (e.getAction()) {
						case MotionEvent.ACTION_DOWN:
							mLastX = e.getX();
							break;
						case MotionEvent.ACTION_UP: {
							// A horizontal swipe of more than 10 px moves to the next or previous scene
							if (Math.abs(mLastX - e.getX()) > 10) {
								if (mLastX > e.getX()) {
									zoomToNextZoomScene(ZoomToolSceneMove.MOVE_NEXT);
								} else {
									zoomToNextZoomScene(ZoomToolSceneMove.MOVE_PREVIOUS);
								}
							}
							break;
						}
					}
				}
			}
			return true;
		}

	}

	/**
	 * Holds the result of the last geometry pass. On Honeycomb and later its translation is in
	 * view pixels; before that it is divided by the scale for the canvas.
	 */
	private class GeometryTransformations {
		private float mScale = 1.0f;
		private float mTranslateX = 0.0f;
		private float mTranslateY = 0.0f;

		public GeometryTransformations() {
			// Do nothing
		}

		public float getScale() {
			return mScale;
		}

		public void setScale(float scale) {
			mScale = scale;
		}

		public float getTranslateX() {
			return mTranslateX;
		}

		public void setTranslateX(float translateX) {
			mTranslateX = translateX;
		}

		public float getTranslateY() {
			return mTranslateY;
		}

		public void setTranslateY(float translateY) {
			mTranslateY = translateY;
		}

	}

	/**
	 * onDown returns true so the detector keeps the touch sequence and can report double taps; a
	 * double tap closes the tool back to the viewer.
	 */
	private class ZoomToolGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (isInZoomTool()) {
				closeZoomTool(true, true);
			}
			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

	}

	/**
	 * Reposts itself every 40 ms for as long as the view keeps its handler.
	 */
	private class DrawRunnable implements Runnable {
		public DrawRunnable() {
		}

		@Override
		public void run() {
			invalidate();
			requestLayout();
			postDelayed(this, 40);
		}
	}

	/**
	 * Both forms feed per-frame position differences from a Scroller into scroll(), so animation
	 * moves obey the same boundary rules as drags.
	 */
	private class ScrollRunnable implements Runnable {
		private float mDistanceX = 0f;
		private float mDistanceY = 0f;
		private boolean mStop = false;
		private Scroller mScroller = null;

		/**
		 * Animates over 300 ms from the current scroll by abs(mScrollX) - target. For example,
		 * scroll -100 and target 400 give a delta of -300, ending at -400.
		 */
		public ScrollRunnable(int toX, int toY) {
			mScroller = new Scroller(getContext());
			int scrollX = (int) (Math.abs(mScrollX) - toX);
			int scrollY = (int) (Math.abs(mScrollY) - toY);
			mScroller.startScroll((int) mScrollX, (int) mScrollY, scrollX, scrollY,
					300);
			mDistanceX = mScroller.getStartX();
			mDistanceY = mScroller.getStartY();
			Log.i(LOG_TAG, String.format(Locale.US, "onScroll: scroll runnable start distance (%.1f, %.1f)", mDistanceX, mDistanceY));
		}

		ScrollRunnable(int x, int y, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
			mScroller = new Scroller(getContext());
			mScroller.fling(x, y, velocityX, velocityY, minX, maxX, minY, maxY);

			mDistanceX = mScroller.getStartX();
			mDistanceY = mScroller.getStartY();

			Log.i(LOG_TAG, String.format(Locale.US, "onFling: scroll runnable start distance (%.1f, %.1f)", mDistanceX, mDistanceY));
		}

		@Override
		public void run() {
			// mDistanceX holds the previous position, so previous minus current is the step in
			// onScroll's sign convention. On the first step the start equals mScrollX, so the
			// scroll lands exactly on the Scroller's position. mManualScrollStarted is cleared
			// because onScroll sets it, and an animated step must not count as a drag.
			if ((!mScroller.isFinished()) && (!mStop)) {
				mScroller.computeScrollOffset();
				mDistanceX -= mScroller.getCurrX();
				mDistanceY -= mScroller.getCurrY();
				Log.i(LOG_TAG, String.format(Locale.US, "Scroll runnable distance (%.1f, %.1f)", mDistanceX, mDistanceY));

				if (mStop) {
					onPostRun();
				} else {
					scroll(mDistanceX, mDistanceY);
					mManualScrollStarted = false;

					mDistanceX = mScroller.getCurrX();
					mDistanceY = mScroller.getCurrY();
					Log.i(LOG_TAG, String.format(Locale.US, "Scroll runnable current positon (%.1f, %.1f)", mDistanceX, mDistanceY));
					if (mStop) {
						onPostRun();
					} else {
						post(this);
					}
				}
			} else {
				onPostRun();
			}
		}

		/**
		 * Takes effect on the next run, which then calls onPostRun.
		 */
		public void stop() {
			mStop = true;
		}

		private void onPostRun() {
			mTouchIsScrollingOrZooming = false;
			mRunnableStarted = false;
			
			for (ZoomScrollViewListener inListenerObject : mListeners) {
				inListenerObject.onSettle("ScrollRunnable finished");
			}

			sendDrawRegion();
		}
	}

	/**
	 * Moves the scale linearly by wall-clock time. Each frame sets mScale while mScaling stays on,
	 * so the pivot is folded in incrementally from mPrevScale.
	 */
	private class ZoomRunnable implements Runnable {

		public static final float ZOOM_DURATION = 300f; // in ms

		private float mStartScale = 1f;
		private float mEndScale = 1f;
		private float mCurrentScale = 1f;
		private float mStepSizePerMillisecond = 0f;
		private double mPrevTimestamp = 0;
		private boolean mIncrease = true;
		private boolean mStop = false;

		ZoomRunnable(float start, float end) {
			this.mStartScale = start;
			this.mEndScale = end;
			this.mCurrentScale = this.mStartScale;


			if (start < end) {
				TrackingManager.getInstance().trackEvent(TrackingEventType.MAGAZINE_ZOOM_IN, null, 0);
			} else {
				TrackingManager.getInstance().trackEvent(TrackingEventType.MAGAZINE_ZOOM_OUT, null, 0);
			}

			// For example, 1 to 2 gives 1/300 per millisecond, so after 150 ms the scale is 1.5.
			mStepSizePerMillisecond = (this.mEndScale - this.mStartScale) / ZOOM_DURATION;

			if (mStepSizePerMillisecond < 0f) {
				mIncrease = false;
			}
		}

		@Override
		public void run() {
			// The first run has zero elapsed time, so it applies the start scale.
			double ts = new Date().getTime();
			if (mPrevTimestamp == 0) {
				mPrevTimestamp = ts;
			}
			double tsPrev = mPrevTimestamp;
			mPrevTimestamp = ts;
			double tsDiff = (ts - tsPrev);

			/* Calculate the new zoom level from what elapsed */
			mCurrentScale += mStepSizePerMillisecond * tsDiff;

			// Any overshoot is snapped to the end scale.
			if ((mIncrease && (mCurrentScale >= mEndScale)) || ((!mIncrease) && (mCurrentScale <= mEndScale))) {
				/* Finished if the end has been (probably over) reached */
				mCurrentScale = mEndScale;
				mScale = mCurrentScale;

				sendScaleChanged();

				calculateAndApplyTransformations();

				onPostRun();
			} else {
				if (mStop) {
					onPostRun();
				} else {
					mScale = mCurrentScale;

					sendScaleChanged();

					calculateAndApplyTransformations();

					if (mStop) {
						onPostRun();
					} else {
						post(this);
					}
				}
			}

		}

		public void stop() {
			mStop = true;
		}

		/**
		 * mScaleEnd triggers one final fold. In the zoom tool in portrait, listeners are also told
		 * which page the current scene is on.
		 */
		public void onPostRun() {

			mScaleEnd = true;
			mTouchIsScrollingOrZooming = false;
			mRunnableStarted = false;
			
			for (ZoomScrollViewListener inListenerObject : mListeners) {
				inListenerObject.onSettle("ZoomRunnable finished");
				if ((isInZoomTool()) && isInPortrait()) {
					inListenerObject
									.onVisiblePageChanged(mZoomScenesList
																		.get(mCurrentZoomScene)
																		.getPage() == Page.RIGHT);
				}
			}
			

			calculateAndApplyTransformations();
			sendDrawRegion();
		}
	}
}
