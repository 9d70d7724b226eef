package com.zenratra.keosklib.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zenratra.keosklib.database.factory.DAOFactory;
import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.Log;

import database.DaoMaster;
import database.DaoSession;

/**
 * Opens the app's greenDAO database once and hands out the DAO factory working on it
 */
public final class DatabaseManager implements DatabaseHelperInterface {

    private static final String LOG_TAG = DatabaseManager.class.getSimpleName();

    private static DatabaseManager sInstance;

    private final DAOFactory mDAOFactory;
    private Context mContext;
    private DaoSession mDaoSession;

    private DatabaseManager() {
        mDAOFactory = DAOFactory.getDAOFactory(this);
    }

    public static synchronized DatabaseManager getInstance() {
        if (sInstance == null) {
            sInstance = new DatabaseManager();
        }
        return sInstance;
    }

    public DAOFactory getDAOFactory() {
        return mDAOFactory;
    }

    @Override
    public synchronized DaoSession getConnectionGreenDao(Context context) {
        if (mDaoSession == null || mContext != context.getApplicationContext()) {
            Log.i(LOG_TAG, "opening database " + Util.getDatabaseName());
            mContext = context.getApplicationContext();
            SQLiteDatabase db = new DaoMaster.DevOpenHelper(mContext, Util.getDatabaseName(), null).getWritableDatabase();
            mDaoSession = new DaoMaster(db).newSession();
        }
        return mDaoSession;
    }
}
