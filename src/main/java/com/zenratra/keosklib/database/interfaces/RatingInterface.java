package com.zenratra.keosklib.database.interfaces;

import android.content.ContentValues;

import database.Rating;

import java.util.List;

/**
 * Rating database interface
 * Public connection object to consume rating table from the 3D Publishing Platform
 */
public interface RatingInterface
{
    /**
     * Insert or (logically) update if id exists
     * @param value
     * @param votes
     * @param issueId
     * @return id
     */
    long insert(double value, int votes, String issueId);

    /**
     * Select all
     * @return the ratings
     */
    List<Rating> select();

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
