package com.zenratra.keosklib.download;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.zenratra.keosklib.util.BitmapToolbox;
import com.zenratra.keosklib.util.Encryption;
import com.zenratra.keosklib.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

/**
 * Downloads, caches and decodes bitmaps and binds them to ImageViews, whose tag holds the running
 * task.
 */
public class ImageDownloader extends AbstractGenericDownloader<Bitmap> {
  private static final String LOG_TAG = ImageDownloader.class.getSimpleName();

  private int mInSampleSize = 1;
  private int mRequiredHeight = 0;
  private int mRequiredWidth = 0;
  private boolean mAutoCalculateSampleSize = false;

  /**
   * Creates a new ImageDownloader.
   *
   * @param shouldCacheInMemory     Set this attribute to true if the downloaded images also must be cached in the
   *                                memory (and not only in the cache file).
   * @param imageCacheDirectory     The image cache file directory.
   * @param hardCacheCapacity       The capacity of the in-memory hard cache.
   * @param delayBeforePurge        The delay before the in-memory cache is purged.
   * @param imageMaxCacheAge        The maximum age of an image cache file.
   * @param imageFileExtension      The file type of the image.
   */
  public ImageDownloader(final boolean shouldCacheInMemory, final File imageCacheDirectory,
                         final int hardCacheCapacity, final int delayBeforePurge, final int imageMaxCacheAge, String imageFileExtension) {
    super(shouldCacheInMemory, imageCacheDirectory, hardCacheCapacity, delayBeforePurge,
        imageMaxCacheAge, imageFileExtension, false);
  }

  /**
   * In auto mode the inSampleSize argument is ignored and the previous fixed value stays.
   * Otherwise the required width and height are left unchanged.
   */
  public void setInSampleSize(final int inSampleSize, final boolean autoCalculateSampleSize, final int requiredWidth,
                              final int requiredHeight) {
    mAutoCalculateSampleSize = autoCalculateSampleSize;

    if (mAutoCalculateSampleSize) {
      mRequiredWidth = requiredWidth;
      mRequiredHeight = requiredHeight;
    } else {
      mInSampleSize = inSampleSize;
    }
  }

  public void downloadImage(final String imageUrl, final ImageView imageView,
                            final Drawable imageIsLoadingDrawable, final Drawable loadingFailedDrawable, final SimpleImageDownloadListener downloadListener,
                            final int asyncThreadPriority) {
    // False means this view is already loading the same URL, so no second task is started. A null
    // view always proceeds.
    if (ImageDownloadListener.cancelPotentialDownload(imageUrl, imageView)) {
      ImageDownloadListener imageDownloadListener = new ImageDownloadListener(imageUrl, imageView,
          imageIsLoadingDrawable, loadingFailedDrawable, downloadListener);
      download(imageUrl, imageDownloadListener, null, asyncThreadPriority);
    }
  }

  public void downloadImage(final String imageUrl, final ImageView imageView,
                            final Drawable loadingDrawable, final Drawable loadingFailedDrawable, final SimpleImageDownloadListener downloadListener,
                            final String fileName,
                            final int asyncThreadPriority) {
    if (ImageDownloadListener.cancelPotentialDownload(imageUrl, imageView)) {
      final ImageDownloadListener imageDownloadListener = new ImageDownloadListener(imageUrl, imageView,
          loadingDrawable, loadingFailedDrawable, downloadListener);
      download(imageUrl, imageDownloadListener, fileName, asyncThreadPriority);
    }
  }

  /**
   * Cancel any running image download for the given ImageView.
   *
   * @param imageView - The ImageView
   */
  public static void cancelImageDownload(final ImageView imageView) {
    // Assumes the view tag is either null or a DataDownloaderTask; any other tag type makes this
    // cast fail.
    final DataDownloaderTask downloaderTask = (DataDownloaderTask) imageView.getTag();
    if (downloaderTask != null) {
      downloaderTask.cancel(true);
      imageView.setTag(null);
    }
  }

  private BitmapFactory.Options getBitmapOptions(int inSampleSize) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = inSampleSize;
    // Forces a real decode, unlike the bounds-only pass.
    options.inJustDecodeBounds = false;
    return options;
  }

  /**
   * Divides the smaller side by its required size, then makes the result even. Example: 1200x900
   * with 300x300 required gives round(900/300) = 3, then 4. Because 1 is odd, an image within
   * bounds also ends up with 2.
   */
  public void calculateInSampleSize(BitmapFactory.Options options) {
    // Raw height and width of image
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    if (height > mRequiredHeight || width > mRequiredWidth) {
      if (width > height) {
        inSampleSize = Math.round((float) height / (float) mRequiredHeight);
      } else {
        inSampleSize = Math.round((float) width / (float) mRequiredWidth);
      }
    }

    // Round odd sample sizes up to the next even number
    if ((inSampleSize % 2) == 1) {
      inSampleSize++;
    }

    mInSampleSize = inSampleSize;
  }

  @Override
  protected Bitmap deserializeDataFromByteArray(byte[] data) {
    // Check sample size
    BitmapFactory.Options optionsToTestSizeOnly;
    optionsToTestSizeOnly = new BitmapFactory.Options();
    optionsToTestSizeOnly.inJustDecodeBounds = true;
    // Bounds-only decode: fills outWidth and outHeight without allocating pixels.
    BitmapFactory.decodeByteArray(data, 0, data.length, optionsToTestSizeOnly);
    int inSampleSize = mInSampleSize;

    if (mAutoCalculateSampleSize) {
      inSampleSize = BitmapToolbox.calculateInSampleSize(optionsToTestSizeOnly, mRequiredWidth, mRequiredHeight);
    }

    // Bitmap is too big?
    if (!mAutoCalculateSampleSize &&
        (optionsToTestSizeOnly.outHeight > BitmapToolbox.BITMAP_MAX_HEIGHT
        || optionsToTestSizeOnly.outWidth > BitmapToolbox.BITMAP_MAX_WIDTH)) {
      // Decode at half size
      inSampleSize = 2;
    }

    // Returns null if BitmapFactory cannot decode the bytes.
    return BitmapFactory.decodeByteArray(data, 0, data.length, getBitmapOptions(inSampleSize));
  }

  @Override
  protected Bitmap deserializeDataFromFile(File cachedImageFile) {
    // Load the size of the bitmap
    BitmapFactory.Options optionsToTestSizeOnly = new BitmapFactory.Options();
    optionsToTestSizeOnly.inJustDecodeBounds = true;
    InputStream decryptedImageFileInputStream = null;
    int inSampleSize = mInSampleSize;

    try {
      // Open the cache file and decrypt it
      decryptedImageFileInputStream = Encryption.decryptInputStream(new FileInputStream(cachedImageFile));
      // This bounds pass consumes the stream, so it must be rewound before the real decode.
      BitmapFactory.decodeStream(decryptedImageFileInputStream, null, optionsToTestSizeOnly);

      if (mAutoCalculateSampleSize) {
        // Only the bounds have been decoded so far, no bitmap object was created on this step
        inSampleSize = BitmapToolbox.calculateInSampleSize(optionsToTestSizeOnly, mRequiredWidth, mRequiredHeight);
      }

      // Bitmap is too big?
      if (!mAutoCalculateSampleSize && (optionsToTestSizeOnly.outHeight > BitmapToolbox.BITMAP_MAX_HEIGHT
          || optionsToTestSizeOnly.outWidth > BitmapToolbox.BITMAP_MAX_WIDTH)) {
        // Decode at half size
        inSampleSize = 2;
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }

    Bitmap cacheImage = null;

    try {
      // Once more: reset decrypted image file buffer for restart and load the resized bitmap
      decryptedImageFileInputStream.reset();
      cacheImage = BitmapFactory.decodeStream(decryptedImageFileInputStream, null,
          getBitmapOptions(inSampleSize));
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (decryptedImageFileInputStream != null) {
        try {
          decryptedImageFileInputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return cacheImage;
  }

  /**
   * Encrypts the original downloaded bytes, not the decoded bitmap, so the cache file keeps the
   * source format.
   */
  @Override
  protected void serializeDataToStream(Bitmap bitmap, byte[] dataAsByteArray, OutputStream outputStream) {
    // Encrypt the downloaded bytes to the output stream
    Encryption.encryptInputStream(new ByteArrayInputStream(dataAsByteArray),
        Encryption.getEncryptedOutputStream(outputStream));
  }

  private static class ImageDownloadListener extends BaseDataDownloadListener<Bitmap> {
    /**
     * Weak reference, so a pending download does not keep the view alive.
     */
    private final WeakReference<ImageView> mImageViewReference;
    private final Drawable mLoadingImage;
    private final Drawable mLoadingFailedImage;
    private final String mUrl;
    private final SimpleImageDownloadListener mSimpleImageDownloadListener;

    public ImageDownloadListener(final String url, final ImageView imageView,
                                 final Drawable loadingImage, final Drawable loadingFailedImage,
                                 SimpleImageDownloadListener simpleImageDownloadListener) {
      mUrl = url;
      mImageViewReference = new WeakReference<>(imageView);
      mLoadingImage = loadingImage;
      mLoadingFailedImage = loadingFailedImage;
      mSimpleImageDownloadListener = simpleImageDownloadListener;
    }

    @Override
    public void onDownloadStart(AbstractGenericDownloader<Bitmap>.DataDownloaderTask downloaderTask) {
      final ImageView imageView = mImageViewReference.get();

      if (imageView != null) {
        // Store a reference to the loading task in the ImageView and show
        // the "Loading..." image
        imageView.setTag(downloaderTask);
        imageView.setImageDrawable(mLoadingImage);

        Drawable drawable = imageView.getDrawable();

        if (drawable instanceof BitmapDrawable) {
          BitmapDrawable d = (BitmapDrawable) drawable;
          d.setAntiAlias(true);
          d.setFilterBitmap(true);
        }
      }

      if (mSimpleImageDownloadListener != null) {
        mSimpleImageDownloadListener.onDownloadStarted();
      }
    }

    @Override
    @SuppressLint("NewApi")
    public void onDownloadComplete(Bitmap loadedImage, boolean isInCache) {
      ImageView imageView = mImageViewReference.get();

      if ((imageView != null)
          && (isInCache || isStillBoundToView(imageView))) {
        imageView.setTag(null);
        imageView.setImageBitmap(loadedImage);

        // Assumes setImageBitmap leaves a BitmapDrawable in the view.
        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
        if (drawable != null) {
          drawable.setAntiAlias(true);
          drawable.setFilterBitmap(true);
        }
      }

      // The simple listener hears of success only when a bitmap arrived. The view passed to it may
      // be null once collected.
      if (mSimpleImageDownloadListener != null && loadedImage != null) {
        mSimpleImageDownloadListener.onDownloadFinished(imageView);
      }
    }

    @Override
    public void onDownloadAbort(boolean cancelled, String reason) {
      ImageView imageView = mImageViewReference.get();

      // The failure image is shown only if the view still waits for this URL. The simple listener
      // below is notified either way.
      if ((imageView != null) && isStillBoundToView(imageView)) {
        Log.i(LOG_TAG, "Failed to download image: " + reason);
        imageView.setTag(null);

        //set back reserved image in error case
        if (mLoadingFailedImage != null) {
          imageView.setImageDrawable(mLoadingFailedImage);
        }
      }

      if (mSimpleImageDownloadListener != null) {
        mSimpleImageDownloadListener.onDownloadAborted(cancelled, reason);
      }
    }

    /**
     * Returns true if the current download has been canceled or if there
     * was no download in progress.
     *
     * @param imageUrl  The URL of the image that the ImageView is to show.
     * @param imageView The ImageView to bind the image to.
     * @return True if the old task has been cancelled and the new one should be started
     * false if the old task is still working on the same image.
     */
    public static boolean cancelPotentialDownload(final String imageUrl,
                                                  final ImageView imageView) {
      if (imageView == null) {
        return true;
      }

      DataDownloaderTask downloadTask = (DataDownloaderTask) imageView.getTag();

      if (downloadTask != null) {
        final String taskImageUrl = downloadTask.getUrl();
        // A different URL means the view was rebound, so the old task is cancelled and a new one
        // may start.
        if (!imageUrl.equals(taskImageUrl)) {
          downloadTask.cancel(true);
        } else {
          // The same image is already being downloaded
          return false;
        }
      }

      return true;
    }

    /**
     * Decides if the download task bound to the given ImageView is still
     * loading this listener's URL.
     *
     * @param imageView The ImageView object is to show the image on.
     * @return True if this instance of the ImageDownloadListener is
     * still bound to a given ImageView.
     */
    private boolean isStillBoundToView(final ImageView imageView) {
      final DataDownloaderTask downloaderTask = (DataDownloaderTask) imageView.getTag();
      // Compares URLs, not task identity, so any task for the same URL counts as bound.
      return ((downloaderTask != null) && mUrl.equals(downloaderTask.getUrl()));
    }
  }

  public interface SimpleImageDownloadListener {
    void onDownloadAborted(boolean cancelled, String reason);

    void onDownloadFinished(ImageView imageView);

    void onDownloadStarted();
  }
}
