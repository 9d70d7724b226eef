/*
 * Adds greenDAO Subscription rows and reads back or clears the whole table. The DAO is taken once
 * from the session the helper returns.
 */
package com.zenratra.keosklib.database.dao;

import android.content.ContentValues;
import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.SubscriptionInterface;

import database.Subscription;
import database.SubscriptionDao;

import java.util.List;

/**
 * SubscriptionGreenDAO with access to the greenDAO Subscription entity.
 *
 */
public class SubscriptionGreenDAO implements SubscriptionInterface {

    private final SubscriptionDao mSubscriptionDao;
    private Subscription mSubscription;

    public SubscriptionGreenDAO(DatabaseHelperInterface pDatabaseHelper, Context pContext) {

        mSubscriptionDao = pDatabaseHelper.getConnectionGreenDao(pContext).getSubscriptionDao();
    }

    @Override
    public long insert(int pPriceID, int pQuantity, int pSubscriptionID, String pType, int pUserID) {

        // The entity is built from the five values as given, with no key argument; insert returns
        // the row id greenDAO reports.
        mSubscription = new Subscription(pPriceID, pQuantity, pSubscriptionID, pType, pUserID);

        final long insertedID = mSubscriptionDao.insert(mSubscription);

        return insertedID;
    }

    @Override
    public List<Subscription> select() {

        // Lists every subscription row, for all users, since the builder has no conditions.
        final List<Subscription> dataList = mSubscriptionDao.queryBuilder().list();

        return dataList;
    }

    @Override
    public int update(String pTable, ContentValues pValues, String pWhereClause, String[] pWhereArgs) {

        //TODO: implement update

        return 0;
    }

    /**
     * Clears the entire Subscription table through deleteAll. The table, clause and arguments are
     * not read.
     */
    @Override
    public int delete(String pTable, String pWhereClause, String[] pWhereArgs) {

        //TODO: use parameters to delete only parts

        mSubscriptionDao.deleteAll();
        // Returns 0 even when rows were removed.
        return 0;
    }
}
