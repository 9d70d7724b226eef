package com.zenratra.keosklib.database.interfaces;

import android.content.ContentValues;

import database.Viewed;

import java.util.List;

/**
 * Viewed database interface
 * Public connection object to consume viewed table from the 3D Publishing Platform
 */
public interface ViewedInterface
{
    /**
     * Insert or (logically) update if id exists
     * @param pageIndex last page in the Issue viewed at
     * @param issueId
     * @return id
     */
    long insert(int pageIndex, String issueId);

    /**
     * Select all
     * @return the viewed entries
     */
    List<Viewed> select();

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
    int delete(String table, String selection, String[] selectionArgs);
}
