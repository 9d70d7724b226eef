/*
 * Records offline tracking events through a greenDAO entity DAO fetched from the database helper
 * when the object is built. Each insert adds one row per event, select lists every row, and delete
 * loads the rows that match an optional raw SQL condition before removing them.
 */
package com.zenratra.keosklib.database.dao;

import android.content.ContentValues;
import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.OfflineTrackingInterface;

import database.OfflineTracking;
import database.OfflineTrackingDao;

import java.util.Date;
import java.util.List;

/**
 * OfflineTrackingDAO with access to the greenDAO OfflineTracking entity.
 *
 */
public class OfflineTrackingDAO implements OfflineTrackingInterface {

    private final OfflineTrackingDao mOfflineTrackingDao;
    /**
     * Holds the entity built by the most recent insert; each call replaces it.
     */
    private OfflineTracking mOfflineTracking;

    public OfflineTrackingDAO(DatabaseHelperInterface pDatabaseHelper, Context pContext) {

        mOfflineTrackingDao = pDatabaseHelper.getConnectionGreenDao(pContext).getOfflineTrackingDao();
    }

    @Override
    public long insert(String pOwnerID, String pMagID, String pEventType, Date pDate, String pContent) {

        // A null id leaves the primary key for greenDAO to assign when the row is inserted.
        mOfflineTracking = new OfflineTracking(null, pOwnerID, pMagID, pEventType, pDate, pContent);

        final long insertedID = mOfflineTrackingDao.insert(mOfflineTracking);

        return insertedID;
    }

    @Override
    public List<OfflineTracking> select() {

        final List<OfflineTracking> dataList = mOfflineTrackingDao.queryBuilder().list();

        return dataList;
    }

    @Override
    public int update(String pTable, ContentValues pValues, String pWhereClause, String[] pWhereArgs) {

        //TODO: implement update

        return 0;
    }

    @Override
    public int delete(String pTable, String pWhereClause, String[] pWhereArgs) {

        // A null clause loads every row; otherwise the clause is prefixed with WHERE, e.g.
        // "EVENT_TYPE = ?" with pWhereArgs {"open"}.
        final List<OfflineTracking> toDelete = pWhereClause == null
                ? mOfflineTrackingDao.loadAll()
                : mOfflineTrackingDao.queryRaw("WHERE " + pWhereClause, pWhereArgs);

        // The loaded entities are removed in one transaction, so the returned count is the size of
        // the list loaded beforehand.
        mOfflineTrackingDao.deleteInTx(toDelete);
        return toDelete.size();
    }

    @Override
    public void deleteAll() {

        // Removes every row directly, without first loading entities the way delete does.
        mOfflineTrackingDao.deleteAll();
    }
}
