/*
 * Wraps a content box's views in an animated container and plays its open and close transitions.
 * setAnimationType must run first: it looks up the AnimationProperties and inserts an
 * AnimationFrameLayoutContainer as the first child. After that, the add, remove and background
 * overrides send their work to that container instead of this layout. The start methods then
 * either hand a View Animation built by the properties to the framework, or, for zoom and
 * rotation, post a runnable that resizes the container frame by frame. That runnable shares
 * mCurrentRotationDegrees with dispatchDraw and reads mSavedChildLayoutParams, the unanimated
 * child layouts refreshed on every add.
 */
package com.zenratra.keosklib.viewer.contentbox.animation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.viewer.contentbox.animation.types.AnimationProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/** AnimationFrameLayout with open and close animation */
public class AnimationFrameLayout extends FrameLayout {
	
	/** Log tag */
	private static final String LOG_TAG = AnimationFrameLayout.class.getSimpleName();
	
	/** Animation properties */
	private AnimationProperties mAnimationProperties;
	
	/** Flag telling if an animation is currently playing */
	private boolean mAnimationInProgress;
	
	/** Current rotation degrees while animation is playing */
	private float mCurrentRotationDegrees = 0f;
	
	/** Child view container */
	private AnimationFrameLayoutContainer mContainerFrameLayout = null;

	/** Saved child view layout parameters */
	private ArrayList<FrameLayout.LayoutParams> mSavedChildLayoutParams;

	/** Constructor
	 * 
	 * @param context
	 */
	public AnimationFrameLayout(Context context) {
		super(context);
		// Each constructor ends here, so the saved-params list and the custom drawing order exist
		// however the view is created.
		intialize();
	}
	
	/** Constructor
	 * 
	 */
	public AnimationFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		intialize();
	}

	/** Constructor
	 * 
	 */
	public AnimationFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		intialize();
	}
	
	/** This sets the content box animation type and subtype
	 * 
	 * @param contentBoxTransition Content box transition type
	 * @param contentBoxTransitionDirection Content box transition direction
	 */
	@SuppressLint("NewApi")
	public void setAnimationType(MagazinePageObject.ContentBoxTransition contentBoxTransition, MagazinePageObject.ContentBoxTransitionDirection contentBoxTransitionDirection) {
		// Existing children are collected only on the first call, when no container exists; later
		// calls just replace the properties and keep the current container and its children.
		ArrayList<View> existingViews = new ArrayList<View>();
		
		// If there is no inner frame view put all existing views in container frame view
		if(mContainerFrameLayout == null) {
	        int childViewCount = getChildCount();
	        View aChildView;
	        for(int i = 0; i < childViewCount; i++) {
	        		// Get child view
		        aChildView = getChildAt(i);
		        existingViews.add(aChildView);
	        }
			
			// On the first call mAnimationProperties is still null, so this override falls through
			// to the superclass and detaches the children from this layout, letting them be
			// re-added below.
			removeAllViews();
		}

		// Get animation properties
		mAnimationProperties = AnimationProperties.getInstance(contentBoxTransition, contentBoxTransitionDirection);

		if(mContainerFrameLayout == null) {
			mContainerFrameLayout = new AnimationFrameLayoutContainer(getContext());
			LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
					LayoutParams.MATCH_PARENT);
			params.gravity = Gravity.TOP;

			mContainerFrameLayout.setLayoutParams(params);
			
			// Because the child is the container itself, the override adds it to this layout
			// directly.
			addView(mContainerFrameLayout);
			
			for(View aView:existingViews) {
				addView(aView);
			}
			
			// With properties set, the override paints the container transparent rather than this
			// layout.
			setBackgroundColor(Color.TRANSPARENT);
		}
	}
	
	/** This starts open animation */
	public void startOpenContentBoxAnimation() {
		// Without properties the finish hook still runs at once, so the in-progress flag and layer
		// type are reset even when nothing animates.
		if(mAnimationProperties != null) {
			startAnimation(true);
		}
		else {
			onAnimationFinished(true);
		}
	}
	
	/** This starts close animation */
	public void startCloseContentBoxAnimation() {
		if(mAnimationProperties != null) {
			startAnimation(false);
		}
		else {
			onAnimationFinished(false);
		}
	}
	
	@Override
	public void addView(View child, int width, int height) {
		// Routing rule shared by every addView overload: the container itself, and any view added
		// while no properties are set, go to this layout; everything else goes into the container.
		// The snapshot is refreshed after each add so the zoom runnable has an unanimated entry
		// for each container child.
		if(child == mContainerFrameLayout ||
				mAnimationProperties == null) {
			super.addView(child, width, height);
		}
		else {
			mContainerFrameLayout.addView(child, width, height);
		}
		saveChildLayoutParams();
	}
	
	@Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if(child == mContainerFrameLayout ||
				mAnimationProperties == null) {
			super.addView(child, index, params);
		}
		else {
			mContainerFrameLayout.addView(child, index, params);
		}
		saveChildLayoutParams();
	}

	@Override
	public void addView(View child, int index) {
		if(child == mContainerFrameLayout ||
				mAnimationProperties == null) {
			super.addView(child, index);
		}
		else {
			mContainerFrameLayout.addView(child, index);
		}
		saveChildLayoutParams();
	}
	
	@Override
    public void addView(View child, ViewGroup.LayoutParams params) {
		if(child == mContainerFrameLayout ||
				mAnimationProperties == null) {
			super.addView(child, params);
		}
		else {
			mContainerFrameLayout.addView(child, params);
		}
		saveChildLayoutParams();
	}
	
	@Override
	public void addView(View child) {
		if(child == mContainerFrameLayout ||
				mAnimationProperties == null) {
			super.addView(child);
		}
		else {
			// Unlike the other overloads, a child that already has a parent is silently not added
			// here, though the snapshot is still refreshed.
			if(child.getParent() == null) {
				mContainerFrameLayout.addView(child);
			}
		}
		saveChildLayoutParams();
	}
	
	@Override
	public void removeAllViews() {
		// Removal routes by properties only; once they are set, indexes and views refer to the
		// container's children, and the saved snapshot is not refreshed by any remove method.
		if(mAnimationProperties == null) {
			super.removeAllViews();
		}
		else {
			mContainerFrameLayout.removeAllViews();
		}
	}
	
	@Override
	public void removeAllViewsInLayout() {
		if(mAnimationProperties == null) {
			super.removeAllViewsInLayout();
		}
		else {
			mContainerFrameLayout.removeAllViewsInLayout();
		}
	}
	
	@Override
	public void removeView(View view) {
		if(mAnimationProperties == null) {
			super.removeView(view);
			// Also drops children still drawing a removal animation, so the removed view
			// disappears immediately.
			super.clearDisappearingChildren();
		}
		else {
			mContainerFrameLayout.removeView(view);
		}
	}
	
	@Override
	public void removeViewAt(int index) {
		if(mAnimationProperties == null) {
			super.removeViewAt(index);
		}
		else {
			mContainerFrameLayout.removeViewAt(index);
		}
	}
	
	@Override
	public void removeViewInLayout(View view) {
		if(mAnimationProperties == null) {
			super.removeViewInLayout(view);
		}
		else {
			mContainerFrameLayout.removeViewInLayout(view);
		}
	}
	
	@Override
	public void removeViews(int start, int count) {
		if(mAnimationProperties == null) {
			super.removeViews(start, count);
		}
		else {
			mContainerFrameLayout.removeViews(start, count);
		}
	}
	
	@Override
	public void removeViewsInLayout(int start, int count) {
		if(mAnimationProperties == null) {
			super.removeViewsInLayout(start, count);
		}
		else {
			mContainerFrameLayout.removeViewsInLayout(start, count);
		}
	}
	
	@Override
	public void setBackgroundColor(int color) {
		// Once properties exist, the background belongs to the container, so it moves and resizes
		// with the animated content.
		if(mAnimationProperties == null) {
			super.setBackgroundColor(color);
		}
		else {
			mContainerFrameLayout.setBackgroundColor(color);
		}
	}
	
	@Override
	public void setBackgroundResource(int resid) {
		if(mAnimationProperties == null) {
			super.setBackgroundResource(resid);
		}
		else {
			mContainerFrameLayout.setBackgroundResource(resid);
		}
	}
	
	/** This is called when an animation is finished 
	 * 
	 * @param doOpen True if it was an open animation
	 */
	protected void onAnimationFinished(boolean doOpen) {
		// Clears the flag that makes startAnimation ignore new requests; on Honeycomb and later it
		// also drops the software layer the zoom and rotation path sets.
		mAnimationInProgress = false;
    	if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_NONE, null);
    	}
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Rotates this layout's drawing of its children around its measured centre by the current
		// angle, truncated to whole degrees (12.7 is drawn as 12). The angle becomes nonzero only
		// during a rotation transition; save and restore keep it from leaking into later drawing.
		if(mAnimationProperties != null) {
			canvas.save();
			canvas.rotate((int) mCurrentRotationDegrees, (int) (getMeasuredWidth() / 2.0),  (int) (getMeasuredHeight() / 2.0));
		}
		super.dispatchDraw(canvas);
		if(mAnimationProperties != null) {
			canvas.restore();
		}
	}
	
	/** @return Parent view height */
	protected int getParentHeight() {
		// Needs the view to be attached to a View parent; the size is that parent's laid-out size,
		// which is 0 before its first layout.
		return ((View) getParent()).getHeight();
	}
	
	/** @return Parent view width */
	protected int getParentWidth() {
		return ((View) getParent()).getWidth();
	}

	/** @return Offset (origin) X coordinate of the content */
	protected int getContentOffsetX() {
		// Assumes this view carries FrameLayout layout params; the box's origin is taken from its
		// left and top margins in the parent.
		LayoutParams layoutParams 
			= 	(LayoutParams) 
				getLayoutParams();
		
		return layoutParams.leftMargin;
	}

	/** @return Offset (origin) Y coordinate of the content */
	protected int getContentOffsetY() {
		LayoutParams layoutParams 
			= 	(LayoutParams) 
				getLayoutParams();
		
		return layoutParams.topMargin;
	}
	
	/** @return ContentBox width */
	protected int getContentBoxWidth() {
		LayoutParams layoutParams 
			= 	(LayoutParams) 
				getLayoutParams();
		
		// This is the requested width, which can be MATCH_PARENT or WRAP_CONTENT (negative
		// constants) rather than pixels; the same holds for the height below.
		return layoutParams.width;
	}
	
	/** @return ContentBox height */
	protected int getContentBoxHeight() {
		LayoutParams layoutParams 
			= 	(LayoutParams) 
				getLayoutParams();
		
		return layoutParams.height;
	}
	
	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// Children are ranked by the Integer tag stored under R.id.z_order, lower values drawn
		// first, and the sort is redone for each draw position i. Example: A tagged 2 and B tagged
		// 1 sort to [B, A], so position 0 returns B's index 1 and position 1 returns A's index 0,
		// drawing A over B.
		ArrayList<View> variableViews = new ArrayList<View>(childCount);
		for(int x = 0; x < childCount; x++) {
			variableViews.add(getChildAt(x));
		}
		// sort variable views
		Collections.sort(variableViews, new Comparator<View>() {
			@Override
			public int compare(View lhs, View rhs) {
				Object lhsZIndexObject = lhs.getTag(R.id.z_order);
				Object rhsZIndexObject = rhs.getTag(R.id.z_order);
				// A child without the tag compares equal to any other child, so it is not moved by
				// this comparison.
				if(lhsZIndexObject == null || rhsZIndexObject == null) {
					return 0;
				}
				Integer lhsZIndex = (Integer) lhsZIndexObject;
				Integer rhsZIndex = (Integer) rhsZIndexObject;
				int result;
				
				if(lhsZIndex < rhsZIndex) {
					result = -1;
				}
				else if(lhsZIndex > rhsZIndex) {
					result = 1;
				}
				else {
					result = 0;
				}
				
				return result;
			}
			
		});
		// Maps draw position i back to the child's real index, which is what ViewGroup expects
		// from this method.
		int viewIndex = indexOfChild(variableViews.get(i));

		return viewIndex;
	}

	/** Start animation 
	 * 
	 * @param doOpen True if it's an open animation
	 */
	@SuppressLint("NewApi")
	private void startAnimation(boolean doOpen) {
  		// A request made while another animation runs is ignored, so open and close never overlap;
  		// the flag is set only when something is actually started.
  		if(mAnimationProperties != null &&
  				!mAnimationInProgress) {
   			Animation animation;
   			
   			// Runnable for the zoom and rotation animations
   			Runnable runnable = null;
   			
   			switch(mAnimationProperties.getType()) {
	   			case show:
					// The four View-animation types share this path: the properties build an
					// Animation from the box offset and size and the parent size, and its end
					// callback clears the in-progress state.
					animation = mAnimationProperties.getAnimation(
							doOpen, 
							getContentOffsetX(), 
							getContentOffsetY(), 
							getContentBoxWidth(), 
							getContentBoxHeight(), 
							getParentWidth(), 
							getParentHeight());
					animation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation arg0) {}
						@Override
						public void onAnimationRepeat(Animation arg0) {}
						@Override
						public void onAnimationEnd(Animation arg0) {
							onAnimationFinished(doOpen);
						}
	   					
	   				});
   					mAnimationInProgress = true;
	   				startAnimation(animation);
	   				break;
	   			case slide:
					animation = mAnimationProperties.getAnimation(
							doOpen, 
							getContentOffsetX(), 
							getContentOffsetY(), 
							getContentBoxWidth(), 
							getContentBoxHeight(), 
							getParentWidth(), 
							getParentHeight());
					animation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation arg0) {}
						@Override
						public void onAnimationRepeat(Animation arg0) {}
						@Override
						public void onAnimationEnd(Animation arg0) {
							onAnimationFinished(doOpen);
						}
	   					
	   				});
   					mAnimationInProgress = true;
	   				startAnimation(animation);
	   				break;
	   			case move:
					animation = mAnimationProperties.getAnimation(
							doOpen, 
							getContentOffsetX(), 
							getContentOffsetY(), 
							getContentBoxWidth(), 
							getContentBoxHeight(), 
							getParentWidth(), 
							getParentHeight());
					animation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation arg0) {}
						@Override
						public void onAnimationRepeat(Animation arg0) {}
						@Override
						public void onAnimationEnd(Animation arg0) {
							onAnimationFinished(doOpen);
						}
	   					
	   				});
   					mAnimationInProgress = true;
	   				startAnimation(animation);
	   				break;
	   			case fade:
					animation = mAnimationProperties.getAnimation(
							doOpen, 
							getContentOffsetX(), 
							getContentOffsetY(), 
							getContentBoxWidth(), 
							getContentBoxHeight(), 
							getParentWidth(), 
							getParentHeight());
					animation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation arg0) {}
						@Override
						public void onAnimationRepeat(Animation arg0) {}
						@Override
						public void onAnimationEnd(Animation arg0) {
							onAnimationFinished(doOpen);
						}
	   					
	   				});
   					mAnimationInProgress = true;
	   				startAnimation(animation);
	   				break;
	   			case zoom:
	   			case rotation:
	   		    	// Zoom and rotation resize the container instead; on Honeycomb and later this
	   		    	// layout draws in a software layer until onAnimationFinished resets it.
	   		    	if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
	   		            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	   		    	}
					// The closed size is 0 by 0, so an open grows the container from nothing to
					// the box size and a close shrinks it back to nothing.
					runnable = new ContentBoxZoomAndRotationAnimation(
							doOpen, 
							0, 
							0, 
							getContentBoxWidth(), 
							getContentBoxHeight());
	   				break;
   			}
			
			// Types with no case above leave runnable null, and nothing is started. Posting queues
			// the first frame on the UI thread, and each frame reposts itself until it is done.
			if(runnable != null) {
				mAnimationInProgress = true;
				AnimationFrameLayout.this.post(runnable);
			}
  		}
	}

	/** This iterates over all child views and saves the layout parameters */
	private void saveChildLayoutParams() {
		// Does nothing until setAnimationType has created the container. Copies are made field by
		// field because run rewrites the children's live params every frame; the snapshot keeps
		// the original size, margins and gravity, index-aligned with the container's children.
		if(mContainerFrameLayout != null) {
			mSavedChildLayoutParams.clear();
			
			View aChildView;
			LayoutParams layoutParams;
			LayoutParams copiedLayoutParams;
	        int childViewCount = mContainerFrameLayout.getChildCount();
			
			for(int i = 0; i < childViewCount; i++) {
				aChildView = mContainerFrameLayout.getChildAt(i);
				layoutParams = (LayoutParams) aChildView.getLayoutParams();
				copiedLayoutParams = new LayoutParams(layoutParams.width, layoutParams.height);
				copiedLayoutParams.leftMargin = layoutParams.leftMargin;
				copiedLayoutParams.topMargin = layoutParams.topMargin;
				copiedLayoutParams.rightMargin = layoutParams.rightMargin;
				copiedLayoutParams.bottomMargin = layoutParams.bottomMargin;
				copiedLayoutParams.gravity = layoutParams.gravity;
				mSavedChildLayoutParams.add(copiedLayoutParams);
			}
		}
	}
	
	/** This initializes the animation frame layout */
	@SuppressLint("NewApi")
	private void intialize() {
		// Must exist before the first add once a container is present, since saveChildLayoutParams
		// clears and fills it.
		mSavedChildLayoutParams = new ArrayList<LayoutParams>();
		
		// Makes the framework consult getChildDrawingOrder, which orders children by their z_order
		// tags.
		setChildrenDrawingOrderEnabled(true);
	}
	
	/** This takes care of zoom animation (incl. rotation) */
	private class ContentBoxZoomAndRotationAnimation implements Runnable {
		private boolean mStop;
		
		private boolean mDoOpenAnimation;
		
		private double mDuration;
		
		private int mFromWidth;
		private int mToWidth;
		private int mFromHeight;
		private int mToHeight;
		private double mCurrentWidth;
		private double mCurrentHeight;
		private boolean mIncrease;
		
		private double mWidthStepPerMillisecond;
		private double mHeightStepPerMillisecond;
		
		private double mDegreeStepPerMillisecond;
		private boolean mDegreesIncrease;
		
		private double mPrevTimestamp = 0;
		
		/** Constructor
		 * 
		 * @param doOpenAnimation True if it's an open animation
		 * @param closedWidth Width of the closed content box
		 * @param closedHeight Height of the closed content box
		 * @param width Width of the opened content box
		 * @param height Height of the opened content box
		 */
		public ContentBoxZoomAndRotationAnimation(boolean doOpenAnimation, int closedWidth, int closedHeight,
				int width, int height) {
			mDoOpenAnimation = doOpenAnimation;
			
			mDuration = mAnimationProperties.getDuration();
			int tempWidth;
			int tempHeight;
			
			mStop = false;
			
			// A close animation runs from the opened to the closed size
			if(!mDoOpenAnimation) {
				tempWidth = width;
				width = closedWidth;
				closedWidth = tempWidth;
				tempHeight = height;
				height = closedHeight;
				closedHeight = tempHeight;
			}
			
			// After the possible swap, From is the start size and To is the end size; closing a
			// 400 by 300 box runs from 400x300 to 0x0.
			mFromWidth = closedWidth;
			mFromHeight = closedHeight;
			mToWidth = width;
			mToHeight = height;

			mCurrentWidth = closedWidth;
			mCurrentHeight = closedHeight;
			// The direction is taken from width alone and is also used to clamp height in run.
			if(mCurrentWidth < width) {
				mIncrease = true;
			}
			else {
				mIncrease = false;
			}

			// The start size is written into the container's params without setLayoutParams; the
			// first run call applies it.
			LayoutParams layoutParams = (LayoutParams) mContainerFrameLayout.getLayoutParams();
			layoutParams.width = (int) mCurrentWidth;
			layoutParams.height = (int) mCurrentHeight;
			
			// Rates are per millisecond, for example 400 px over 500 ms gives 0.8 px/ms. With
			// duration 0 they stay 0, and run jumps straight to the end values.
			if(mDuration != 0) {
				mWidthStepPerMillisecond = (mToWidth - mCurrentWidth) / mDuration;
				mHeightStepPerMillisecond = (mToHeight - mCurrentHeight) / mDuration;
			}

			// Set current rotation degrees to start rotation
			mCurrentRotationDegrees = 0;
			// mCurrentRotationDegrees was reset to 0 above, so a zoom draws unrotated and only the
			// rotation type turns.
			mDegreeStepPerMillisecond = 0;
			if(mAnimationProperties.getType() == MagazinePageObject.ContentBoxTransition.rotation) {
				if(mDoOpenAnimation) {
					mCurrentRotationDegrees = mAnimationProperties.getOpenStartDegrees();
				}
				else {
					mCurrentRotationDegrees = mAnimationProperties.getCloseStartDegrees();
				}
				
				// The container gets the opposite angle, so its children are counter-rotated
				// against the rotation that dispatchDraw applies to this layout.
				mContainerFrameLayout.setChildViewsRotation(
						-mCurrentRotationDegrees);
				if(mDuration != 0) {
					if(mDoOpenAnimation) {
						// Example: an open from 360 to 0 degrees over 500 ms gives -0.72 degrees
						// per ms, and mDegreesIncrease becomes false.
						mDegreeStepPerMillisecond = 
								(mAnimationProperties.getOpenEndDegrees()
										- mAnimationProperties.getOpenStartDegrees()) 
									/ mDuration;
					}
					else {
						mDegreeStepPerMillisecond = 
								(mAnimationProperties.getCloseEndDegrees()
										- mAnimationProperties.getCloseStartDegrees()) 
									/ mDuration;
					}
				}
				
				if(mDoOpenAnimation) {
					mDegreesIncrease = mAnimationProperties.getOpenStartDegrees() < mAnimationProperties.getOpenEndDegrees();
				}
				else {
					mDegreesIncrease = mAnimationProperties.getCloseStartDegrees() < mAnimationProperties.getCloseEndDegrees();
				}
			}
			
			invalidate();
		}
		
		@Override
		public void run() {
			if(!mStop) {
				// Check if there was time passed since the start or the last animation frame
				double currentTimestamp = new Date().getTime();
				double millisecondsPassed = 0;
				if(mPrevTimestamp == 0) {
					mPrevTimestamp = currentTimestamp;
				}
				else {
					millisecondsPassed = currentTimestamp - mPrevTimestamp;
					mPrevTimestamp = currentTimestamp;
				}
				
				// Since we have some time passed we calculate the current values
				// for width, height and rotation angle
				if(mDuration != 0) {
					// Values advance by the elapsed time, not a fixed step, so the speed does not
					// depend on how often frames run.
					mCurrentWidth += mWidthStepPerMillisecond * millisecondsPassed;
					mCurrentHeight += mHeightStepPerMillisecond * millisecondsPassed;
					
					// Get current rotation degrees
					mCurrentRotationDegrees += mDegreeStepPerMillisecond * millisecondsPassed;
				}
				// If this animation has no duration just take the end values
				else {
					mCurrentWidth = mToWidth;
					mCurrentHeight = mToHeight;
					
					if(mDoOpenAnimation) {
						mCurrentRotationDegrees = mAnimationProperties.getOpenEndDegrees();
					}
					else {
						mCurrentRotationDegrees = mAnimationProperties.getCloseEndDegrees();
					}
				}

				// Check if current values have gone past the end values
				if((mIncrease && (mCurrentWidth > mToWidth))
						|| (!mIncrease && (mCurrentWidth < mToWidth))) {
					mCurrentWidth = mToWidth;
				}
				if((mIncrease && (mCurrentHeight > mToHeight))
						|| (!mIncrease && (mCurrentHeight < mToHeight))) {
					mCurrentHeight = mToHeight;
				}
				// The angle is clamped the same way against the end angle of the current
				// direction.
				if(mDoOpenAnimation) {
					if((mDegreesIncrease && (mCurrentRotationDegrees > mAnimationProperties.getOpenEndDegrees()))
							|| (!mDegreesIncrease && (mCurrentRotationDegrees < mAnimationProperties.getOpenEndDegrees()))) {
						mCurrentRotationDegrees = mAnimationProperties.getOpenEndDegrees();
					}
				}
				else {
					if((mDegreesIncrease && (mCurrentRotationDegrees > mAnimationProperties.getCloseEndDegrees()))
							|| (!mDegreesIncrease && (mCurrentRotationDegrees < mAnimationProperties.getCloseEndDegrees()))) {
						mCurrentRotationDegrees = mAnimationProperties.getCloseEndDegrees();
					}
				}
				mContainerFrameLayout.setChildViewsRotation(
						-mCurrentRotationDegrees);

				// Update parent layout params
				LayoutParams parentLayoutParams = 
						(LayoutParams) mContainerFrameLayout.getLayoutParams();
				parentLayoutParams.width = (int) mCurrentWidth;
				parentLayoutParams.height = (int) mCurrentHeight;
				// The properties may adjust the container's params from the current progress; the
				// returned params are applied to the container.
				parentLayoutParams = mAnimationProperties.updateParentLayoutParams(
						parentLayoutParams, 
						mFromWidth, 
						mToWidth, 
						mCurrentWidth, 
						mFromHeight, 
						mToHeight, 
						mCurrentHeight,
						mDoOpenAnimation);
				mContainerFrameLayout.setLayoutParams(parentLayoutParams);

				// iterate over child view and update layout parmas
				View childView;
				LayoutParams childLayoutParams;
				int childViewCount = mContainerFrameLayout.getChildCount();
				for(int i = 0; i < childViewCount; i++) {
					childView = mContainerFrameLayout.getChildAt(i);
					childLayoutParams = (LayoutParams) childView.getLayoutParams();
					// Each child is recomputed from its saved unanimated params and the
					// container's new params. If the snapshot has fewer entries than there are
					// children, the exception is swallowed and that child keeps its current
					// params.
					try {
						childLayoutParams = mAnimationProperties.updateChildLayoutParams(
								childLayoutParams, 
								parentLayoutParams, 
								mSavedChildLayoutParams.get(i));
					}
					catch(IndexOutOfBoundsException e) {
						
					}
					childView.setLayoutParams(childLayoutParams);
				}
				
				invalidate();
				
				// If all widths and heights have been reached we are done here otherwise
				// recall this method to update values
				if((mCurrentWidth == mToWidth) && (mCurrentHeight == mToHeight)) {
					mCurrentRotationDegrees = 0;
					mContainerFrameLayout.setChildViewsRotation(
							0);
					invalidate();

					onAnimationFinished(mDoOpenAnimation);
				}
				else {
					// Reposting the same runnable keeps its timestamp and current values for the
					// next frame.
					AnimationFrameLayout.this.post(this);
				}
			}
		}
	}
}
