package com.zenratra.keosklib.magelements;

import android.graphics.RectF;

/**
 * A link area on a PDF page and the page it leads to (built by the native MuPDF code).
 */
public class LinkInfo extends RectF {

    public int pageNumber;

    public LinkInfo(float left, float top, float right, float bottom, int page) {
        super(left, top, right, bottom);
        pageNumber = page;
    }
}
