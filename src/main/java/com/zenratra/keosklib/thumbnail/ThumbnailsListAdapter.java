package com.zenratra.keosklib.thumbnail;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.download.ImageDownloader;

import java.io.File;
import java.util.List;

/**
 * List adapter that displays all pages of a magazine of which the thumbnails must exist on the local flash/SDCARD device.
 * 
 */
public class ThumbnailsListAdapter extends BaseAdapter implements AbsListView.OnScrollListener
{
	// the application's current context
	private final Context mContext;

	// A list of the thumbnail image URL pairs
	private final List<ThumbnailItem> mThumbnailList;

	// The layout inflater used to inflate the {@link ThumbnailItemView} layout
	private final LayoutInflater mInflater;

	// The file extension of the thumbnail images
	private final static String THUMBNAIL_IMAGE_FILE_EXTENSION = "jpg";

	// The currently first row of the list view
	private int mFirstGridPosition = 0;

	// An instance of an {@link ImageDownloader} instance used by the adapter
	private final ImageDownloader mImageDownloader;

	// The drawable resource of a transparent {@link Drawable} used to display a loading state
	private final Drawable mThumbnailsLoadingImage;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            The application's current context
	 * @param thumbnailItemList
	 *            The list of thumbnail image URL pairs
	 * @param thumbnailsDir
	 *            The root directory of all the magazine's thumbnails
	 */
	public ThumbnailsListAdapter(final Context context, final List<ThumbnailItem> thumbnailItemList, final File thumbnailsDir)
	{
		mContext = context;
		mThumbnailList = thumbnailItemList;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The transparent drawable is passed both to the downloader and as the blank placeholder
		// for a side that has no image.
		mImageDownloader = new ImageDownloader(true, thumbnailsDir, 50, 30, -1, THUMBNAIL_IMAGE_FILE_EXTENSION);
		mThumbnailsLoadingImage = context.getResources().getDrawable(android.R.color.transparent);
	}

	/**
	 * Returns the currently first grid position
	 */
	public int getFirstGridPosition()
	{
		return mFirstGridPosition;
	}

	@Override
	public int getCount()
	{
		return mThumbnailList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		// The row id is the position, so ids only stay stable while the list is not reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final ThumbnailItem thumbnailItem = mThumbnailList.get(position);

		ThumbnailItemView thumbnailItemView;
		// A recycled view was already inflated and set up, so setup() runs once per newly inflated
		// view.
		if (convertView != null)
		{
			thumbnailItemView = (ThumbnailItemView) convertView;
		} else
		{
			thumbnailItemView = (ThumbnailItemView) mInflater.inflate(R.layout.thumbnail_item_layout, null);
			thumbnailItemView.setup();
		}
		// The tag is replaced on every bind, so a recycled view always carries the item it
		// currently shows.
		thumbnailItemView.setTag(thumbnailItem);
		thumbnailItemView.showThumbnailItem(thumbnailItem);

		if (thumbnailItem.getLeftImageUrl() != null)
		{
			// The thumbnail is a local file, so its path is handed to the downloader as a "file:"
			// URL.
			mImageDownloader.downloadImage("file:" + thumbnailItem.getLeftImageUrl(), thumbnailItemView.getLeftImageView(), mThumbnailsLoadingImage,
					mThumbnailsLoadingImage, null, 0);
		} else
		{
			// A recycled ImageView may still have a load pending for its previous item. That load
			// is cancelled before the blank placeholder is set, so a late result cannot overwrite
			// the placeholder.
			ImageDownloader.cancelImageDownload(thumbnailItemView.getLeftImageView());
			thumbnailItemView.getLeftImageView().setImageDrawable(mThumbnailsLoadingImage);
		}
		if (thumbnailItem.getRightImageUrl() != null)
		{
			mImageDownloader.downloadImage("file:" + thumbnailItem.getRightImageUrl(), thumbnailItemView.getRightImageView(), mThumbnailsLoadingImage,
					mThumbnailsLoadingImage, null, 0);
		} else
		{
			ImageDownloader.cancelImageDownload(thumbnailItemView.getRightImageView());
			thumbnailItemView.getRightImageView().setImageDrawable(mThumbnailsLoadingImage);
		}

		return thumbnailItemView;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// Remembered so the caller can restore the scroll position through getFirstGridPosition().
		mFirstGridPosition = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}

	/**
	 * Stops all downloads
	 */
	public void stopDownloads()
	{
		mImageDownloader.cancelDownloads(false);
	}
}
