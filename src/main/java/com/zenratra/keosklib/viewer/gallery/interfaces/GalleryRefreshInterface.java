/*
 * Two no-argument callbacks: a refresh request and a finished file download.
 */
package com.zenratra.keosklib.viewer.gallery.interfaces;

public interface GalleryRefreshInterface
{
    void onRefreshRequested();
    void onFileDownloadFinished();
}
