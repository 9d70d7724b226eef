/*
 * Downloads a file to a given directory and file name instead of returning parsed data. The bytes
 * pass through unchanged, completion reaches the caller with null data, and the bytes are written
 * encrypted unless setMustNotEncrypt(true) was called. A caller's listener of any type is adapted
 * through a byte[] listener, and each download runs in a FileDownloadTask.
 */
package com.zenratra.keosklib.download;

import com.zenratra.keosklib.util.Encryption;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class FileDownloader extends AbstractGenericDownloader<byte[]> {
  /**
   * Read on each serializeDataToStream call, so a change applies to writes made after it.
   */
  private boolean mMustNotEncrypt = false;

  public FileDownloader() {
    // Passes no cache directory, and true in the position AbstractXmlDownloader fills with
    // publishDownloadProgress.
    super(false, null, 0, -1, 0, null, true);
  }

  /**
   * Only use this method for files that should not be encrypted.
   *
   * @param mustNotEncrypt Specifies that the downloaded file must not be encrypted.
   */
  public void setMustNotEncrypt(boolean mustNotEncrypt) {
    mMustNotEncrypt = mustNotEncrypt;
  }

  public void downloadFile(String fileUrl,
                           DataDownloadListener<?> displayListener, File destinationDirectory, String destinationFileName) {
    // The file download does not provide any success data to the listener
    DataDownloadListener<byte[]> fileDownloadListener = new BaseDataDownloadListener<byte[]>() {
      @Override
      public void onBytesReceived(int bytesReceived, int totalBytes) {
        displayListener.onBytesReceived(bytesReceived, totalBytes);
      }

      @Override
      public void onDownloadAbort(boolean cancelled, String reason) {
        displayListener.onDownloadAbort(cancelled, reason);
      }

      @Override
      public void onDownloadComplete(byte[] data, boolean isInCache) {
        // The downloaded bytes are dropped: the caller gets null data and only the cache-hit flag.
        displayListener.onDownloadComplete(null, isInCache);
      }

      // The unchecked cast lets the byte[] task reach a listener of unknown type; generics are
      // erased, so the cast is not checked at runtime.
      @SuppressWarnings("unchecked")
      @Override
      public void onDownloadStart(AbstractGenericDownloader<byte[]>.DataDownloaderTask downloaderTask) {
        ((DataDownloadListener<byte[]>) displayListener).onDownloadStart(downloaderTask);
      }
    };

    download(fileUrl, fileDownloadListener, destinationDirectory, destinationFileName, 0);
  }

  @Override
  protected AbstractGenericDownloader<byte[]>.DataDownloaderTask forceCreateDownloadTask(String url,
                                                                                         DataDownloadListener<byte[]> displayListener, File destinationDir, int threadPriority) {
    return new FileDownloadTask(url, displayListener, destinationDir, threadPriority);
  }

  @Override
  protected byte[] deserializeDataFromByteArray(byte[] data) {
    return data;
  }

  @Override
  protected byte[] deserializeDataFromFile(File datafile) {
    // Cached files are never read back into memory; null is returned for any file.
    return null;
  }

  @Override
  protected void serializeDataToStream(byte[] downloadedBytes, byte[] dataAsBytes, OutputStream outputStream)
      throws IOException {
    // Write the downloaded bytes to the output stream, through the encrypting stream unless encryption is disabled
    if (mMustNotEncrypt) {
      // Passes the plain output stream, so no getEncryptedOutputStream wrapper is applied.
      Encryption.encryptInputStream(new ByteArrayInputStream(downloadedBytes), outputStream);
    } else {
      Encryption.encryptInputStream(new ByteArrayInputStream(downloadedBytes),
          Encryption.getEncryptedOutputStream(outputStream));
    }
  }

  private class FileDownloadTask extends AbstractGenericDownloader<byte[]>.DataDownloaderTask {
    public FileDownloadTask(String url, DataDownloadListener<byte[]> displayListener,
                            File destinationDirectory, int threadPriority) {
      super(url, displayListener, true, destinationDirectory, threadPriority);
    }
  }
}
