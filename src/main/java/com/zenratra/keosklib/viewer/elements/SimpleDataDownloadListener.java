package com.zenratra.keosklib.viewer.elements;

import com.zenratra.keosklib.download.AbstractGenericDownloader;
import com.zenratra.keosklib.download.DataDownloadListener;

/**
 * This abstract class should simplify the DataDownload Listener and concentrate to listener that
 * are actually required.
 * Method can be overridden for own requirements
 */
public abstract class SimpleDataDownloadListener implements DataDownloadListener<Void> {

    /**
     * Called when the downloader is started
     */
    @Override
    public void onDownloadStart(AbstractGenericDownloader.DataDownloaderTask downloaderTask) {
    }

    /**
     * Called when new data was received
     *
     * @param bytesReceived  The amount of received data
     * @param dataSize       The amount of total data in Bytes
     */
    @Override
    public void onBytesReceived(int bytesReceived, int dataSize) {
    }

    /**
     * Called if download was aborted
     *
     * @param cancelled    If the downloader was cancelled
     * @param errorMessage The error message, if any
     */
    @Override
    public void onDownloadAbort(boolean cancelled, String errorMessage) {
    }

}
