/*
 * Caches category XML bytes keyed by URL string in a greenDAO table. insert adds a row without
 * checking for an earlier one at the same URL, so select can return several rows for one URL, and
 * delete removes all of them.
 */
package com.zenratra.keosklib.database.dao;

import android.content.ContentValues;
import android.content.Context;

import com.zenratra.keosklib.database.interfaces.CategoryXMLInterface;
import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;

import database.CategoryXML;
import database.CategoryXMLDao;

import de.greenrobot.dao.query.DeleteQuery;

import java.util.List;

/**
 * Access to the categoryXML table entity through the Green DAO
 */
public class CategoryXMLGreenDAO implements CategoryXMLInterface {

    private final CategoryXMLDao mCategoryXMLDao;
    private CategoryXML mCategoryXML;

    public CategoryXMLGreenDAO(DatabaseHelperInterface databaseHelper, final Context context) {
        mCategoryXMLDao = databaseHelper.getConnectionGreenDao(context).getCategoryXMLDao();
    }

    @Override
    public long insert(final String urlString, final byte[] xml) {

        mCategoryXML = new CategoryXML(urlString, xml);
        long result = mCategoryXMLDao.insert(mCategoryXML);

        return result;
    }

    @Override
    public List<CategoryXML> select(final String urlString) {

        List<CategoryXML> listWithData = mCategoryXMLDao.queryBuilder().where(CategoryXMLDao.Properties.UrlString.eq(urlString)).list();

        return listWithData;
    }

    /**
     * Performs no write: the arguments are ignored and 0 is returned.
     */
    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return 0;
    }

    @Override
    public int delete(final String urlString) {
        DeleteQuery<CategoryXML> delete = mCategoryXMLDao.queryBuilder().where(CategoryXMLDao.Properties.UrlString.eq(urlString)).buildDelete();
        // executeDeleteWithoutDetachingEntities deletes the rows in SQL but leaves entities
        // already loaded in greenDAO's identity scope. Always returns 0.
        delete.executeDeleteWithoutDetachingEntities();

        return 0;
    }
}
