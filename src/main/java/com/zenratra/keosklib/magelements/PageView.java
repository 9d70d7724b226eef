package com.zenratra.keosklib.magelements;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * The view of a page of a PDF; subclasses render it. Keeps the text and image blocks of the page
 * that smart zoom looks up.
 */
public abstract class PageView extends ViewGroup {

    protected final Point mParentSize;

    protected ArrayList<Rect> mTextRectList = new ArrayList<Rect>();
    protected ArrayList<Rect> mImageRectList = new ArrayList<Rect>();

    public PageView(Context c, Point parentSize) {
        super(c);
        mParentSize = parentSize;
    }

    public void releaseResources() {
        stopRequested();
        mTextRectList.clear();
        mImageRectList.clear();
    }

    protected abstract LinkInfo[] getLinkInfo();

    public abstract void drawPage(int sizeX, int sizeY, int patchX, int patchY, int patchWidth, int patchHeight,
                                  float zoom, boolean isTransparentPDF, boolean createEntireBitmap);

    protected abstract void stopRequested();

    public abstract void addHq(Rect viewArea, Rect patchArea, float scaleFactor, boolean isTransparentPDF);

    /**
     * @return the text or image block under the given point of the page, or null
     */
    public Rect getSmartZoomRect(int x, int y) {
        for (Rect rect : mTextRectList) {
            if (rect.contains(x, y)) {
                return rect;
            }
        }
        for (Rect rect : mImageRectList) {
            if (rect.contains(x, y)) {
                return rect;
            }
        }
        return null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
