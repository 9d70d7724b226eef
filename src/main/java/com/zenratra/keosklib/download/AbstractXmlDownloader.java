/*
 * Adapts the generic downloader to XML data: downloaded bytes are parsed by the subclass's
 * deserializeFromInputStream, and the same raw bytes are written encrypted to the cache file,
 * which is decrypted before parsing when read back. A parse failure on either path is logged and
 * becomes a null result instead of an exception.
 */
package com.zenratra.keosklib.download;

import com.zenratra.keosklib.util.Encryption;
import com.zenratra.keosklib.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class AbstractXmlDownloader<T> extends AbstractGenericDownloader<T> {
  private static final String LOG_TAG = AbstractXmlDownloader.class.getName();

  /**
   * Passes false and -1, -1 in the positions ImageDownloader fills with in-memory caching, hard
   * cache capacity and purge delay, and fixes the cache file extension to "xml".
   */
  public AbstractXmlDownloader(File fileCacheDir, int maxCacheFileAge, boolean publishDownloadProgress) {
    super(false, fileCacheDir, -1, -1, maxCacheFileAge, "xml", publishDownloadProgress);
  }

  public void downloadXml(String urlToDownload, DataDownloadListener<T> displayListener) {
    // null fills the position ImageDownloader uses for a file name, and 0 is the thread priority.
    download(urlToDownload, displayListener, null, 0);
  }

  /**
   * Both deserialize methods catch any exception thrown here, log it and return null.
   */
  protected abstract T deserializeFromInputStream(InputStream inputStream) throws Exception;

  @Override
  protected T deserializeDataFromByteArray(byte[] data) {
    ByteArrayInputStream inputStream = null;
    try {
      // Unlike the file path, these bytes are parsed as given, without decryption.
      inputStream = new ByteArrayInputStream(data);
      return deserializeFromInputStream(inputStream);
    } catch (Exception e) {
      Log.w(LOG_TAG, "Failed to deserialize XML from a byte array!", e);
      return null;
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (Exception e) {
          Log.w(LOG_TAG, "The impossible has happened: failed to close a byte array input stream!");
        }
      }
    }
  }

  @Override
  protected T deserializeDataFromFile(File file) {
    BufferedInputStream buf = null;
    try {
      // The buffer is sized to the whole file, so a zero-length file makes this constructor throw,
      // which ends in a logged warning and null.
      buf = new BufferedInputStream(new FileInputStream(file), (int) file.length());
      return deserializeFromInputStream(Encryption.decryptInputStream(buf));
    } catch (Exception e) {
      Log.w(LOG_TAG, "Failed to deserialize XML from a file!", e);
      return null;
    } finally {
      if (buf != null) {
        try {
          buf.close();
        } catch (Exception e) {
          Log.w(LOG_TAG, "Failed to close the file input stream!", e);
        }
      }
    }
  }

  @Override
  protected void serializeDataToStream(T data, byte[] dataAsByteArray, OutputStream outputStream) throws IOException {
    // Read the downloaded XML from the byte array and encrypt it to the output stream
    InputStream is = new ByteArrayInputStream(dataAsByteArray);
    Encryption.encryptInputStream(is, Encryption.getEncryptedOutputStream(outputStream));
  }
}
