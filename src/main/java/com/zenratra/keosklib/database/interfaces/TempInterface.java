package com.zenratra.keosklib.database.interfaces;

import android.content.ContentValues;

import database.Temp;

import java.util.List;

/**
 * Temp interface
 */
public interface TempInterface
{
    /**
     * Select all for key
     * @return the temp entry
     */
    List<Temp> select(String key);

    /**
     * Insert or (logically) update if id exists
     * @param toc
     * @param page
     * @param totalPages
     * @return id
     */
    long insert(String toc, int page, int totalPages);

    /**
     * Delete
     */
    int delete(String toc);

    /**
     * Update
     * @param table
     * @param values
     * @param selection
     * @param selectionArgs
     */
    int update(String table, ContentValues values, String selection,
            String[] selectionArgs);
}
