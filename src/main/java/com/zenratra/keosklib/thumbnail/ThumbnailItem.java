/*
 * Immutable data for one grid cell holding up to two facing pages. Each side has an image file
 * name, a label and a page number. An absent side has a null file name, an empty label and
 * INVALID_PAGE_NUMBER, which the click handler checks before falling back to the other side.
 */
package com.zenratra.keosklib.thumbnail;

public class ThumbnailItem {

    /**
     * Marks an empty side; real page numbers start at 1.
     */
    public static final int INVALID_PAGE_NUMBER = -1;

    /**
     * Set by ThumbnailActivity to a bare file name such as "page_3".
     */
    private final String mLeftImageUrl;

    private final String mRightImageUrl;

    private final String mLeftPageLabel;

    private final String mRightPageLabel;

    private final int mLeftPageNumber;

    private final int mRightPageNumber;

    public ThumbnailItem(String leftImage, String rightImage, String leftText, String rightImageText, int leftPageNumber, int rightPageNumber) {
        mLeftImageUrl = leftImage;
        mRightImageUrl = rightImage;
        mLeftPageLabel = leftText;
        mRightPageLabel = rightImageText;
        mLeftPageNumber = leftPageNumber;
        mRightPageNumber = rightPageNumber;
    }

    public String getLeftImageUrl() {
        return mLeftImageUrl;
    }

    public String getRightImageUrl() {
        return mRightImageUrl;
    }

    public String getLeftPageLabel() {
        return mLeftPageLabel;
    }

    public String getRightPageLabel() {
        return mRightPageLabel;
    }

    public int getLeftPageNumber() {
        return mLeftPageNumber;
    }

    public int getRightPageNumber() {
        return mRightPageNumber;
    }
}
