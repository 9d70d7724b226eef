package com.zenratra.keosklib.viewer.pages;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout.LayoutParams;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazinePage;
import com.zenratra.keosklib.magazine.MagazinePageScene;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.viewer.MagazineContainerInterface;
import com.zenratra.keosklib.viewer.elements.MagazineElement;
import com.zenratra.keosklib.viewer.scrollview.ZoomScrollView;
import com.zenratra.keosklib.viewer.scrollview.ZoomScrollView.ZoomToolSceneMove;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomContentFrameLayout;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomSceneObject;

import java.util.ArrayList;
import java.util.List;

public class DoublePageFragment extends Fragment {

	//for memory management, don't load the presentation when it hasn't been called to load just yet
	private boolean mLoadRequested = false;
	/**
	 * Set when preload() arrives before the view exists; onStart() carries it out.
	 */
	private boolean mPreloadRequested = false;

	//the double page layout of the currently loaded magazine
	private DoublePageLayout mDoublePageLayout;

	//the content of the currently loaded magazine
	private MagazineContent mMagContent;
	
	// Zoom and scroll capable
	private ZoomScrollView mZoomScrollView;
	private ZoomContentFrameLayout mContainerFrameLayout;

	//track the current fragment position in the view pager
	private int mPosition;

	//listen to mZoomScrollView events
	private final ZoomScrollListener mZoomScrollListener;

	//hold the zoom scenes of the pages
	private ArrayList<ZoomSceneObject> mPageScenesList; 
	//boolean which page is visible (left or right)
	private boolean mIsRightPageVisible;
	
	/**
	 * Pages actually placed in this spread, 0 to 2; updateScale() relies on it.
	 */
	private int mNrOfPages = 0;
	
	private int mZoomToolVersionValue;
	private int mTextPageVersionsValue;
			
	//keep track whether this fragment is currently visible
	private boolean mIsFragmentVisible;
	
	public DoublePageFragment() {
		super();
		mZoomScrollListener= new ZoomScrollListener();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Every listener callback below casts getActivity() to this interface, so fail early
		// instead.
		if (!(getActivity() instanceof MagazineContainerInterface)) {
			throw new RuntimeException("Activity must implement the MagazineContainerInterface.");
		}

		// Take the position from the arguments, else from the saved state
		Bundle args = getArguments();
		// Arguments win over saved state; with neither, the position stays 0.
		if (args != null) {
			mPosition = args.getInt("position");
		} else if (savedInstanceState != null) {
			mPosition = savedInstanceState.getInt("position");
		}

		mIsFragmentVisible = false;
		mIsRightPageVisible = false;

		if (mPageScenesList == null){
			mPageScenesList = new ArrayList<ZoomSceneObject>();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mZoomScrollView == null) {
			initialize(mPosition,getActivity());
		}
		return mZoomScrollView;
	}

	@Override
	public void onDestroyView() {
		// unload() uses mZoomScrollView, so it has to run before the view is detached and nulled
		// here.
		unload();
		
		mZoomScrollView.removeListener(mZoomScrollListener);
		mDoublePageLayout = null;
		// Clearing the view makes onCreateView() build a fresh one the next time.
		mZoomScrollView=null;
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		Log.v("memory", "start view: " + mPosition);
		//perform a load/preload that was requested when the view was not available yet
		if (mPreloadRequested){
			mDoublePageLayout.preload();
			mZoomScrollView.setContentLayout(mContainerFrameLayout);
			mPreloadRequested = false;
		}

		if (mLoadRequested) {
			mDoublePageLayout.load();
			mLoadRequested = false;
		}

		super.onStart();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("position", mPosition);
		super.onSaveInstanceState(outState);
	}


	public void initialize(int position, Activity activity){
		mZoomScrollView = new ZoomScrollView(activity);
		
		if (mPageScenesList == null){
			mPageScenesList = new ArrayList<ZoomSceneObject>();
		}
		
		LayoutParams lp1 = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);

		mZoomScrollView.setLayoutParams(lp1);
		// transparent background
		mZoomScrollView.setBackgroundColor(Color.TRANSPARENT);

		// add holder that contains page content
		mContainerFrameLayout = new ZoomContentFrameLayout(activity);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mContainerFrameLayout.setLayoutParams(lp);

		// add double page layout
		mDoublePageLayout = new DoublePageLayout(activity);
		mContainerFrameLayout.addView(mDoublePageLayout);

		mPageScenesList.clear();

		mNrOfPages = 0;

		boolean hasLeftTextVersion = false;
		boolean hasRightTextVersion = false;

		boolean hasLeftZoomToolVersion = false;
		boolean hasRightZoomToolVersion = false;

		mMagContent = ((MagazineContainerInterface) activity).getMagazineContent();
		
		// Spread index to page index: spread 3 starts at page 6. When the magazine does not start
		// with two pages, both shift back one, so spread 0 has left -1 (empty) and right 0, the
		// single opening page.
		int leftPagePosition = position * 2;
		int rightPagePosition = leftPagePosition + 1;
		if (mMagContent != null) {
			
			if (!mMagContent.getSettings().startsWith2Pages()) {
				leftPagePosition--;
				rightPagePosition--;
			}

			//if the document has an uneven number of pages, then
			//set the invalid page numbers to -1, because they cannot be loaded
			if (rightPagePosition >= mMagContent.getPageCount()) {
				rightPagePosition = -1;
			}

			// left page:
			if (leftPagePosition > -1 && leftPagePosition < mMagContent.getPageList().size()) {

				// view the page
				MagazinePage page = mMagContent.getPageList().get(leftPagePosition);
				mDoublePageLayout.setLeftPage(page);

				// add its zoom scenes
				List<MagazinePageScene> scenes = page.getScenesList();
				if (scenes != null) {
					for(int i=0; i < scenes.size(); i++){
						MagazinePageScene scene = scenes.get(i);
						// The label counts scenes per page, e.g. the second of three scenes reads
						// "2/3".
						mPageScenesList.add(new ZoomSceneObject(page.getPageNumber(), scene,ZoomSceneObject.Page.LEFT, (i+1) + "/" + scenes.size()));
					}
					// Set whenever the page has a scene list, even an empty one.
					hasLeftZoomToolVersion = true;
				}
				
				if (page.showTexts()){
					hasLeftTextVersion = true;
				}
				
				mNrOfPages++;
			}
			
			// right page:
			if (rightPagePosition > -1 && rightPagePosition < mMagContent.getPageList().size()) {

				// view the page
				MagazinePage page = mMagContent.getPageList().get(rightPagePosition);
				mDoublePageLayout.setRightPage(page);

				List<MagazinePageScene> scenes = page.getScenesList();
				if (scenes != null) {
					for(int i=0; i < scenes.size(); i++){
						MagazinePageScene scene = scenes.get(i);
						mPageScenesList.add(new ZoomSceneObject(page.getPageNumber(), scene,ZoomSceneObject.Page.RIGHT, (i+1) + "/" + scenes.size()));
					}
					hasRightZoomToolVersion = true;
				}
				
				if (page.showTexts()){
					hasRightTextVersion = true;
				}
				
				mNrOfPages++;
			}

			// pass the page setup to the views
			mZoomScrollView.setStartsWith2Pages(mMagContent.getSettings().startsWith2Pages());
			mZoomScrollView.setZoomScenes(mPageScenesList);
			mDoublePageLayout.setUpPages();
			
			// Bit value: left page adds 2, right adds 1, so 0 = none, 1 = right only, 2 = left
			// only, 3 = both.
			mTextPageVersionsValue = 0;
			if (hasLeftTextVersion){
				mTextPageVersionsValue += 2;
			}
			if (hasRightTextVersion){
				mTextPageVersionsValue += 1;
			}
			
			mZoomToolVersionValue = 0;
			if (hasLeftZoomToolVersion){
				mZoomToolVersionValue += 2;
			}
			if (hasRightZoomToolVersion){
				mZoomToolVersionValue += 1;
			}

		}

		//is this the first/last page?
		if (mMagContent != null) {
			int nrOfDoublePages = 0;
			int totalPages = mMagContent.getPageCount();
			int startWith2Pages;
			if (mMagContent.getSettings().startsWith2Pages()){
				startWith2Pages = 1;
			} else {
				startWith2Pages = 0;
			}
			
			// Index of the last spread. 10 pages starting with 2 pages gives 10/2-1 = 4 (spreads
			// 0..4); 10 pages otherwise gives 5, the last spread holding page 9 alone; 9 pages
			// gives 4 either way.
			if (totalPages % 2 == 0) {
				nrOfDoublePages = totalPages / 2 - startWith2Pages;
			} else {
				nrOfDoublePages = (totalPages / 2);
			}
			
			// A spread that is neither first nor last does not set these flags, so the view keeps
			// its own values.
			if (position == 0 && position == nrOfDoublePages){
				mZoomScrollView.setIsFirstPage(true);
				mZoomScrollView.setIsLastPage(true);
			} else if (position == 0) {
				mZoomScrollView.setIsFirstPage(true);
				mZoomScrollView.setIsLastPage(false);
			} else if (position == nrOfDoublePages){
				mZoomScrollView.setIsFirstPage(false);
				mZoomScrollView.setIsLastPage(true);
			}

		}

		mZoomScrollView.addListener(mZoomScrollListener);
		
		updateScale(activity.getResources().getConfiguration());	

	}
	

	public int getZoomToolPagesIndicator() {
		return mZoomToolVersionValue;
	}

	public int getTextOnlyPagesIndicator() {
		return mTextPageVersionsValue;
	}
	
	
	//return the double page configuration, using a new layout when none exists yet
	public DoublePageLayout.DoublePageConfiguration getDoublePageConfiguration(){
		if (mDoublePageLayout != null){
			return mDoublePageLayout.getDoublePageConfiguration();
		}else{
			// Without a loaded layout, the configuration comes from a throwaway layout that is
			// never attached.
			DoublePageLayout doublePage = new DoublePageLayout(getActivity());
			return doublePage.getDoublePageConfiguration();
		}
	}
	
	public float getScale(){
		return mZoomScrollView.getScale();
	}
	
	public int getContentTopPadding(){
		return mZoomScrollView.getContentTopPadding();
	}
	public int getContentLeftPadding(){
		return mZoomScrollView.getContentLeftPadding();
	}
	


	public void configurationChanged(Configuration config) {
		mDoublePageLayout.configurationChanged(config);

		updateScale(config);

	}

	public void onConfigurationChangeOccured(boolean scrollToTop){
		if (mZoomScrollView!=null){
			mZoomScrollView.onConfigurationChangedOccured(scrollToTop);
		}
	}

	//ask this layout to load the pages
	public void load(){
		if (mDoublePageLayout != null){
			mDoublePageLayout.load();
		} else {
			mLoadRequested = true;
		}
	}

	//preload the pages
	public void preload(){

		if (mDoublePageLayout != null && mZoomScrollView != null){
			mDoublePageLayout.preload();
			mZoomScrollView.setContentLayout(mContainerFrameLayout);
		} else {
			mPreloadRequested = true;
		}
	}

	//unload the pages
	public void unload(){
		if (mDoublePageLayout != null){
			mDoublePageLayout.unload();
		}
		mZoomScrollView.setContentLayout(null);
	}

	public void setElementsVisible(boolean layoutVisible){
		mIsFragmentVisible = layoutVisible;

		if (mDoublePageLayout != null){
			mDoublePageLayout.setLayoutIsVisible(layoutVisible);
			
			//we're in portrait mode?
			if (Util.deviceIsInPortrait(getActivity()) && layoutVisible ){
				mDoublePageLayout.onPageChangedInPortrait(mIsRightPageVisible, false);
				((MagazineContainerInterface)getActivity()).getLoadProgressHandler().setRightPageVisible(mIsRightPageVisible);
				
			} else {
				mDoublePageLayout.setBothPagesVisible(layoutVisible);
			}	

		}
	}
	
	public boolean getElementsVisible(){
		return mIsFragmentVisible;
	}


	//set the initial scroll position
	public void setPageScrollValues(){

		int[] myLoc = new int[2];
		mZoomScrollView.getLocationOnScreen(myLoc);

		//if we're on left side, then go to the middle of this fragment
		if (myLoc[0] < 0 ){
			mZoomScrollView.updateScroll(mZoomScrollView.getMeasuredWidth()/2, 0.0F);
		}

	}

	public void scrollToRightPage(){
		mZoomScrollView.scrollToRightPage(true);
	}

	public void scrollToLeftPage(){
		// false selects the left page.
		mZoomScrollView.scrollToRightPage(false);
	}

	public void setRightPage(){
		// instead of the left page that a new view asks for until it is laid out
		mZoomScrollView.setShowLeftPage(false);
		mZoomScrollView.setShowRightPage(true);
	}

	public void setLeftPage(){
		mZoomScrollView.setShowLeftPage(true);
	}

	public void resetScale(){
		mZoomScrollView.rescale(false);
	}

	public void addElementOrContentBoxView(View view, int zOrder) {
		//add to FrameLayout on which zooming and scrolling occurs

		if (view.getParent() != null){
			ViewGroup parent = (ViewGroup) view.getParent();
			parent.removeView(view);
			parent.clearDisappearingChildren();
		}

		view.setTag(R.id.z_order, zOrder);
		
		mContainerFrameLayout.addView(view);

		//if an element needs to be below the DoublePageLayout, then put it below it.
		if (view instanceof MagazineElement){
			MagazineElement element = (MagazineElement) view;

			// Bringing the page layout to the front after the add leaves this element underneath
			// it.
			if (!element.isAboveMagazine()){
				mContainerFrameLayout.bringChildToFront(mDoublePageLayout);
			}
		}

	}

	public void closeZoomTool(boolean exitZoomTool){
		mZoomScrollView.closeZoomTool(exitZoomTool, true);
	}

	public boolean hasZoomScenes(){

		if ((mPageScenesList != null) && (mPageScenesList.size() > 0)){
			return true;
		} else {
			return false;
		}
	}

	public void openZoomTool(int actionBarHeight, ZoomToolSceneMove sceneMove){
		mZoomScrollView.openZoomTool(actionBarHeight, sceneMove);
	}

	public void zoomToNextZoomScene(){
		mZoomScrollView.zoomToNextZoomScene(ZoomToolSceneMove.MOVE_NEXT);
	}

	public void zoomToPreviousZoomScene(){
		mZoomScrollView.zoomToNextZoomScene(ZoomToolSceneMove.MOVE_PREVIOUS);
	}

	private void updateScale(Configuration config){

		// scale the magazine layout to fit the screen
		switch (config.orientation) {

		case Configuration.ORIENTATION_LANDSCAPE:
			mZoomScrollView.setInitialScale((byte) (ZoomScrollView.SCALE_FIT_WIDTH | ZoomScrollView.SCALE_CENTER));
			mZoomScrollView.rescale(true);
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			// In portrait a spread with two pages fits half the width, so one page fills the
			// screen; a single page fits the full width.
			if (mNrOfPages == 2){
				mZoomScrollView.setInitialScale((byte) (ZoomScrollView.SCALE_FIT_HALF_WIDTH | ZoomScrollView.SCALE_CENTER));
			}else{
				mZoomScrollView.setInitialScale((byte) (ZoomScrollView.SCALE_FIT_WIDTH | ZoomScrollView.SCALE_CENTER));
			}
			mZoomScrollView.rescale(true);
			break;
		default:
			break;
		}

		// Every rescale starts out showing the left page.
		mZoomScrollView.setShowLeftPage(true);
	}

	private class ZoomScrollListener implements ZoomScrollView.ZoomScrollViewListener {

		@Override
		public void onDominantPageChanged(boolean rightPageSelected) {
			//let the container know about the page that is selected
			((MagazineContainerInterface)getActivity()).onPageSideChanged(rightPageSelected);		

			((MagazineContainerInterface)getActivity()).getLoadProgressHandler().setRightPageVisible(rightPageSelected);
		}

		@Override
		public void onSettle(String message) {
		}

		@Override 
		public void onVisiblePageChanged(boolean rightPageSelected) {
			if (mIsFragmentVisible ){
				mDoublePageLayout.onPageChangedInPortrait(rightPageSelected, false);
			}
			// Recorded even while hidden, so setElementsVisible() can show the right side later.
			mIsRightPageVisible = rightPageSelected;
		}

		@Override
		public void scrollToPreviousPage() {
			//ask the container to change the page to the previous
			MagazineContainerInterface magContainerInterface = (MagazineContainerInterface)getActivity();
			magContainerInterface.scrollToPreviousPage();
		}

		@Override
		public void scrollToNextPage() {

			//ask the container to change the page to the next
			MagazineContainerInterface magContainerInterface = (MagazineContainerInterface)getActivity();
			magContainerInterface.scrollToNextPage();

		}

		@Override
		public void onSingleTapUp(ZoomScrollView caller) {

			//ask the container to handle the taps
			MagazineContainerInterface magContainerInterface = (MagazineContainerInterface)getActivity();
			magContainerInterface.onSingleTapUp(caller);

		}

		@Override
		public void onZoomToolEntered() {
			//ask the container to handle this
			MagazineContainerInterface magContainerInterface = (MagazineContainerInterface)getActivity();
			magContainerInterface.onZoomToolEntered();

		}

		@Override
		public void onZoomToolSceneChanged(String zoomToolSceneDisplay) {
			//ask our currently loaded MagazineContainerInterface to handle this
			MagazineContainerInterface magContainerInterface = (MagazineContainerInterface)getActivity();
			magContainerInterface.onZoomToolSceneChanged(zoomToolSceneDisplay);
		}

		@Override
		public void onZoomToolClosed(boolean exitZoomTool) {
			//ask our currently loaded MagazineContainerInterface to handle this
			MagazineContainerInterface magContainerInterface = (MagazineContainerInterface)getActivity();
			magContainerInterface.onZoomToolClosed(exitZoomTool);

		}

		@Override
		public void openZoomTool(ZoomToolSceneMove sceneMove) {
			//ask our currently loaded MagazineContainerInterface to handle this
			MagazineContainerInterface magContainerInterface = (MagazineContainerInterface)getActivity();
			magContainerInterface.openZoomTool(sceneMove);

		}

		@Override
		public boolean isInZoomTool() {
			MagazineContainerInterface magContainerInterface = (MagazineContainerInterface)getActivity();
			return magContainerInterface.isInZoomTool();
		}

	};


}
