package com.zenratra.keosklib.download;

/**
 * Listener notified when a download starts, finishes or fails, and when bytes of the
 * download are received.
 *
 * @param <T> The type of the downloaded data.
 */
public interface DataDownloadListener<T> {
  /**
   * Hands over the task so listeners can keep it, for example in a view tag, to cancel it or check
   * its URL.
   */
  void onDownloadStart(AbstractGenericDownloader<T>.DataDownloaderTask downloaderTask);

  void onBytesReceived(int numberOfBytesReceived, int totalByteNumber);

  void onDownloadComplete(T downloadedObject, boolean memoryCacheHit);

  void onDownloadAbort(boolean cancelled, String errorMessage);
}
