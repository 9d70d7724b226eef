package com.zenratra.keosklib.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.widget.ImageView;

import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.util.Encryption;
import com.zenratra.keosklib.util.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import kiosk.KioskServer;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloaderTest {
  private static final String COVER_URL = "https://api.magazine-host.example/files/7/1001/cover.png";
  private static final String UNCACHED_COVER_URL = "https://api.magazine-host.example/files/9/2001/cover.png";
  private static final String GALLERY_IMAGE_URL = "https://api.magazine-host.example/files/9/2001/g1.jpg";

  private final Context mContext = RuntimeEnvironment.getApplication();
  private final Drawable mLoading = new ColorDrawable(Color.GRAY);
  private final Drawable mFailed = new ColorDrawable(Color.RED);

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
   * The covers of the overview (GalleryAdapter), then another adapter's downloader for the same covers offline.
   */
  @Test
  public void coverIsKeptInTheCacheAndReadBackWithoutConnection() throws Exception {
    File coversDir = Paths.createFolder(Paths.getPath(mContext, Paths.PathType.COVERS, null));
    ImageView cover = new ImageView(mContext);
    new ImageDownloader(true, coversDir, 17, 30, -1, "png").downloadImage(COVER_URL, cover, mLoading, mFailed, null, 0);
    assertSize(48, 64, awaitBitmap(cover));
    assertEquals(1, coversDir.listFiles((dir, name) -> name.endsWith(".png")).length);

    Offline.cutNetwork();
    ImageDownloader pricesDownloader = new ImageDownloader(true, coversDir, 17, 30, -1, "png");
    ImageView cachedCover = new ImageView(mContext);
    pricesDownloader.downloadImage(COVER_URL, cachedCover, mLoading, mFailed, null, 0);
    assertSize(48, 64, awaitBitmap(cachedCover));

    // Without the cache the cover fails, and the view shows the failure image
    ImageView otherCover = new ImageView(mContext);
    final boolean[] aborted = new boolean[2];
    pricesDownloader.downloadImage(UNCACHED_COVER_URL, otherCover, mLoading, mFailed,
        new ImageDownloader.SimpleImageDownloadListener() {
          @Override
          public void onDownloadAborted(boolean cancelled, String reason) {
            aborted[0] = true;
            aborted[1] = cancelled;
          }

          @Override
          public void onDownloadFinished(ImageView imageView) {
          }

          @Override
          public void onDownloadStarted() {
          }
        }, 0);
    TestSupport.await(() -> aborted[0]);
    assertFalse(aborted[1]);
    assertSame(mFailed, otherCover.getDrawable());
  }

  /**
   * The gallery scales its images to the screen; the one in the cache comes back at the size that it had from
   * the network, and an oversized image does not shrink the images after it.
   */
  @Test
  public void imagesDecodeAtTheirOwnSizeFromTheNetworkAndFromTheCache() throws Exception {
    File magazineDir = Paths.createFolder(Paths.getPath(mContext, Paths.PathType.MAGAZINE, "2001"));
    ImageView image = new ImageView(mContext);
    galleryDownloader(magazineDir).downloadImage(GALLERY_IMAGE_URL, image, mLoading, mFailed, null, 0);
    assertSize(32, 24, awaitBitmap(image));

    Offline.cutNetwork();
    ImageView cachedImage = new ImageView(mContext);
    galleryDownloader(magazineDir).downloadImage(GALLERY_IMAGE_URL, cachedImage, mLoading, mFailed, null, 0);
    assertSize(32, 24, awaitBitmap(cachedImage));

    writeEncryptedImage(new File(magazineDir, "wide.png"), 4096, 8);
    writeEncryptedImage(new File(magazineDir, "small.png"), 40, 30);
    ImageDownloader downloader = new ImageDownloader(true, magazineDir, 50, 30, -1, null);
    ImageView wide = new ImageView(mContext);
    downloader.downloadImage("file:wide.png", wide, mLoading, mFailed, null, 0);
    assertSize(2048, 4, awaitBitmap(wide));
    ImageView small = new ImageView(mContext);
    downloader.downloadImage("file:small.png", small, mLoading, mFailed, null, 0);
    assertSize(40, 30, awaitBitmap(small));
  }

  private ImageDownloader galleryDownloader(File directory) {
    ImageDownloader downloader = new ImageDownloader(true, directory, 50, 30, -1, null);
    downloader.setInSampleSize(0, true, 480, 800);
    return downloader;
  }

  private static void writeEncryptedImage(File file, int width, int height) throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
    Encryption.encryptInputStream(new ByteArrayInputStream(png.toByteArray()),
        Encryption.getEncryptedOutputStream(new FileOutputStream(file)));
  }

  private static Bitmap awaitBitmap(final ImageView imageView) throws InterruptedException {
    TestSupport.await(() -> imageView.getDrawable() instanceof BitmapDrawable);
    return ((BitmapDrawable) imageView.getDrawable()).getBitmap();
  }

  private static void assertSize(int width, int height, Bitmap bitmap) {
    assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
  }
}
