/*
 * Caches magazine list XML bytes by URL string in a greenDAO table, together with a checksum and
 * the download date. insert adds a row without removing an earlier one for the same URL, so one
 * URL can hold several rows until delete clears them all. select and delete both match on the
 * exact URL string.
 */
package com.zenratra.keosklib.database.dao;

import android.content.ContentValues;
import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;

import database.MagListXML;
import database.MagListXMLDao;

import de.greenrobot.dao.query.DeleteQuery;

import java.util.Date;
import java.util.List;

/**
 * Magazine list XML for caching
 */
public class MagListXMLGreenDAO implements MagListXMLInterface {

    private final MagListXMLDao mMagListXMLDao;
    private MagListXML mMagListXML;

    public MagListXMLGreenDAO(DatabaseHelperInterface databaseHelper, Context context) {
        mMagListXMLDao = databaseHelper.getConnectionGreenDao(context).getMagListXMLDao();
    }

    @Override
    public long insert(final String urlString, final byte[] xml, final long checksum, final Date downloadDate) {
        mMagListXML = new MagListXML(urlString, xml, checksum, downloadDate);
        long result = mMagListXMLDao.insert(mMagListXML);
        return result;
    }

    @Override
    public List<MagListXML> select(String urlString) {
        // Rows come back in query order, not sorted by download date.
        return mMagListXMLDao.queryBuilder().where(MagListXMLDao.Properties.UrlString.eq(urlString)).list();
    }

    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        // Performs no write; the arguments are ignored and 0 is returned.
        return 0;
    }

    @Override
    public int delete(String urlString) {

        DeleteQuery<MagListXML> delete = mMagListXMLDao.queryBuilder().where(MagListXMLDao.Properties.UrlString.eq(urlString)).buildDelete();
        // Deletes every row for the URL in SQL and returns 0.
        delete.executeDeleteWithoutDetachingEntities();

        return 0;
    }

}
