package com.zenratra.keosklib.database.interfaces;

import android.content.Context;

import database.DaoSession;

/**
 * Database helper interface
 * Public connection object
 */
public interface DatabaseHelperInterface
{
    /**
     * Getter for DaoSession
     * @param context
     * @return DaoSession
     */
    DaoSession getConnectionGreenDao(Context context);

}
