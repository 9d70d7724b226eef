package com.zenratra.keosklib.database.interfaces;

import android.content.ContentValues;

import database.Import;

import java.util.List;

/**
 * Import database interface
 * Public connection object to consume import table from the 3D Publishing Platform
 */
public interface ImportInterface
{
    /**
     * Insert or (logically) update if id exists
     * @param name
     * @param url
     * @param latest
     * @param progress
     * @return id
     */
    long insert(String name, String url, double latest, String progress);

    /**
     * Select all
     * @return the imports
     */
    List<Import> select();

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
