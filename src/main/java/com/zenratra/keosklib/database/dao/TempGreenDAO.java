/*
 * Records temporary per-magazine entries as greenDAO Temp rows, and lists or deletes them by
 * magazine id. The DAO comes once from the helper's session.
 */
package com.zenratra.keosklib.database.dao;

import android.content.ContentValues;
import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.TempInterface;

import database.Temp;
import database.TempDao;

import de.greenrobot.dao.query.DeleteQuery;

import java.util.List;

/**
 * TempGreenDAO with access to the greenDAO Temp entity.
 *
 */
public class TempGreenDAO implements TempInterface {

    private final TempDao mTempDao;
    private Temp mTemp;

    public TempGreenDAO(DatabaseHelperInterface pDatabaseHelper, Context pContext) {

        mTempDao = pDatabaseHelper.getConnectionGreenDao(pContext).getTempDao();
    }

    @Override
    public long insert(String pMagID, int pOwnerID, int pSize) {

        // No key is passed; the returned value is the row id from greenDAO's insert.
        mTemp = new Temp(pMagID, pOwnerID, pSize);

        final long insertedID = mTempDao.insert(mTemp);

        return insertedID;
    }

    @Override
    public List<Temp> select(String pMagID) {

        List<Temp> mTempList;
        // A null magazine id means no filter, so every Temp row is returned; otherwise only rows
        // with that exact id match.
        if (pMagID != null) {
            mTempList = mTempDao.queryBuilder().where(TempDao.Properties.MagID.eq(pMagID)).list();
        } else {

            mTempList = mTempDao.queryBuilder().list();
        }

        return mTempList;
    }

    @Override
    public int update(String pTable, ContentValues pValues, String pWhereClause, String[] pWhereArgs) {

        //TODO: implement update

        return 0;
    }

    @Override
    public int delete(String pMagID) {

        // Builds a bulk delete for all rows whose magazine id equals pMagID. It runs as one SQL
        // statement instead of loading entities first.
        final DeleteQuery<Temp> deleteQuery = mTempDao.queryBuilder().where(TempDao.Properties.MagID.eq(pMagID)).buildDelete();
        // Rows go straight from the database. Entities greenDAO has already cached for them stay
        // attached to its identity scope.
        deleteQuery.executeDeleteWithoutDetachingEntities();

        // Returns 0 whatever number of rows matched.
        return 0;
    }
}
