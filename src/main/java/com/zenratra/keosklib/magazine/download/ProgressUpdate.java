/*
 * Callbacks through which a magazine download reports progress, lost connection, completion, stop
 * and restart, each keyed by the magazine id.
 */
package com.zenratra.keosklib.magazine.download;

public interface ProgressUpdate {
    /**
     * progress counts files in the download list out of size, and is sent about once per second
     * while downloading.
     */
    public void updateProgress(String magId, int progress, int size);
    public void magazineDownloadInterupted(String magId);
    public void magazineDownloadComplete(String magId, int size);
    public void magazineDownloadStopped(String magId);
    public void magazineDownloadRestarted(String magId);
}
