package com.zenratra.keosklib.database.interfaces;

import database.Bookmark;

import java.util.List;

/**
 * Bookmark database interface
 * Public connection object to consume bookmark table from the 3D Publishing Platform
 */
public interface BookmarkInterface
{

    /**
     * Select one
     * @param issueId
     * @param pageIndex
     * @return
     */
    List<Bookmark> select(String issueId, int pageIndex);

    /**
     * Select all
     * @param issueId
     * @return
     */
    List<Bookmark> selectAll(String issueId);

    /**
     * Insert
     * @param issueId
     * @param title
     * @param note
     * @param pageIndex
     * @return
     */
    long insert(String issueId, String title, String note, int pageIndex);

    /**
     * Update
     * @param issueId
     * @param pageIndex
     * @param note
     * @return number of rows affected
     */
    int update(String issueId, int pageIndex, String note);

    /**
     * Delete
     * @param issueId
     * @param pageIndex
     * @return number of rows deleted
     */
    int delete(String issueId, int pageIndex);

}
