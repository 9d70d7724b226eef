package com.zenratra.keosklib.database.interfaces;

import database.MagazineCoverAttributes;

import java.util.List;

/**
 * Interface for MagazineCoverAttributesInterface
 */
public interface MagazineCoverAttributesInterface
{
    /**
     * Select all
     * @return the cover attributes
     */
    List<MagazineCoverAttributes> selectAll();

    /**
     * Select
     * @return the cover attributes
     */
    List<MagazineCoverAttributes> select(String key);

    /**
     * Insert or (logically) update if id exists
     * @param magazineId
     * @param type
     * @param name
     * @param color
     * @param textcolor
     * @param fontsize
     * @param showTitle
     * @param showDate
     * @param showIssue
     * @param layout
     * @param title
     * @param x
     * @param y
     * @param lastModified
     *
     * @return id
     */
    long insert(final int magazineId, final int type, String name, final int color, final int textcolor, final int fontsize,
                final boolean showTitle, final boolean showDate, final boolean showIssue,
                final int layout, final String title, final int x, final int y, final long lastModified,
                final String backgroundImage, final int opacity, final String fontFamily, final String subtitle, final String color1,
                final String color2, final String color3, final String color4, final String key, final boolean bOpaque);

    /**
     * Update
     * @param magazineId
     * @param type
     * @param name
     * @param color
     * @param textcolor
     * @param fontsize
     * @param showTitle
     * @param showDate
     * @param showIssue
     * @param layout
     * @param title
     * @param x
     * @param y
     * @param lastModified
     *
     * @return id
     */
    public int update(final int magazineId, final int type, String name, final int color, final int textcolor, final int fontsize,
                      final boolean showTitle, final boolean showDate, final boolean showIssue,
                      final int layout, final String title, final int x, final int y, final long lastModified,
                      final String backgroundImage, final int opacity, final String fontFamily, final String subtitle,
                      final String color1, final String color2, final String color3, final String color4,
                      final boolean bOpaque);

    /**
     * Delete
     */
    void delete(final String key);
}
