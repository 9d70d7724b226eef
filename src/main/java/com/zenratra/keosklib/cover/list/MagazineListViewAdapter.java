/*
 * BaseAdapter that binds each magazine of a cover list to a reused MagazineListViewItem row, loads
 * its small cover image into the row and alternates row backgrounds. While binding, it derives the
 * scroll direction from the previously bound position and keeps a sliding window of magazine ids
 * about one screen tall, which it hands to the data source as the visible magazines. The window
 * size and direction are static, so all adapter instances, list or archive, share them and each
 * new adapter resets the size.
 */
package com.zenratra.keosklib.cover.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewDatasource;
import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.Paths;

import java.io.File;
import java.util.ArrayList;

public class MagazineListViewAdapter extends BaseAdapter {

	private final MagazineOverviewDatasource mMagazineOverviewDatasource;
	private final CoverItemList mCoverItemList;
	public static final String COVER_IMAGE_FILE_EXTENSION = "png";
	public static final String MAGAZINE_LIST_TAG = "magazineListAdapter";
	public static final String MAGAZINE_ARCHIVE_TAG = "magazineArchiveAdapter";
	private static final int LIST_ITEM_ODD_BACKGROUND = Color.rgb(46, 46, 46);
	private static final int LIST_ITEM_EVEN_BACKGROUND = Color.BLACK;
	private static boolean sScrollingDown = false;
	private static int sVisibleItems = 0;
	private static final int ITEM_SIZE = 157;
	private final ImageDownloader mImageDownloader;
	private final Drawable mTempImage;
	private final LayoutInflater mInflater;
	private final boolean mIsBrandedApp;
	private final ArrayList<String> mVisibleItemList;
	private int mLastPosition;
	private final String mAdapterType;
	

	public MagazineListViewAdapter(Context context, MagazineOverviewDatasource magazineOverviewDatasource, CoverItemList coverItemList, boolean isBrandedApp, String adapterType) {

        this.mAdapterType = adapterType;
		mMagazineOverviewDatasource = magazineOverviewDatasource;
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		// Rows that fit one screen: for a height of 1920 and density 3.0, 1920 / (157 × 3.0) ≈
		// 4.08 rounds to 4.
		sVisibleItems = Math.round(Util.getScreenHeight(context, true) / (ITEM_SIZE * displayMetrics.density));
		mCoverItemList = coverItemList;
		mIsBrandedApp = isBrandedApp;
		mVisibleItemList = new ArrayList<String> ();
		mInflater = LayoutInflater.from(context);
		// If the covers folder can't be created the stack trace is printed and the downloader gets
		// a null folder.
		File coverImageCacheDir = null;
		try {
			coverImageCacheDir = Paths.createFolder(Paths.getPath(context, Paths.PathType.COVERS, null));
		} catch (Paths.MediaNotMountedException e) {
			e.printStackTrace();
		}
		mImageDownloader = new ImageDownloader (true, coverImageCacheDir, 17, 30, -1, COVER_IMAGE_FILE_EXTENSION);
		mTempImage = context.getResources().getDrawable(android.R.color.darker_gray);
		mTempImage.setAlpha(150);
	}

	@Override
	public int getCount() {

		// Zero rows for a null list, so getView is never asked to bind from it.
		return mCoverItemList == null ? 0 :mCoverItemList.getCoverItems().size();
	}

	@Override
	public Object getItem(int arg0) {

		// Rows are not looked up through the adapter; callers index the cover list by position.
		return null;
	}

	@Override
	public long getItemId(int arg0) {

		return 0;
	}
	
	private void getDirection(int position) {

		// An equal position, such as rebinding the same row, counts as scrolling up.
		if (position > mLastPosition) {
			sScrollingDown = true;
		}
		else {
			sScrollingDown = false;
		}
	}

	// Keeps a window of the visible magazine ids, shifted according to the scroll direction
	private void insertInList(String magId) {

		// Example with a window of 3 holding [a, b, c]: scrolling down to d drops a and gives [b,
		// c, d]; scrolling up to z drops c and gives [z, a, b]; an id already present leaves the
		// list unchanged.
		if (sScrollingDown && mVisibleItemList.size() == sVisibleItems && !mVisibleItemList.contains(magId)) {
			mVisibleItemList.remove(0);
			mVisibleItemList.add(magId);
		}
		else if (!sScrollingDown && mVisibleItemList.size() == sVisibleItems && !mVisibleItemList.contains(magId)) {
			mVisibleItemList.remove(mVisibleItemList.size() - 1);
			mVisibleItemList.add(0, magId);
		}
		else if (mVisibleItemList.size() < sVisibleItems && !mVisibleItemList.contains(magId)) {
			mVisibleItemList.add(magId);
		}
		mMagazineOverviewDatasource.setVisibleMagazines(mVisibleItemList);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final CoverItem listViewCoverItem = mCoverItemList.getCoverItems().get(position);
		MagazineListViewItem item = null;
		if (convertView == null) {
			 // Only freshly inflated rows need setup; recycled rows keep their bound child views
			 // and data source.
			 item = (MagazineListViewItem) mInflater.inflate(R.layout.magazine_list_view_item, null);
			 item.setup(mMagazineOverviewDatasource);
		}
		else {
			item = (MagazineListViewItem) convertView;
		}
		getDirection(position);
		insertInList(listViewCoverItem.getMagId());
		// Even positions black, odd dark gray, set on every bind so a recycled row loses its old
		// color.
		if(position%2 == 0) {
			item.setBackgroundColor(LIST_ITEM_EVEN_BACKGROUND);
		}
		else {
			item.setBackgroundColor(LIST_ITEM_ODD_BACKGROUND);
		}
        item.setAdapterType(mAdapterType);
		item.showMagazineListView(listViewCoverItem, mIsBrandedApp);
		mImageDownloader.downloadImage(listViewCoverItem.getSmallCoverUrl(), item.getImageView(), mTempImage, mTempImage, null, 0);
		mLastPosition = position; 
		
		return item;
	}

}
