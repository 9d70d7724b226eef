/*
 * Makes sure an issue's bookmark thumbnails are on disk and gives access to its stored bookmarks.
 * Construction alone starts the check: it creates the issue's thumbnail folder and, when that
 * folder is empty, downloads the thumbnails zip for the owner and issue and extracts it into the
 * folder. The listener only logs completion, so callers are not told when the files arrive.
 * getItemList reads every bookmark row for an issue id from the database.
 */
package com.zenratra.keosklib.magazine.bookmarks;

import android.content.Context;

import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.download.BaseDataDownloadListener;
import com.zenratra.keosklib.download.DataDownloadListener;
import com.zenratra.keosklib.download.ZipFileDownloader;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Paths;

import database.Bookmark;

import java.io.File;
import java.util.List;

public class MagazineBookmark {
    private static final String TAG = MagazineBookmark.class.getSimpleName();
    private final Context mContext;
    private ZipFileDownloader mZipFileDownloader;

    public MagazineBookmark(Context context, String id, int ownerID) {
        mContext = context;
        checkForImageFiles(id, ownerID);
    }

    private void checkForImageFiles(String id, int ownerID) {
        try {
            File thumbnailsDir = Paths.createFolder(Paths.getPath(mContext, Paths.PathType.MAG_THUMBNAILS, String.valueOf(id)));
            // Any file already in the folder skips the download, so a folder holding only part of
            // the thumbnails is not fetched again.
            if (Paths.getFolderContentCount(thumbnailsDir) == 0) {
                DataDownloadListener<Void> zipFileDownloadListener = new BaseDataDownloadListener<Void>() {

                    @Override
                    public void onBytesReceived(int received, int total) {
                    }

                    @Override
                    public void onDownloadComplete(Void result, boolean fromMemoryCache) {
                        Log.d(TAG, "files download complete");
                    }

                    @Override
                    public void onDownloadAbort(boolean cancelled, String reason) { /* ignored. */}
                };
                mZipFileDownloader = new ZipFileDownloader();
                mZipFileDownloader.downloadAndExtract(Util.getThumbnailsZipFileUrl(ownerID, id), zipFileDownloadListener, thumbnailsDir);

            }
        } catch (Paths.MediaNotMountedException e) {
            // When storage is not mounted, the exception is printed and no download starts.
            e.printStackTrace();
        }
    }

    public List<Bookmark> getItemList(String id, Context context) {
        return DatabaseManager.getInstance().getDAOFactory().getBookmarkDAO(context).selectAll(id);
    }
}
