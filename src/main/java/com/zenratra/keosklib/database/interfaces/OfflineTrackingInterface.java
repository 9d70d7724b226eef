package com.zenratra.keosklib.database.interfaces;

import android.content.ContentValues;

import database.OfflineTracking;

import java.util.Date;
import java.util.List;

/**
 * Offline tracking database interface
 * Public connection object to consume offline tracking table from the 3D Publishing Platform
 */
public interface OfflineTrackingInterface
{
    /**
     * Insert or (logically) update if id exists
     * @param issueId
     * @param uuid_session of app user session
     * @param type
     * @param date
     * @param detail
     * @return id
     */
    long insert(String issueId, String uuid_session, String type, Date date, String detail);

    /**
     * Select all
     * @return the tracking entries
     */
    List<OfflineTracking> select();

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

    /**
     * Delete all
     */
    void deleteAll();
}
