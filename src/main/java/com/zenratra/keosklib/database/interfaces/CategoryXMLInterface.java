package com.zenratra.keosklib.database.interfaces;

import android.content.ContentValues;

import database.CategoryXML;

import java.util.List;

/**
 * Category XML database interface
 * Public connection object to consume category XML table from the 3D Publishing Platform
 */
public interface CategoryXMLInterface
{
    /**
     * Insert or (logically) update if id exists
     * @param id
     * @param xml
     * @return id
     */
    long insert(String id, byte [] xml);

    /**
     * Select one
     * @param categoryId
     * @return the category XML entries
     */
    List<CategoryXML> select(String categoryId);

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
    int delete(String categoryId);
}
