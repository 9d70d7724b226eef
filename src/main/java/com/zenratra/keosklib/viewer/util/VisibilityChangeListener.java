package com.zenratra.keosklib.viewer.util;

/**
 * Interface for a visibility change listener to be notified when a view's visibility changes
 */
public interface VisibilityChangeListener {

    /**
     * Called with the new visibility of the watched view.
     */
    public void onVisibilityChanged(boolean visible);
}
