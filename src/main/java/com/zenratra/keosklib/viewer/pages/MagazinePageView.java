/*
 * Displays the objects of a single magazine page in a zoomable frame layout. Most calls, from
 * setPage and init to load, unload and setElementsVisible, are handed to an inner
 * MagazineObjectsContainer. That container in turn adds and removes its object views on this frame
 * and gets its context and background through it. Per-object load progress travels from the
 * container to the MagazinePageViewListener set with setListener, while the all-objects-loaded
 * callback is ignored.
 */
package com.zenratra.keosklib.viewer.pages;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.magazine.MagazinePage;
import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.magazine.MagazineSettings;
import com.zenratra.keosklib.viewer.contentbox.MagazineContentBox;
import com.zenratra.keosklib.viewer.pages.animation.AnimationSynchronizer;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomContentFrameLayout;

import java.util.ArrayList;

public class MagazinePageView extends ZoomContentFrameLayout implements MagazineObjectsContainerAbstract.MagazineObjectsContainerInterface, MagazineObjectsContainerAbstract.MagazineObjectsContainerListener {

    /**
     * Created once in the constructor; the page, page object and content boxes are all read from
     * it rather than stored in this view.
     */
    private final MagazineObjectsContainer mObjectsContainer;
    private MagazinePageViewListener mListener;

    /**
     * Binds the abstract container's view operations to this frame, which is the only host view it
     * adds to; the left and right hooks are left empty.
     */
    private class MagazineObjectsContainer extends MagazineObjectsContainerAbstract {

        public MagazineObjectsContainer(MagazinePageObject pageObject) {
            super(pageObject, false);
        }

        /**
         * An Android view can have only one parent, and adding one that is still attached
         * elsewhere throws, so it is detached first.
         */
        @Override
        protected void doAddView(View view, int relativeZOrder) {
            // Check if object has already a parent. If so, remove it.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }

            // set z-order-tag
            view.setTag(R.id.z_order, relativeZOrder);

            // The z-order is only recorded in the tag here; the view itself is appended in call
            // order.
            MagazinePageView.this.addView(view);
        }

        @Override
        protected void doRemoveView(View view) {
            MagazinePageView.this.removeView(view);
        }

        @Override
        protected void doSetBackgroundColor(int color) {
            MagazinePageView.this.setBackgroundColor(color);
        }

        @Override
        protected void doAddToLeftView(View view, int relativeZOrder) {
            // not needed
        }

        @Override
        protected void doAddToRightView(View view, int relativeZOrder) {
            // not needed
        }

        @Override
        protected Context doGetContext() {
            return MagazinePageView.this.getContext();
        }

        @Override
        protected boolean doIsContentBoxContainer() {
            // Reports this view's isContentBox result, which is false unless a subclass overrides
            // it.
            return MagazinePageView.this.isContentBox();
        }

        @Override
        protected void onPageObjectLoaded(int numberLoadedObjects, int totalNumberOfObjects) {
            // The listener is null until setListener is called, and progress reported before then
            // is dropped.
            if (mListener != null)
                mListener.onPageObjectLoaded(numberLoadedObjects, totalNumberOfObjects);
        }
    }

    // CONSTRUCTION AND INITIALIZATION -------------------------------------------------------------

    public MagazinePageView(Context context) {
        // Passes a null page object to the container; the page is supplied later through setPage,
        // as DoublePageLayout does.
        this(context, null);
    }

    public MagazinePageView(Context context, MagazinePageObject pageObject) {
        super(context);

        // The container must exist before this view registers itself as its listener, so it is
        // created first.
        mObjectsContainer = new MagazineObjectsContainer(pageObject);
        mObjectsContainer.setListener(this);
    }

    public void setListener(MagazinePageViewListener listener) {
        mListener = listener;
    }

    @Override
    public void init(int pageViewPosition, MagazineSettings.AnimationType animationType) {

        mObjectsContainer.init(pageViewPosition, animationType);
    }

    /**
     * Fixed false here; the inner container queries it through doIsContentBoxContainer.
     */
    protected boolean isContentBox() {
        return false;
    }

    // MagazinePage ------------------------------------------------------------------------

    @Override
    public void setPage(MagazinePage page) {
        mObjectsContainer.setPage(page);
    }

    @Override
    public MagazinePage getPage() {
        return mObjectsContainer.getPage();
    }

    // MagazinePageObject ---------------------------------------------------------------------------

    @Override
    public MagazinePageObject getPageObject() {
        return mObjectsContainer.getPageObject();
    }

    // MagazineContentBox ------------------------------------------------------------------------

    public MagazineObjectsContainerAbstract getObjectsContainer() {
        return mObjectsContainer;
    }

    @Override
    public ArrayList<MagazineContentBox> getContentBoxes() {
        return mObjectsContainer.getContentBoxes();
    }

    public void setAnimationSynchronizer(AnimationSynchronizer animationSynchronizer) {
        // DoublePageLayout passes the same synchronizer to both of its page views.
        mObjectsContainer.setAnimationSynchronizer(animationSynchronizer);
    }

    // Memory handling ------------------------------------------------------------------

    @Override
    public void load() {
        mObjectsContainer.load();
    }

    @Override
    public void preload() {
        mObjectsContainer.preload();
    }

    @Override
    public void unload() {
        mObjectsContainer.unload();
    }

    @Override
    public void setElementsVisible(boolean isVisible) {
        mObjectsContainer.setElementsVisible(isVisible);
    }

    @Override
    public boolean containsContentBoxForID(String contentBoxID) {
        return mObjectsContainer.containsContentBoxForID(contentBoxID);
    }

    @Override
    public void onPageObjectsLoaded() { /* ignore, do nothing */ }

    public interface MagazinePageViewListener {
        void onPageObjectLoaded(int loaded, int total);
    }
}
