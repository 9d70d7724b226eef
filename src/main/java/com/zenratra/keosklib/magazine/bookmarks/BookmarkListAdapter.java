/*
 * List adapter that shows bookmarks with a thumbnail and supports filtering by name. It keeps the
 * full list and a filtered list; the filtered list starts as the same list object, and
 * filterBookmarks replaces it with a new list of matches. getCount and getView both work from the
 * filtered list. Each row's thumbnail is read from the issue's thumbnail folder, decrypted and
 * decoded, and a black drawable is shown when the folder or the file is missing.
 */
package com.zenratra.keosklib.magazine.bookmarks;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.util.Encryption;
import com.zenratra.keosklib.util.Paths;

import database.Bookmark;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class BookmarkListAdapter extends BaseAdapter {

    private final List<Bookmark> mBookmarkItemList;
    private final LayoutInflater mInflater;
    private List<Bookmark> mFilteredList;
    private final Drawable mDownloadFail;
    /**
     * Stays null when the storage medium is not mounted; getView then shows the fallback drawable
     * for every row.
     */
    private File mThumbnailFolder = null;

    public BookmarkListAdapter(Context context,
                               List<Bookmark> bookmarksItemList, String issueID) {
        mInflater = LayoutInflater.from(context);
        mBookmarkItemList = bookmarksItemList;
        mFilteredList = bookmarksItemList;
        try {
            mThumbnailFolder = Paths.createFolder(
                    Paths.getPath(context, Paths.PathType.MAG_THUMBNAILS, issueID));
        } catch (Paths.MediaNotMountedException e) {
            e.printStackTrace();
        }
        mDownloadFail = context.getResources().getDrawable(android.R.color.black);
    }

    @Override
    public int getCount() {
        return mFilteredList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for any position; callers get the bookmark from the row view's tag, which
        // getView sets.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void filterBookmarks(String constraint) {
        List<Bookmark> filteredListItems = new ArrayList<Bookmark>();
        // Case-insensitive substring match: a constraint of "Ch" keeps bookmarks named "chapter 2"
        // and "Sketch". An empty constraint keeps every bookmark, in a new list.
        String charSequence = constraint.toLowerCase();
        for (int i = 0; i < mBookmarkItemList.size(); i++) {
            String currentItem = mBookmarkItemList.get(i).getName()
                    .toLowerCase().toString();
            if (currentItem.contains(charSequence)) {
                filteredListItems.add(mBookmarkItemList.get(i));
            }
        }
        mFilteredList = filteredListItems;
        notifyDataSetChanged();
    }

    public List<Bookmark> getFilteredBookmarks() {
        return mFilteredList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Bookmark bookmarkItem = mFilteredList.get(position);
        BookmarkItemView bookmarkItemView;
        // A recycled row is reused as it is; only a newly inflated row needs setup to find its
        // child views.
        if (convertView != null)
            bookmarkItemView = (BookmarkItemView) convertView;
        else {
            bookmarkItemView = (BookmarkItemView) mInflater.inflate(
                    R.layout.bookmark_item_list_layout, null);
            bookmarkItemView.setup();
        }
        bookmarkItemView.setTag(bookmarkItem);
        bookmarkItemView.showBookmarkItem(bookmarkItem);
        if (mThumbnailFolder != null) {
            // The thumbnail file name is the bookmark's image value plus ".jpg", so an image value
            // of "p12" gives p12.jpg inside the thumbnail folder.
            String imgPath = mThumbnailFolder.getAbsolutePath()
                    + File.separator + bookmarkItem.getImage() + ".jpg";
            File file = new File(imgPath);
            FileInputStream fileInputStream = null;
            if (file.exists()) {
                try {
                    fileInputStream = new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // Thumbnail files are stored encrypted, so the stream is decrypted before
            // BitmapFactory decodes it.
            if (file.exists()) {
                bookmarkItemView.getImageView()
                        .setImageBitmap(
                                BitmapFactory.decodeStream(Encryption
                                        .decryptInputStream(fileInputStream)));
            } else {
                bookmarkItemView.getImageView().setImageDrawable(
                        mDownloadFail);
            }
        } else
            bookmarkItemView.getImageView().setImageDrawable(mDownloadFail);

        return bookmarkItemView;
    }
}
