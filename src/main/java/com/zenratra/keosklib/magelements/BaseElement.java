package com.zenratra.keosklib.magelements;

/**
 * Define the basic property of an image or text element that can be included into a page of a magazine.
 */
public interface BaseElement {
    /**
     * Page and element numbers are plain ints; this interface enforces no range on them.
     */
    public int getPageNumber();

    public void setPageNumber(final int pageNumber);

    public int getElemNumber();

    public void setElemNumber(final int elemNumber);
}
