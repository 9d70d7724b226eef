/*
 * Builds the views for a magazine page's objects and drives their load, animation and PDF-render
 * lifecycle. init turns the page's object list into media elements and content boxes and counts
 * what must load, render and animate. load, preload and unload pass through to every element; the
 * elements call back into objectLoaded, objectAnimated and objectRendered, which advance shared
 * counters. When the load count is complete, pageObjectsLoaded notifies the listener and starts or
 * schedules the animations. Content boxes open and close through broadcasts handled by an inner
 * receiver, and subclasses supply the context and the view operations through the abstract do*
 * methods.
 */
package com.zenratra.keosklib.viewer.pages;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zenratra.keosklib.magazine.MagazineObjectEventInterface;
import com.zenratra.keosklib.magazine.MagazinePage;
import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.magazine.MagazineSettings;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.viewer.MagazineContainerInterface;
import com.zenratra.keosklib.viewer.contentbox.ContentBoxBroadcastReceiver;
import com.zenratra.keosklib.viewer.contentbox.ContentBoxDispatcher;
import com.zenratra.keosklib.viewer.contentbox.MagazineContentBox;
import com.zenratra.keosklib.viewer.elements.MagazineElement;
import com.zenratra.keosklib.viewer.elements.MagazineElementAudio;
import com.zenratra.keosklib.viewer.elements.MagazineElementImage;
import com.zenratra.keosklib.viewer.elements.MagazineElementPDF;
import com.zenratra.keosklib.viewer.elements.MagazineElementRecommend;
import com.zenratra.keosklib.viewer.elements.MagazineElementVideo;
import com.zenratra.keosklib.viewer.pages.animation.AnimationSynchronizer;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Registered as the loaded/animated/rendered listener of each element it creates and as a listener
 * of the animation synchronizer, so all progress arrives through the overridden callbacks below.
 */
public abstract class MagazineObjectsContainerAbstract implements MagazineObjectEventInterface, AnimationSynchronizer.AnimationSynchronizerListener {
    private static final String LOG_TAG = MagazineObjectsContainerAbstract.class.getSimpleName();

    /**
     * The class has public methods matching each of these signatures but does not declare this
     * interface itself.
     */
    public interface MagazineObjectsContainerInterface {
        public void init(final int pageSide, final MagazineSettings.AnimationType animationType);
        public void load();
        public void preload();
        public void unload();
        public void setPage(final MagazinePage page);
        public MagazinePage getPage();
        public MagazinePageObject getPageObject();
        public ArrayList<MagazineContentBox> getContentBoxes();
        public void setElementsVisible(final boolean visible);
        public boolean containsContentBoxForID(final String uid);
    }

    /**
     * Called from pageObjectsLoaded, which can run more than once, for example each time the page
     * becomes visible again after all objects have loaded.
     */
    public interface MagazineObjectsContainerListener {
        public void onPageObjectsLoaded();
    }

    // guards against multiple invocations of the init() method
    private boolean mInitCalled = false;

    /**
     * Must be set through setPage before init; without it init builds nothing.
     */
    protected MagazinePage mPage;
    protected MagazinePageObject mPageObject;

    /**
     * Media elements in page-object order; this order also sets the stagger of their start delays
     * in animateObjects.
     */
    protected ArrayList<MagazineElement> mMagazineElements;

    // copies of the media elements (no content boxes) for the left and right page of a 2up display
    protected ArrayList<MagazineElement> mLeftMagazineElements;
    protected ArrayList<MagazineElement> mRightMagazineElements;

    /**
     * Content boxes are created in init but attached to a view only when one is opened through a
     * broadcast.
     */
    protected ArrayList<MagazineContentBox> mContentBoxes;
    /**
     * A single handler instance, so registering and unregistering in load and unload always refer
     * to the same receiver.
     */
    private final ContentBoxBroadcastHandler mContentBoxBroadcastHandler;

    // defines if this is container for objects on the magazine page or the outer magazine area
    private final boolean mOuterObjects;

    /**
     * Optional; pageObjectsLoaded checks it for null.
     */
    private MagazineObjectsContainerListener mListener;

    private int mPageSide;
    private MagazineSettings.AnimationType mAnimationType;

    /**
     * Animation happens only when both the magazine-wide and the page-level flag are true; either
     * one false turns every animation type into NONE.
     */
    private boolean mMagazineIsAnimated;
    private boolean mPageIsAnimated;
    /**
     * True until setMustAnimate has handled the first non-PDF element, which is never animated.
     */
    private boolean mFirstObject;

    private AnimationSynchronizer mAnimationSynchronizer;
    /**
     * Loadable and animatable totals are fixed in init, while the loaded and animated counts are
     * reset by unload and, for the animated count, when the page is hidden.
     */
    private int mLoadableObjectsCounter = 0;
    private int mObjectsLoadedCounter = 0;
    /**
     * Includes each PDF, image, audio, video and recommend element plus each content box that
     * starts on this page's own container number.
     */
    private int mAnimatableObjectsCounter = 0;
    private int mObjectsAnimatedCounter = 0;

    /**
     * Keeps load from registering the broadcast handler twice.
     */
    private boolean mBroadcastReceiverRegistered = false;

    private boolean mIsVisible = false;
    /**
     * Set once every loadable element has reported objectLoaded; cleared when the page is hidden.
     */
    private boolean mCanStartAnimations = false;
    private boolean mAnimationsStarted = false;
    /**
     * Counted lazily in load and reset to zero in unload so the next load counts again.
     */
    private int mAutostartContentBoxesCounter = 0;
    private int mContentBoxesOpenedCounter = 0;

    /**
     * Only PDF elements are renderable; mRenderedObjectsCounter is clamped so it never exceeds
     * this total.
     */
    private int mRenderableObjectsCounter = 0;
    private int mRenderedObjectsCounter = 0;

    /**
     * The left and right copy lists exist only for outer containers; methods that touch them
     * either check mOuterObjects or must be called only on an outer container.
     */
    public MagazineObjectsContainerAbstract(MagazinePageObject pageObject, boolean outerObjects) {
        mPageObject = pageObject;
        mOuterObjects = outerObjects;

        mMagazineElements = new ArrayList<MagazineElement>();

        if (mOuterObjects) {
            mLeftMagazineElements = new ArrayList<MagazineElement>();
            mRightMagazineElements = new ArrayList<MagazineElement>();
        }

        mContentBoxes = new ArrayList<MagazineContentBox>();

        mContentBoxBroadcastHandler = new ContentBoxBroadcastHandler();
    }

    /**
     * Runs its body once; the guard is set before the page check, so a call made while no page is
     * set still consumes the guard and later calls do nothing.
     */
    public void init(final int pageSide, final MagazineSettings.AnimationType animationType) {
        if(!mInitCalled) {
            mInitCalled = true;

            // TODO error handling
            if (mPage != null) {
                mPageSide = pageSide;
                mAnimationType = animationType;

                // Any animation type other than NONE counts as animated at the magazine level.
                mMagazineIsAnimated = mAnimationType != MagazineSettings.AnimationType.NONE;
                mPageIsAnimated = mPage.getAllowAnimation();
                mFirstObject = true;

                doSetBackgroundColor(mPage.getColorForView());

                // In a page container every element is created in front; an outer container
                // creates elements behind until the MAG entry is reached.
                boolean bringToFront = true;

                // outer objects start below the magazine
                if (mOuterObjects) {
                    bringToFront = false;
                }

                // Advanced for every entry in the object list, including MAG entries, entries with
                // a null type and skipped videos, so each element's z-order equals its index in
                // the list. Example: [IMAGE, MAG, VIDEO] gives the image 0 and the video 2.
                int zOrder = 0;

                if (mPage.getObjectList() != null) {
                    for (MagazinePageObject obj : mPage.getObjectList()) {
                        // Entries with no type create nothing but still take a z-order slot.
                        if (obj.getObjectType() != null) {
                            switch (obj.getObjectType()) {
                                // Marks where the magazine itself sits; in an outer container the
                                // objects listed after it are created in front of the magazine.
                                case MAG: {
                                    // all elements afterwards are in front
                                    bringToFront = true;
                                    break;
                                }

                                case IMAGE: {
                                    // check if object is a pdf file and show it as a single page in a pdf element
                                    if (obj.getFileName() != null && obj.getFileName().endsWith(".pdf")) {
                                        // PDF elements skip setMustAnimate, so they neither
                                        // consume the first-object flag nor get hidden for
                                        // animation.
                                        MagazineElementPDF elem = new MagazineElementPDF(doGetContext(), obj, this, mOuterObjects, bringToFront);
                                        elem.setObjectLoadedListener(this);

                                        elem.setZOrder(zOrder);
                                        doAddView(elem, zOrder);
                                        mMagazineElements.add(elem);

                                        // A PDF counts three ways: it must load, render and
                                        // animate, so it appears in both the loadable and the
                                        // renderable totals.
                                        mLoadableObjectsCounter++;
                                        mRenderableObjectsCounter++;
                                        mAnimatableObjectsCounter++;

                                        // The left and right copies get no loaded listener or
                                        // z-order and are not added to a view here; they are not
                                        // counted, so they never affect the completion checks.
                                        if (mOuterObjects) {
                                            MagazineElementPDF elemLeft = new MagazineElementPDF(doGetContext(), obj, this, mOuterObjects, bringToFront);
                                            mLeftMagazineElements.add(elemLeft);

                                            MagazineElementPDF elemRight = new MagazineElementPDF(doGetContext(), obj, this, mOuterObjects, bringToFront);
                                            mRightMagazineElements.add(elemRight);
                                        }
                                    } else {
                                        MagazineElementImage elem = new MagazineElementImage(doGetContext(), obj, this, mOuterObjects, bringToFront);

                                        // Called before the element is attached so that an element
                                        // chosen for animation is already hidden when added.
                                        setMustAnimate(elem);

                                        elem.setObjectLoadedListener(this);
                                        elem.setZOrder(zOrder);
                                        doAddView(elem, zOrder);

                                        // Add this pageobject
                                        mMagazineElements.add(elem);

                                        // Images are loadable and animatable but not renderable;
                                        // only PDFs go through objectRendered.
                                        mLoadableObjectsCounter++;
                                        mAnimatableObjectsCounter++;

                                        if (mOuterObjects) {
                                            MagazineElementImage elemLeft = new MagazineElementImage(doGetContext(), obj, this, mOuterObjects, bringToFront);
                                            mLeftMagazineElements.add(elemLeft);

                                            MagazineElementImage elemRight = new MagazineElementImage(doGetContext(), obj, this, mOuterObjects, bringToFront);
                                            mRightMagazineElements.add(elemRight);
                                        }
                                    }
                                    break;
                                }
                                case AUDIO: {
                                    // Audio follows the same setup as an image: first-object
                                    // handling, listener, z-order, view insertion and counting.
                                    MagazineElementAudio elem = new MagazineElementAudio(doGetContext(), obj, this, mOuterObjects, bringToFront);

                                    setMustAnimate(elem);

                                    elem.setObjectLoadedListener(this);
                                    elem.setZOrder(zOrder);
                                    doAddView(elem, zOrder);

                                    // Add this pageobject
                                    mMagazineElements.add(elem);

                                    mLoadableObjectsCounter++;
                                    mAnimatableObjectsCounter++;

                                    if (mOuterObjects) {
                                        MagazineElementAudio elemLeft = new MagazineElementAudio(doGetContext(), obj, this, mOuterObjects, bringToFront);
                                        mLeftMagazineElements.add(elemLeft);

                                        MagazineElementAudio elemRight = new MagazineElementAudio(doGetContext(), obj, this, mOuterObjects, bringToFront);
                                        mRightMagazineElements.add(elemRight);
                                    }

                                    break;
                                }
                                case VIDEO: {
                                    // A video without a file name creates no element and adds
                                    // nothing to any counter.
                                    if (obj.getFileName() != null) {
                                        MagazineElementVideo elem = new MagazineElementVideo(doGetContext(), obj, this, mOuterObjects, bringToFront);

                                        setMustAnimate(elem);

                                        elem.setObjectLoadedListener(this);
                                        elem.setZOrder(zOrder);
                                        doAddView(elem, zOrder);

                                        // Add this pageobject
                                        mMagazineElements.add(elem);

                                        mLoadableObjectsCounter++;
                                        mAnimatableObjectsCounter++;

                                        if (mOuterObjects) {
                                            MagazineElementVideo elemLeft = new MagazineElementVideo(doGetContext(), obj, this, mOuterObjects, bringToFront);
                                            mLeftMagazineElements.add(elemLeft);

                                            MagazineElementVideo elemRight = new MagazineElementVideo(doGetContext(), obj, this, mOuterObjects, bringToFront);
                                            mRightMagazineElements.add(elemRight);
                                        }
                                    }
                                    break;
                                }
                                case RECOMMEND: {
                                    // Recommend elements are set up and counted the same way as
                                    // images.
                                    MagazineElementRecommend elem = new MagazineElementRecommend(doGetContext(), obj, this, mOuterObjects, bringToFront);

                                    setMustAnimate(elem);

                                    elem.setObjectLoadedListener(this);
                                    elem.setZOrder(zOrder);
                                    doAddView(elem, zOrder);

                                    // Add this pageobject
                                    mMagazineElements.add(elem);

                                    mLoadableObjectsCounter++;
                                    mAnimatableObjectsCounter++;

                                    if (mOuterObjects) {
                                        MagazineElementRecommend elemLeft = new MagazineElementRecommend(doGetContext(), obj, this, mOuterObjects, bringToFront);
                                        mLeftMagazineElements.add(elemLeft);

                                        MagazineElementRecommend elemRight = new MagazineElementRecommend(doGetContext(), obj, this, mOuterObjects, bringToFront);
                                        mRightMagazineElements.add(elemRight);
                                    }
                                    break;
                                }
                                case CONTENTBOX: {
                                    // Content boxes are not added to a view here; onOpenContentBox
                                    // adds one when it is opened.
                                    MagazineContentBox contentBox = new MagazineContentBox(doGetContext(), obj, mOuterObjects);
                                    contentBox.setZOrder(zOrder);
                                    mContentBoxes.add(contentBox);

                                    // Only boxes that start on this page's own container number
                                    // add to the animatable total, because their completion later
                                    // arrives as objectAnimated(null) from onContentBoxOpened.
                                    if(obj.shouldStartOnPage(getDoublePageContainerPageNr())) {
                                        mAnimatableObjectsCounter++;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }

                        zOrder++;
                    }
                }
            }
        }
    }

    public MagazineObjectsContainerListener getListener() {
        return mListener;
    }

    public void setListener(MagazineObjectsContainerListener listener) {
        mListener = listener;
    }

    /**
     * Must precede init, which reads the page's colour, animation flag and object list.
     */
    public void setPage(final MagazinePage page) {
        mPage = page;
    }

    public MagazinePage getPage() {
        return mPage;
    }

    public MagazinePageObject getPageObject() {
        return mPageObject;
    }

    public ArrayList<MagazineContentBox> getContentBoxes() {
        return mContentBoxes;
    }

    /**
     * Must not be null, since it registers at once. With a synchronizer set, pageObjectsLoaded
     * schedules animations through it; without one, animations start directly.
     */
    public void setAnimationSynchronizer(final AnimationSynchronizer animationSynchronizer) {
        mAnimationSynchronizer = animationSynchronizer;
        mAnimationSynchronizer.addListener(this);
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    public boolean canStartAnimations() {
        return mCanStartAnimations;
    }

    /**
     * Registers for content-box broadcasts and starts loading every element; completion arrives
     * asynchronously through objectLoaded.
     */
    public void load() {
        if(mPage != null) {
            Log.d(LOG_TAG, String.format(Locale.US, "load page %d", mPage.getPageNumber()));
        }

        // check if autostart content boxes have to be counted
        if(mAutostartContentBoxesCounter == 0) {
            // Uses the pager's current item, not this page's own number, so the autostart count
            // reflects the page shown when load runs.
            final int pagerItemNr = getCurrentDoublePageContainerPageNr();
            for (MagazineContentBox cBox:mContentBoxes) {
                if(cBox.getPageObject().shouldStartOnPage(pagerItemNr)) {
                    mAutostartContentBoxesCounter++;
                }
            }
        }

        // The left and right copies below are loaded too, but they report to no listener, so only
        // these elements advance the loaded count.
        for (MagazineElement element : mMagazineElements) {
            element.load();
        }

        if(mOuterObjects) {
            for (MagazineElement element : mLeftMagazineElements) {
                element.load();
            }

            for (MagazineElement element : mRightMagazineElements) {
                element.load();
            }
        }

        // A container without content boxes never registers, since it has nothing to open or
        // close.
        if(mContentBoxes.size() != 0 && !mBroadcastReceiverRegistered) {
            mBroadcastReceiverRegistered = true;
            ContentBoxDispatcher.registerBroadcastReceiver(doGetContext(), mContentBoxBroadcastHandler);
        }

        // With no media elements no objectLoaded callback will ever come, so completion is
        // signalled here directly.
        if(mMagazineElements.size() == 0) {
            pageObjectsLoaded();
        }
    }

    /**
     * Only forwards preload to the elements; it registers nothing and counts nothing.
     */
    public void preload() {
        if(mPage != null) {
            Log.d(LOG_TAG, String.format(Locale.US, "preload page %d", mPage.getPageNumber()));
        }

        for (MagazineElement element : mMagazineElements) {
            element.preload();
        }

        if(mOuterObjects) {
            for (MagazineElement element : mLeftMagazineElements) {
                element.preload();
            }

            for (MagazineElement element : mRightMagazineElements) {
                element.preload();
            }
        }
    }

    /**
     * Unregisters whenever content boxes exist and resets the per-load counters so a following
     * load starts from zero; the loadable and animatable totals from init stay as they are.
     */
    public void unload() {
        if(mPage != null) {
            Log.d(LOG_TAG, String.format(Locale.US, "unload page %d", mPage.getPageNumber()));
        }

        for (MagazineElement element : mMagazineElements) {
            element.unload();
        }

        if(mOuterObjects) {
            for (MagazineElement element : mLeftMagazineElements) {
                element.unload();
            }

            for (MagazineElement element : mRightMagazineElements) {
                element.unload();
            }
        }

        if(mContentBoxes.size() != 0) {
            mBroadcastReceiverRegistered = false;
            ContentBoxDispatcher.unregisterBroadcastReceiver(doGetContext(), mContentBoxBroadcastHandler);
        }

        // The rendered counter is not reset here; setElementsVisible(false) clears it.
        mObjectsLoadedCounter = 0;
        mObjectsAnimatedCounter = 0;
        mAutostartContentBoxesCounter = 0;
    }

    /**
     * Forwards to every element, including the left and right copies of an outer container.
     */
    public void unloadOutsideObjects() {
        if(mPage != null) {
            Log.d(LOG_TAG, String.format(Locale.US, "destroy page %d", mPage.getPageNumber()));
        }

        for (MagazineElement element : mMagazineElements) {
            element.unloadOutsideObjects();
        }

        if(mOuterObjects) {
            for (MagazineElement element : mLeftMagazineElements) {
                element.unloadOutsideObjects();
            }

            for (MagazineElement element : mRightMagazineElements) {
                element.unloadOutsideObjects();
            }
        }
    }

    /**
     * Acts only when visibility actually changes, so repeated calls with the same value do
     * nothing.
     */
    public void setElementsVisible(final boolean visible) {
        if(mIsVisible != visible) {
            mIsVisible = visible;

            if(mPage != null) {
                Log.d(LOG_TAG, String.format(Locale.US, "setElementsVisible: %s for page %d", Boolean.toString(visible), mPage.getPageNumber()));
            }

            // Hiding resets the animation state and the opened and rendered counts so the next
            // showing replays the animations from the start.
            if(!visible) {
                mCanStartAnimations = false;
                mAnimationsStarted = false;

                // reset counting of already animated page objects for page
                mObjectsAnimatedCounter = 0;

                if(mAnimationSynchronizer != null) {
                    mAnimationSynchronizer.reset();
                }

                mContentBoxesOpenedCounter = 0;
                mRenderedObjectsCounter = 0;
            }

            // Only the main elements change visibility; the left and right copies are left as they
            // are.
            for (MagazineElement element : mMagazineElements) {
                element.setVisible(visible);
            }

            // Covers a page whose objects finished loading while it was hidden; objectLoaded then
            // had nothing visible to schedule, so showing it restarts the completion path here. A
            // page with zero loadable elements also passes, as 0 equals 0.
            if(mLoadableObjectsCounter == mObjectsLoadedCounter && visible) {
                mCanStartAnimations = true;
                if(mPage != null) {
                    Log.d(LOG_TAG, String.format(Locale.US, "page %d objects already loaded, can start animations", mPage.getPageNumber()));
                }

                pageObjectsLoaded();
            }

            // Every content box is closed without animation when the page is hidden; showing the
            // page opens none here.
            for (MagazineContentBox contentBox : mContentBoxes) {
                if(!visible) {
                    ContentBoxDispatcher.closeContentBox(doGetContext(), contentBox.getPageObject().getUniqueID(), false);
                }
            }
        }
    }

    /**
     * Called once per loaded element; the exact equality test means completion fires on the call
     * that brings the count up to the loadable total, for example the 3rd of 3.
     */
    @Override
    public void objectLoaded(MagazineElement element) {
        mObjectsLoadedCounter++;
        if(mLoadableObjectsCounter == mObjectsLoadedCounter) {
            mCanStartAnimations = true;
            if(mPage != null) {
                Log.d(LOG_TAG, String.format(Locale.US, "page %d all %d/%d objects loaded, can start animations: %s", mPage.getPageNumber(), mObjectsLoadedCounter, mLoadableObjectsCounter, element.toString()));
            }

            pageObjectsLoaded();
        } else {
            if(mPage != null) {
                Log.d(LOG_TAG, String.format(Locale.US, "page %d object %d/%d loaded for element: %s", mPage.getPageNumber(), mObjectsLoadedCounter, mLoadableObjectsCounter, element.toString()));
            }

            // Intermediate progress passes the combined totals, so the subclass sees element
            // loads, opened boxes and rendered PDFs together.
            onPageObjectLoaded(getLoadedObjectsCount(), getLoadableObjectsCount());
        }
    }

    /**
     * Reached from pageObjectsLoaded when no synchronizer is set, or from the synchronizer once it
     * decides this page may animate.
     */
    @Override
    public void startAnimations() {
        if(mPage != null) {
            Log.d(LOG_TAG, String.format(Locale.US, "page %d can start animations?", mPage.getPageNumber()));
        }

        // The flag stays set until every animatable object finishes or the page is hidden, so
        // repeated triggers meanwhile do nothing.
        if(!mAnimationsStarted) {
            if(mPage != null) {
                Log.d(LOG_TAG, String.format(Locale.US, "page %d starting animations", mPage.getPageNumber()));
            }

            mAnimationsStarted = true;

            animateObjects(mAnimationType, mPageSide);
        } else {
            if(mPage != null) {
                Log.d(LOG_TAG, String.format(Locale.US, "page %d animations already started", mPage.getPageNumber()));
            }
        }
    }

    /**
     * Uses the page side and animation type given to init.
     */
    private void animateObjects(final MagazineSettings.AnimationType animationType, final int pageSide) {
        // neutralize animation type if magazine or page settings prohibit animation
        MagazineSettings.AnimationType type = animationType;

        // Elements are still called with NONE, so each element decides itself how to appear
        // without animation.
        if (!mMagazineIsAnimated || !mPageIsAnimated) {
            type = MagazineSettings.AnimationType.NONE;
        }

        int elementIndex = 0;

        // each element starts 200 ms after the previous one
        for (MagazineElement element : mMagazineElements) {
            // Delay grows linearly with list position: the element at index 2 starts after twice
            // MagazineElement.OBJECT_ANIMATION_DELAY_INTERVAL.
            element.animateObject(type, pageSide, elementIndex * MagazineElement.OBJECT_ANIMATION_DELAY_INTERVAL);
            elementIndex++;
        }

        // start animations for content boxes that automatically open after some time (without user interaction)
        final int pageNumber = getCurrentDoublePageContainerPageNr();

        // Opens autostart boxes for the pager's current item; each opening later reports back
        // through onContentBoxOpened.
        for (MagazineContentBox contentBox:mContentBoxes) {
            if(contentBox.getPageObject().shouldStartOnPage(pageNumber)) {
                ContentBoxDispatcher.openContentBox(doGetContext(), contentBox.getPageObject().getUniqueID(), true, false);
            }
        }
    }

    /**
     * A null element means a content box finished opening. Example: two images and one autostart
     * box give a total of 3, and the third report completes the page.
     */
    @Override
    public void objectAnimated(MagazineElement element) {
        mObjectsAnimatedCounter++;
        if(mAnimatableObjectsCounter == mObjectsAnimatedCounter) {
            if(mPage != null) {
                Log.d(LOG_TAG, String.format(Locale.US, "page %d all animations %d/%d finished: %s", mPage.getPageNumber(), mObjectsAnimatedCounter, mAnimatableObjectsCounter, element == null ? "contentbox" : element.toString()));
            }

            // Content-box containers do not unblock their own PDFs here; their parent reaches them
            // through the recursive unblockRendering.
            if(!doIsContentBoxContainer()) {
                unblockRendering();
            }

            // Cleared so a later startAnimations call can run the animations again.
            mAnimationsStarted = false;
        } else {
            if(mPage != null) {
                Log.d(LOG_TAG, String.format(Locale.US, "page %d animation %d/%d finished for element: %s", mPage.getPageNumber(), mObjectsAnimatedCounter, mAnimatableObjectsCounter, element == null ? "contentbox" : element.toString()));
            }
        }
    }

    /**
     * Reports progress, notifies the listener, then starts or schedules the animations.
     */
    private void pageObjectsLoaded() {
        if(mPage != null) {
            Log.d(LOG_TAG, String.format(Locale.US, "page objects loaded for page %d", mPage.getPageNumber()));
        }

        onPageObjectLoaded(getLoadedObjectsCount(), getLoadableObjectsCount());

        if(mListener != null) {
            mListener.onPageObjectsLoaded();
        }

        // With a synchronizer, a hidden page schedules nothing and waits for
        // setElementsVisible(true) to call this again.
        if(mAnimationSynchronizer != null) {
            // animations are only scheduled for visible pages, preloaded pages wait
            if(mIsVisible) {
                mAnimationSynchronizer.scheduleAnimation(this, Util.deviceIsInPortrait(doGetContext()));
            }
        } else {
            // Without a synchronizer, animations start immediately, whether the page is visible or
            // not.
            startAnimations();
        }
    }

    /**
     * PDF rendering waits until all animations have finished; this releases it here and in every
     * nested content-box container.
     */
    public void unblockRendering() {
        // tell pdf element to start rendering
        for(MagazineElement element:mMagazineElements) {
            if(element instanceof MagazineElementPDF){
                ((MagazineElementPDF)element).startRendering();
            }
        }

        // recursively unblock rendering of objects in content boxes
        for(MagazineContentBox contentBox:mContentBoxes) {
            contentBox.getObjectsContainer().unblockRendering();
        }
    }

    //
    // a pdf element finished rendering
    //
    @Override
    public void objectRendered(MagazineElementPDF pdfElement) {
        // all objects rendered?
        if(mRenderedObjectsCounter < mRenderableObjectsCounter) {
            // Capped at the renderable total, so extra render callbacks cannot push the count past
            // it.
            mRenderedObjectsCounter++;
        }

        // Reports once all PDFs have rendered, and again on any later render callback since the
        // count stays at the total.
        if(mRenderableObjectsCounter == mRenderedObjectsCounter) {
            onPageObjectLoaded(getLoadedObjectsCount(), getLoadableObjectsCount());
        }
    }

    /**
     * Only the first non-PDF element created after init is exempt; later ones animate and start
     * hidden only when both animation flags are on, otherwise they are left untouched.
     */
    private void setMustAnimate(MagazineElement elem) {
        if (mFirstObject) {
            mFirstObject = false;
            elem.setMustAnimate(false);   // the first element is never animated
        } else if (mMagazineIsAnimated && mPageIsAnimated) {
            // Hidden now so the element does not show before its animation reveals it.
            elem.setMustAnimate(true);
            elem.setVisible(false);
        }
    }

    //
    // recursively search content box container for content box with given id in tree structure
    //
    public boolean containsContentBoxForID(final String contentBoxID) {
        // Depth-first: each box is checked by ID, then its nested boxes are searched, and the loop
        // stops at the first match. An empty list returns false.
        boolean contains = false;

        for(MagazineContentBox contentBox:mContentBoxes) {
            if(contentBox.getPageObject().getUniqueID().equals(contentBoxID)) {
                contains = true;
            } else {
                // recursively search in hierarchy
                contains = contentBox.containsContentBoxForID(contentBoxID);
            }

            if(contains) {
                break;
            }
        }

        return contains;
    }

    //
    // move content to new position within parent after orientation change
    //
    public void updateOriginForConfiguration(final Configuration config, final DoublePageLayout.DoublePageConfiguration doublePageConfig) {
        // Only outer containers reposition after a configuration change; page containers do
        // nothing here.
        if(mOuterObjects) {
            // View scale and pivot properties need API 11, so elements move only on newer devices,
            // while content boxes below are updated on all levels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                for (MagazineElement magazineElement : mMagazineElements) {
                    magazineElement.updateOriginForConfiguration(config, doublePageConfig);
                }

                for (MagazineElement magazineElement : mLeftMagazineElements) {
                    magazineElement.updateOriginForConfiguration(config, doublePageConfig);
                }

                for (MagazineElement magazineElement : mRightMagazineElements) {
                    magazineElement.updateOriginForConfiguration(config, doublePageConfig);
                }
            }

            // Each content box repositions itself with the same configuration.
            for (MagazineContentBox contentBox : mContentBoxes) {
                contentBox.updateOriginForConfiguration(config, doublePageConfig);
            }
        }
    }

    //
    // move content to new position within parent after 2up is activated
    //
    public void updateLeftElementsOriginForConfiguration(final Configuration config, final DoublePageLayout.DoublePageConfiguration doublePageConfig) {
        // Repositions only the left copies of an outer container, for the left page of a 2up
        // display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if(mOuterObjects) {
                for (MagazineElement magazineElement : mLeftMagazineElements) {
                    magazineElement.updateOriginForConfiguration(config, doublePageConfig);
                }
            }
        }
    }

    /**
     * Same as the left variant, for the copies shown on the right page.
     */
    public void updateRightElementsOriginForConfiguration(final Configuration config, final DoublePageLayout.DoublePageConfiguration doublePageConfig) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if(mOuterObjects) {
                for (MagazineElement magazineElement : mRightMagazineElements) {
                    magazineElement.updateOriginForConfiguration(config, doublePageConfig);
                }
            }
        }
    }

    /**
     * Moves every main element to the subclass's view, keeping the z-order assigned in init.
     */
    public void addElementsToViewGroup() {
        for (MagazineElement magazineElement : mMagazineElements) {
            // A view can have only one parent, so it is detached first; clearing disappearing
            // children drops any removal animation still holding it in the old parent.
            final ViewParent viewParent = magazineElement.getParent();

            // remove element from its current parents
            if(viewParent != null && viewParent instanceof ViewGroup) {
                ((ViewGroup)viewParent).removeView(magazineElement);
                ((ViewGroup)viewParent).clearDisappearingChildren();
            }

            // Reuses the z-order stored in init so the stacking order from the object list
            // survives the move.
            doAddView(magazineElement, magazineElement.getZOrder());
        }
    }

    /**
     * Moves elements into the given group, appended in list order rather than by z-order.
     */
    public void addElementsToViewGroup(final ViewGroup viewGroup, final View magazinePager) {
        for (MagazineElement magazineElement : mMagazineElements) {
            final ViewParent viewParent = magazineElement.getParent();

            // remove element from its current parents
            if(viewParent != null && viewParent instanceof ViewGroup) {
                ((ViewGroup)viewParent).removeView(magazineElement);
                ((ViewGroup)viewParent).clearDisappearingChildren();
            }

            // Appended at the end, so later elements stack above earlier ones.
            viewGroup.addView(magazineElement);

            if (magazinePager != null) {
                // The pager's parent must be a RelativeLayout; it is raised above each element
                // that is not above the magazine, which keeps the pager reachable.
                if (!magazineElement.isAboveMagazine()) {
                    // put pager in front so that it does not disappear with magazine objects but stays above them (and is therefore accessible)
                    RelativeLayout pagerParent = (RelativeLayout) magazinePager.getParent();
                    pagerParent.bringToFront();
                }
            }
        }
    }

    /**
     * Uses mLeftMagazineElements without checking mOuterObjects, so call it only on an outer
     * container.
     */
    public void addLeftElementsToViewGroup() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            for (MagazineElement magazineElement : mLeftMagazineElements) {
                final ViewParent viewParent = magazineElement.getParent();

                // remove element from its current parents
                if(viewParent != null && viewParent instanceof ViewGroup) {
                    ((ViewGroup)viewParent).removeView(magazineElement);
                    ((ViewGroup)viewParent).clearDisappearingChildren();
                }

                doAddToLeftView(magazineElement, magazineElement.getZOrder());
            }
        }
    }

    /**
     * Like the left variant, this must only be called on an outer container, since the right list
     * exists only there.
     */
    public void addRightElementsToViewGroup() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            for (MagazineElement magazineElement : mRightMagazineElements) {
                final ViewParent viewParent = magazineElement.getParent();

                // remove element from its current parents
                if(viewParent != null && viewParent instanceof ViewGroup) {
                    ((ViewGroup)viewParent).removeView(magazineElement);
                    ((ViewGroup)viewParent).clearDisappearingChildren();
                }

                doAddToRightView(magazineElement, magazineElement.getZOrder());
            }
        }
    }

    /**
     * The instanceof test also covers a null parent, so detached elements are skipped.
     */
    public void removeElementsFromViewGroup() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            for (MagazineElement magazineElement : mMagazineElements) {
                final ViewParent viewParent = magazineElement.getParent();

                // Only the main elements are removed; the left and right copies are handled by
                // removeLeftRightElementsFromViewGroups.
                if (viewParent instanceof ViewGroup) {
                    ((ViewGroup)viewParent).removeView(magazineElement);
                    ((ViewGroup)viewParent).clearDisappearingChildren();
                }
            }
        }
    }

    /**
     * Must only be called on an outer container, since both copy lists are used unchecked.
     */
    public void removeLeftRightElementsFromViewGroups() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            for (MagazineElement magazineElement : mRightMagazineElements) {
                final ViewParent viewParent = magazineElement.getParent();

                // remove element from its current parents
                if(viewParent != null && viewParent instanceof ViewGroup) {
                    ((ViewGroup)viewParent).removeView(magazineElement);
                    ((ViewGroup)viewParent).clearDisappearingChildren();
                }
            }

            for (MagazineElement magazineElement : mLeftMagazineElements) {
                final ViewParent viewParent = magazineElement.getParent();

                // remove element from its current parents
                if(viewParent != null && viewParent instanceof ViewGroup) {
                    ((ViewGroup)viewParent).removeView(magazineElement);
                    ((ViewGroup)viewParent).clearDisappearingChildren();
                }
            }
        }
    }

    /**
     * Shrinks each element and its margins so it sits on a scaled-down sheet.
     */
    public void prepareElementsForOutsidePositioning(final float downScaleFactor, final int paddingLeft, final int paddingTop) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            for (MagazineElement magazineElement : mMagazineElements) {
                // first move objects
                if (magazineElement.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    // Margin becomes round((margin + padding) * factor). Example: margin 100,
                    // padding 20, factor 0.5 gives 60. Layout params of other types keep their
                    // margins but are still scaled below.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) magazineElement.getLayoutParams();
                    // 1. object's margins are scaled (reduced)
                    // 2. padding is added to get right position on a full sized sheet (without scaling the padding would be added in next step if right margins are added to position the element)
                    layoutParams.leftMargin = Math.round((layoutParams.leftMargin + paddingLeft) * downScaleFactor);
                    layoutParams.topMargin = Math.round((layoutParams.topMargin + paddingTop) * downScaleFactor);
                } else if (magazineElement.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) magazineElement.getLayoutParams();
                    // 1. object's margins are scaled (reduced)
                    // 2. padding is added to get right position on a full sized sheet (without scaling the padding would be added in next step if right margins are added to position the element)
                    layoutParams.leftMargin = Math.round((layoutParams.leftMargin + paddingLeft) * downScaleFactor);
                    layoutParams.topMargin = Math.round((layoutParams.topMargin + paddingTop) * downScaleFactor);
                }

                // then scale so that layoutparams still rely on original size
                magazineElement.setPivotX(0);
                // A top-left pivot keeps the scaled view anchored at its margin origin instead of
                // shrinking toward its centre.
                magazineElement.setPivotY(0);

                // Multiplying keeps any scale already applied; a view at 1.0 with factor 0.5 ends
                // at 0.5.
                magazineElement.setScaleX(magazineElement.getScaleX() * downScaleFactor);
                magazineElement.setScaleY(magazineElement.getScaleY() * downScaleFactor);
            }
        }
    }

    /**
     * Counterpart of prepareElementsForOutsidePositioning; with the inverse factor and the same
     * padding it restores the original position and scale.
     */
    public void prepareElementsForPagePositioning(final float upScaleFactor, final int paddingLeft, final int paddingTop) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            for (MagazineElement magazineElement : mMagazineElements) {
                // first adjust to new upscaled size dimensions
                if (magazineElement.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    // Margin becomes round(margin * factor - padding). Continuing the example, 60
                    // * 2 - 20 gives back 100.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) magazineElement.getLayoutParams();
                    // 1. object's margins are safely scaled (doesn't matter if partially out of visibility/width, margins are in visible)
                    // 2. padding is subtracted to get right position on the final sheet (without scaling the padding would be subtracted in previous scaling step before scaling up)
                    layoutParams.leftMargin = Math.round(layoutParams.leftMargin * upScaleFactor - paddingLeft);
                    layoutParams.topMargin = Math.round(layoutParams.topMargin * upScaleFactor - paddingTop);
                } else if (magazineElement.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) magazineElement.getLayoutParams();
                    // 1. object's margins are safely scaled (doesn't matter if partially out of visibility/width, margins are in visible)
                    // 2. padding is subtracted to get right position on the final sheet (without scaling the padding would be subtracted in previous scaling step before scaling up)
                    layoutParams.leftMargin = Math.round(layoutParams.leftMargin * upScaleFactor - paddingLeft);
                    layoutParams.topMargin = Math.round(layoutParams.topMargin * upScaleFactor - paddingTop);
                }

                // then scale so that layoutparams still rely on original size
                magazineElement.setPivotX(0);
                magazineElement.setPivotY(0);

                // Scale is multiplied back up, so 0.5 * 2 returns a view to 1.0.
                magazineElement.setScaleX(magazineElement.getScaleX() * upScaleFactor);
                magazineElement.setScaleY(magazineElement.getScaleY() * upScaleFactor);
            }
        }
    }

    /**
     * The pager item is zero-based while container numbers start at 1. The context must implement
     * MagazineContainerInterface, or the cast fails.
     */
    private int getCurrentDoublePageContainerPageNr() {
        return ((MagazineContainerInterface) doGetContext()).getPagerCurrentItem()+1;
    }

    /**
     * Maps this page's number to the number of the pager item that shows it.
     */
    private int getDoublePageContainerPageNr() {
        final boolean multipleStartPages = ((MagazineContainerInterface)doGetContext()).getMagazineContent().getSettings().startsWith2Pages();

        final int pageNumber = mPage.getPageNumber();

        int doublePageContainerPageNumber;

        // Page 1 always maps to container 1.
        if(pageNumber == 1) {
            doublePageContainerPageNumber = 1;
        } else if(multipleStartPages) {
            // pageNumber / 2 is already integer division, so the floor changes nothing. Example:
            // page 4 gives 4 - 2 = 2 and page 5 gives 5 - 2 = 3.
            doublePageContainerPageNumber = mPage.getPageNumber()-(int)Math.floor(pageNumber/2);
        } else {
            // Pairs pages 2 and 3 into container 2 and pages 4 and 5 into container 3.
            doublePageContainerPageNumber = pageNumber/2 + 1;
        }

        return doublePageContainerPageNumber;
    }

    /**
     * Searches only this container's direct boxes, unlike containsContentBoxForID; returns null
     * when none matches, which the handlers treat as not addressed to this container.
     */
    private MagazineContentBox findContentBoxForID(final String contentBoxUID) {
        MagazineContentBox foundContentBox = null;

        for (MagazineContentBox contentBox : mContentBoxes) {
            if (contentBox.getPageObject().getUniqueID().equals(contentBoxUID)) {
                foundContentBox = contentBox;
                break;
            }
        }

        return foundContentBox;
    }

    // returns complete number of loadable objects, including autostart content boxes and pdf object rendering
    private int getLoadableObjectsCount() {
        // A PDF counts twice, once for loading and once for rendering. Example: three loadable
        // elements including one PDF plus one autostart box give 3 + 1 + 1 = 5.
        return mLoadableObjectsCounter+mAutostartContentBoxesCounter+mRenderableObjectsCounter;
    }

    /**
     * Mirrors getLoadableObjectsCount term by term, so loaded equals loadable once everything has
     * finished.
     */
    private int getLoadedObjectsCount() {
        return mObjectsLoadedCounter+mContentBoxesOpenedCounter+mRenderedObjectsCounter;
    }

    /**
     * Every registered container receives every broadcast; each acts only on IDs among its own
     * direct boxes.
     */
    private class ContentBoxBroadcastHandler extends ContentBoxBroadcastReceiver {

        /**
         * ID of the box that has been opened but has not yet reported onContentBoxOpened.
         */
        private String mOpeningContentBox = null;

        /**
         * Opening attaches the box view, but only when open returns true.
         */
        @Override
        protected void onOpenContentBox(String uid, boolean isAnimated) {
            MagazineContentBox contentBox = findContentBoxForID(uid);

            if (contentBox != null) {
                // Remembered before attaching, so a close completion arriving during the opening
                // cannot remove the view just added.
                if(contentBox.open(isAnimated)) {
                    Log.d(LOG_TAG, String.format(Locale.US, "open content box: %s", uid));

                    mOpeningContentBox = uid;

                    doAddView(contentBox, contentBox.getZOrder());
                }
            }
        }

        @Override
        protected void onContentBoxOpened(String uid) {
            // The opening phase ends for any ID, even one that belongs to another container.
            mOpeningContentBox = null;

            MagazineContentBox contentBox = findContentBoxForID(uid);

            if (contentBox != null) {
                // Each opening counts toward the loaded total and also reports as one finished
                // animation.
                mContentBoxesOpenedCounter++;

                onPageObjectLoaded(getLoadedObjectsCount(), getLoadableObjectsCount());

                // The null element tells objectAnimated that a content box, not a media element,
                // has finished.
                objectAnimated(null);
            }
        }

        /**
         * Starts closing; the view is removed later in onContentBoxClosed.
         */
        @Override
        protected void onCloseContentBox(String uid, boolean isAnimated) {
            MagazineContentBox contentBox = findContentBoxForID(uid);

            if (contentBox != null) {
                contentBox.close(isAnimated);
            }
        }

        @Override
        protected void onContentBoxClosed(String uid) {
            MagazineContentBox contentBox = findContentBoxForID(uid);

            if (contentBox != null) {
                // Skips removal for the box that is still opening, so its new view stays attached.
                if(!uid.equals(mOpeningContentBox)) {
                    doRemoveView(contentBox);
                }
            }
        }

        /**
         * Closes every direct box except the given one, those marked to remain open, and any box
         * that contains the given box at any depth.
         */
        @Override
        protected void onCloseAllContentBoxExceptID(String exceptUid, boolean isAnimated) {
            for (MagazineContentBox contentBox : mContentBoxes) {
                final MagazinePageObject po = contentBox.getPageObject();

                // don't close and remove currently open content box if always open attribute is set
                final boolean remainOpen = po.getRemainOpen();

                if (!po.getUniqueID().equals(exceptUid) && !remainOpen) {
                    if(!contentBox.containsContentBoxForID(exceptUid)) {    // don't close current content box or any other box if current openened content box is part of it or a contentbox of it
                        contentBox.close(isAnimated);
                    }
                }
            }
        }
    }

    /**
     * Must return a context that also implements MagazineContainerInterface, since the page-number
     * helpers cast it.
     */
    protected abstract Context doGetContext();
    /**
     * Receives views together with their list index, which the subclass uses to place them in
     * stacking order.
     */
    protected abstract void doAddView(View view, int zorder);
    /**
     * Target for the left-page copies of a 2up display.
     */
    protected abstract void doAddToLeftView(View view, int zorder);
    protected abstract void doAddToRightView(View view, int zorder);
    /**
     * Called only when a closed content box leaves the screen.
     */
    protected abstract void doRemoveView(View view);
    protected abstract void doSetBackgroundColor(int bgColor);
    /**
     * True for containers nested in a content box; they skip unblocking rendering themselves.
     */
    protected abstract boolean doIsContentBoxContainer();
    /**
     * Receives combined loaded and loadable counts, including opened boxes and rendered PDFs, for
     * progress reporting.
     */
    protected abstract void onPageObjectLoaded(int loadedCount, int loadableCount);
}
