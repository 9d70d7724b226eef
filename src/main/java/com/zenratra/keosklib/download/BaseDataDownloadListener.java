/*
 * Implements every download callback as a no-op, so subclasses such as FileDownloader's forwarding
 * listener and ImageDownloader's listener override only the events they handle.
 */
package com.zenratra.keosklib.download;

public class BaseDataDownloadListener<T> implements DataDownloadListener<T> {
  @Override
  public void onDownloadStart(AbstractGenericDownloader<T>.DataDownloaderTask downloaderTask) {
    ;
  }

  @Override
  public void onBytesReceived(int bytesReceived, int totalBytes) {
    ;
  }

  @Override
  public void onDownloadComplete(T data, boolean cacheHit) {
    ;
  }

  @Override
  public void onDownloadAbort(boolean wasCancelled, String errorMessage) {
    ;
  }
}
