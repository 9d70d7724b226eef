package com.zenratra.keosklib.cover;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

import com.zenratra.keosklib.cover.interfaces.MagazineOverviewDatasource;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.Log;

/**
 * The cover flow gallery
 * 
 */
@SuppressLint({ "NewApi", "NewApi" })
public class CoverFlowView extends Gallery {

	public static final String LEFT_FLING 	    = "left"; 
	public static final String RIGHT_FLING  	= "right";

    // One Camera is reused for every child; each use is bracketed by save() and restore(), so no
    // translation carries over to the next child.
    private final Camera mCamera = new Camera();
    private int mCenterPosition    = 0; // We start with index 0 in the middle
    private String mFlingDirection = null; // Used to detect scrolling to the left or right
    private int mOffset            = 0; // Number of magazines that should be hidden (i.e. not selectable by user)

    // Children are invalidated after each transformation on API level 16 and above
    private boolean mShouldInvalidate = false;
	
	private CoverItemList mCoverItemList;
	
	
	public CoverFlowView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);

		// On API level 16 and above, each child is invalidated after its transformation has been
		// computed.
		if (Build.VERSION.SDK_INT >= 16) 
        {
            mShouldInvalidate = true;
        }
        // Without these two flags the gallery never calls getChildStaticTransformation or
        // getChildDrawingOrder, and the covers would be drawn flat in plain order.
        setStaticTransformationsEnabled(true);
        setChildrenDrawingOrderEnabled(true);
        setCallbackDuringFling(false);
	}
	
	
	/**
	 * If no cover item is selected when the touch ends, the selection is moved away from the first or last position
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// When the touch ends on a view that carries no cover item at position 0 or at the last
		// position, the selection moves one step inward. Those two outer positions are therefore
		// never left selected after a touch.
		if (event.getAction() == MotionEvent.ACTION_UP && getSelectedCoverItem() == null)
		{
			if (getSelectedItemPosition() == 0)
			{
				setSelection(1, true);
			}
			else if (getSelectedItemPosition() == getAdapter().getCount() - 1)
			{
				setSelection(getAdapter().getCount() - 2, true);
			}
		}
		return super.onTouchEvent(event);
	}
	
	
	/**
	 * Override the fling class
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
	{
		 // Detect the flinging direction
         if (e1.getX() < e2.getX()) 
         {
             // A finger moving right (x grows from e1 to e2) is a RIGHT_FLING. Equal x counts as
             // LEFT_FLING.
             setFlingDirection(RIGHT_FLING);
         } 
         else 
         {
             setFlingDirection(LEFT_FLING);
        }
         
        Log.d("moreless","fling : " + velocityX); 

         // Ensure that the last cover item can NOT be scrolled out of the view
         if(getAdapter().getCount() > 14 && getSelectedItemPosition() != getAdapter().getCount() - 2 && mFlingDirection.equals(LEFT_FLING))
        {
        	getOnItemSelectedListener().onNothingSelected(null);
        	return super.onFling(e1, e2, velocityX, velocityY);
        }
         
        // Ensure that the second cover item can NOT be scrolled out of the view
        else if(getAdapter().getCount() > 15 && getSelectedItemPosition() != 1 && mFlingDirection.equals(RIGHT_FLING))
		{
        	getOnItemSelectedListener().onNothingSelected(null);
        	return super.onFling(e1, e2, velocityX, velocityY);
		}
        
        else if(getAdapter().getCount() <= 15 && mOffset == 0)
        {
        	getOnItemSelectedListener().onNothingSelected(null);
        	return super.onFling(e1, e2, velocityX, velocityY);
        }
        
        else if(getAdapter().getCount() <= 15 && mOffset != 0 && getSelectedItemPosition() != 1)
        {
        	getOnItemSelectedListener().onNothingSelected(null);
        	return super.onFling(e1, e2, velocityX, velocityY);
        }	
 
		
		// A fling matching no branch is dropped, and the gallery does not move.
		return false;
	}
	
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
	{
         // Ensure that the last cover item can NOT be scrolled out of the view
         if(getAdapter().getCount() == 16)
         {
        	 if(getSelectedItemPosition() != getAdapter().getCount()-2)
        	 {        	 
        		 return super.onScroll(e1, e2, distanceX, distanceY);
        	 }
        	 else if(getSelectedItemPosition() == getAdapter().getCount()-2 && e1.getX() < e2.getX())
        	 {
        		 return super.onScroll(e1, e2, distanceX, distanceY);
        	 }
          }
         
       // Ensure that the last cover item and second cover item can NOT be scrolled out of the view
         else if(getAdapter().getCount() == 17)
         {
        	 if(getSelectedItemPosition() != getAdapter().getCount()-2 && getSelectedItemPosition() != 1 )
        	 {        	 
        		 return super.onScroll(e1, e2, distanceX, distanceY);
        	 }
        	 else if(getSelectedItemPosition() == getAdapter().getCount()-2 && e1.getX() < e2.getX())
          	 {
        		 return super.onScroll(e1, e2, distanceX, distanceY);
        	 }
        	  else if(getSelectedItemPosition() == 1 && e1.getX() > e2.getX())
          	 {
          		 return super.onScroll(e1, e2, distanceX, distanceY);
          	 }
         }
         
        else 
        {
        	// For any other count, scrolling is limited only when an offset exists. The limit
        	// applies at position 1 against rightward or zero movement.
        	if(mOffset == 0)
        	{
        		return super.onScroll(e1, e2, distanceX, distanceY);
        	}
        	else if (getSelectedItemPosition() != 1) 
        	{
        		return super.onScroll(e1, e2, distanceX, distanceY);
        	}
        	else if(getSelectedItemPosition() == 1 && e1.getX() > e2.getX())
        	{
        		 return super.onScroll(e1, e2, distanceX, distanceY);
        	}
        }
         
         // Returning false drops this scroll step, so the selection stays at the limit.
         return false;
	}
	
	/**
	 * Can be used to determine from which direction the user has initiated the last fling.
	 * 
	 * @return The flinging direction (can be RIGHT_FLING for scrolling from the left to the right 
	 * (i.e. scrolling back) or LEFT_FLING to scroll forward or NULL if no fling event has yet occurred).  
	 */
	public String getFlingDirection()
	{
		return mFlingDirection;
	}
	
	
	/**
	 * @param flingDirection The direction of the last fling (LEFT_FLING or RIGHT_FLING)
	 */
	private void setFlingDirection(String flingDirection) 
	{
		mFlingDirection = flingDirection;
	}
	
	
	/**
	 * Caches the cover item list and updates the adapter to display the newly set list of cover items. If no 
	 * adapter exists as of yet, a new one will be created.
	 * 
	 * @param context The context
	 * @param coverItemList The cover item list
	 * @param magazineOverviewDatasource The datasource which also provides the cover offset
	 */
	public void setCoverItemList(Context context, CoverItemList coverItemList, MagazineOverviewDatasource magazineOverviewDatasource) 
	{
		mCoverItemList = coverItemList;
		// The cast requires any adapter already set on this view to be a GalleryAdapter.
		GalleryAdapter galleryAdapter = (GalleryAdapter) getAdapter();

		if (galleryAdapter == null)
		{
			galleryAdapter = new GalleryAdapter(context, magazineOverviewDatasource, coverItemList);
			setAdapter(galleryAdapter);
		} 
		else 
		{
			galleryAdapter.setCoverItemList(coverItemList);
			galleryAdapter.notifyDataSetChanged();
		}
		
		// The offset is read again on every call and only affects the fling and scroll limits.
		mOffset  = magazineOverviewDatasource.getMagazineCoverOffset();
	}


	/**
	 * Only a tap on the center cover performs an item click; all other taps are passed to the gallery.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) 
	{
		// Ignore all other view which are not on the view and with which the user can therefore not interact with
		int devidedCenterCover = CoverflowItemValues.getMagazineWidth(getContext()) / 2;
		// The tap must fall strictly inside a band one cover wide around the screen centre, and
		// above the bottom edge of the selected view. For example, a screen width of 1080 and a
		// magazine width of 400 give x between 340 and 740. A selected view must exist.
		int screenWidth        = Util.getScreenWidth(getContext());
		if(e.getX() > (screenWidth / 2) - devidedCenterCover && e.getX() < (screenWidth / 2) + devidedCenterCover  && e.getY() < getSelectedView().getY() + getSelectedView().getHeight())
		{
			performItemClick(getSelectedView(), getSelectedItemPosition(), 0);
		}
		else
		{
			super.onSingleTapUp(e);
		}
		// Always false, whether or not an item click was performed.
		return false;
	}
	

	public CoverItemList getCoverItemList() {
		return mCoverItemList;
	}
	
	public CoverItem getSelectedCoverItem()
	{
		CoverItem returnItem     = null;
		View coverItemView = getSelectedView();
		if(coverItemView != null)
		{			
			// Every child must be a CoverItemView, or this cast throws.
			returnItem = ((CoverItemView)coverItemView).getCoverItem();
		}
		
		return returnItem;
		
	}
	

    /**
     * Stops all cover image downloads of the gallery adapter, if one exists.
     */
	public void stopCoverImageDownloads()
	{
        GalleryAdapter galleryAdapter = (GalleryAdapter) getAdapter();
        if (galleryAdapter != null)
        	galleryAdapter.stopDownloads();
		
	}

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation transformation) {
        // - Determine center of gallery
        final int center  = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;

        // - Determine center of child
        final int childX      = child.getLeft();
        final int childWidth  = child.getWidth();
        final int childCenter = childX + childWidth / 2;

        // - Determine the distance between gallery center and child center relative to the child width
        final float zoomRate   = Math.abs((center - childCenter) / (childWidth / 0.5f));
        final float zoomAmount = (float) (zoomRate * 200.0);

        // - Push the child away from the viewer the further it is from the center
        transformation.clear();
        transformation.setTransformationType(Transformation.TYPE_MATRIX);
        Matrix matrix = transformation.getMatrix();
        mCamera.save();
        // The z translation grows with the distance from the centre, so side covers shrink. The x
        // shift equals the rate itself and is tiny.
        mCamera.translate(zoomRate, 0.0f, zoomAmount);
        mCamera.getMatrix(matrix);
        // The camera matrix is applied about the point (childWidth / 2, 1.25 * childWidth). For a
        // width of 200 that point is (100, 250). The pre- and post-translations must stay exact
        // inverses.
        matrix.preTranslate(-(childWidth / 2), -(childWidth / 0.8f));
        matrix.postTranslate((childWidth / 2), childWidth / 0.8f);
        mCamera.restore();

        if (mShouldInvalidate) {
            child.invalidate();
        }

        return true;
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // The centre child is computed once per drawing pass, at i == 0, and reused for the rest
        // of that pass.
        if (i == 0) {
            // - The 0th index is drawn first, so determine which view is in the center (i.e. closest to the center
            //   of the gallery)
            mCenterPosition = getCenter(childCount);
        }

        // - Switch the Z order of views so central view overlaps both left and right neighbors
        int pos = 0;
        // Each draw index maps to exactly one child, and the centre child comes last. For example,
        // with 5 children and centre 2, the draw order is children 0, 1, 4, 3, 2.
        if (i == mCenterPosition) {
            // The center view is drawn last (i.e. over all the other views)
            pos = childCount - 1;
        } else if (i > mCenterPosition) {
            // Positions after the center index are drawn in reverse order
            pos = mCenterPosition + (childCount - 1) - i;
        } else if (i < mCenterPosition) {
            // Positions before the center index are drawn
            // in naturally increasing order
            pos = i;
        }
        return pos;
    }

    private int getCenter(int childCount) {
        // With no children the result is 0. On a tie the lower index wins because the comparison
        // is strict.
        int centerDistance = Integer.MAX_VALUE;
        int tempPosition   = 0;

        // - Determine the children in the gallery that is closest to the center of the gallery
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            final int x          = child.getLeft();
            final int width      = child.getWidth();
            // Center point of image 'i'
            final int childCenter = (x + width / 2);
            // Center point of gallery
            final int galleryCenter = getWidth() / 2;
            
            final int distance    = Math.abs(childCenter - galleryCenter);

            // - Test for whether the current distance between view 'i' and the center of the gallery is closer than
            //   the previous settings
            if (distance < centerDistance) {
                centerDistance = distance;
                tempPosition   = i;
            }
        }

        return tempPosition;
    }
}
