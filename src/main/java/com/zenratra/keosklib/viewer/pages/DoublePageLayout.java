/*
 * Shows one or two magazine pages side by side inside a zoomable linear layout. Callers assign the
 * left and right pages, then call setUpPages. It builds a MagazinePageView for each assigned page,
 * ties both to one shared AnimationSynchronizer and lays them out for the current orientation.
 * Load, preload, unload and visibility calls are then forwarded to whichever page views exist. On
 * rotation, configurationChanged re-lays the views, hides their elements and restores visibility
 * 1000 ms later, showing only one side in portrait. The hosting Context must implement
 * MagazineContainerInterface, which supplies page settings and the load-progress handler.
 */
package com.zenratra.keosklib.viewer.pages;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.LinearLayout;

import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazinePage;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.viewer.MagazineContainerInterface;
import com.zenratra.keosklib.viewer.pages.animation.AnimationSynchronizer;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomContentLinearLayout;

import java.util.Locale;

public class DoublePageLayout extends ZoomContentLinearLayout {

    public static final int NO_PAGE = 0;
    /**
     * Position codes passed to MagazinePageView.init to tell each page view which side of the
     * spread it occupies.
     */
    public static final int LEFT_PAGE = -1;
    public static final int RIGHT_PAGE = 1;
    private static final String LOG_TAG = DoublePageLayout.class.getSimpleName();
    /**
     * Cached layout shape: addPages sets it after each layout that has at least one view, while
     * getDoublePageConfiguration fills it lazily only when it is still null.
     */
    private DoublePageConfiguration mDoublePageConfiguration;
    private MagazinePage mLeftPage;
    private MagazinePage mRightPage;
    private MagazinePageView mLeftPageView;
    private MagazinePageView mRightPageView;

    /**
     * One synchronizer shared by both page views, so the object containers of the left and right
     * pages are registered with the same instance.
     */
    private final AnimationSynchronizer mAnimationSynchronizer;

    /**
     * These record which side onPageChangedInPortrait last made visible, so repeated calls for the
     * same side do nothing; setElementsVisible(false) and setPortraitPageVisibility clear both.
     */
    private boolean mRightPageAnimationHasRun = false;
    private boolean mLeftPageAnimationHasRun = false;

    /**
     * Gates progress reporting from the page listeners and decides whether the delayed visibility
     * restore after a rotation shows anything.
     */
    private boolean mLayoutIsVisible = false;

    public DoublePageLayout(Context context) {
        super(context);

        // Every later cast of getContext() to MagazineContainerInterface relies on this check, so
        // a wrong context fails here instead of at first use.
        if (!(context instanceof MagazineContainerInterface))
            throw new RuntimeException("Activity must implement the MagazineContainerInterface.");

        LinearLayout.LayoutParams oLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        setLayoutParams(oLayoutParams);

        mAnimationSynchronizer = new AnimationSynchronizer();
    }

    public void setLeftPage(MagazinePage leftPage) {
        mLeftPage = leftPage;
    }

    public void setRightPage(MagazinePage rightPage) {
        mRightPage = rightPage;
    }

    public MagazinePage getLeftPage() {
        return mLeftPage;
    }

    public MagazinePage getRightPage() {
        return mRightPage;
    }

    public void setLayoutIsVisible(boolean layoutIsVisible) {
        mLayoutIsVisible = layoutIsVisible;

        // Hiding resets the shared progress handler and showing displays it; the same flag also
        // controls whether page-object progress is forwarded to it.
        if (!mLayoutIsVisible)
            ((MagazineContainerInterface) getContext()).getLoadProgressHandler().reset();
        else
            ((MagazineContainerInterface) getContext()).getLoadProgressHandler().show();
    }

    public DoublePageConfiguration getDoublePageConfiguration() {
        // The shape is derived from which page views exist, so this returns null if setUpPages has
        // created no view, for example when both pages are null.
        if (mDoublePageConfiguration == null) {
            if (mLeftPageView != null && mRightPageView != null)
                mDoublePageConfiguration = DoublePageConfiguration.TWO_PAGES;
            else if (mLeftPageView != null)
                mDoublePageConfiguration = DoublePageConfiguration.LEFT_PAGE_ONLY;
            else if (mRightPageView != null)
                mDoublePageConfiguration = DoublePageConfiguration.RIGHT_PAGE_ONLY;
        }
        return mDoublePageConfiguration;
    }

    /**
     * Must follow setLeftPage and setRightPage, since only pages assigned beforehand get a view;
     * with neither page set it creates no views and the layout stays empty.
     */
    public void setUpPages() {

        MagazineContent magazineContent = ((MagazineContainerInterface) getContext()).getMagazineContent();
        // One params object sized from the magazine settings is shared by both page views, and
        // weight 1 lets them split the row evenly.
        LinearLayout.LayoutParams oLayoutParams = new LinearLayout.LayoutParams(
                magazineContent.getSettings().getPageWidth(),
                magazineContent.getSettings().getPageHeight());

        oLayoutParams.weight = 1.0f;

        if (mLeftPage != null) {
            mLeftPageView = new MagazinePageView(getContext());
            mLeftPageView.setPage(mLeftPage);
            mLeftPageView.setLayoutParams(oLayoutParams);
            mLeftPageView.init(LEFT_PAGE, magazineContent.getSettings().getAnimationType());
            mLeftPageView.setAnimationSynchronizer(mAnimationSynchronizer);
            // Registers this side's object container with the shared synchronizer, so animations
            // on the two pages go through the same object.
            mAnimationSynchronizer.setLeftObjectsContainer(mLeftPageView.getObjectsContainer());

            mLeftPageView.setListener(new MagazinePageView.MagazinePageViewListener() {
                @Override
                public void onPageObjectLoaded(int numberLoadedObjects, int totalNumberOfObjects) {
                    // Progress from a spread that is not visible is dropped, so only the visible
                    // spread updates the handler's left progress.
                    if (mLayoutIsVisible)
                        ((MagazineContainerInterface) getContext()).getLoadProgressHandler().updateLeftProgress(numberLoadedObjects, totalNumberOfObjects);
                }
            });
        }

        if (mRightPage != null) {
            mRightPageView = new MagazinePageView(getContext());
            mRightPageView.setPage(mRightPage);
            mRightPageView.setLayoutParams(oLayoutParams);
            mRightPageView.init(RIGHT_PAGE, magazineContent.getSettings().getAnimationType());
            mRightPageView.setAnimationSynchronizer(mAnimationSynchronizer);
            mAnimationSynchronizer.setRightObjectsContainer(mRightPageView.getObjectsContainer());

            mRightPageView.setListener(new MagazinePageView.MagazinePageViewListener() {
                @Override
                public void onPageObjectLoaded(int numberLoadedObjects, int totalNumberOfObjects) {
                    if (mLayoutIsVisible)
                        ((MagazineContainerInterface) getContext()).getLoadProgressHandler().updateRightProgress(numberLoadedObjects, totalNumberOfObjects);
                }
            });
        }

        // Attaches the newly built views using the orientation in effect at this moment.
        layoutPages(getContext().getResources().getConfiguration());
    }


    public void load() {

        // A missing page logs as -1; before setUpPages no page view exists, so these calls only
        // log.
        Log.d(LOG_TAG, String.format(Locale.US, "load pages: %d - %d",
                mLeftPage != null ? mLeftPage.getPageNumber() : -1,
                mRightPage != null ? mRightPage.getPageNumber() : -1));

        if (mLeftPageView != null)
            mLeftPageView.load();

        if (mRightPageView != null)
            mRightPageView.load();
    }

    public void preload() {

        Log.d(LOG_TAG, String.format(Locale.US, "preload pages: %d - %d",
                mLeftPage != null ? mLeftPage.getPageNumber() : -1,
                mRightPage != null ? mRightPage.getPageNumber() : -1));

        if (mLeftPageView != null)
            mLeftPageView.preload();

        if (mRightPageView != null)
            mRightPageView.preload();
    }

    public void unload() {

        Log.d(LOG_TAG, String.format(Locale.US, "unload pages: %d - %d",
                mLeftPage != null ? mLeftPage.getPageNumber() : -1,
                mRightPage != null ? mRightPage.getPageNumber() : -1));

        if (mLeftPageView != null)
            mLeftPageView.unload();

        if (mRightPageView != null)
            mRightPageView.unload();
    }

    public void setBothPagesVisible(boolean isVisible) {
        setElementsVisible(isVisible);
    }

    /**
     * Sets the visibility of elements of this page.
     *
     * @param isVisible set TRUE to make visible and FALSE to make invisible.
     */
    private void setElementsVisible(boolean isVisible) {

        // Hiding clears both portrait flags, so the next onPageChangedInPortrait call re-applies
        // visibility instead of returning early.
        if (!isVisible) {
            mRightPageAnimationHasRun = false;
            mLeftPageAnimationHasRun = false;
        }

        if (mLeftPageView != null) {
            mLeftPageView.setElementsVisible(isVisible);

            if (mLeftPage != null)
                Log.i("visibility change setElementsVisibleAction", String.format(Locale.US, "left page %d visible: %b", mLeftPage.getPageNumber(), isVisible));
        }

        if (mRightPageView != null) {
            mRightPageView.setElementsVisible(isVisible);

            if (mRightPage != null)
                Log.i("visibility change setElementsVisibleAction", String.format(Locale.US, "right page %d visible: %b", mRightPage.getPageNumber(), isVisible));
        }
    }

    /**
     * On configuration changed.
     *
     * @param newConfig the configuration data
     */
    public void configurationChanged(Configuration newConfig) {
        // Re-adds the views for the new orientation, then hides every element until the delayed
        // restore below.
        layoutPages(newConfig);
        setElementsVisible(false);

        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 1000 ms later and checks the orientation again at that time; in landscape
                // both sides simply follow mLayoutIsVisible.
                if (Util.deviceIsInPortrait(getContext())) {
                    setPortraitPageVisibility();
                } else {
                    setElementsVisible(mLayoutIsVisible);
                }
            }
        }, 1000);
    }

    private void setPortraitPageVisibility() {
        // Clears the flags first, so the following onPageChangedInPortrait call cannot be skipped
        // as already done.
        mRightPageAnimationHasRun = false;
        mLeftPageAnimationHasRun = false;

        if (mLayoutIsVisible) {

            boolean showRightPage = false;

            // The left page is preferred; the right page is shown only when there is no left view,
            // as for a spread holding a lone right page.
            if (mLeftPageView == null)
                showRightPage = true;

            onPageChangedInPortrait(showRightPage, true);

            ((MagazineContainerInterface) getContext()).getLoadProgressHandler().setRightPageVisible(showRightPage);
        }
    }

    /**
     * Shows one side and hides the other, and only in portrait. Example: called with false twice,
     * the first call shows the left page and sets mLeftPageAnimationHasRun, so the second returns
     * early; a later call with true switches to the right page. When false is passed but no left
     * view exists, the else branch shows the right page instead.
     */
    public void onPageChangedInPortrait(boolean showRightPage, boolean configurationHasChanged) {

        if (Util.deviceIsInPortrait(getContext()) ||
                (configurationHasChanged && Util.deviceIsInPortrait(getContext()))) {

            if (!showRightPage && mLeftPageView != null) {
                if (!mLeftPageAnimationHasRun) {

                    if (mLeftPageView != null) {
                        mLeftPageView.setElementsVisible(true);

                        if (mLeftPage != null)
                            Log.i("visibility change onPageChanged", String.format(Locale.US, "left page %d visible: %b", mLeftPage.getPageNumber(), true));
                    }

                    if (mRightPageView != null) {
                        mRightPageView.setElementsVisible(false);

                        if (mRightPage != null)
                            Log.i("visibility change onPageChanged", String.format(Locale.US, "right page %d visible: %b", mRightPage.getPageNumber(), false));
                    }

                    mRightPageAnimationHasRun = false;
                    mLeftPageAnimationHasRun = true;
                    if (mLeftPageView == null)
                        mLeftPageAnimationHasRun = false;
                }
            } else {
                if (!mRightPageAnimationHasRun) {

                    if (mLeftPageView != null) {
                        mLeftPageView.setElementsVisible(false);

                        if (mLeftPage != null)
                            Log.i("visibility change onPageChanged", String.format(Locale.US, "left page %d visible: %b", mLeftPage.getPageNumber(), false));
                    }

                    if (mRightPageView != null) {
                        mRightPageView.setElementsVisible(true);

                        if (mRightPage != null)
                            Log.i("visibility change onPageChanged", String.format(Locale.US, "right page %d visible: %b", mRightPage.getPageNumber(), true));
                    }

                    mRightPageAnimationHasRun = true;
                    mLeftPageAnimationHasRun = false;
                    if (mRightPageView == null)
                        mRightPageAnimationHasRun = false;
                }
            }
        }
    }

    /**
     * Layout pages according to newConfig.
     *
     * @param newConfig the configuration data
     */
    private void layoutPages(Configuration newConfig) {
        // Views are detached and re-added on every call, so their order and any blank fillers
        // match the new orientation.
        removeAllViews();

        int widthView = ((MagazineContainerInterface) getContext()).getMagazineContent().getSettings().getPageWidth();
        int heightView = ((MagazineContainerInterface) getContext()).getMagazineContent().getSettings().getPageHeight();

        // Example: in landscape a 768x1024 page gives width < height, so addPages(true) keeps a
        // blank slot for a missing page; 1024x768 pages lead to addPages(false). Any orientation
        // value other than landscape or portrait adds no views at all.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE: {
                if ((widthView >= heightView)) {
                    addPages(false);
                } else {
                    addPages(true);
                }
                break;
            }
            case Configuration.ORIENTATION_PORTRAIT: {
                addPages(false);
                break;
            }
        }
    }

    /**
     * Adds pages according to the layout.
     *
     * @param singlePageLayout set true to fill a missing page with a dummy view.
     */
    private void addPages(boolean singlePageLayout) {

        MagazineContent content = ((MagazineContainerInterface) getContext()).getMagazineContent();

        // Fresh params are made on each call, so every blank filler gets its own object with the
        // page size and weight 1.
        LinearLayout.LayoutParams oLayoutParams = new LinearLayout.LayoutParams(
                content.getSettings().getPageWidth(),
                content.getSettings().getPageHeight());

        oLayoutParams.weight = 1.0f;

        // With fillers both slots are always occupied, so a single page stays on its own half of
        // the spread.
        if (singlePageLayout) {
            if (mLeftPageView != null)
                addView(mLeftPageView);
            else {
                // add dummy view
                View dummy = new View(getContext());
                dummy.setLayoutParams(oLayoutParams);
                addView(dummy);
            }

            if (mRightPageView != null)
                addView(mRightPageView);
            else {
                // add dummy view
                View dummy = new View(getContext());
                dummy.setLayoutParams(oLayoutParams);
                addView(dummy);
            }

        } else {

            if (mLeftPageView != null) {
                addView(mLeftPageView);
            }

            if (mRightPageView != null) {
                addView(mRightPageView);
            }

        }

        // Refreshes the cached configuration after each layout; with no views present it keeps its
        // previous value.
        if (mLeftPageView != null && mRightPageView != null)
            mDoublePageConfiguration = DoublePageConfiguration.TWO_PAGES;
        else if (mLeftPageView != null)
            mDoublePageConfiguration = DoublePageConfiguration.LEFT_PAGE_ONLY;
        else if (mRightPageView != null)
            mDoublePageConfiguration = DoublePageConfiguration.RIGHT_PAGE_ONLY;
    }

    public enum DoublePageConfiguration {
        LEFT_PAGE_ONLY,
        RIGHT_PAGE_ONLY,
        TWO_PAGES
    }
}
