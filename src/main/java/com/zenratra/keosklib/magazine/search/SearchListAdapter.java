package com.zenratra.keosklib.magazine.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.magazine.search.interfaces.SearchImagesDownloadListener;
import com.zenratra.keosklib.util.Paths;

import java.io.File;
import java.util.List;

/**
 * Adapter to present the results of a search in an ListView.
 * 
 */
public class SearchListAdapter extends BaseAdapter implements
		SearchImagesDownloadListener {

	/** The inflater used to show the view's from the xml file. */
	private final LayoutInflater mInflater;
	/** List with all search item's: image url, page number, occurences of term and a preview of the text where the term was found. */
	private final List<SearchItem> mSearchItemList;
	/** The image downloader */
	private final ImageDownloader mImageDownloader;

	/** Reference to an temporary image displayed at start. */
	private final Drawable mTempImage;

	public SearchListAdapter(Context context, List<SearchItem> searchItemList, String magId) {
		mInflater = LayoutInflater.from(context);
		mSearchItemList = searchItemList;
		File dir = null;
		try {
			// If the media is not mounted, dir stays null and the downloader is built with a null
			// folder.
			dir = Paths.createFolder(Paths.getPath(context, Paths.PathType.MAG_THUMBNAILS, magId));
		} catch (Paths.MediaNotMountedException e) {
			e.printStackTrace();
		}
		mImageDownloader = new ImageDownloader(true, dir, 50, 30, -1, "jpg");
		mTempImage = context.getResources().getDrawable(android.R.color.black);
	}

	@Override
	public int getCount() {
		// The list passed to the constructor must not be null.
		return mSearchItemList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final SearchItem searchItem = mSearchItemList.get(position);
		
		SearchItemView view;
		if (convertView != null) {
			// Only views inflated and set up below come back as convertView, so this cast and the
			// skipped setup are valid.
			view = (SearchItemView) convertView;
		} else {
			view = (SearchItemView) mInflater.inflate(
					R.layout.search_item_list_layout, null);
			view.setup();
		}

		view.setTag(searchItem);
		view.showSearchItem(searchItem);

		// The stored url is read as a local file, e.g. "page_4" becomes "file:page_4". mTempImage
		// shows until it loads.
		mImageDownloader.downloadImage("file:" + searchItem.getImageUrl(),
				view.getImageView(), mTempImage, null, null, 0);

		return view;
	}

	@Override
	public void onImagesDownloadFinished() {
		// Once the thumbnails are extracted, visible rows are rebuilt so they load their images
		// again.
		notifyDataSetChanged();
	}

}
