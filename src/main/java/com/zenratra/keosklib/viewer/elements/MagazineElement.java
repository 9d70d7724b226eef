package com.zenratra.keosklib.viewer.elements;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.download.FileDownloader;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazineObjectEventInterface;
import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.magazine.MagazineSettings;
import com.zenratra.keosklib.statistics.Statistics;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.viewer.MagazineContainerInterface;
import com.zenratra.keosklib.viewer.contentbox.ContentBoxBroadcastReceiver;
import com.zenratra.keosklib.viewer.contentbox.ContentBoxDispatcher;
import com.zenratra.keosklib.viewer.elements.effect.MagazineElementEffectAnimation;
import com.zenratra.keosklib.viewer.gallery.MagazineGalleryActivity;
import com.zenratra.keosklib.viewer.loadmanager.LoadManager;
import com.zenratra.keosklib.viewer.pages.DoublePageLayout;
import com.zenratra.keosklib.viewer.pages.MagazineObjectsContainerAbstract;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomContentFrameLayout;
import com.zenratra.keosklib.viewer.util.VisibilityChangeListener;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

public abstract class MagazineElement extends ZoomContentFrameLayout implements VisibilityChangeListener {

    // Log
    private static final String LOG_TAG = MagazineElement.class.getSimpleName();

    // Animation duration
    private static final int OBJECT_ANIMATION_DURATION = 500;

    // Object animation delay
    public static final int OBJECT_ANIMATION_DELAY_INTERVAL = 200;

    // Progress bar size
    private static final int PROGRESS_BAR_PIXEL_WIDTH = 25;
    private static final int PROGRESS_BAR_PIXEL_HEIGHT = 25;

    // Page Object
    protected MagazinePageObject mPageObject;

    // Z-Order
    protected int mZOrder;

    // The objectLoadListener informs the listener when the object has finished loading content
    protected MagazineObjectEventInterface mObjectLoadedListener;

    // Is the object visible?
    protected boolean mVisible;

    // Always animate objects?
    protected boolean mMustAnimate;

    // Object visibility (scrolled out of view yes/no)
    private boolean mObjectVisibility;

    // File downloader for downloading files
    protected final FileDownloader mFileDownloader;

    // Destination directory
    protected File mDestinationDir;

    // Is this object an outer object (true) or belongs it to a surrounding box (false)?
    protected boolean mOuterElement;

    // Reference to the LoadTask for this object, so that it can be removed/canceled from the worker if the object is removed from the view
    protected LoadManager.LoadManagerTask mLoadTask;

    // Reference to the PreloadTask for this object, so that it can be removed/canceled from the worker if the object is removed from the view
    protected LoadManager.LoadManagerTask mPreloadTask;

    // Loaded?
    protected boolean mLoaded;
    protected boolean mPreloaded;

    // If the object is contained within a magazine object container (e.g. contentbox, this is the container reference)
    protected MagazineObjectsContainerAbstract mMagazineObjectsContainerParent;

    // Is object in front of the magazine?
    protected boolean mAboveMagazine;

    // ContentBox support
    private ContentBoxBroadcastHandler mContentBoxBroadcastHandler;
    private boolean mContentBoxOpened;
    private ProgressBar mContentBoxLoadProgressBar;

    // Class that implements an empty version of the object load listener
    // (used until a real listener is set)
    private class DummyObjectLoadedListener implements MagazineObjectEventInterface {
        @Override
        public void objectLoaded(MagazineElement magazineElement) {
            // Empty implementation (replaced by actual listener)
        }
        @Override
        public void objectAnimated(MagazineElement magazineElement) {
            // Empty implementation (replaced by actual listener)
        }
        @Override
        public void objectRendered(MagazineElementPDF pdfElement) {
            // Empty implementation (replaced by actual listener)
        }
    };

    // Constructors
    public MagazineElement(Context context) {
        super(context);

        // Check if the context is set
        if(!(this.getContext() instanceof MagazineContainerInterface)) {
            // Every later cast of getContext() to MagazineContainerInterface relies on this check,
            // so a wrong context fails here rather than at load or touch time.
            throw new RuntimeException("Activity must implement the MagazineContainerInterface.");
        }

        // Variables
        mOuterElement = false;
        mVisible = false;
        mLoaded = false;
        mPreloaded = false;
        mMustAnimate = false;
        mDestinationDir = null;

        // dummy implementation of the object loaded listener (will be replaced via setObjectLoadedListener)
        mObjectLoadedListener = new DummyObjectLoadedListener();

        // create a file downloader for downloading files
        mFileDownloader = new FileDownloader();

        // Get the destination directory (if the media is not mounted, mDestinationDir stays null)
        try {
            // This is a per-magazine folder keyed by magazine id. It stays null when media is not
            // mounted, so subclasses must cope with a null directory.
            mDestinationDir = Paths.createFolder(Paths.getPath(this.getContext(), Paths.PathType.MAGAZINE, String.valueOf(((MagazineContainerInterface)this.getContext()).getMagazineContent().getMagId())) + File.separator);
        } catch (Paths.MediaNotMountedException e) {
            e.printStackTrace();
        }
    }

    /**
     * With handlesTouch false no listener is installed, so touches never reach onHandleTouch.
     */
    public MagazineElement(Context context, MagazinePageObject pageObject, MagazineObjectsContainerAbstract magazineObjectsContainerParent, boolean outerElement, boolean handlesTouch, boolean aboveMagazine) {
        this(context);

        // Store this page object reference
        mPageObject = pageObject;

        // Set this property
        mOuterElement = outerElement;

        // Store reference to the parent MagazineObjectsContainer
        this.mMagazineObjectsContainerParent = magazineObjectsContainerParent;

        // Store flags
        mAboveMagazine = aboveMagazine;

        // Set animation flag
        mMustAnimate = pageObject.isAnimated();

        // Set the touch listener for the object if required
        if(handlesTouch) {
            this.setOnTouchListener(new TouchListener());
        }

        // Set up support for content box (if required)
        if(mPageObject.getRunItem() != null) {

            // force closed
            mContentBoxOpened = false;

            // create broadcast handler to react to content box opened/closed events
            mContentBoxBroadcastHandler = new ContentBoxBroadcastHandler();

            // create layout params with fixed width/height so that a progress bar for content boxes fits into the element (regardless how large the element is)
            mContentBoxLoadProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.width = PROGRESS_BAR_PIXEL_WIDTH;
            layoutParams.height = PROGRESS_BAR_PIXEL_HEIGHT;
            layoutParams.gravity = Gravity.CENTER;
            mContentBoxLoadProgressBar.setLayoutParams(layoutParams);
        }
    }

    public MagazinePageObject getPageObject() {
        return mPageObject;
    }

    public void setPageObject(MagazinePageObject pageObject) {
        this.mPageObject = pageObject;
    }

    public int getZOrder() {
        return this.mZOrder;
    }

    public void setZOrder(int zOrder) {
        mZOrder = zOrder;
    }

    // Implemented by subclasses to load/preload their content
    protected abstract void loadContent();
    protected abstract void preloadContent();

    /**
     * mLoaded is set before loadContent, so a repeated call cannot start a second load until
     * unload or unloadOutsideObjects clears it. Outer elements never load below API 11.
     */
    public void load() {
        // Only load inside objects, or outer objects on API level 11+
        if(!mOuterElement || Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            // Check if already loaded
            if(mLoaded == false) {
                // prevent multiple load actions
                mLoaded = true;

                // Load content
                loadContent();
            }
        }
    }

    public void preload() {
        // Only preload inside objects, or outer objects on API level 11+
        if(!mOuterElement || Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            // Check if already preloaded
            if(mPreloaded == false) {
                // Prevent multiple load actions
                mPreloaded = true;

                // Preload content
                preloadContent();
            }
        }
    }

    protected abstract void unloadContent();
    protected abstract void unloadOuterElementContent();

    /**
     * This only unloads elements inside a container; outer elements are released through
     * unloadOutsideObjects. Both flags are cleared before unloadContent, so the next load or
     * preload runs again.
     */
    public void unload() {
        // Unload only inside objects
        if(!mOuterElement) {
            if((mLoaded == true) || (mPreloaded == true)) {
                mLoaded = false;
                mPreloaded = false;
                unloadContent();
            }
        }
    }

    /**
     * Unlike unload, this runs for outer and inner elements alike and also marks the element
     * invisible. onVisibilityChanged(false) runs before the content is released. Below API 11 it
     * does nothing.
     */
    public void unloadOutsideObjects() {
        // Unload objects that are moved off screen - only on API LEVEL 11+
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if((mLoaded == true) || (mPreloaded == true)) {
                mLoaded = false;
                mPreloaded = false;
                mVisible = false;
                onVisibilityChanged(false);
                unloadOuterElementContent();
            }
        }

    }

    /**
     * For an outer element this only acts when visible is true on API 11+, so an outer element is
     * never hidden through this method. The object visibility, the animation reset and the content
     * box receiver are updated on every qualifying call, even when mVisible does not change.
     */
    public void setVisible(boolean visible) {
        // Outer elements will not be made visible when being scrolled into view if the API LEVEL < 11
        if(!mOuterElement || (visible && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
            // Update only when visibility changes
            if(mVisible != visible) {
                mVisible = visible;
                onVisibilityChanged(mVisible);
            }

            // Store object visibility
            mObjectVisibility = visible;

            // Make the object and its child views invisible if they have to be animated
            if(mMustAnimate) {
                // The element is hidden even if it is already on screen, so that animateObject
                // later finds it INVISIBLE and plays the entry animation again. Without this, the
                // visibility check in animateObject skips the animation.
                this.setVisibility(View.INVISIBLE);
                hideChildren();
            }

            // Content box support
            if(mContentBoxLoadProgressBar != null) {
                // The receiver is active only while the element is visible. On hide, the progress
                // bar and the opened state are reset, so a later touch can open the box again.
                if(visible == false) {
                    // unregister listener
                    ContentBoxDispatcher.unregisterBroadcastReceiver(getContext(), mContentBoxBroadcastHandler);
                    removeView(mContentBoxLoadProgressBar);
                    mContentBoxOpened = false;
                }
                else {
                    ContentBoxDispatcher.registerBroadcastReceiver(getContext(), mContentBoxBroadcastHandler);
                }
            }
        }

    }

    // Sets the alpha from the page object on API level 11+; returns whether it was set
    @SuppressLint("NewApi")
    protected boolean setAlphaHoneycomb(float alpha) {
        boolean alphaSet = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The page object alpha is a percentage, so 40 becomes 0.4F.
            setAlpha(mPageObject.getAlpha() / 100.0F);
            alphaSet = true;
        }
        return alphaSet;
    }

    protected abstract void setAlphaPreHoneycomb(float alpha);

    /**
     * The subclass implementation is only used when the View alpha could not be set.
     */
    protected void setAlphaValue(float alpha) {
        // Set alpha values
        if(!setAlphaHoneycomb(alpha)) {
            setAlphaPreHoneycomb(alpha);
        }
    }

    public void setMustAnimate(boolean animate) {
        mMustAnimate = animate;
    }

    public boolean getMustAnimate() {
        return mMustAnimate;
    }

    public boolean isAboveMagazine() {
        return mAboveMagazine;
    }

    // Transformation of coordinates when rotating
    public void updateOriginForConfiguration(Configuration config, DoublePageLayout.DoublePageConfiguration pageConfig) {
        // Only outer elements on API 11+ are moved. The new origin is the object's x and y, plus
        // half the page height on y, plus one page width on x in landscape, or in portrait for
        // LEFT_PAGE_ONLY and TWO_PAGES. Example: x=100, y=50 with 768x1024 pages in landscape
        // gives leftMargin 868 and topMargin 562.
        if(mOuterElement && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
            // Get origin coordinates
            int screenOriginX = (int) this.getPageObject().getX();
            int screenOriginY = (int) this.getPageObject().getY();

            // Add half of the page height
            MagazineContainerInterface magazineContainerInterface = (MagazineContainerInterface) getContext();
            MagazineContent magazineContent = magazineContainerInterface.getMagazineContent();
            screenOriginY = screenOriginY+magazineContent.getSettings().getPageHeight()/2;

            // Change origin coordinates when rotating to landscape/changing between single page and double page view
            switch(config.orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    switch(pageConfig) {
                        case LEFT_PAGE_ONLY:
                        case TWO_PAGES:
                            screenOriginX = screenOriginX+magazineContent.getSettings().getPageWidth();
                            break;
                        default:
                            break;
                    }
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    screenOriginX = screenOriginX+magazineContent.getSettings().getPageWidth();
                    break;
                default:
                    break;
            }

             //Set new origin coordinates
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
            // This assumes the element sits in a FrameLayout and already has layout params.
            layoutParams.leftMargin = screenOriginX;
            layoutParams.topMargin = screenOriginY;
            this.setLayoutParams(layoutParams);

        }
    }

    /**
     * Only ACTION_DOWN triggers the action. Returning false lets the gesture go on to parent
     * views, and the view then gets no further events of that gesture.
     */
    private class TouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean touchHandled = false;
            // Check type of event
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchHandled = onHandleTouch();
                    break;
                case MotionEvent.ACTION_UP:
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
            }
            return touchHandled;
        }
    }

    // Returns true if the touch has been handled
    protected boolean onHandleTouch() {
        // Link, gallery, goto page and run item are checked in that order, and the first present
        // kind decides. A link that starts with neither "http" nor "mailto" returns false without
        // trying the other kinds. A goto page is 1-based, so a value of 3 jumps to index 2, and
        // values of 0 or below mean no jump.
        boolean touchHandled = false;

        if(mPageObject.getLink() != null && !"".equals(mPageObject.getLink())) {

            // Check if it's a link
            if(mPageObject.getLink().startsWith("http") || mPageObject.getLink().startsWith("mailto")) {
                try {
                    // Create Intent for viewing the link
                    Intent i = new Intent(Intent.ACTION_VIEW);

                    // Get the magazine content
                    MagazineContainerInterface magazineContainerInterface = (MagazineContainerInterface) getContext();
                    MagazineContent mc = magazineContainerInterface.getMagazineContent();

                    // Open a local copy of a linked PDF if it exists
                    boolean localPDFHandled = false;
                    String link = mPageObject.getLink();
                    // The local copy is looked up by the last path segment of the link in the
                    // magazine folder, for example ".../docs/a.pdf" becomes "<magazine
                    // dir>/a.pdf". The match is case-sensitive, and a zero-length file is ignored.
                    // Statistics are only logged when the remote link is opened.
                    if(link.endsWith(".pdf")) {
                        String fileName  = link.substring(link.lastIndexOf("/")+1, link.length());
                        String localPath = Paths.getPath(getContext(), Paths.PathType.MAGAZINE, mc.getMagId());
                        File localFile = new File(localPath+File.separator+fileName);
                        if (localFile.exists() && localFile.length() > 0) {
                            i.setDataAndType(Uri.fromFile(localFile), "application/pdf");
                            // NO_HISTORY keeps the PDF viewer out of the back stack.
                            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            localPDFHandled = true;
                        }
                    }

                    if(localPDFHandled == false) {
                        // Set data to open in the Intent
                        i.setData(Uri.parse(URLDecoder.decode(mPageObject.getLink(), "UTF-8")));

                        // Get the for-sale flag
                        boolean isForSale = magazineContainerInterface.getIsForSale();

                        // Log statistics event
                        Statistics.getInstance().magazineLinkOpenedEvent(this.getContext(), mc.getMagId(), String.valueOf(mc.getOwnerId()), isForSale, mPageObject.getLink());
                    }

                    // Open link
                    this.getContext().startActivity(i);

                    // Set touch handled
                    touchHandled = true;

                } catch(ActivityNotFoundException e) {
                    // Do nothing?
                } catch (Paths.MediaNotMountedException mediaNotMountedException) {
                    // Do nothing?
                } catch (UnsupportedEncodingException unsupportedEncodingException) {
                    // Do nothing?
                }
            }

        } else if(mPageObject.isGallery()) {
            // If there's no URL to a webpage but this is a gallery item, open the gallery

            // Check gallery image list
            if(mPageObject.getGalleryImageList() != null) {
                // Get magazine data
                MagazineContainerInterface magazineContainerInterface = (MagazineContainerInterface) getContext();
                // Without an image list the gallery is not opened and the touch stays unhandled.
                MagazineContent mc = magazineContainerInterface.getMagazineContent();
                String magId = mc.getMagId();
                int ownerId = mc.getOwnerId();

                // Start intent
                Intent galleryActIntent = new Intent(this.getContext(), MagazineGalleryActivity.class);

                // Put extra data
                Bundle extras = new Bundle();
                // These keys must match what MagazineGalleryActivity reads. The cast requires the
                // list object to be Serializable.
                extras.putString("magid", magId);
                extras.putInt("ownerId", ownerId);
                extras.putSerializable("serializedList",(Serializable) mPageObject.getGalleryImageList());
                galleryActIntent.putExtras(extras);
                this.getContext().startActivity(galleryActIntent);

                touchHandled = true;
            }

        } else if(mPageObject.getGotoDoublePage() > 0) {
            // Touching the object should trigger moving to a certain page
            // -> move to the specified page
            MagazineContainerInterface magazineContainerInterface = (MagazineContainerInterface) getContext();

            // Jump to page (not animated)
            magazineContainerInterface.jumpToPage(mPageObject.getGotoDoublePage()-1, false);

            // Set touch as processed
            touchHandled = true;

        } else if(mPageObject.getRunItem() != null) {
            // While the box is open the touch is ignored and returns false. The getParent check
            // adds the bar only once, because adding a view that already has a parent throws
            // IllegalStateException. The broadcast handler removes the bar when the matching box
            // opens or closes.
            if(mContentBoxOpened == false) {
                // add progress bar if it has not yet been added
                if(mContentBoxLoadProgressBar.getParent() == null) {
                    addView(mContentBoxLoadProgressBar);
                }
                // Touching the object should trigger loading of the content box or closing the enclosing if runItem is set to "-1"
                if("-1".equals(mPageObject.getRunItem())) {
                    // Close the enclosing content box
                    MagazinePageObject containerObject = mMagazineObjectsContainerParent.getPageObject();
                    // A run item of "-1" closes the enclosing box, but only if the parent
                    // container's object is a CONTENTBOX. This needs a non-null container parent.
                    if(containerObject != null && containerObject.getObjectType() == MagazinePageObject.ObjectType.CONTENTBOX) {
                        // Request closing of the content box
                        ContentBoxDispatcher.closeContentBox(getContext(), containerObject.getUniqueID(), true);
                    }
                }
                else {
                    // Open the content box with the ID specified in runItem
                    ContentBoxDispatcher.openContentBox(getContext(), mPageObject.getRunItem(), true, true);
                    Log.d("tag8", "Open: "+mPageObject.getRunItem());
                }

                touchHandled = true;
            }
        }

        return touchHandled;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {

        // The progress bar stays square and never grows beyond 25 px or the element's own size.
        // For example, params of 40x18 give an 18x18 bar. Non-positive sizes such as WRAP_CONTENT
        // or MATCH_PARENT keep 25x25. The null check covers calls made before the constructor
        // creates the bar.
        super.setLayoutParams(params);

        // Update size of the progress bar for content box loading
        if(mContentBoxLoadProgressBar != null) {
            // use standard size, i.e. the fixed pixel width/height
            int width = PROGRESS_BAR_PIXEL_WIDTH;
            int height = PROGRESS_BAR_PIXEL_HEIGHT;
            // use available drawing space if this is smaller than the fixed width/height
            if(params.width > 0 && params.height > 0) {
                width = Math.min(params.width, PROGRESS_BAR_PIXEL_WIDTH);
                height = Math.min(params.height, PROGRESS_BAR_PIXEL_HEIGHT);
                width = Math.min(width, height);
                height = width;
            }
            // The cast holds because the constructor gave the bar FrameLayout.LayoutParams.
            FrameLayout.LayoutParams progressBarParams = (FrameLayout.LayoutParams) mContentBoxLoadProgressBar.getLayoutParams();
            progressBarParams.width = width;
            progressBarParams.height = height;
            mContentBoxLoadProgressBar.setLayoutParams(progressBarParams);
        }
    }

    private void hideChildren() {
        // Hide all children
        for(int index = 0; index < getChildCount(); ++index) {
            View childView = getChildAt(index);
            childView.setVisibility(View.INVISIBLE);
        }
    }

    private void showChildren() {
        // Show all children
        for(int index = 0; index < getChildCount(); ++index) {
            View childView = getChildAt(index);
            childView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The listener gets objectAnimated right away when animation is off or the type is NONE or
     * unknown. For FADE and MOVE it is only reported from onAnimationEnd, so it is never reported
     * if the animation is skipped because the element should not be visible or is no longer
     * INVISIBLE.
     */
    public void animateObject(MagazineSettings.AnimationType animationType, int direction, int startOffset) {
        // Check if animation is enabled
        if(mMustAnimate) {
            // Create animation object
            Animation animationObject = null;

            Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // empty implementation
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                    // empty implementation
                }
                // The animation is cleared before the element is shown. The effect animation
                // starts only after the entry animation ends.
                @Override
                public void onAnimationEnd(Animation animation) {

                    // Clear animation object link
                    clearAnimation();
                    // show the object
                    setVisibility(View.VISIBLE);

                    // check for effect animation
                    MagazineElementEffectAnimation.setAnimationEffect(MagazineElement.this, mPageObject.getEffectType());

                    // Let the object view inform the container that the object has been animated
                    mObjectLoadedListener.objectAnimated(MagazineElement.this);
                }

            };

            // Create object animation
            switch(animationType) {
                case FADE:
                    // Create fade animation
                    animationObject = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
                    break;

                case MOVE:
                    // Create move animation
                    if(direction == DoublePageLayout.LEFT_PAGE) {
                        // Any direction other than LEFT_PAGE uses the from-right animation.
                        animationObject = AnimationUtils.loadAnimation(getContext(), R.anim.object_from_left);
                    }
                    else {
                        animationObject = AnimationUtils.loadAnimation(getContext(), R.anim.object_from_right);
                    }
                    break;

                case NONE:
                    // Let the object view inform the container that the object has been animated
                    this.mObjectLoadedListener.objectAnimated(this);
                    break;
                default:
                    // Let the object view inform the container that the object has been animated
                    this.mObjectLoadedListener.objectAnimated(this);
                    break;
            }

            // Perform animation (check if the object is visible at this moment ...)
            if(animationObject != null) {

                // Only animate if the object should be visible and if we currently do not already animate the object
                if((mObjectVisibility == true) && (this.getVisibility() == INVISIBLE)) {
                    // Set animation properties
                    animationObject.setStartOffset(startOffset);
                    // The animation starts after startOffset ms and runs for 500 ms.
                    animationObject.setDuration(OBJECT_ANIMATION_DURATION);

                    // Set animation listener
                    animationObject.setAnimationListener(animationListener);

                    // Start animation
                    this.startAnimation(animationObject);

                    // Show the child views that have been hidden
                    showChildren();
                }
            }
        } else {
            // Let the object view inform the container that the object has been animated
            this.mObjectLoadedListener.objectAnimated(this);
        }
    }

    public void setObjectLoadedListener(MagazineObjectEventInterface objectLoadListener) {
        this.mObjectLoadedListener = objectLoadListener;
    }

    /**
     * This only reacts to boxes whose id equals this element's run item. Opening and closing both
     * remove the bar, and they toggle mContentBoxOpened, which gates onHandleTouch.
     */
    private class ContentBoxBroadcastHandler extends ContentBoxBroadcastReceiver {
        @Override
        protected void onOpenContentBox(String contentBoxID, boolean animated) {
            // Nothing to do here
        }

        @Override
        protected void onContentBoxOpened(String contentBoxID) {
            if(mPageObject.getRunItem() != null && mPageObject.getRunItem().equals(contentBoxID)) {
                Log.d(LOG_TAG, String.format(Locale.US, "%s: content box opened: %s", mPageObject.getFileName(), contentBoxID));
                // Hide the content box load progress bar for this content box
                removeView(mContentBoxLoadProgressBar);
                // remember that this content box has been opened
                mContentBoxOpened = true;
            }
        }

        @Override
        protected void onCloseContentBox(String contentBoxID, boolean animated) {
            // Nothing to do here
        }

        @Override
        protected void onContentBoxClosed(String contentBoxID) {
            Log.d(LOG_TAG, String.format(Locale.US, "%s: content box closed: %s", mPageObject.getFileName(), contentBoxID));
            if(mPageObject.getRunItem() != null && mPageObject.getRunItem().equals(contentBoxID)) {
                // Hide the content box load progress bar for this content box
                removeView(mContentBoxLoadProgressBar);
                // remember that this content box has been closed
                mContentBoxOpened = false;
            }
        }

        @Override
        protected void onCloseAllContentBoxExceptID(String contentBoxID, boolean animated) {
            // Nothing to do here
        }
    }

}
