package com.zenratra.keosklib.magazine.search;

import android.content.Context;

import com.zenratra.keosklib.download.BaseDataDownloadListener;
import com.zenratra.keosklib.download.DataDownloadListener;
import com.zenratra.keosklib.download.ZipFileDownloader;
import com.zenratra.keosklib.magazine.search.interfaces.SearchImagesDownloadListener;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Paths;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Creates a magazine search data for a given magazine. Starts downloading the
 * search images when needed.
 * 
 */
public class MagazineSearch {
	/** Log tag */
	private static final String TAG = MagazineSearch.class.getSimpleName();

	/**
	 * Gets notified when the download of the search images has finished.
	 */
	private SearchImagesDownloadListener mListener;
	/** The downloader for all search images. */
	private ZipFileDownloader mZipFileDownloader;
	/** The application context. */
	private Context mContext;

	/**
	 * Default constructor
	 * 
	 * @param context
	 *            the application context
	 * @param magId
	 *            the id of the magazine
	 * @param ownerId
	 *            the id of the owner
	 */
	public MagazineSearch(Context context, String magId, int ownerId) {
		mContext = context;
		// The download may start here, before any listener can be set. The callback reads
		// mListener only on completion, so a listener set right after construction is notified
		// only if it is set before the download finishes.
		checkForImageFiles(magId, ownerId);
	}

	/**
	 * Downloads the search images if none are stored on the device yet.
	 * 
	 * @param magId
	 *            the id of the magazine
	 * @param ownerId
	 *            the id of the owner
	 */
	private void checkForImageFiles(String magId, int ownerId) {
		try {

			// Create the file path
			File thumbnailsDir = Paths.createFolder(Paths.getPath(mContext,
					Paths.PathType.MAG_THUMBNAILS, String.valueOf(magId)));

			// There are no files stored on the device, download them
			if (Paths.getFolderContentCount(thumbnailsDir) == 0) {

				// Setup zip file download listener
				DataDownloadListener<Void> zipFileDownloadListener = new BaseDataDownloadListener<Void>() {

					@Override
					public void onBytesReceived(int percent, int timeLeft) {
						// Do nothing
					}

					@Override
					public void onDownloadComplete(Void data,
							boolean fromCache) {
						Log.d(TAG, "files download complete");
						// The ZipFileDownloader has extracted the file, notify
						// caller of finished download
						if (mListener != null) {
							mListener.onImagesDownloadFinished();
						}
					}

					// An aborted download is not passed on, so the listener is never called in
					// that case.
					@Override
					public void onDownloadAbort(boolean abortedByUser,
							String reason) {
						// Do nothing
					}
				};

				// Download the zipfile
				mZipFileDownloader = new ZipFileDownloader();
				mZipFileDownloader.downloadAndExtract(
						Util.getThumbnailsZipFileUrl(ownerId, magId),
						zipFileDownloadListener, thumbnailsDir);
			}
		} catch (Paths.MediaNotMountedException e) {
			// If the media is not mounted, no download starts and the listener is never called.
			e.printStackTrace();
		}
	}

	/**
	 * Starts a new search on the thread pool and waits for its result.
	 * 
	 * @param data
	 *            the xml data to be searched on
	 * @param textToSearch
	 *            the text to be searched
	 * @return List of search data
	 */
	public List<SearchItem> getItemList(TextXmlMap data, String textToSearch) {
		// Stays null if the search is interrupted or fails, so callers must handle a null result
		// rather than an empty list.
		List<SearchItem> searchItemData = null;
		SearchXml search = new SearchXml();
		try {
			// get() blocks the calling thread until the search task has finished.
			searchItemData = search.executeOnThreadPool(data, textToSearch)
					.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return searchItemData;
	}

	/**
	 * Sets the SearchImagesDownloadListener.
	 * 
	 * @param searchImagesDownloadListener
	 *            the SearchImageDownloadListener
	 */
	public void setSearchImagesDownloadListener(
			SearchImagesDownloadListener searchImagesDownloadListener) {
		mListener = searchImagesDownloadListener;
	}
}
