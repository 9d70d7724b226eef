/*
 * Drives the action bar of the cover manager, switching between tab navigation for categories and
 * standard navigation with a title while search results are shown. Each category tab's custom view
 * carries a tag that its touch listener sets, and the tab listener reads that tag to decide
 * whether a selection came from a finger. The search view is bound when the options menu is built
 * and is collapsed and cleared again after a query, after leaving search and on the info button.
 */
package com.zenratra.keosklib.cover;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.AppConfig;

/**
 * Covermanager for android versions >= 3.0
 * 
 */
@SuppressLint("NewApi")
public class CoverManagerActionBar extends CoverManagerAbstract
{
    private ActionBar mActionBar;
    private SearchView mSearchView;
    private MenuItem mSearchItem;
    
	private static final String TAB_TOUCHED     = "Touched";
    private static final String TAB_NOT_TOUCHED = "NotTouched";


    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Every other method uses mActionBar, so onCreate must run before them.
        mActionBar = getActionBar();
    }

  
    /**
     * Branded apps stay in standard navigation, and other apps get their category tabs back.
     */
    @Override
    protected void onReturnFromSearch() 
    {
        if(AppConfig.getInstance().isBrandedApp())
        {
        	mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);			        	
        }
        else 
        {
        	mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        }
        mActionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        
        hideSearchView();
    }


	@Override
	protected void onHomeButtonTouched() 
	{
	}
	
	
    @Override
    protected void  onSearchBegin(String textToSearch)
    {
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        // The single-argument call replaces all display options with only DISPLAY_SHOW_HOME. The
        // masked call on the next line then turns the title on as well.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME);
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE);
        mActionBar.setDisplayHomeAsUpEnabled(true);	        
        mActionBar.setTitle("Search results for '" + textToSearch + "'");
    }
  
    @Override
    protected void addTab(View categoryTabView, final int categorieId)
    {
        ActionBar.Tab newTab = mActionBar.newTab();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        categoryTabView.setLayoutParams(params);
        newTab.setCustomView(categoryTabView);

        // Returns false, so the touch still reaches the tab's normal handling and the tab can be
        // selected.
        categoryTabView.setOnTouchListener(new View.OnTouchListener()
        {

    	    /**
             * This method will be called when the user touchs the screen on the tab.
             */
			@Override
			public boolean onTouch(View v, MotionEvent event)
            {				
                // Every tab is reset to not touched before any check, so at most one tab is marked
                // touched afterwards.
                final int tabCount = mActionBar.getTabCount();
                for (int i = 0; i < tabCount; i++)
                {
                    ActionBar.Tab auxTab = mActionBar.getTabAt(i);
                    auxTab.getCustomView().setTag(R.id.tab_selection_tag, TAB_NOT_TOUCHED);
                }
            
                // Only ACTION_DOWN marks a tab as touched, so move and up events leave every tab
                // unmarked.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    v.setTag(R.id.tab_selection_tag, TAB_TOUCHED);
                }
                return false;
            }   
        });

        newTab.setTabListener(new ActionBar.TabListener() 
	    {
	    	
			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) 
			{}
		    /**
		     * This method will be called when a tab is selected.
		     */
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
			{
			    final View customView = tab.getCustomView();
			    String touched = (String) customView.getTag(R.id.tab_selection_tag);
		   
			    // Selections without a preceding ACTION_DOWN on this tab are ignored, for example
			    // one made by setSelectedNavigationItem. They neither track an event nor change
			    // the category.
			    if (TAB_TOUCHED.equals(touched))
			    {
                    TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_CATEGORIES, null, 0L);
			        categorySelection(categorieId, tab.getPosition());
				}
		    }   

			
			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) 
			{}
        });    
            
        mActionBar.addTab(newTab);  
    }
    
    
    @Override
    protected void removeAllTabs()
    {
        mActionBar.removeAllTabs();
        // With no tabs left, the bar goes back to standard navigation with the home icon shown and
        // the title hidden.
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME);
		mActionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);

    }
    
    
    @Override
	protected void onTabsAdded()
	{
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	}
        
    
    @Override
	protected void setSelectedTab(int selectedTabPosition)
	{
        mActionBar.setSelectedNavigationItem(selectedTabPosition);
        
        // Dispatch a synthetic touch event to the custom view of the selected tab
		final long downTime = 100;
		// The ACTION_UP reaches the tab's touch listener, which resets every tab to not touched.
		// It runs after the selection call, so that selection still saw the previous tags.
		MotionEvent fakeTouchEvent = MotionEvent.obtain(downTime, 0L, MotionEvent.ACTION_UP, 0.0f, 0.0f, 0);
		mActionBar.getSelectedTab().getCustomView().dispatchTouchEvent(fakeTouchEvent);
	}
    
    @Override
    protected void createSearchMenuItem(Menu menu)
	{ 
		// The menu must contain R.id.menu_search. hideSearchView needs mSearchItem and mSearchView
		// set here first.
		mSearchItem = menu.findItem(R.id.menu_search);	
		mSearchView = (android.widget.SearchView) mSearchItem.getActionView();
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() 
		{			
			@Override
			public boolean onQueryTextSubmit(String query) 
			{
				// Searches the cover items the overview interface supplies and then closes the
				// search view.
				coverSearch(query, mMagazineOverviewInterface.requestCoverItems());
				hideSearchView();

				return true;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) 
			{
				return false;
			}
		});
	}


	@Override
	protected void onSearchButtonTouched() 
	{
	}


	@Override
	protected void onInfoButtonTouched() 
	{
		hideSearchView();
	}
	
	
	/**
	 * Hides the search view.
	 */
	private void hideSearchView()
	{
		// On API 14 and above the action view is collapsed and the menu is rebuilt, while older
		// versions only drop focus. Both paths clear the query.
		if (Build.VERSION.SDK_INT >= 14) {
			mSearchItem.collapseActionView();

			// For standard android, invalidateOptionsMenu must be called in
			// order to update the action bar correctly
			mSearchView.setQuery("", false);
			invalidateOptionsMenu();
		} else {

			// On pre-4.0 android, clear the focus of the search view
			mSearchView.clearFocus();
			mSearchView.setQuery("", false);
		}
	}
}
