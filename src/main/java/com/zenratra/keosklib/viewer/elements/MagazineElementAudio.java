package com.zenratra.keosklib.viewer.elements;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.viewer.MagazineContainerInterface;
import com.zenratra.keosklib.viewer.audio.MagazineElementAudioCircle;
import com.zenratra.keosklib.viewer.audio.MagazineElementAudioInterface;
import com.zenratra.keosklib.viewer.audio.MagazineElementAudioSlide;
import com.zenratra.keosklib.viewer.loadmanager.LoadManager;
import com.zenratra.keosklib.viewer.pages.MagazineObjectsContainerAbstract;

/**
 * This wraps one audio player view that is created lazily and removed on unload. Loading does no
 * background work.
 */
public class MagazineElementAudio extends MagazineElement {
    private MagazineElementAudioInterface mAudioElement;

    /**
     * Touch handling stays off here, and the player is created immediately so it exists before any
     * load.
     */
    public MagazineElementAudio(Context context, MagazinePageObject pageObject, MagazineObjectsContainerAbstract magazineObjectsContainerParent, boolean outerObject, boolean aboveMagazine) {
        super(context, pageObject, magazineObjectsContainerParent, outerObject, false, aboveMagazine);
        createAudioElement();
    }

    @Override
    public void loadContent() {
        // The work runs in doOnMainThread because it adds views. objectLoaded fires only after the
        // player has loaded.
        LoadManager.WorkerCallable audioLoader = new LoadManager.WorkerCallable(LoadManager.WorkerCallable.Priority.LOAD) {
            @Override
            public void doOnMainThread(Object result) {
                // Create audio element
                createAudioElement();
                // Call the load method
                mAudioElement.loadContent();
                // Inform loading complete event listener about loaded object
                mObjectLoadedListener.objectLoaded(MagazineElementAudio.this);
            }

            @Override
            public Object doInBackground() {
                // No background process here
                return null;
            }
        };

        // The task is kept so that unloadContent can drop it while it is still queued.
        mLoadTask = ((MagazineContainerInterface)getContext()).getLoadManager().executeLoadWorker(audioLoader);
    }

    public void updateProgressBar() {
        // if loaded, i.e. mAudioElement != null, update the progress bar
        if(mAudioElement != null) {
            mAudioElement.updateProgressBar();
        }
    }

    @Override
    protected void preloadContent() {
        // Create Audio element
        LoadManager.WorkerCallable preLoader = new LoadManager.WorkerCallable(LoadManager.WorkerCallable.Priority.PRELOAD) {
            @Override
            public void doOnMainThread(Object result) {
                // Create the audio element
                createAudioElement();
            }

            @Override
            public Object doInBackground() {
                // No background process here
                return null;
            }
        };

        mPreloadTask = ((MagazineContainerInterface)getContext()).getLoadManager().executeLoadWorker(preLoader);
    }

    /**
     * Queued tasks are removed first so that a late callback cannot recreate the player after it
     * is destroyed.
     */
    @Override
    protected void unloadContent() {
        // Remove a pending load task if it still exists and is still in the worker queue
        if(mLoadTask != null) {
            ((MagazineContainerInterface)getContext()).getLoadManager().removeLoadWorker(mLoadTask);
        }

        // Remove a pending pre-load task if it still exists and is still in the worker queue
        if(mPreloadTask != null) {
            ((MagazineContainerInterface)getContext()).getLoadManager().removeLoadWorker(mPreloadTask);
        }

        // Destroy audio element
        destroyAudioElement();
    }

    @Override
    protected void unloadOuterElementContent() {
        unloadContent();
    }

    @Override
    protected void setAlphaPreHoneycomb(float alpha) {
        // not used in this class
    }

    /**
     * This creates the player if it is missing, so it is never null here, even before load.
     */
    @Override
    public void onVisibilityChanged(boolean isVisible) {
        createAudioElement();
        mAudioElement.onVisibilityChanged(isVisible);
    }

    /**
     * The player is created on demand, so start works even before load.
     */
    public void start(int pageIndex) {
        createAudioElement();
        mAudioElement.start(pageIndex);

        // force update of progress bar which was not possible until the audio player was created
        this.requestDrawRegion();
    }

    public void stop() {
        if(mAudioElement != null) {
            mAudioElement.stop();
        }
    }

    /**
     * Calling this again does nothing while a player exists. TYPE_1 creates a slide player and
     * TYPE_2 a circle player. This element takes the player's layout params before the player is
     * added.
     */
    private void createAudioElement() {
        if(mAudioElement == null) {
            // create audio element according to player type
            switch (getPageObject().getPlayerType()) {
                case TYPE_1:
                    mAudioElement = new MagazineElementAudioSlide(this.getContext(), getPageObject());
                    break;
                case TYPE_2:
                    mAudioElement = new MagazineElementAudioCircle(this.getContext(), getPageObject());
                    break;
            }

            // adjust MagazineElement layout params according to the created audio element
            FrameLayout.LayoutParams layoutParams = mAudioElement.getElementLayoutParams();
            this.setLayoutParams(layoutParams);

            // add audio element to this MagazineElement
            addView((View) mAudioElement);
        }
    }

    /**
     * The player is told it is hidden before removal. Clearing the field lets a later call build a
     * fresh player.
     */
    private void destroyAudioElement() {
        if(mAudioElement != null) {
            mAudioElement.onVisibilityChanged(false);
            removeView((View) mAudioElement);
            mAudioElement = null;
        }
    }
}
