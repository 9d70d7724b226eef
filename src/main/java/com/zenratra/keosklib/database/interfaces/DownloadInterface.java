package com.zenratra.keosklib.database.interfaces;

import android.content.ContentValues;

import database.Download;

import java.util.List;

/**
 * Download database interface
 * Public connection object to consume download table from the 3D Publishing Platform
 */
public interface DownloadInterface
{
    /**
     * Insert or (logically) update if id exists
     * @param appUserId
     * @param magazineId
     * @return id
     */
    long insert(long appUserId, String magazineId, long date);

    /**
     * Select one
     * @param appUserId
     * @param magazineId
     * @return the downloads
     */
    List<Download> select(long appUserId, String magazineId);

    /**
     * Takes only the app user id, so unlike select it has no magazine id to narrow by. The public
     * modifier adds nothing, since interface methods are public anyway.
     */
    public List<Download> selectAllForThisUserId(long appUserId);

    /**
     * Update
     * @param table
     * @param values
     * @param selection
     * @param selectionArgs
     */
    int update(String table, ContentValues values, String selection,
            String[] selectionArgs);

    /**
     * Delete
     */
    int delete(long appUserId, String magazineId);

    /**
     * Select all
     * @return the downloads
     */
    List<Download> selectAll();
}
