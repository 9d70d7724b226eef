package com.zenratra.keosklib.database.interfaces;

import database.Magazine;

import java.util.List;

/**
 * Magazine database interface
 * Public connection object to consume magazine table from the 3D Publishing Platform
 */
public interface MagazineInterface
{
    /**
     * Select all
     * @return the magazines
     */
    List<Magazine> selectAll();

    /**
     * Select
     * @return the magazine
     */
    Magazine select(String id);

    /**
     * Insert or (logically) update if id exists
     * @param articleOverviewId
     * @param numPages
     * @param title
     * @param image
     * @param timestamp
     * @return id
     */
    long insert(long articleOverviewId, int numPages, String title, byte [] image, int row, int col, long timestamp);

    /**
     * Update
     * @param articleOverviewId
     * @param numPages
     * @param title
     * @param image
     */
    void update(long articleOverviewId, int numPages, String title, byte [] image, int row, int col);

    /**
     * Keyed by the String id that select and delete use, not by the long articleOverviewId that
     * insert and update take.
     */
    int updateArticleOverviewID(String id, long newID);

    /**
     * Delete
     */
    int delete(String id);
}
