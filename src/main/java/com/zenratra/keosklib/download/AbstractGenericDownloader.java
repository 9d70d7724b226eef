package com.zenratra.keosklib.download;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Downloads data in background tasks, keeps it in a file cache (and, if asked, in a memory cache) and hands it
 * to a {@link DataDownloadListener} on the UI thread. "file:" URLs name a file of the cache directory.
 *
 * @param <T> The type of the downloaded data.
 */
public abstract class AbstractGenericDownloader<T> {
  private static final String LOG_TAG = AbstractGenericDownloader.class.getSimpleName();
  private static final String FILE_URL_PREFIX = "file:";

  private final File mFileCacheDir;
  private final int mMaxCacheFileAge;
  private final String mFileExtension;
  private final boolean mPublishDownloadProgress;
  private final LruCache<String, T> mMemoryCache;
  private final int mDelayBeforePurge;
  private final Handler mPurgeHandler = new Handler(Looper.getMainLooper());
  private final Runnable mPurger = new Runnable() {
    @Override
    public void run() {
      mMemoryCache.evictAll();
    }
  };
  private final HashMap<String, String> mPutParameters = new HashMap<String, String>();
  private AbstractGenericAPICall.PutParamDataType mPutParamDataType =
      AbstractGenericAPICall.PutParamDataType.XWwwFormUrlencoded;
  private final List<DataDownloaderTask> mTasks = new CopyOnWriteArrayList<DataDownloaderTask>();
  private Executor mCustomExecutor;

  /**
   * @param cacheInMemory           Whether the data is also kept in memory.
   * @param fileCacheDir            The directory of the cache files, or null.
   * @param hardCacheCapacity       The number of entries that the memory cache holds.
   * @param delayBeforePurge        The seconds without access after which the memory cache is emptied.
   * @param maxCacheFileAge         The age in seconds up to which a cache file is used; -1: no limit.
   * @param fileExtension           The extension of the cache files, or null.
   * @param publishDownloadProgress Whether the listener receives the number of bytes received.
   */
  public AbstractGenericDownloader(boolean cacheInMemory, File fileCacheDir, int hardCacheCapacity,
                                   int delayBeforePurge, int maxCacheFileAge, String fileExtension,
                                   boolean publishDownloadProgress) {
    mFileCacheDir = fileCacheDir;
    mMaxCacheFileAge = maxCacheFileAge;
    mFileExtension = fileExtension;
    mPublishDownloadProgress = publishDownloadProgress;
    mMemoryCache = cacheInMemory ? new LruCache<String, T>(hardCacheCapacity) : null;
    mDelayBeforePurge = delayBeforePurge;
  }

  /**
   * Cancels every download of this downloader that has not finished; their listeners receive
   * onDownloadAbort(true, ...).
   */
  public void cancelDownloads(boolean mayInterruptIfRunning) {
    for (DataDownloaderTask task : mTasks) {
      task.cancel(mayInterruptIfRunning);
    }
  }

  /**
   * Runs the downloads on the given executor instead of the AsyncTask thread pool.
   */
  public void setCustomExecutor(Executor executor) {
    mCustomExecutor = executor;
  }

  protected void setPutParamDataType(AbstractGenericAPICall.PutParamDataType putParamDataType) {
    mPutParamDataType = putParamDataType;
  }

  /**
   * @return The parameters sent with the request (a GET request if there are none).
   */
  protected HashMap<String, String> getPutParameters() {
    return mPutParameters;
  }

  /**
   * Downloads into the file cache directory.
   *
   * @param fileName The name of the cache file, or null for a name made from the URL and the parameters.
   */
  protected void download(String url, DataDownloadListener<T> listener, String fileName, int threadPriority) {
    download(url, listener, mFileCacheDir, fileName, threadPriority);
  }

  /**
   * Downloads into the given directory.
   *
   * @param fileName The name of the file to write, or null.
   */
  protected void download(String url, DataDownloadListener<T> listener, File destinationDir, String fileName,
                          int threadPriority) {
    T cachedData = mMemoryCache != null ? mMemoryCache.get(url) : null;
    if (cachedData != null) {
      resetPurgeTimer();
      listener.onDownloadComplete(cachedData, true);
      return;
    }

    DataDownloaderTask task = forceCreateDownloadTask(url, listener, destinationDir, threadPriority);
    task.mFileName = fileName;
    mTasks.add(task);
    listener.onDownloadStart(task);
    if (mCustomExecutor != null) {
      task.executeOnExecutor(mCustomExecutor, url);
    } else {
      task.executeOnThreadPool(url);
    }
  }

  protected DataDownloaderTask forceCreateDownloadTask(String url, DataDownloadListener<T> listener,
                                                       File destinationDir, int threadPriority) {
    return new DataDownloaderTask(url, listener, false, destinationDir, threadPriority);
  }

  protected abstract T deserializeDataFromByteArray(byte[] data);

  /**
   * @return The data of the file, or null if it can't be read.
   */
  protected abstract T deserializeDataFromFile(File file);

  protected abstract void serializeDataToStream(T data, byte[] dataAsByteArray, OutputStream outputStream)
      throws IOException;

  private void resetPurgeTimer() {
    mPurgeHandler.removeCallbacks(mPurger);
    mPurgeHandler.postDelayed(mPurger, mDelayBeforePurge * 1000L);
  }

  /**
   * Downloads one URL: reads a valid cache file, or fetches the data and writes it to the file.
   */
  public class DataDownloaderTask extends AsyncTaskThreadPool<String, Integer, T> {
    protected int mThreadPriority;
    protected File mFileCacheDir;
    private final String mUrl;
    private final DataDownloadListener<T> mListener;
    private final boolean mForceDownload;
    private String mFileName;
    private String mErrorMessage;

    /**
     * @param forceDownload True to fetch the data without looking into the cache, and to write it only to a file
     *                      whose name is given.
     */
    protected DataDownloaderTask(String url, DataDownloadListener<T> listener, boolean forceDownload,
                                 File destinationDir, int threadPriority) {
      mUrl = url;
      mListener = listener;
      mForceDownload = forceDownload;
      mFileCacheDir = destinationDir;
      mThreadPriority = threadPriority;
    }

    public String getUrl() {
      return mUrl;
    }

    @Override
    protected T doInBackground(String... params) {
      android.os.Process.setThreadPriority(mThreadPriority);
      File file = getFile();
      try {
        if (mUrl.startsWith(FILE_URL_PREFIX)) {
          mErrorMessage = "Can't read " + file;
          return deserializeDataFromFile(file);
        }
        if (!mForceDownload && isValidCacheFile(file)) {
          T data = deserializeDataFromFile(file);
          if (data != null) {
            return data;
          }
        }
        byte[] bytes = fetch();
        if (bytes == null) {
          return null;
        }
        T data = deserializeDataFromByteArray(bytes);
        if (data == null) {
          mErrorMessage = "Can't read the data of " + mUrl;
        } else if (file != null) {
          writeFile(file, data, bytes);
        }
        return data;
      } catch (Exception e) {
        Log.w(LOG_TAG, "Failed to download " + mUrl, e);
        mErrorMessage = e.toString();
        return null;
      }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
      mListener.onBytesReceived(values[0], values[1]);
    }

    @Override
    protected void onPostExecute(T data) {
      mTasks.remove(this);
      if (data == null) {
        mListener.onDownloadAbort(false, mErrorMessage);
        return;
      }
      if (mMemoryCache != null) {
        mMemoryCache.put(mUrl, data);
        resetPurgeTimer();
      }
      mListener.onDownloadComplete(data, false);
    }

    @Override
    protected void onCancelled() {
      mTasks.remove(this);
      mListener.onDownloadAbort(true, "Download cancelled: " + mUrl);
    }

    private File getFile() {
      String extension = mFileExtension != null ? "." + mFileExtension : "";
      if (mFileCacheDir == null) {
        return null;
      } else if (mUrl.startsWith(FILE_URL_PREFIX)) {
        return new File(mFileCacheDir, mUrl.substring(FILE_URL_PREFIX.length()) + extension);
      } else if (mFileName != null) {
        return new File(mFileCacheDir, mFileName);
      } else if (mForceDownload) {
        return null;
      }
      return new File(mFileCacheDir, Util.createMd5Hash(mUrl + new TreeMap<String, String>(mPutParameters)) + extension);
    }

    private boolean isValidCacheFile(File file) {
      return file != null && file.length() > 0
          && (mMaxCacheFileAge < 0 || System.currentTimeMillis() - file.lastModified() <= mMaxCacheFileAge * 1000L);
    }

    /**
     * @return The response body, or null if the task was cancelled.
     */
    private byte[] fetch() throws IOException {
      HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
      try {
        connection.setInstanceFollowRedirects(true);
        if (!mPutParameters.isEmpty()) {
          StringBuilder body = new StringBuilder();
          for (Map.Entry<String, String> entry : mPutParameters.entrySet()) {
            body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                .append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
          }
          connection.setRequestMethod(
              mPutParamDataType == AbstractGenericAPICall.PutParamDataType.POST ? "POST" : "PUT");
          connection.setDoOutput(true);
          connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
          OutputStream out = connection.getOutputStream();
          out.write(body.toString().getBytes("UTF-8"));
          out.close();
        }
        int status = connection.getResponseCode();
        if (status >= 400) {
          throw new IOException("HTTP " + status + " for " + mUrl);
        }
        int total = connection.getContentLength();
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream(total > 0 ? total : 8192);
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
          if (isCancelled()) {
            in.close();
            return null;
          }
          data.write(buffer, 0, count);
          if (mPublishDownloadProgress && total > 0) {
            publishProgress(data.size(), total);
          }
        }
        in.close();
        if (mPublishDownloadProgress && total <= 0) {
          publishProgress(data.size(), data.size());
        }
        return data.toByteArray();
      } finally {
        connection.disconnect();
      }
    }

    /**
     * Writes to a temporary file of its own first, so that the file exists only when it is whole (also while
     * another task downloads the same file).
     */
    private void writeFile(File file, T data, byte[] bytes) throws IOException {
      File directory = file.getParentFile();
      if (!directory.isDirectory() && !directory.mkdirs()) {
        throw new IOException("Can't create " + directory);
      }
      File temporaryFile = File.createTempFile(file.getName() + ".part", "", directory);
      OutputStream out = new FileOutputStream(temporaryFile);
      try {
        serializeDataToStream(data, bytes, out);
        out.close();
      } catch (IOException | RuntimeException e) {
        out.close();
        temporaryFile.delete();
        throw e;
      }
      if (!temporaryFile.renameTo(file)) {
        temporaryFile.delete();
        throw new IOException("Can't write " + file);
      }
    }
  }
}
