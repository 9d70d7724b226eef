/*
 * A page view shown as a box over the magazine page, with children taken from its page object's
 * object list. open marks the box open and loads it while hidden. When onPageObjectsLoaded fires,
 * the box becomes visible and either plays or skips the open animation. onAnimationFinished(true)
 * then broadcasts "opened", opens child boxes flagged to start with their container and unblocks
 * rendering. close either animates or goes straight to onAnimationFinished(false), which unloads
 * the box, clears the open flag and broadcasts "closed".
 */
package com.zenratra.keosklib.viewer.contentbox;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazinePage;
import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.magazine.MagazineSettings;
import com.zenratra.keosklib.viewer.MagazineContainerInterface;
import com.zenratra.keosklib.viewer.pages.DoublePageLayout;
import com.zenratra.keosklib.viewer.pages.MagazinePageView;

public class MagazineContentBox extends MagazinePageView
{
	/**
	 * Set at the start of open and cleared only in onAnimationFinished(false), so isOpen still
	 * returns true while a close animation is running.
	 */
	private boolean						mIsOpen;
	/**
	 * Keeps open's animation choice until loading finishes, because onPageObjectsLoaded runs later
	 * and needs it.
	 */
	private boolean						mOpenAnimated = true;
	/**
	 * True for boxes offset by a page width and half a page height; only these are moved in
	 * updateOriginForConfiguration.
	 */
	private boolean						mOuterContentBox;
	
	private int mZOrder;
	
	/**
	 * Null unless the page object asks for a close button; every use checks for null.
	 */
	private ContentBoxCloseButton mCloseButton;
	
	//----------------------------------------------------------------------------------------------
	// Construction
	//----------------------------------------------------------------------------------------------
	public MagazineContentBox(final Context context, final MagazinePageObject pageObject, final boolean outerContentBox)
	{
		super(context, pageObject); 
		
		// An outer box moves right by one page width and down by half a page height. For example,
		// x 100 on a page 768 wide gives a left margin of 868.
		int left = (int) pageObject.getX();
		int top = (int) pageObject.getY();
		if (outerContentBox)
		{
			// The context must implement MagazineContainerInterface, otherwise this cast throws.
			MagazineContent content = ((MagazineContainerInterface) context).getMagazineContent();
			left += content.getSettings().getPageWidth();
			top += content.getSettings().getPageHeight()/2;
		}
		android.widget.FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) pageObject.getWidth(), (int) pageObject.getHeight());
		params.leftMargin = left;
		params.topMargin = top;
		params.gravity=Gravity.TOP;
		setLayoutParams(params);
		
		mIsOpen = false;
		mOuterContentBox = outerContentBox;
		
		MagazinePage page = new MagazinePage(0);
		page.setObjectList(pageObject.getObjectList());
		setPage(page);
		
		setAnimationType(pageObject.getTransition(), pageObject.getDirection());
		
		setOnTouchListener(new TouchListener());
                
                if (pageObject.getShowCloseButton()) {
                
                    MagazinePageObject close = new MagazinePageObject();
                    close.setRunItem("-1");
                    // The button is created here but is only added as a child on the first open.
                    mCloseButton = new ContentBoxCloseButton(getContext(), close, getObjectsContainer());
                    // The 15 by 15 button is pinned to the top-right corner: its left margin is
                    // the box width minus 15, so a box 200 wide gives 185.
                    FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(15, 15);
                    closeParams.gravity=Gravity.TOP;
                    closeParams.leftMargin=(int) (pageObject.getWidth() - 15);
                    closeParams.topMargin=0;
                    mCloseButton.setLayoutParams(closeParams);
                }
                
		
	}
	
	public int getZOrder() {
		return mZOrder;
	}
	
	public void setZOrder(int zOrder) {
		this.mZOrder = zOrder;
	}
	
	public boolean isOpen()
	{
		return mIsOpen;
	}
	
	@Override
	public void init(int pageSide, final MagazineSettings.AnimationType animationType) {
		super.init(pageSide, animationType);
		
		setBackgroundColor(getPageObject().getColorWithAlpha());
		
	}
	
	/**
	 * Returns false and does nothing if the box is already open.
	 */
	public boolean open(final boolean isAnimated)
	{
		boolean isOpened = false;
		if( !mIsOpen ){
			mIsOpen = true;
			mOpenAnimated = isAnimated;
			// The box stays invisible until onPageObjectsLoaded, so content that is still loading
			// is not shown before the open animation.
			setVisibility(View.INVISIBLE);
			// init runs again on every open, which also reapplies the background colour from the
			// page object.
			init(DoublePageLayout.NO_PAGE, MagazineSettings.AnimationType.NONE);
                        
                        if (mCloseButton != null) {
                            // The parent check stops repeated opens from adding the button twice.
                            if (mCloseButton.getParent() == null) addView(mCloseButton);
                            mCloseButton.preload();
                            mCloseButton.load();
                        
                        }
                        
			preload();
			load();
			setElementsVisible(true);
			isOpened = true;
		}
		
		return isOpened;
	}
	
	/**
	 * Returns true only if the box was open. A close without animation finishes synchronously
	 * through onAnimationFinished(false).
	 */
	public boolean close(final boolean isAnimated)
	{
		// Start closing
		boolean	isClosed = false;
		if (mIsOpen)
		{
			if( isAnimated ){
				startCloseContentBoxAnimation();
			}else{
				onAnimationFinished(false);
			}
			
			isClosed = true;
		}
		return isClosed;
	}
	
	//----------------------------------------------------------------------------------------------
	// Overrides
	//----------------------------------------------------------------------------------------------
	public void updateOriginForConfiguration(Configuration config, DoublePageLayout.DoublePageConfiguration configInfo)
	{
		// Only outer boxes move. They always drop by half a page height. They shift right by a
		// page width in landscape, and in portrait only for TWO_PAGES or LEFT_PAGE_ONLY. For
		// example, x 50 in portrait with any other layout keeps left at 50.
		if (mOuterContentBox)
		{
			int left = (int) getPageObject().getX();
			int top = (int) getPageObject().getY();
			
			android.widget.FrameLayout.LayoutParams params;
			MagazineContent content = ((MagazineContainerInterface) getContext()).getMagazineContent();
			top += content.getSettings().getPageHeight()/2;
			
			switch (config.orientation)
			{
			case Configuration.ORIENTATION_LANDSCAPE:
				left += content.getSettings().getPageWidth();
				break;
				
			case Configuration.ORIENTATION_PORTRAIT:
				switch (configInfo) 
				{
				case LEFT_PAGE_ONLY:
				case TWO_PAGES:
					left += content.getSettings().getPageWidth();
					break;
					
				default:
					break;
				}
				break;
				
			default:
				break;
			}
			
			// The existing params object is edited and set again so that the new margins cause a
			// new layout.
			params = (FrameLayout.LayoutParams) getLayoutParams();
			params.leftMargin = left;
			params.topMargin = top;
			setLayoutParams(params);
		}
	}
	
	@Override
	public void onPageObjectsLoaded()
	{
		// Ignored while the box is closed, so a load callback that arrives after close does not
		// show it.
		if (mIsOpen)
		{
			setVisibility(View.VISIBLE);
			if( mOpenAnimated ){
				startOpenContentBoxAnimation();
			}else{
				onAnimationFinished(true);
			}
		}
	}
	
	@Override
	protected void onAnimationFinished(final boolean open)
	{
		super.onAnimationFinished(open);
		if( open ){			
			// Sent before the children are opened, so listeners hear about this box before its
			// children's open requests.
			ContentBoxDispatcher.contentBoxOpened(getContext(), getPageObject().getUniqueID());
			
			/*Start all child content boxes*/
			for (MagazineContentBox contentBox : getContentBoxes()) {
				MagazinePageObject obj = contentBox.getPageObject();
				if (contentBox.getPageObject().getStartWithContainer()){
					// false means no close-all broadcast is sent before each child opens.
					ContentBoxDispatcher.openContentBox(getContext(), obj.getUniqueID(), true, false);
				}
			}
			
			getObjectsContainer().unblockRendering();
		}else{
			setElementsVisible(false);
			unload();
                        
                        if (mCloseButton != null) mCloseButton.unload();
                        
			// Cleared before the closed broadcast, so a receiver that reacts to it can open the
			// box again.
			mIsOpen = false;
			ContentBoxDispatcher.contentBoxClosed(getContext(), getPageObject().getUniqueID());
		}
	}
	
	@Override
	protected boolean isContentBox(){
		return true;
	}
	
	@Override
	protected int getParentHeight()
	{
		// The parent size is the magazine page size from settings, not the size of the view that
		// holds this box.
		MagazineContainerInterface ci = (MagazineContainerInterface)getContext();
		return ci.getMagazineContent().getSettings().getPageHeight();
	}
	
	@Override
	protected int getParentWidth()
	{
		MagazineContainerInterface ci = (MagazineContainerInterface)getContext();
		return ci.getMagazineContent().getSettings().getPageWidth();
	}
	
	private class TouchListener implements View.OnTouchListener
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			switch( event.getAction() ){
				case MotionEvent.ACTION_DOWN:
					// Closes on touch-down only when the page object asks for it, and does so by
					// broadcast rather than by calling close directly.
					if( getPageObject().getCloseOnClick() ){
						ContentBoxDispatcher.closeContentBox(getContext(), getPageObject().getUniqueID(), true);
					}
					break;
			}
			
			// Always returns true, so every touch is consumed even when close-on-click is off.
			return true;
		}
	}
}
