/*
 * Shows one magazine page element backed by a PDF whose page is drawn as four downloaded image
 * tiles laid over a preview image. preloadContent shows a spinner and fetches an encrypted preview
 * file, or uses a local copy, and decrypts it on a LoadManager worker. loadContent asks
 * PdfTilesApiCall for tile locations, and the first valid result builds a PDFTilesView and starts
 * the four tile downloads. Transparent pages instead get their preview from an encrypted cache
 * file or from a bitmap passed to onPDFRenderedEntire. Asynchronous callbacks check mStillValid,
 * which loadContent sets and unloadContent clears, and mRenderingRequested holds back a draw until
 * the tiles view exists.
 */
package com.zenratra.keosklib.viewer.elements;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.magelements.MuPDFPageView;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.serverapi.viewer.PdfTilesApiCall;
import com.zenratra.keosklib.util.BitmapToolbox;
import com.zenratra.keosklib.util.Encryption;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.viewer.MagazineContainerInterface;
import com.zenratra.keosklib.viewer.loadmanager.LoadManager;
import com.zenratra.keosklib.viewer.pages.MagazineObjectsContainerAbstract;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomContentViewGroupHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Used for decrypting, loading and displaying a PDF.
 */
public class MagazineElementPDF extends MagazineElement implements MuPDFPageView.MuPDFPageViewRenderProgressListener {

    private static final String LOG_TAG = MagazineElementPDF.class.getSimpleName();
    /**
     * Resource id given to the tiles view, so findViewById can tell whether the tiles view is
     * currently attached to this element.
     */
    private static final int PDF_TILES_VIEW_ID = R.id.pdf_tile_view_id;
    /**
     * Id given to the preview ImageView; displayPreviewImage and SetPreviewImageWorker look it up
     * to avoid adding the preview view a second time.
     */
    private static final int PREVIEW_IMAGE_ID = 0;
    /**
     * Fixed pixel size for the spinner, written over the WRAP_CONTENT values in the constructor.
     */
    private static final int PROGRESS_BAR_PIXEL_HEIGHT = 50;
    private static final int PROGRESS_BAR_PIXEL_WIDTH = 50;
    /**
     * Alpha from 0 to 255, saved by setAlphaPreHoneycomb when no preview drawable exists yet and
     * applied to each newly set preview drawable; 255 means fully opaque.
     */
    private int mPreviewImagePreHoneycombAlphaValueChange = 255;
    /**
     * Set when drawRegion runs before the tiles view exists; onSuccess and displayPreviewImage
     * then call requestDrawRegion and replay the draw.
     */
    private boolean mRenderingRequested = false;
    /**
     * Element size in pixels, computed once in the constructor; used for the layout params and as
     * the tiles view size when measuring is unspecified.
     */
    private Point mPageSize;
    private PdfTilesApiCall.PdfTilesObject mTiles;
    private LoadManager.LoadManagerTask mRenderTask;
    private PDFTilesView mPdfPageView;
    /**
     * Built in a field initializer, which runs after the super constructor, so getContext already
     * returns the element's context here.
     */
    private ProgressBar mPdfProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);
    /**
     * Preview currently shown. While non-null it stops generatePreviewImageForTransparentPDF from
     * starting again, and onPDFRendered uses it as the base of the masked image.
     */
    private Bitmap mPreviewImageBitmap;
    private ImageView mPreviewImage;
    private SimpleDataDownloadListener mFileDownloadListener;
    private LoadManager.LoadManagerTask mGeneratePreviewTask;
    private LoadManager.LoadManagerTask mSetPreviewTask;
    /**
     * Turned on when the load worker reaches the main thread and off in unloadContent; tile,
     * preview and render callbacks check it so they do nothing after an unload.
     */
    private boolean mStillValid;
    /**
     * True while a transparent page waits for the tiles view to produce its preview; renderPDF's
     * worker skips rendering until displayPreviewImage clears it.
     */
    private boolean mGeneratingPreview;
    private PdfTilesApiCall.PdfTilesListener mPdfTilesListener;
    PdfTilesHandler mPdfTilesHandler;

    public MagazineElementPDF(
            Context context,
            MagazinePageObject pageObject,
            MagazineObjectsContainerAbstract magazineObjectsContainerParent,
            boolean outerElement,
            boolean aboveMagazine) {
        super(context, pageObject, magazineObjectsContainerParent, outerElement, true, aboveMagazine);

        FrameLayout.LayoutParams progressBarLayoutParams = new FrameLayout.LayoutParams
                (FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        progressBarLayoutParams.width = PROGRESS_BAR_PIXEL_WIDTH;
        progressBarLayoutParams.height = PROGRESS_BAR_PIXEL_HEIGHT;
        progressBarLayoutParams.gravity = Gravity.CENTER;
        mPdfProgressBar.setLayoutParams(progressBarLayoutParams);
        // The context must implement MagazineContainerInterface, because the cast fails otherwise;
        // the base size is the magazine's page width and height.
        Point tempPageSize = new Point(((MagazineContainerInterface) getContext()).getMagazineContent().getSettings().getPageWidth(), ((MagazineContainerInterface) getContext()).getMagazineContent().getSettings().getPageHeight());
        // Scale values are percentages: a page width of 1024 with getScaleX of 50 gives 1024 × 0.5
        // = 512 pixels.
        tempPageSize.x = (int) (tempPageSize.x * (mPageObject.getScaleX() / 100.0));
        tempPageSize.y = (int) (tempPageSize.y * (mPageObject.getScaleY() / 100.0));
        mPageSize = tempPageSize;
        mPreviewImage = new ImageView(getContext());
        mPreviewImage.setId(PREVIEW_IMAGE_ID);
        mPreviewImage.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mPreviewImage.setScaleType(ImageView.ScaleType.FIT_XY);
        mGeneratingPreview = false;
        mFileDownloadListener = new SimpleDataDownloadListener() {
            @Override
            public void onDownloadAbort(boolean currentHttpCallCanceled, String message) {
                // An abort may still leave a complete local copy from an earlier run. A non-empty
                // file is treated as a finished download; otherwise the element reports itself
                // loaded so loading does not wait on the preview.
                File previewImageFile = new File(mDestinationDir + File.separator + getPageObject().getFile2());
                if (previewImageFile.exists() && previewImageFile.length() > 0) {
                    // file already exists, set local image with preview
                    onDownloadComplete(null, false);
                } else {
                    mObjectLoadedListener.objectLoaded(MagazineElementPDF.this);
                }
            }

            @Override
            @SuppressLint("NewApi")
            public void onDownloadComplete(Void result, boolean fromCache) {
                try {
                    // The stream is opened here on the main thread, and SetPreviewImageWorker
                    // closes it once decoding ends.
                    FileInputStream fis = new FileInputStream(mDestinationDir + File.separator + getPageObject().getFile2());
                    mSetPreviewTask = ((MagazineContainerInterface) getContext()).getLoadManager().executeLoadWorker
                            (new SetPreviewImageWorker(fis));
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                }
            }
        };
        mPdfTilesHandler = new PdfTilesHandler();
        if (mPdfTilesListener == null) {
            mPdfTilesListener = new PdfTilesApiCall.PdfTilesListener() {
                @Override
                public void onSuccess(PdfTilesApiCall.PdfTilesObject tiles) {
                    // Tiles are stored even after an unload, but the view is built only while the
                    // element is still valid.
                    mTiles = tiles;
                    if (mStillValid) {
                        Log.d(LOG_TAG, "Pdf decrypted:" + getPageObject().getFileName());

                        // Only the first successful result creates and attaches the tiles view;
                        // later results only replace mTiles.
                        if (mPdfPageView == null) {
                            mPdfPageView = new PDFTilesView(getContext());
                            mPdfPageView.setId(PDF_TILES_VIEW_ID);
                            FrameLayout.LayoutParams layoutParams =
                                    new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                            mPdfPageView.setLayoutParams(layoutParams);
                            mPdfPageView.setBackgroundColor(Color.TRANSPARENT);
                            addView(mPdfPageView);
                            // Starts loading a cached preview in the background for transparent
                            // pages and for pages without a File2 preview.
                            generatePreviewImageForTransparentPDF();
                            // A draw that arrived before the tiles view existed is replayed now,
                            // unless a preview is being generated, in which case
                            // displayPreviewImage replays it.
                            if (!mGeneratingPreview && mRenderingRequested) {
                                requestDrawRegion();
                            }
                            mPdfTilesHandler.loadContent();
                        }
                    }
                }

                @Override
                public void onError() {
                    // Reporting the element as loaded on error keeps the page's loading from
                    // waiting on tiles that will never come.
                    mObjectLoadedListener.objectLoaded(MagazineElementPDF.this);
                }
            };
        }
        // The element's frame is exactly the scaled page size, placed with the page object's X and
        // Y as top and left margins.
        FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(mPageSize.x,
                mPageSize.y);
        layoutparams.leftMargin = (int) getPageObject().getX();
        layoutparams.topMargin = (int) getPageObject().getY();
        layoutparams.gravity = Gravity.TOP;
        setLayoutParams(layoutparams);
        // Page alpha is a percentage, so 80 becomes 0.8.
        setAlphaValue(mPageObject.getAlpha() / 100.0f);
    }

    /**
     * Posts a LOAD-priority worker with an empty background step. On the main thread it marks the
     * element valid and starts the tile request on the thread pool, with results going to
     * mPdfTilesListener. A page with no PDF file item or item id is reported loaded at once.
     */
    @Override
    protected void loadContent() {
        LoadManager.WorkerCallable loadOperation = new LoadManager.WorkerCallable(LoadManager.WorkerCallable.Priority.LOAD) {
            @Override
            public void doOnMainThread(Object result) {
                mStillValid = true;
                if (mPageObject.getPdfFileItem() == null || mPageObject.getPdfFileItem().getFileItemId() == null) {
                    mObjectLoadedListener.objectLoaded(MagazineElementPDF.this);
                } else {
                    PdfTilesApiCall pdfTilesApiCall = new PdfTilesApiCall(getContext(), mPageObject.getPdfFileItem());
                    pdfTilesApiCall.setPdfTilesListener(mPdfTilesListener);
                    pdfTilesApiCall.executeOnThreadPool();
                }
            }

            @Override
            public Object doInBackground() {
                return null;
            }
        };
        mLoadTask = ((MagazineContainerInterface) getContext()).getLoadManager().executeLoadWorker(loadOperation);
    }

    @Override
    protected void unloadOuterElementContent() {
    }

    /**
     * Reverses loadContent and preloadContent: pending workers are removed from the LoadManager,
     * downloads are cancelled, and the tiles view, preview and spinner are detached. mStillValid
     * is cleared early, so any callback that still arrives finds the element invalid.
     */
    @Override
    protected void unloadContent() {
        LoadManager loadManager = ((MagazineContainerInterface) getContext()).getLoadManager();
        if (mPreloadTask != null) loadManager.removeLoadWorker(mPreloadTask);
        if (mLoadTask != null) loadManager.removeLoadWorker(mLoadTask);
        if (mSetPreviewTask != null) loadManager.removeLoadWorker(mSetPreviewTask);
        if (mRenderTask != null) loadManager.removeLoadWorker(mRenderTask);
        if (mGeneratePreviewTask != null) loadManager.removeLoadWorker(mGeneratePreviewTask);
        mStillValid = false;
        mFileDownloader.cancelDownloads(false);
        // Removing the worker from the queue alone may not stop a preview decode that is already
        // running, so that task is also cancelled.
        if (mSetPreviewTask != null) {
            mSetPreviewTask.cancel(true);
            mSetPreviewTask = null;
        }
        if (mPdfPageView != null) {
            // Tile bitmaps are released before the view is dropped, so the detached view no longer
            // holds them.
            mPdfPageView.releaseResources();
            mPdfPageView.removeAllViews();
            removeView(mPdfPageView);
            mPdfPageView = null;
        }
        mPreviewImageBitmap = null;
        mPreviewImage.setImageBitmap(null);
        removeView(mPreviewImage);
        mGeneratingPreview = false;
        removeView(mPdfProgressBar);
    }

    /**
     * Asks for a draw only while the element is visible; drawRegion then either renders or sets
     * mRenderingRequested.
     */
    public void startRendering() {
        if (mVisible) {
            requestDrawRegion();
        }
    }

    @Override
    public void drawRegion(Rect visibleDrawRect, float zoomLevel) {
        super.drawRegion(visibleDrawRect, zoomLevel);
        // Enlarge the visible rect by 2 pixels on each side
        visibleDrawRect.left -= 2;
        visibleDrawRect.top -= 2;
        visibleDrawRect.right += 2;
        visibleDrawRect.bottom += 2;
        // Rect of the whole element at the current zoom, handed to renderPDF together with the
        // visible part.
        Rect fullViewRect = ZoomContentViewGroupHelper.getRectForView(this, zoomLevel);
        if (mPdfPageView != null) {
            renderPDF(fullViewRect, visibleDrawRect, zoomLevel, mPageObject.isTransparentPdf());
            mRenderingRequested = false;
        } else {
            mRenderingRequested = true;
        }
    }

    /**
     * Posts a PRELOAD worker with an empty background step. On the main thread, opaque pages get
     * the spinner, added only if not yet attached. A non-empty File2 preview name is either loaded
     * from mDestinationDir or downloaded from the magazine's content URL into it. Transparent
     * pages skip both.
     */
    @Override
    protected void preloadContent() {
        LoadManager.WorkerCallable preloadOperation = new LoadManager.WorkerCallable(LoadManager.WorkerCallable.Priority.PRELOAD) {
            @Override
            public void doOnMainThread(Object result) {
                if (!mPageObject.isTransparentPdf() && mPdfProgressBar.getParent() == null)
                    addView(mPdfProgressBar);
                if (!mPageObject.isTransparentPdf() && getPageObject().getFile2() != null && !"".equals(getPageObject().getFile2())) {
                    // File2 is the preview image; use the local copy if present, otherwise download it.
                    File previewImageFile = new File(mDestinationDir + File.separator + getPageObject().getFile2());
                    if (previewImageFile.exists() && previewImageFile.length() > 0) {
                        mFileDownloadListener.onDownloadComplete(null, false);
                    } else {
                        // The download URL is the content path for this owner and magazine id
                        // followed by the File2 name, and the file is saved under the same name in
                        // mDestinationDir.
                        mFileDownloader.downloadFile(Util.getContentFilePathUrl(((MagazineContainerInterface) getContext()).getMagazineContent().getOwnerId(), ((MagazineContainerInterface) getContext()).getMagazineContent().getMagId()) + getPageObject().getFile2(), mFileDownloadListener, mDestinationDir, getPageObject().getFile2());
                    }
                }
            }

            @Override
            public Object doInBackground() {
                return null;
            }
        };
        mPreloadTask = ((MagazineContainerInterface) getContext()).getLoadManager().executeLoadWorker(preloadOperation);
    }

    /**
     * Runs only when no preview is shown yet and the tiles view exists, for transparent pages or
     * pages without File2. The background step decrypts the cached preview file. With no cache,
     * tile loading starts and mGeneratingPreview holds back renders; with a cache, the image is
     * shown directly.
     */
    private void generatePreviewImageForTransparentPDF() {
        if (mPreviewImageBitmap == null && mPdfPageView != null && (getPageObject().isTransparentPdf()
                || getPageObject().getFile2() == null || "".equals(getPageObject().getFile2()))) {
            LoadManager.WorkerCallable cachePreviewImageOperation = new LoadManager.WorkerCallable
                    (LoadManager.WorkerCallable.Priority.LOAD) {
                @Override
                public Object doInBackground() {
                    return loadCachedPreviewImage();
                }

                @Override
                public void doOnMainThread(Object result) {
                    if (mStillValid) {
                        Bitmap cachedPreviewImage = (Bitmap) result;
                        if (cachedPreviewImage == null) {
                            // Let preview image be created by the pdf tiles view
                            Log.d(LOG_TAG, "Rendering preview image for transparency: " + getPageObject().getFileName());
                            mPdfTilesHandler.loadContent();
                            // The element is reported loaded now, without waiting for the preview
                            // to be produced.
                            mObjectLoadedListener.objectLoaded(MagazineElementPDF.this);
                            mGeneratingPreview = true;
                        } else {
                            Log.d(LOG_TAG, "Cached preview image loaded: " + getPageObject().getFileName());
                            displayPreviewImage(cachedPreviewImage);
                        }
                    }
                }
            };
            mGeneratePreviewTask = ((MagazineContainerInterface) getContext()).getLoadManager().
                    executeLoadWorker(cachePreviewImageOperation);
        }
    }

    /**
     * Runs the render through the LoadManager at RENDER priority, keeping only the newest request:
     * any earlier render worker still pending is removed first. The background step is empty, and
     * the main-thread step checks again that the tiles view exists, the element is valid and no
     * preview is being generated.
     */
    private void renderPDF(final Rect fullViewRect, final Rect visibleDrawRect, final float zoomLevel, final boolean isTransparent) {
        if (mRenderTask != null) {
            ((MagazineContainerInterface) getContext()).getLoadManager().removeLoadWorker(mRenderTask);
        }

        LoadManager.WorkerCallable renderOperation =
                new LoadManager.WorkerCallable(LoadManager.WorkerCallable.Priority.RENDER) {
                    @Override
                    public void doOnMainThread(Object result) {
                        if (mPdfPageView != null && mStillValid && !mGeneratingPreview) {
                            Log.d(LOG_TAG, "Rendering pdf: " + getPageObject().getFileName());
                            onPDFRendered(fullViewRect, visibleDrawRect, zoomLevel, isTransparent);
                        }
                    }

                    @Override
                    public Object doInBackground() {
                        return null;
                    }
                };
        mRenderTask = ((MagazineContainerInterface) getContext()).getLoadManager().
                executeLoadWorker(renderOperation);
    }

    /**
     * Removes the spinner and reports the element rendered. For transparent pages with a preview,
     * it clears the preview's pixels that fall inside the visible rect and shows the result. The
     * visible rect is first scaled back by the zoom: left 200, top 100 at zoom 2 gives offset
     * (100,50).
     */
    @Override
    public void onPDFRendered(Rect fullViewRect, Rect visibleDrawRect, float zoomLevel, boolean isTransparent) {
        if (mStillValid) {
            removeView(mPdfProgressBar);
            mObjectLoadedListener.objectRendered(MagazineElementPDF.this);
            if (mPageObject.isTransparentPdf()) {
                // Sized to the visible rect in unzoomed pixels: a 400 × 200 visible rect at zoom 2
                // gives 200 × 100.
                Bitmap offScreenBitmap = Bitmap.createBitmap((int) (visibleDrawRect.width() / zoomLevel),
                        (int) (visibleDrawRect.height() / zoomLevel), Bitmap.Config.ARGB_8888);
                Canvas offScreenCanvas = new Canvas(offScreenBitmap);
                // Fills the bitmap with fully transparent pixels, so its alpha is zero everywhere.
                offScreenCanvas.drawColor(Color.parseColor("#00000000"));
                if (mPreviewImageBitmap != null) {
                    Bitmap viewportBitmap = Bitmap.createBitmap(mPreviewImageBitmap.getWidth(), mPreviewImageBitmap.getHeight(),
                            Bitmap.Config.ARGB_8888);
                    Canvas viewportCanvas = new Canvas(viewportBitmap);
                    Paint fragmentPaint = new Paint();
                    fragmentPaint.setFilterBitmap(false);
                    viewportCanvas.drawBitmap(mPreviewImageBitmap, 0, 0, fragmentPaint);
                    // DST_IN multiplies the destination by the source alpha. Since the off-screen
                    // bitmap's alpha is zero, preview pixels under it become transparent, and
                    // pixels outside its bounds stay unchanged.
                    fragmentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                    viewportCanvas.drawBitmap(offScreenBitmap, (int) (visibleDrawRect.left / zoomLevel), (int) (visibleDrawRect.top / zoomLevel), fragmentPaint);
                    // Filtering is turned off so preview pixels are copied as they are, without
                    // smoothing.
                    fragmentPaint.setXfermode(null);
                    mPreviewImage.setImageBitmap(viewportBitmap);
                }
            }
        }
    }

    /**
     * A null bitmap is ignored. Otherwise the bitmap is written to the encrypted cache on a LOAD
     * worker and shown at once on the main thread.
     */
    @Override
    public void onPDFRenderedEntire(final Bitmap bmp) {
        if (bmp != null) {
            LoadManager.WorkerCallable cachePreviewImageOperation =
                    new LoadManager.WorkerCallable(LoadManager.WorkerCallable.Priority.LOAD) {
                        @Override
                        public Object doInBackground() {
                            cachePreviewImage(bmp);
                            return null;
                        }

                        @Override
                        public void doOnMainThread(Object result) {
                        }
                    };
            ((MagazineContainerInterface) getContext()).getLoadManager().executeLoadWorker(cachePreviewImageOperation);
            displayPreviewImage(bmp);
        }
    }

    /**
     * Shows the bitmap with the remembered alpha and attaches the preview view if it is absent.
     * The tiles view is raised so tiles draw above the preview. It then removes the spinner, ends
     * preview generation, reports the element loaded and replays a deferred draw.
     */
    private void displayPreviewImage(final Bitmap bitmap) {
        mPreviewImageBitmap = bitmap;
        mPreviewImage.setImageBitmap(mPreviewImageBitmap);
        Drawable d = mPreviewImage.getDrawable();
        if (d != null) {
            d.setAlpha(mPreviewImagePreHoneycombAlphaValueChange);
        }
        if (MagazineElementPDF.this.findViewById(PREVIEW_IMAGE_ID) == null) {
            MagazineElementPDF.this.addView(mPreviewImage);
        }
        if (findViewById(PDF_TILES_VIEW_ID) != null) {
            mPdfPageView.bringToFront();
        }
        MagazineElementPDF.this.removeView(mPdfProgressBar);
        mGeneratingPreview = false;
        mObjectLoadedListener.objectLoaded(MagazineElementPDF.this);
        if (mRenderingRequested) {
            requestDrawRegion();
        }
    }

    /**
     * Compresses the bitmap to PNG in memory, then writes it encrypted to the preview cache path
     * that loadCachedPreviewImage reads. I/O errors are only printed, and the file stream is
     * closed in finally.
     */
    private void cachePreviewImage(final Bitmap bmp) {
        String previewFilePath = getPreviewImageFilePath();
        File imageCacheFile = new File(previewFilePath);

        Log.d(LOG_TAG, "Caching preview image: " + previewFilePath);

        ByteArrayOutputStream encryptableStream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 0 /* ignored */, encryptableStream);
        FileOutputStream fos = null;
        try {
            try {
                fos = new FileOutputStream(imageCacheFile);
                Encryption.encryptInputStream(new ByteArrayInputStream(encryptableStream.toByteArray()), Encryption.getEncryptedOutputStream(fos));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                encryptableStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the cache file is missing, when reading throws an IOException, or when
     * BitmapFactory cannot decode the decrypted bytes. Both streams are closed in finally.
     */
    private Bitmap loadCachedPreviewImage() {
        String previewFilePath = getPreviewImageFilePath();
        File imageCacheFile = new File(previewFilePath);

        Log.d(LOG_TAG, "Loading cached preview image: " + previewFilePath);

        Bitmap bmp = null;
        if (imageCacheFile.exists()) {
            FileInputStream fis = null;
            InputStream decryptedStream = null;
            try {
                fis = new FileInputStream(imageCacheFile);
                // The cached file is encrypted, so decrypt it before decoding
                decryptedStream = Encryption.decryptInputStream(fis);
                bmp = BitmapFactory.decodeStream(decryptedStream);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (decryptedStream != null) {
                    try {
                        decryptedStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return bmp;
    }

    private String getPreviewImageFilePath() {
        // Built from the page's file name: for a file name of page3.pdf the cache is
        // page3.pdf_preview inside mDestinationDir.
        return mDestinationDir + File.separator + mPageObject.getFileName() + "_preview";
    }

    /**
     * Maps alpha from 0–1 to 0–255 with truncation: 0.5 gives 127. Without a preview drawable, the
     * value is stored for the preview set later.
     */
    @Override
    protected void setAlphaPreHoneycomb(float alpha) {
        Drawable d = mPreviewImage.getDrawable();
        if (d != null) {
            d.setAlpha((int) (alpha * 255.0f));
        } else {
            mPreviewImagePreHoneycombAlphaValueChange = (int) (alpha * 255.0f);
        }
    }

    /**
     * PRELOAD-priority worker that decrypts and decodes the File2 preview in the background and
     * shows it on the main thread. It closes the input stream it was given once decoding ends.
     */
    private class SetPreviewImageWorker extends LoadManager.WorkerCallable {
        InputStream mInputStream;

        public SetPreviewImageWorker(InputStream inputStream) {
            super(LoadManager.WorkerCallable.Priority.PRELOAD);
            mInputStream = inputStream;
        }

        @Override
        public Object doInBackground() {
            InputStream decodedStream = Encryption.decryptInputStream(mInputStream);
            // BitmapToolbox.decodeStreamForSafeSize decodes the decrypted stream with no extra
            // options passed.
            Bitmap bitmap = BitmapToolbox.decodeStreamForSafeSize(decodedStream, null);
            if (mInputStream != null) {
                try {
                    mInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (decodedStream != null) {
                try {
                    decodedStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return bitmap;
        }

        @Override
        public void doOnMainThread(Object result) {
            Bitmap preview = (Bitmap) result;
            mPreviewImageBitmap = preview;
            mPreviewImage.setImageBitmap(preview);
            // Same order as displayPreviewImage: attach the preview if absent, then raise the
            // tiles view, but without clearing mGeneratingPreview or replaying a deferred draw.
            if (findViewById(PREVIEW_IMAGE_ID) == null) {
                addView(mPreviewImage);
            }
            Drawable d = mPreviewImage.getDrawable();
            if (d != null) {
                d.setAlpha(mPreviewImagePreHoneycombAlphaValueChange);
            }
            mObjectLoadedListener.objectLoaded(MagazineElementPDF.this);
            if (findViewById(PDF_TILES_VIEW_ID) != null) {
                mPdfPageView.bringToFront();
            }
            removeView(mPdfProgressBar);
        }
    }

    /**
     * Frame of four FIT_XY ImageViews, one per quadrant, each showing one downloaded tile
     * stretched to fill its quarter of the element.
     */
    private class PDFTilesView extends FrameLayout {

        ImageView topLeft;
        ImageView topRight;
        ImageView bottomLeft;
        ImageView bottomRight;
        private Drawable mTransparentDrawable = new ColorDrawable(Color.TRANSPARENT);
        private ImageDownloader mImageDownloader;

        public PDFTilesView(Context context) {
            super(context);
            createInnerView();
            // Tile images are fetched through this view's own ImageDownloader, which is given
            // mDestinationDir.
            mImageDownloader = new ImageDownloader(false, mDestinationDir, 4, 30, -1, null);
        }

        private void createInnerView() {
            topLeft = new ImageView(getContext());
            topRight = new ImageView(getContext());
            bottomLeft = new ImageView(getContext());
            bottomRight = new ImageView(getContext());
            topLeft.setScaleType(ImageView.ScaleType.FIT_XY);
            topRight.setScaleType(ImageView.ScaleType.FIT_XY);
            bottomLeft.setScaleType(ImageView.ScaleType.FIT_XY);
            bottomRight.setScaleType(ImageView.ScaleType.FIT_XY);
            addView(topLeft);
            addView(topRight);
            addView(bottomLeft);
            addView(bottomRight);
        }

        /**
         * Starts all four tile downloads with the same listener. On a transparent page each tile
         * uses its transparent version when the result provides one, and otherwise falls back to
         * the opaque tile for that quadrant alone.
         */
        public void loadTileImages(PdfTilesApiCall.PdfTilesObject result, final ImageDownloader.SimpleImageDownloadListener albumImagesDownloadListener) {
            String topLeftLocation = null;
            String topRightLocation = null;
            String bottomLeftLocation = null;
            String bottomRightLocation = null;
            if (mPageObject.isTransparentPdf()) {
                topLeftLocation = (result.getTopLeftTransparent() != null) ? result.getTopLeftTransparent() : result.getTopLeft();
                topRightLocation = (result.getTopRightTransparent() != null) ? result.getTopRightTransparent() : result.getTopRight();
                bottomLeftLocation = (result.getBottomLeftTransparent() != null) ? result.getBottomLeftTransparent() : result.getBottomLeft();
                bottomRightLocation = (result.getBottomRightTransparent() != null) ? result.getBottomRightTransparent() : result.getBottomRight();
            } else {
                topLeftLocation = result.getTopLeft();
                topRightLocation = result.getTopRight();
                bottomLeftLocation = result.getBottomLeft();
                bottomRightLocation = result.getBottomRight();
            }

            // The transparent drawable fills both drawable arguments, so nothing visible shows in
            // a quadrant until its tile arrives.
            mImageDownloader.downloadImage(topLeftLocation, topLeft, mTransparentDrawable, mTransparentDrawable, albumImagesDownloadListener, -8);
            mImageDownloader.downloadImage(topRightLocation, topRight, mTransparentDrawable, mTransparentDrawable, albumImagesDownloadListener, -8);
            mImageDownloader.downloadImage(bottomLeftLocation, bottomLeft, mTransparentDrawable, mTransparentDrawable, albumImagesDownloadListener, -8);
            mImageDownloader.downloadImage(bottomRightLocation, bottomRight, mTransparentDrawable, mTransparentDrawable, albumImagesDownloadListener, -8);
        }

        /**
         * Clears each quadrant's bitmap so the views stop referencing tile images.
         */
        public void releaseResources() {
            if (topLeft != null) topLeft.setImageBitmap(null);
            if (topRight != null) topRight.setImageBitmap(null);
            if (bottomLeft != null) bottomLeft.setImageBitmap(null);
            if (bottomRight != null) bottomRight.setImageBitmap(null);
        }

        @Override
        protected void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            // The Handler is tied to the thread running this callback, and the layout is redone
            // 100 ms after the configuration change.
            final Handler updateHandler = new Handler();
            updateHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PDFTilesView.this.requestLayout();
                }
            }, 100);
        }

        /**
         * Takes the given size for EXACTLY and AT_MOST; otherwise falls back to the scaled page
         * size. An AT_MOST width of 600 gives 600 even when the page is 512 wide.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width, height;
            switch (MeasureSpec.getMode(widthMeasureSpec)) {
                case MeasureSpec.UNSPECIFIED:
                default:
                    width = mPageSize.x;
                    break;
                case MeasureSpec.EXACTLY:
                case MeasureSpec.AT_MOST:
                    width = MeasureSpec.getSize(widthMeasureSpec);
            }
            switch (MeasureSpec.getMode(heightMeasureSpec)) {
                case MeasureSpec.UNSPECIFIED:
                default:
                    height = mPageSize.y;
                    break;
                case MeasureSpec.EXACTLY:
                case MeasureSpec.AT_MOST:
                    height = MeasureSpec.getSize(heightMeasureSpec);
            }
            setMeasuredDimension(width, height);
        }

        /**
         * Splits the view at integer halves. With a width of 513, the left tiles span 0–256 and
         * the right tiles 256–513, so the right column gets the odd pixel.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int viewWidth = right - left;
            int viewHeight = bottom - top;
            if (topLeft != null) topLeft.layout(0, 0, viewWidth / 2, viewHeight / 2);
            if (topRight != null) topRight.layout(viewWidth / 2, 0, viewWidth, viewHeight / 2);
            if (bottomLeft != null)
                bottomLeft.layout(0, viewHeight / 2, viewWidth / 2, viewHeight);
            if (bottomRight != null)
                bottomRight.layout(viewWidth / 2, viewHeight / 2, viewWidth, viewHeight);
        }
    }

    /**
     * Counts finished tile downloads across the handler's lifetime and reports the element
     * rendered once four have finished; aborted downloads are not counted.
     */
    private class PdfTilesHandler {
        private int mTileLoadedCounter = 0;

        private void loadTileImages() {
            final ImageDownloader.SimpleImageDownloadListener listener = new ImageDownloader.SimpleImageDownloadListener() {
                @Override
                public void onDownloadStarted() {
                }

                @Override
                public void onDownloadFinished(ImageView target) {
                    mTileLoadedCounter++;
                    // Uses >=, so every tile finishing after the fourth reports the element
                    // rendered again.
                    if (mTileLoadedCounter >= 4) {
                        mObjectLoadedListener.objectRendered(MagazineElementPDF.this);
                    }
                }

                @Override
                public void onDownloadAborted(boolean currentHttpCallCanceled, String message) {
                }
            };

            // Without a tiles view there is nothing to show tiles in, so no download starts.
            if (mPdfPageView != null) {
                mPdfPageView.loadTileImages(mTiles, listener);
            }
        }

        public void loadContent() {
            loadTileImages();
        }
    }

    /**
     * Marks the element to be laid out again on the next layout pass whenever its visibility
     * changes.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
        forceLayout();
    }
}
