package com.zenratra.keosklib.database.interfaces;

import android.content.ContentValues;

import database.Favorite;

import java.util.List;

/**
 * Favorites database interface
 * Public connection object to consume favorites table from the 3D Publishing Platform
 */
public interface FavoritesInterface
{
    /**
     * Insert or (logically) update if id exists
     * @param sort numeric value to control the sort order
     * @param issueId
     * @return id
     */
    long insert(int sort, String issueId);

    /**
     * Select all
     * @return the favorites
     */
    List<Favorite> select();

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
