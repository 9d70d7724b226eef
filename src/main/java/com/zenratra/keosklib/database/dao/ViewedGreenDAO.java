/*
 * Stores greenDAO Viewed rows, lists them all, and deletes all or a filtered subset. The DAO is
 * taken once from the helper's session.
 */
package com.zenratra.keosklib.database.dao;

import android.content.ContentValues;
import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.ViewedInterface;

import database.Viewed;
import database.ViewedDao;

import java.util.List;

/**
 * ViewedGreenDAO with access to the greenDAO Viewed entity.
 *
 */
public class ViewedGreenDAO implements ViewedInterface {

    private final ViewedDao mViewedDao;
    private Viewed mViewed;

    public ViewedGreenDAO(DatabaseHelperInterface pDatabaseHelper, Context pContext) {

        mViewedDao = pDatabaseHelper.getConnectionGreenDao(pContext).getViewedDao();
    }

    @Override
    public long insert(int pUserId, String pMagazineId) {

        // No key is passed; insert returns the row id greenDAO reports.
        mViewed = new Viewed(pUserId, pMagazineId);

        final long insertedID = mViewedDao.insert(mViewed);

        return insertedID;
    }

    @Override
    public List<Viewed> select() {

        // Lists every viewed row, for all users.
        final List<Viewed> dataList = mViewedDao.queryBuilder().list();

        return dataList;
    }

    @Override
    public int update(String pTable, ContentValues pValues, String pWhereClause, String[] pWhereArgs) {

        //TODO: implement update

        return 0;
    }

    @Override
    public int delete(String pTable, String pWhereClause, String[] pWhereArgs) {

        // A null clause loads every row. Otherwise the clause is appended after "WHERE ", and each
        // ? in it is bound in order from pWhereArgs.
        final List<Viewed> toDelete = pWhereClause == null
                ? mViewedDao.loadAll()
                : mViewedDao.queryRaw("WHERE " + pWhereClause, pWhereArgs);

        // All loaded entities are deleted inside one transaction.
        mViewedDao.deleteInTx(toDelete);
        // The count equals the entities loaded, for example 0 when nothing matched and the table
        // stays as it was.
        return toDelete.size();
    }
}
