/*
 * Plain mutable holder for a magazine's page count, page width, page height and a
 * start-with-two-pages flag kept as an int. Nothing here parses XML or checks values, so every
 * field is 0 until its setter runs.
 */
package com.zenratra.keosklib.magazine;

public class MagazineProperties {
    private int mNumPages;
    private int mPageWidth;
    private int mPageHeight;
    private int mStartWithTwoPages;

    public int getNumPages() {
        return mNumPages;
    }

    public void setNumPages(int numPages) {
        mNumPages = numPages;
    }

    public int getStartWithTwoPages() {
        return mStartWithTwoPages;
    }

    public void setStartWithTwoPages(int startWithTwoPages) {
        mStartWithTwoPages = startWithTwoPages;
    }

    public int getPageWidth() {
        return mPageWidth;
    }

    public void setPageWidth(int pageWidth) {
        mPageWidth = pageWidth;
    }

    public int getPageHeight() {
        return mPageHeight;
    }

    public void setPageHeight(int pageHeight) {
        mPageHeight = pageHeight;
    }
}
