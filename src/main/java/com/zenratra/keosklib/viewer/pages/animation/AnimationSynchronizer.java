package com.zenratra.keosklib.viewer.pages.animation;

import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.viewer.pages.MagazineObjectsContainerAbstract;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Helper class to synchronize the animation start on the left and right page of the magazine page
 * views such that the animations should only start if the left and right page both finished loading
 */
public class AnimationSynchronizer {

    private static final String LOG_TAG = AnimationSynchronizer.class.getSimpleName();

    /**
     * {@link MagazineObjectsContainerAbstract} of the left page
     */
    private MagazineObjectsContainerAbstract mLeftMagazineObjectsContainer;

    /**
     * {@link MagazineObjectsContainerAbstract} of the right page
     */
    private MagazineObjectsContainerAbstract mRightMagazineObjectsContainer;

    /**
     * <code>true</code> if the container of the left page scheduled its animations through
     * {@link #scheduleAnimation(MagazineObjectsContainerAbstract, boolean)}
     */
    private boolean mLeftContainerReady = false;

    /**
     * <code>true</code> if the container of the right page scheduled its animations through
     * {@link #scheduleAnimation(MagazineObjectsContainerAbstract, boolean)}
     */
    private boolean mRightContainerReady = false;

    /**
     * List of registered {@link AnimationSynchronizerListener}s
     */
    private ArrayList<AnimationSynchronizerListener> mListeners =
            new ArrayList<AnimationSynchronizerListener>();

    /**
     * Set the {@link MagazineObjectsContainerAbstract} for the left page
     * @param container {@link MagazineObjectsContainerAbstract} of the left page
     */
    public void setLeftObjectsContainer(MagazineObjectsContainerAbstract container) {
        this.mLeftMagazineObjectsContainer = container;
        // The container is also registered as a listener. The list allows duplicates, so setting
        // the same container twice adds it twice.
        addListener(container);
    }

    /**
     * Set the {@link MagazineObjectsContainerAbstract} for the right page
     * @param container {@link MagazineObjectsContainerAbstract} of the right page
     */
    public void setRightObjectsContainer(MagazineObjectsContainerAbstract container) {
        this.mRightMagazineObjectsContainer = container;
        addListener(container);
    }

    /**
     * Remove the left side of the magazine, i.e. the left {@link MagazineObjectsContainerAbstract}
     */
    public void removeLeftObjectsContainer() {
        // This runs before the field is cleared so that the registered container is the one
        // removed. ArrayList.remove drops only the first matching entry.
        removeListener(mLeftMagazineObjectsContainer);
        mLeftMagazineObjectsContainer = null;
    }

    /**
     * Remove the right side of the magazine, i.e. the right {@link MagazineObjectsContainerAbstract}
     */
    public void removeRightObjectsContainer() {
        removeListener(mRightMagazineObjectsContainer);
        mRightMagazineObjectsContainer = null;
    }

    /**
     * Add an {@link AnimationSynchronizerListener} to the list of listeners
     * @param listener to add
     */
    public void addListener(AnimationSynchronizerListener listener) {
        // There is no null or duplicate check, so the same listener can be added more than once.
        mListeners.add(listener);
    }

    /**
     * Remove an {@link AnimationSynchronizerListener} from the list of listeners
     * @param listener to remove
     */
    public void removeListener(AnimationSynchronizerListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Schedule to start animations when the other part of the magazine is ready
     * @param container of the page that is loaded
     * @param portrait <code>true</code> if only one page is visible
     */
    public void scheduleAnimation(MagazineObjectsContainerAbstract container, boolean portrait) {
        // Containers are matched by identity. A container that is neither side changes no flag and
        // starts nothing. If both fields hold the same container, the right branch wins.
        if (container == mRightMagazineObjectsContainer) {
            Log.d(LOG_TAG, String.format(Locale.US, "scheduling animation for the right page %d"
                    , container.getPage().getPageNumber()));
            // The flag stays true until reset(), so a repeated call for this side can start
            // animations again.
            mRightContainerReady = true;
            startAnimations(mRightMagazineObjectsContainer, mLeftMagazineObjectsContainer,
                    mLeftContainerReady, portrait);
        } else if (container == mLeftMagazineObjectsContainer) {
            Log.d(LOG_TAG, String.format(Locale.US, "scheduling animation for the left page %d"
                    , container.getPage().getPageNumber()));
            mLeftContainerReady = true;
            startAnimations(mLeftMagazineObjectsContainer, mRightMagazineObjectsContainer,
                    mRightContainerReady, portrait);
        }
    }

    /**
     * Reset the {@link #scheduleAnimation(MagazineObjectsContainerAbstract, boolean)} flags
     */
    public void reset() {
        // Only the readiness flags are cleared. The containers and listeners stay registered.
        mLeftContainerReady = false;
        mRightContainerReady = false;
    }

    /**
     * Start animations if both the left and right page are available.
     * This requires:
     * 1. the loaded {@link MagazineObjectsContainerAbstract} instance can start its animations
     * 2. the other {@link MagazineObjectsContainerAbstract} instance can start its animations
     * 3. {@link #scheduleAnimation(MagazineObjectsContainerAbstract, boolean)} was called by the other side
     * If the magazine is currently in portrait or there is no other page then the animations of
     * the loaded page are started.
     * @param loadedContainer {@link MagazineObjectsContainerAbstract} of the page that finished loading
     * @param otherContainer {@link MagazineObjectsContainerAbstract} of the other currently displayed page
     * @param otherContainerReady <code>true</code> if the other {@link MagazineObjectsContainerAbstract} is ready to play its animations
     * @param portrait <code>true</code> if only one page is visible
     */
    private void startAnimations(MagazineObjectsContainerAbstract loadedContainer,
                                 MagazineObjectsContainerAbstract otherContainer,
                                 boolean otherContainerReady,
                                 boolean portrait) {
        // In portrait or with a single page, the other side's readiness is not checked at all.
        if (portrait || otherContainer == null) {
            //if we are in portrait mode or if there is only one page then we can start the
            // animations right away
            if (loadedContainer.canStartAnimations() &&
                    loadedContainer instanceof AnimationSynchronizerListener) {
                loadedContainer.startAnimations();
            }
        } else {
            // Both sides start together, and only on the second side's call. For example, the left
            // page loads first: its flag is set, the right flag is false, so nothing starts. Then
            // the right page loads: its flag is set, the left flag is already true, so both pages
            // start.
            if (loadedContainer.canStartAnimations() && otherContainerReady
                    && otherContainer.canStartAnimations()) {
                if (loadedContainer instanceof AnimationSynchronizerListener) {
                    loadedContainer.startAnimations();
                }
                if (otherContainer instanceof AnimationSynchronizerListener) {
                    otherContainer.startAnimations();
                }
            }
        }
    }

    /**
     * Interface needs to be implemented from {@link MagazineObjectsContainerAbstract} classes for
     * which {@link #scheduleAnimation(MagazineObjectsContainerAbstract, boolean)} will start the
     * animation
     */
    public interface AnimationSynchronizerListener {
        /**
         * Start animation
         */
        public void startAnimations();
    }
}
