/*
 * Row view for one bookmark. After inflation, setup looks up the image, name and page child views,
 * and showBookmarkItem then writes the bookmark's name and page text into them. setup has to run
 * before showBookmarkItem or getImageView, because the fields stay null until then.
 */
package com.zenratra.keosklib.magazine.bookmarks;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenratra.keosklib.R;

import database.Bookmark;

public class BookmarkItemView extends RelativeLayout {

    private TextView mName;
    private TextView mPage;
    private ImageView mBookmarkImageView;

    public BookmarkItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup() {
        mBookmarkImageView = (ImageView) findViewById(R.id.bookmark_page_image_view);
        mName = (TextView) findViewById(R.id.bookmark_name);
        mPage = (TextView) findViewById(R.id.bookmark_page);
    }

    /*
     * @param bookmarkItem The BookmarkItem whose data shall be put to the
     * views.
     */
    public void showBookmarkItem(Bookmark bookmarkItem) {
        // A null bookmark leaves the previous text in place, which is visible when a recycled row
        // is reused.
        if (bookmarkItem != null) {
            mName.setText(bookmarkItem.getName().toString());
            mPage.setText(bookmarkItem.getPage().toString());
        }
    }

    public ImageView getImageView() {
        return mBookmarkImageView;
    }
}
