package com.zenratra.keosklib.database.interfaces;

import android.content.ContentValues;

import database.Subscription;

import java.util.List;

/**
 * Subscription database interface
 * Public connection object to consume subscription table from the 3D Publishing Platform
 */
public interface SubscriptionInterface
{

    /**
     * Insert
     * @param subscriptionId
     * @param paperLimit
     * @param renewPeriod
     * @param currency
     * @param orderId
     * @return
     */
    long insert(final int subscriptionId, final int paperLimit, final int renewPeriod,
                final String currency, final int orderId);

    /**
     * Select
     * @return
     */
    List<Subscription> select();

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
