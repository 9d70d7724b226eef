/*
 * Keeps app ID records tied to user IDs in a greenDAO table, reached through the DAO session that
 * the database helper returns for the given context. insert calls select first, so each user and
 * app ID pair is stored once and the caller gets a row ID back either way.
 */
package com.zenratra.keosklib.database.dao;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.AppIDInterface;
import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;

import database.AppID;
import database.AppIDDao;

import de.greenrobot.dao.query.DeleteQuery;

import java.util.List;

/**
 * Offers the methods to interact with the database for the app IDs table
 */
public class AppIDGreenDAO implements AppIDInterface {

    private final AppIDDao mAppIDDAO;

    public AppIDGreenDAO(DatabaseHelperInterface databaseHelper, final Context context) {
        mAppIDDAO = databaseHelper.getConnectionGreenDao(context).getAppIDDao();
    }

    @Override
    public long insert(final long userID, final String appID) {

        // The null ID lets greenDAO assign the row key, which insert returns for a new row.
        AppID appIDEntity = new AppID(null, appID, userID);

        List<AppID> appIDs = select(userID, appID);

        long result;
        // A match returns the stored row's ID and adds no duplicate; for example, if row 12
        // already holds user 5 and app "abc", insert(5, "abc") returns 12.
        if (appIDs != null && appIDs.size() > 0) {
            result = appIDs.get(0).getId();
        } else {
            result = mAppIDDAO.insert(appIDEntity);
        }

        return result;
    }

    @Override
    public List<AppID> select(final long userID, final String appID) {
        List<AppID> listWithData = null;
        // A userID of 0 or a null appID drops that condition from the query; when both are absent
        // no query runs and null is returned.
        if (userID != 0 && appID != null) {
            listWithData = mAppIDDAO.queryBuilder().where(AppIDDao.Properties.UserID.eq(userID), AppIDDao.Properties.AppID.eq(appID)).list();
        } else if (userID != 0) {
            listWithData = mAppIDDAO.queryBuilder().where(AppIDDao.Properties.UserID.eq(userID)).list();
        } else if (appID != null) {
            listWithData = mAppIDDAO.queryBuilder().where(AppIDDao.Properties.AppID.eq(appID)).list();
        }

        return listWithData;
    }


    @Override
    public void delete(final long userID, final String appID) {
        DeleteQuery<AppID> delete = mAppIDDAO.queryBuilder().where(AppIDDao.Properties.UserID.eq(userID), AppIDDao.Properties.AppID.eq(appID)).buildDelete();
        delete.executeDeleteWithoutDetachingEntities();
    }

}
