/*
 * Shows a magazine's image gallery by reading the gallery object list, magazine id and owner id
 * from the launching intent's extras, resolving a local storage directory and adding a grid
 * fragment. It then downloads each image not yet on disk, using a thread pool handed to a
 * FileDownloader. Each completed download asks the registered GalleryRefreshInterface listeners to
 * refresh, and once every queued file has completed they are told the downloads finished.
 * Listeners register through setFileDownloadCompleted, and onDestroy drops them and cancels the
 * downloads.
 */
package com.zenratra.keosklib.viewer.gallery;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.download.FileDownloader;
import com.zenratra.keosklib.magazine.MagazineGalleryObject;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.viewer.elements.SimpleDataDownloadListener;
import com.zenratra.keosklib.viewer.gallery.interfaces.GalleryRefreshInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MagazineGalleryActivity extends FragmentActivity {

  public final static String          GALLERY_OBJECT_LIST_TAG        = "serializedList";

  public final static String          MAGAZINE_GALLERY_IMAGE_FILENAME     = "imageFilename";

  public final static String          MAGAZINE_GALLERY_OVERLAY_TEXT       = "overlayText";

  public final static String          POSITION_TAG                   = "position";

  public final static String          MAGAZINE_OWNER_TAG             = "ownerId";

  public final static String          MAGAZINE_ID_TAG                = "magid";

  private List<MagazineGalleryObject> mFilenameContainerList;

  /**
   * Number of images missing from disk when onCreate ran; the completion callback compares
   * mDownloadsCounter against it to tell when all downloads are done.
   */
  private int                         mNumberOfFilesToDownload;

  private int                         mDownloadsCounter;

  private List<GalleryRefreshInterface> mListenerList;

  private final FileDownloader        mFileDownloader                = new FileDownloader();

  private String                      mImageStorageDir;

  /**
   * Makes sure the error toast and the finish notification after an abort happen only once, even
   * if several downloads abort.
   */
  private boolean                     errorShown                     = false;

  @Override
  protected void onCreate(final Bundle savedInstances) {

    super.onCreate(savedInstances);

    setContentView(R.layout.gallery_layout);

    mListenerList = new ArrayList<GalleryRefreshInterface>();

    final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
    // With 25 core threads and an unbounded LinkedBlockingQueue, ThreadPoolExecutor only adds
    // threads beyond the core size when the queue is full, so at most 25 downloads run at once and
    // the limit of 128 is never used.
    final Executor executor = new ThreadPoolExecutor(25, 128, 1, TimeUnit.SECONDS, queue);

    final Bundle bundle = getIntent().getExtras();

    final String magId = bundle.getString(MAGAZINE_ID_TAG);
    final int ownerId = bundle.getInt(MAGAZINE_OWNER_TAG);

    // Unchecked cast: the extra must hold a serializable List of MagazineGalleryObject, and the
    // download loop below needs it to be non-null.
    mFilenameContainerList = (List<MagazineGalleryObject>) bundle.getSerializable(GALLERY_OBJECT_LIST_TAG);

    try {
      // The trailing separator lets callers of getImageStorageDir append a file name directly.
      mImageStorageDir = Paths.getPath(this, Paths.PathType.MAGAZINE, magId) + File.separator;

    } catch (Paths.MediaNotMountedException e) {
      e.printStackTrace();
      // no storage for the pictures: nothing to show
      finish();
      return;
    }

    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    GalleryGridFragment fragment = new GalleryGridFragment();
    fragmentTransaction.add(R.id.gallery_container, fragment);
    fragmentTransaction.commit();

    File destinationDir = new File(mImageStorageDir);
    mFileDownloader.setCustomExecutor(executor);

    for (int i = 0; i < mFilenameContainerList.size(); i++) {

      String fileName = mFilenameContainerList.get(i).getFileName();

      File file = new File(destinationDir.getAbsolutePath() + File.separator + fileName);

      // Only missing files are counted and fetched. For example, 5 objects with 2 already on disk
      // gives mNumberOfFilesToDownload of 3.
      if (!file.exists()) {
        mNumberOfFilesToDownload++;
        startImageDownload(magId, ownerId, fileName, destinationDir);
      }
    }

    // When nothing is queued, no completion callback will ever fire, so the progress bar has to be
    // switched off here.
    if(mNumberOfFilesToDownload == 0) {
      // No files needs to be downloaded so we get rid of the progress bar
      fragment.setMustShowProgressBar(false);
    }

  }

  public List<MagazineGalleryObject> getFilenameContainerList() {
    return mFilenameContainerList;
  }

  public String getImageStorageDir() {
    return mImageStorageDir;
  }

  /**
   * Duplicates are ignored so each listener gets a single callback per event; a listener added
   * after an event has fired does not receive it.
   */
  public void setFileDownloadCompleted(GalleryRefreshInterface listener) {
    if(!mListenerList.contains(listener)) {
      mListenerList.add(listener);
    }
  }


  @Override
  protected void onDestroy() {
    super.onDestroy();
    if(mListenerList != null) {
      mListenerList.clear();
    }
    if(mFileDownloader != null) {
      // Stops the downloads started in onCreate; the listeners were already cleared above.
      mFileDownloader.cancelDownloads(true);
    }
  }

  private void startImageDownload(final String magId, final int ownerId, final String fileName, final File destinationDir) {

    // The URL is the content path built from owner and magazine id plus the file name, and the
    // file is saved under destinationDir with that same name.
    mFileDownloader.downloadFile(Util.getContentFilePathUrl(ownerId, magId) + fileName,
            new SimpleDataDownloadListener() {

              @Override
              public void onDownloadAbort(boolean backPressAbort, String errorMessage) {
                // On the first abort, listeners also get onFileDownloadFinished so they stop
                // waiting, because the completion count will then never be reached.
                if(!errorShown) {
                  Toast.makeText(getApplicationContext(), getResources().getString(R.string.gallery_image_download_error),
                          Toast.LENGTH_SHORT).show();
                  errorShown = true;

                  for (final GalleryRefreshInterface listener : mListenerList) {
                    listener.onFileDownloadFinished();
                  }
                }
              }

              @Override
              public void onDownloadComplete(Void data, boolean memoryCacheHit) {

                mDownloadsCounter++;

                // For example, with 3 files queued, the third completion sends the finish
                // notification and then resets the counter to 0.
                if (mNumberOfFilesToDownload == mDownloadsCounter) {

                  for (final GalleryRefreshInterface listener : mListenerList) {
                    listener.onFileDownloadFinished();
                  }
                  // We reset the value after all files are downloaded
                  mDownloadsCounter = 0;
                }

                // Every completion, including the last one, asks listeners to refresh so newly
                // saved images appear.
                for (final GalleryRefreshInterface listener : mListenerList) {
                  listener.onRefreshRequested();
                }
              }

            }, destinationDir, fileName);
  }

  /**
   * Unchecked exception that carries only a message.
   */
  public static class MagazineGalleryException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MagazineGalleryException(String msg) {
      super(msg);
    }

  }
}
