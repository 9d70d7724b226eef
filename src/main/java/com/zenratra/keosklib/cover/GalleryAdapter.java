package com.zenratra.keosklib.cover;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewDatasource;
import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.util.Paths;

import java.io.File;

/**
 * Gallery adapter that handles the creation of the CoverItemView's of the 3D
 * Gallery.
 * 
 * 
 */
public class GalleryAdapter extends BaseAdapter {

	/**
	 * Adapter listener which will be informed about the loading of the first
	 * gallery item It can be used to receive the cover and show it as the
	 * background of the gallery view)
	 */
	public interface GalleryItemLoadListener {

		/**
		 * Receives the element at index 0 of the cover list.
		 */
		public void onFirstItemLoaded(Object object);

	}

	/**
	 * Preferred cover image file extension.
	 */
	private static final String COVER_IMAGE_FILE_EXTENSION = "png";

	private CoverItemList mCoverItemList;
	private final Drawable mCoverLoadingImage;
	private final Drawable mLoadingFailedImage;
	private final Context mContainerContext;
	private final ImageDownloader mImageDownloader;
	private GalleryItemLoadListener mListener;
	private boolean isLessButtonShown, isMoreButtonShown;
	private int mPos;
	private boolean mFirstItemLoaded = false;
	private boolean mFirstItemLoadMessageDelivered = false;
	/**
	 * Bound to the looper of the thread that creates the adapter. The delayed single-item message
	 * runs there.
	 */
	private final Handler mHandler = new Handler();
	private final MagazineOverviewDatasource mMagazineOverviewDatasource;

	/**
	 * Instatiates the gallery adapter.
	 * 
	 * @param context
	 *            the context of the container (gallery view)
	 */
	public GalleryAdapter(Context context,
			MagazineOverviewDatasource magazineOverviewDatasource,
			CoverItemList coverItemList) {
		// Set the container context
		mContainerContext = context;
		mMagazineOverviewDatasource = magazineOverviewDatasource;
		mCoverItemList = coverItemList;

		// Determine the file cache directory for the cover images
		File coverImageCacheDir = null;
		// If media is not mounted, the cache directory stays null and is handed to ImageDownloader
		// as null.
		try {
			coverImageCacheDir = Paths
					.createFolder(Paths.getPath(context, Paths.PathType.COVERS,
							null));
		} catch (Paths.MediaNotMountedException e) {
			e.printStackTrace();
		}

		mImageDownloader = new ImageDownloader(true, coverImageCacheDir,
				17,
				30,
				-1, COVER_IMAGE_FILE_EXTENSION); // no
													// bg
													// overlay

		// Create image handling objects
		mCoverLoadingImage = context.getResources().getDrawable(
				android.R.color.darker_gray);
		mCoverLoadingImage.setAlpha(150);
		mLoadingFailedImage = context.getResources().getDrawable(
				android.R.color.darker_gray);
		mLoadingFailedImage.setAlpha(150);
	}

	/**
	 * @param mCoverItemList
	 *            the mCoverItemList to set
	 */
	public void setCoverItemList(CoverItemList mCoverItemList) {
		this.mCoverItemList = mCoverItemList;
	}

	/**
	 * Gets whether the "previous page" button is shown or not.
	 * 
	 * @return true if the previous button is shown (is first and back
	 *         navigation enabled), otherwise false
	 */
	public boolean isLessButtonShown() {
		return isLessButtonShown;
	}

	/**
	 * Gets whether the "next page" button is shown or not.
	 * 
	 * @return true if the next icon button is shown (is last and next
	 *         navigation enabled), otherwise false
	 */
	public boolean isMoreButtonShown() {
		return isMoreButtonShown;
	}

	/**
	 * @return the mListener
	 */
	public GalleryItemLoadListener getItemLoadListener() {
		return mListener;
	}

	/**
	 * @param mListener
	 *            the mListener to set
	 */
	public void setItemLoadListener(GalleryItemLoadListener mListener) {
		this.mListener = mListener;
	}

	/**
	 * @return the mPos
	 */
	public int getPos() {
		return mPos;
	}

	/**
	 * Also recomputes the back/next flags, so isLessButtonShown and isMoreButtonShown are current
	 * only after this has run.
	 */
	@Override
	public int getCount() {
		// Determine whether or not the back or next buttons must be shown.
		// They will be added to allow paging over all covers of the
		// current category
		// max 15 covers per page, next 15 covers, next 15 covers ...
		// without back and next buttons on download and search pages
		isLessButtonShown = false;
		isMoreButtonShown = false;
		int count = mCoverItemList.getCoverItems().size();

		final int numberOfMagazines = mMagazineOverviewDatasource
				.getMagazineNumberInCategory();
		final int coverOffset = mMagazineOverviewDatasource
				.getMagazineCoverOffset();
		final boolean isInDownloadOrSearchCategory = mMagazineOverviewDatasource
				.isInDownloadCategory()
				|| mMagazineOverviewDatasource.isInSearchResults();

		if (coverOffset != 0 && !isInDownloadOrSearchCategory) {
			isLessButtonShown = true;
		}

		// The cover offset is a page index, and this is the first item index of the next page.
		// With a page length of 15, offset 1 and 40 magazines: 30 < 40, so both buttons are shown
		// and the count is covers + 2.
		final int nextCoverOffset = ((coverOffset + 1) * Coverflow.PAGE_LENGTH);
		if ((nextCoverOffset < numberOfMagazines)
				&& !isInDownloadOrSearchCategory) {
			isMoreButtonShown = true;
		}

		// Add number of back and next buttons accordingly
		if (isLessButtonShown && isMoreButtonShown) {
			count += 2;
		} else if (isLessButtonShown || isMoreButtonShown) {
			++count;
		}

		return count;
	}

	@Override
	public Object getItem(int position) {
		// Always null; callers read covers from the cover list.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {

		// Holds the last position built by getView, not the selected one.
		mPos = position;

		// magazines remaining from the current page on (15 covers per page)
		final int countToCompare = mMagazineOverviewDatasource
				.getMagazineNumberInCategory()
				- (mMagazineOverviewDatasource.getMagazineCoverOffset() * Coverflow.PAGE_LENGTH);

		final boolean isInDownloadOrSearchPage = mMagazineOverviewDatasource
				.isInDownloadCategory()
				|| mMagazineOverviewDatasource.isInSearchResults();

		CoverItemView coverItemView;

		if (convertView == null) {
			coverItemView = new CoverItemView(mContainerContext);
		} else {
			coverItemView = (CoverItemView) convertView;
		}

		// Matches the condition for isLessButtonShown in getCount: the back button only appears at
		// position 0 after the first page.
		if (position == 0
				&& mMagazineOverviewDatasource.getMagazineCoverOffset() != 0
				&& !isInDownloadOrSearchPage) {

			coverItemView.setLayoutParams(new Gallery.LayoutParams(
					CoverflowItemValues.getMagazineWidth(mContainerContext),
					ViewGroup.LayoutParams.WRAP_CONTENT));
			coverItemView.setImageResource(R.drawable.coverflow_back_button);
			coverItemView
					.setPadding(
							0,
							125,
							CoverflowItemValues.getMagazineWidth(mContainerContext) / 2,
							// remove partial 'undesired' part of the image:
							100);
			coverItemView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			// Buttons carry no cover item, which also clears the item of a recycled view.
			coverItemView.setCoverItem(null);

		} else if (position >= getCount() - 1 && countToCompare > Coverflow.PAGE_LENGTH
				&& !isInDownloadOrSearchPage) {

			// The last position becomes the forward button when more than a page remains. The
			// getCount call in the condition also refreshes the button flags.
			coverItemView.setLayoutParams(new Gallery.LayoutParams(
					CoverflowItemValues.getMagazineWidth(mContainerContext),
					ViewGroup.LayoutParams.WRAP_CONTENT));
			coverItemView.setImageResource(R.drawable.coverflow_forword_button);
			coverItemView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			coverItemView
					.setPadding(
							CoverflowItemValues.getMagazineWidth(mContainerContext) / 2,
							125,
							0,
							// remove partial 'undesired' part of the image:
							100);
			coverItemView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			coverItemView.setCoverItem(null);

		} else {
			if (!isInDownloadOrSearchPage) {
				CoverItem coverItem = null;
				// When a back button holds position 0, positions shift by one, so position 1 maps
				// to cover 0.
				if (mMagazineOverviewDatasource.getMagazineCoverOffset() > 0) {
					// skip the back button at position 0
					final int getCoverOffset = 1;
					coverItem = mCoverItemList.getCoverItems().get(
							position - getCoverOffset);
				} else {
					final int getCoverOffsetForBackButton = 0;
					coverItem = mCoverItemList.getCoverItems().get(
							position - getCoverOffsetForBackButton);
				}

				coverItemView.setCoverItem(coverItem);

				coverItemView.setScaleType(ImageView.ScaleType.FIT_END);

				coverItemView.setLayoutParams(new Gallery.LayoutParams(
						CoverflowItemValues.getMagazineWidth(mContainerContext),
						CoverflowItemValues.getMagazineHeight(mContainerContext)));

				// Download the image asynchronously
				mImageDownloader.downloadImage(coverItem.getMediumCoverUrl(),
						coverItemView, mCoverLoadingImage, mLoadingFailedImage,
						null, 0);
			} else if (isInDownloadOrSearchPage) {

				// Download and search pages have no buttons, so positions map straight to cover
				// indices.
				CoverItem coverItem = mCoverItemList.getCoverItems().get(
						position);

				coverItemView.setCoverItem(coverItem);

				coverItemView.setScaleType(ImageView.ScaleType.FIT_END);

				coverItemView.setLayoutParams(new Gallery.LayoutParams(
						CoverflowItemValues.getMagazineWidth(mContainerContext),
						CoverflowItemValues.getMagazineHeight(mContainerContext)));

				// Download the image asynchronously
				mImageDownloader.downloadImage(coverItem.getMediumCoverUrl(),
						coverItemView, mCoverLoadingImage, mLoadingFailedImage,
						null, 0);
			}

		}

		// Position 0 only arms the flag, and the first later position delivers the message. With a
		// single item, delivery is posted after 50 ms with position 1 so that the non-zero check
		// in firstItemLoaded passes.
		if (position == 0 && getCount() != 1) {
			// don't deliver message if the first item is the left or right
			// button
			mFirstItemLoaded = true;
		} else if (getCount() != 1) {
			firstItemLoaded(position);
		} else {
			// one item, force message delivery
			mFirstItemLoaded = true;
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					firstItemLoaded(1);
				}
			}, 50);
		}
		return coverItemView;
	}

	public void stopDownloads() {
		// Stop any unnecessary downloads
		mImageDownloader.cancelDownloads(false);
	}

	@Override
	public void notifyDataSetChanged() {
		// Reset so the listener hears about the first item of the new data set.
		mFirstItemLoaded = false;
		mFirstItemLoadMessageDelivered = false;
		super.notifyDataSetChanged();
	}

	/**
	 * Sends a message to the listener if required.
	 * 
	 * @param position
	 *            the current position number of the gallery view.
	 */
	private void firstItemLoaded(int position) {
		// Delivers at most once per data set and needs a listener to be set. If cover 0 is null,
		// nothing is sent, but the set is still marked as delivered.
		if (mFirstItemLoaded && position != 0 && !mFirstItemLoadMessageDelivered) {
			mFirstItemLoadMessageDelivered = true;
			final CoverItem coverItem = mCoverItemList
					.getCoverItems().get(0);
			if (coverItem != null) {
				mListener.onFirstItemLoaded(mCoverItemList.getCoverItems()
						.get(0));
			}

		}
	}

}
