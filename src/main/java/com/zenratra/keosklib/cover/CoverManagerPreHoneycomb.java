/*
 * Runs the category cover screen on devices below API 11, showing categories as tabs in a
 * horizontal scroll strip driven by TabManager and running searches through the system search
 * dialog. Search intents arrive either at creation or, because the activity is launched
 * single-top, through onNewIntent, and both paths feed handleIntent, which hands the query and the
 * current cover items to coverSearch. The tab strip is hidden when it is emptied and shown again
 * when the first tab is added.
 */
package com.zenratra.keosklib.cover;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.tracking.TrackingManager;

/**
 * CoverManager for all Android devices with target API < 11
 *
 */
public class CoverManagerPreHoneycomb extends CoverManagerAbstract {

    /**
     * Hidden (GONE) while there are no tabs and made visible again by the first addTab.
     */
    private HorizontalScrollView mTabsScrollView;
    private LinearLayout mTabsContainer;
    /**
     * Stays null when the layout has no tabs_container, in which case addTab, removeAllTabs and
     * setSelectedTab do nothing.
     */
    private TabManager mTabManager;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //hier kommt ein Suchindtent wenn ich hier die Suche aufgerufen habe
        handleIntent(getIntent());

        mTabsScrollView = (HorizontalScrollView) findViewById(R.id.tabsScrollView);
        mTabsContainer = (LinearLayout)findViewById(R.id.tabs_container);

        if(mTabsContainer != null){
            mTabManager = new TabManager(mTabsContainer);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Storing the new intent makes later getIntent calls return this search intent rather than
        // the one that first started the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Other actions, such as a plain relaunch of the single-top activity, are ignored.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);

            coverSearch(query, mMagazineOverviewInterface.requestCoverItems());
        }
    }

    @Override
    public boolean onSearchRequested() {
        super.onSearchRequested();
        // Opens the search dialog with no initial query and no app data; returning true reports
        // that a search was started.
        startSearch(null, false, null, false);
        return true;
    }

    @Override
    protected void onSearchBegin(String textToSearch) {

    }

    @Override
    protected void createSearchMenuItem(Menu menu) {

    }

    @Override
    protected void addTab(View tabView, final int categorieId){

        if(mTabManager != null){
            // The first tab added after removeAllTabs reveals the strip again.
            if(mTabsScrollView.getVisibility() == View.GONE){
                mTabsScrollView.setVisibility(View.VISIBLE);
            }
            mTabManager.addTab(tabView, new TabManager.TabListener(){

                @Override
                public void onTabSelected(View tabView, int tabPosition) {
                    // Each selection records a category page event, then shows the category
                    // captured when this tab was added, at the tab's position.
                    TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_CATEGORIES, null, 0);
                    categorySelection(categorieId, tabPosition);
                }

                @Override
                public void onTabUnselected(View tabView, int tabPosition) {

                }

                @Override
                public void onTabReselected(View tabView, int tabPosition) {

                }
            });
        }
    }

    @Override
    protected void removeAllTabs() {
        if(mTabManager != null){
            mTabManager.removeAllTabs();
            // Hiding the strip here is what lets the next addTab detect that it has to be shown.
            mTabsScrollView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onInfoButtonTouched(){

    }

    @Override
    protected void onSearchButtonTouched(){
        onSearchRequested();
    }

    @Override
    protected void onTabsAdded() {

    }

    @Override
    protected void onReturnFromSearch() {
        // Reselects the stored category only while tabs are visible, so its content is shown again
        // after a search.
        if(mTabsScrollView.getVisibility() != View.GONE){
            mTabManager.reselectSelectedTab(mSelectedCategoryIndex);
        }
    }

    @Override
    protected void setSelectedTab(int index) {
        if(mTabManager != null){
            mTabManager.setSelectedTab(index);
        }
    }

    @Override
    protected void onHomeButtonTouched() {
        if(mTabsScrollView.getVisibility() != View.GONE){
            mTabManager.reselectSelectedTab(mSelectedCategoryIndex);
        }
    }

}
