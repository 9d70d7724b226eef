package com.zenratra.keosklib.magazine.search.interfaces;

/**
 * A listener which gets notified if the last image  of the currently showing search page has finished downloading.
 */

public interface SearchImagesDownloadListener {
    /**
     * Takes no arguments, so the listener must itself know which search page is showing.
     */
    void onImagesDownloadFinished();
}
