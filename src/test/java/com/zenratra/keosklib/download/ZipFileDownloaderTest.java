package com.zenratra.keosklib.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import kiosk.KioskServer;

@RunWith(RobolectricTestRunner.class)
public class ZipFileDownloaderTest {
  private final Context mContext = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() throws Exception {
    KioskServer.ensureRunning();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
  }

  @After
  public void tearDown() {
    Offline.restore();
  }

  /**
   * ThumbnailActivity fetches the thumbnails zip into the magazine's thumbnail folder, and its grid
   * (ThumbnailsListAdapter) shows the pages from there.
   */
  @Test
  public void thumbnailsAreExtractedIntoTheCacheAndReadBackWithoutConnection() throws Exception {
    File thumbnailsDir = Paths.createFolder(Paths.getPath(mContext, Paths.PathType.MAG_THUMBNAILS, "1001"));
    RecordingListener listener = new RecordingListener();
    new ZipFileDownloader().downloadAndExtract(Util.getThumbnailsZipFileUrl(7, "1001"), listener, thumbnailsDir);
    TestSupport.await(() -> listener.mCompleted);
    assertEquals("the loading dialog closes at the last bytes", listener.mTotal, listener.mReceived);
    assertTrue(new File(thumbnailsDir, "page_1.jpg").length() > 0);
    assertTrue(new File(thumbnailsDir, "page_2.jpg").length() > 0);

    Offline.cutNetwork();
    final ImageView page = new ImageView(mContext);
    ColorDrawable loading = new ColorDrawable();
    new ImageDownloader(true, thumbnailsDir, 50, 30, -1, "jpg").downloadImage("file:page_2", page, loading, loading,
        null, 0);
    TestSupport.await(() -> page.getDrawable() instanceof BitmapDrawable);
    assertEquals(48, ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());
  }

  /**
   * ThumbnailActivity cancels the zip download when it closes; the listener learns that it was cancelled.
   */
  @Test
  public void cancelledDownloadReportsItsAbort() throws Exception {
    File thumbnailsDir = Paths.createFolder(Paths.getPath(mContext, Paths.PathType.MAG_THUMBNAILS, "1002"));
    RecordingListener listener = new RecordingListener();
    ZipFileDownloader downloader = new ZipFileDownloader();
    downloader.downloadAndExtract(Util.getThumbnailsZipFileUrl(7, "1002"), listener, thumbnailsDir);
    downloader.cancelDownloads(false);
    TestSupport.await(() -> listener.mAborted);
    assertTrue(listener.mCancelled);
    assertFalse(listener.mCompleted);
  }

  private static class RecordingListener extends BaseDataDownloadListener<Void> {
    private volatile boolean mCompleted;
    private volatile boolean mAborted;
    private boolean mCancelled;
    private int mReceived;
    private int mTotal = -1;

    @Override
    public void onBytesReceived(int received, int total) {
      mReceived = received;
      mTotal = total;
    }

    @Override
    public void onDownloadComplete(Void data, boolean cacheHit) {
      mCompleted = true;
    }

    @Override
    public void onDownloadAbort(boolean cancelled, String errorMessage) {
      mCancelled = cancelled;
      mAborted = true;
    }
  }
}
