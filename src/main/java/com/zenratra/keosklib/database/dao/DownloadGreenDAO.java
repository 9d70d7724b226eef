/*
 * Records how much of each magazine a user has downloaded, in a greenDAO table matched on user ID
 * and magazine ID. insert calls select and delete first, so a new size replaces the old row and
 * each pair keeps at most one record. Other queries list one user's records or every record.
 */
package com.zenratra.keosklib.database.dao;

import android.content.ContentValues;
import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.DownloadInterface;

import database.Download;
import database.DownloadDao;

import de.greenrobot.dao.query.DeleteQuery;

import java.util.List;

/**
 * Offers all the functions to handle the database
 */
public class DownloadGreenDAO implements DownloadInterface {

    private final DownloadDao mDownloadDao;
    private Download mDownload;

    public DownloadGreenDAO(DatabaseHelperInterface databaseHelper, final Context context) {
        mDownloadDao = databaseHelper.getConnectionGreenDao(context).getDownloadDao();
    }

    @Override
    public long insert(final long userId, final String magazineId, final long downloadedSize) {
        // Delete-then-insert keeps one row per user and magazine: storing 4000 bytes and then 9000
        // bytes for user 7 and magazine "m1" leaves a single row holding 9000.
        if (select(userId, magazineId).size() > 0) {
            delete(userId, magazineId);
        }

        mDownload = new Download(userId, magazineId, downloadedSize);

        long result = mDownloadDao.insert(mDownload);

        return result;
    }

    @Override
    public List<Download> select(final long userId, final String magId) {
        List<Download> listWithData = mDownloadDao.queryBuilder().where(DownloadDao.Properties.UserID.eq(userId), DownloadDao.Properties.MagID.eq(magId)).list();

        return listWithData;
    }

    /**
     * Performs no write; the arguments are ignored and 0 is returned.
     */
    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return 0;
    }

    @Override
    public int delete(final long userId, final String magId) {
        DeleteQuery<Download> delete = mDownloadDao.queryBuilder().where(DownloadDao.Properties.UserID.eq(userId), DownloadDao.Properties.MagID.eq(magId)).buildDelete();
        // Removes every row for the user and magazine pair and always returns 0.
        delete.executeDeleteWithoutDetachingEntities();

        return 0;
    }

    @Override
    public List<Download> selectAllForThisUserId(final long userId) {
        // Returns all downloads of one user across every magazine, in query order.
        List<Download> listWithData = mDownloadDao.queryBuilder().where(DownloadDao.Properties.UserID.eq(userId)).list();

        return listWithData;
    }

    @Override
    public List<Download> selectAll() {
        return mDownloadDao.queryBuilder().list();
    }
}
