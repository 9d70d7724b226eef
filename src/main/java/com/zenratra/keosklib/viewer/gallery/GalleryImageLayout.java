package com.zenratra.keosklib.viewer.gallery;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.misc.Util;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Represents one page / slide within the gallery
 * Contains the image
 * Should be removed from RAM if not visible
 */

public class GalleryImageLayout extends RelativeLayout {
    private final GalleryZoomImageView mImageView;
    private final ImageDownloader mImageDownloader;
    private final ProgressBar mProgressBar;

    private boolean mImageIsSet;
    private final String mDirPath;
    private final String mFileName;

    /**
     * Constructor
     * @param context
     * @param dirPath For example: /external/Storage/123456_Fjhfhu9s
     * @param fileName Example: myGallery.jpg
     */
    public GalleryImageLayout(Context context, String dirPath, String fileName) {
        super(context);
        //Add the image placeholder
        mImageView = new GalleryZoomImageView(context);
        // Each page builds its own pool; with the unbounded queue at most 25 threads run, and they
        // end after 1 second idle.
        BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
        //Change number of max workers to change number of simultaneous workers
        ThreadPoolExecutor executor = new ThreadPoolExecutor(25, 128, 1, TimeUnit.SECONDS ,workQueue); //Max size
        executor.allowCoreThreadTimeOut(true);
        mImageIsSet = false;
        mDirPath = dirPath;
        mFileName = fileName;
        RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mImageView.setLayoutParams(imageViewParams);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(params);
        mProgressBar = new ProgressBar(context);
        //Progressbar centered in parent
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(100, 100);
        progressBarParams.addRule(CENTER_IN_PARENT);
        // The progress bar stays until the image is actually drawn; mImageIsSet then stops refresh
        // reloads.
        mImageView.setDrawListener(new GalleryZoomImageView.DrawListener() {
            @Override
            public void onImageDrawn() {
                mImageIsSet = true;
                removeView(mProgressBar);
            }
        });
        // The bar is added first; preload brings the image view to the front so it draws above the
        // bar.
        addView(mProgressBar, progressBarParams);
        //Init image downloader
        mImageDownloader = new ImageDownloader(true, new File(dirPath), 50, 30, -1, null);
        mImageDownloader.setCustomExecutor(executor);
        //Set image resampling size to reduce memory usage
        mImageDownloader.setInSampleSize(0, true, Util.getScreenWidth(getContext()), Util.getScreenHeight(getContext(), true));
        // The paths are joined without a separator, so dirPath must end with one: "/data/gallery/"
        // + "a.jpg" gives "/data/gallery/a.jpg".
        File imageFile = new File (dirPath + fileName);
        // A missing or empty file is skipped here; onRefreshRequested loads it once it is present.
        if (imageFile.exists() && imageFile.length() > 0){
            //Load image if it exists
            mImageDownloader.downloadImage("file:" + fileName, mImageView, null, null, null, 0);
        }
    }

    /**
     * Calling this twice without unload in between throws, because the image view already has a
     * parent.
     */
    public void preload() {
        //Add the image view without setting a bitmap
        addView(mImageView);
        //Bring to front
        mImageView.bringToFront();
    }

    /**
     * mImageIsSet stays true after this, so onRefreshRequested will not load the image again.
     */
    public void unload() {
        if (mImageView != null) {
            mImageView.setImageDrawable(null);
            clearAnimation();
            removeView(mImageView);
        }
    }

    /**
     * We have to wait for the file download, hence, the image may not be present
     */
    public void onRefreshRequested(){
        File imageFile = new File (mDirPath + mFileName);
        // Reloads only while nothing has been drawn, so each refresh before the first draw starts
        // the load again.
        if (imageFile.exists() && imageFile.length() > 0L){
            //Load image if it exists
            if (!mImageIsSet)
                mImageDownloader.downloadImage("file:" + mFileName, mImageView, null, null, null, 0);
        }
    }
}
