package com.zenratra.keosklib.magelements;

/**
 * An entry of the outline of a PDF (built by the native MuPDF code).
 */
public class OutlineItem {

    public final int level;
    public final String title;
    public final int page;

    OutlineItem(int level, String title, int page) {
        this.level = level;
        this.title = title;
        this.page = page;
    }
}
