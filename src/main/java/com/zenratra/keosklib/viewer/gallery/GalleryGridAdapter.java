/*
 * Supplies a GridView with one square thumbnail per gallery entry, loading each image file through
 * an ImageDownloader that runs on its own thread pool. The constructor converts the 200 dp cell
 * size to pixels once and hands that size both to every cell's layout and to the downloader's
 * resampling setting, so thumbnails are decoded near the size they are shown at. getView recycles
 * ImageViews and requests the image again on every call, and stopDownloads cancels what the
 * downloader still has pending.
 */
package com.zenratra.keosklib.viewer.gallery;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.magazine.MagazineGalleryObject;

import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Responsible for image download of gallery images
 */
public class GalleryGridAdapter extends BaseAdapter{

    private final Context mContext;
    /**
     * Read directly by getCount and getView, so an entry must exist for every position the grid
     * asks for.
     */
    private final List<MagazineGalleryObject> mContentList;
    private final ImageDownloader mImageDownloader;
    /**
     * Values are in dp; the constructor scales them by the display density, e.g. at density 2.0 a
     * 200 dp cell becomes 400 px.
     */
    private static final int DEFAULT_IMAGE_HEIGHT = 200;
    private static final int DEFAULT_IMAGE_WIDTH = 200;
    private final int mImageWidthPx;
    private final int mImageHeightPx;

    public GalleryGridAdapter(Context context, String storageDir, List<MagazineGalleryObject> contentList){
        this.mContext = context;
        this.mContentList = contentList;
        // With an unbounded queue, ThreadPoolExecutor adds threads beyond its core size only when
        // the queue is full, so at most the 25 core threads run and further tasks wait in the
        // queue.
        BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
        //Change number of max workers to change number of simultaneous workers
        ThreadPoolExecutor executor = new ThreadPoolExecutor(25, 128, 1, TimeUnit.SECONDS ,workQueue); //Max size
        // Lets even core threads end after 1 second idle, so the pool drops to no threads while
        // the grid is quiet.
        executor.allowCoreThreadTimeOut(true);
        mImageHeightPx = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_IMAGE_HEIGHT, context.getResources().getDisplayMetrics());
        mImageWidthPx = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_IMAGE_WIDTH, context.getResources().getDisplayMetrics());
        //Custom image download class
        mImageDownloader = new ImageDownloader(true, new File(storageDir), 50, 30, -1, null);
        // Without this the downloader would not use the pool built above.
        mImageDownloader.setCustomExecutor(executor);
        //Set image resampling size to reduce memory usage
        mImageDownloader.setInSampleSize(0, true, mImageWidthPx, mImageHeightPx);
    }

    @Override
    public int getCount() {
        return mContentList.size();
    }

    @Override
    public Object getItem(int position) {
        // Clicks are handled by the grid fragment from the position alone, so no item object or id
        // is looked up here.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Handles view creation for the GridView
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Fetched before the view is prepared; a position outside the list throws here.
        final String fileName = mContentList.get(position).getFileName();
        ImageView myView;
        // The cast holds because every view this adapter returns is an ImageView.
        if (convertView != null) //recycle old views
            myView = (ImageView)convertView;
        else
            myView = new ImageView(mContext);
        //We want squares to fill the view
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(mImageWidthPx, mImageHeightPx);
        // Set on recycled views too, so every cell keeps the pixel size computed in the
        // constructor.
        myView.setLayoutParams(params);
        myView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        //Gray background while images are being loaded
        myView.setBackgroundColor(Color.parseColor("#383838"));
        // Runs on every call, including recycled cells and redraws after notifyDataSetChanged,
        // which is how the grid fragment's refresh picks up files that finished downloading.
        mImageDownloader.downloadImage("file:" + fileName, myView, null, null, null, 0);
        return myView;
    }

    public void stopDownloads(){
        // Stops the thumbnail requests that getView issued through this adapter's downloader.
        mImageDownloader.cancelDownloads(false);
    }

}
