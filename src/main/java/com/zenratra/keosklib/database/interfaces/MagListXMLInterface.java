package com.zenratra.keosklib.database.interfaces;

import android.content.ContentValues;

import database.MagListXML;

import java.util.Date;
import java.util.List;

/**
 * Mag list XML database interface
 * Public connection object to consume mag list XML table from the 3D Publishing Platform
 */
public interface MagListXMLInterface
{
    /**
     * Insert or (logically) update if id exists
     * @param appId
     * @param xml
     * @param version
     * @param date
     * @return id
     */
    public long insert(String appId, byte [] xml, long version, Date date);

    /**
     * Select one
     * @param appId
     * @return the mag list XML entries
     */
    public List<MagListXML> select(String appId);

    /**
     * Update
     * @param table
     * @param values
     * @param selection
     * @param selectionArgs
     */
    public int update(String table, ContentValues values, String selection,
            String[] selectionArgs);

    /**
     * Delete
     */
    public int delete(String appId);
}
