/*
 * Adds greenDAO Rating rows and reads back or clears the whole table. The DAO comes from the
 * session the helper returns at construction.
 */
package com.zenratra.keosklib.database.dao;

import android.content.ContentValues;
import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.RatingInterface;

import database.Rating;
import database.RatingDao;

import java.util.List;

/**
 * RatingGreenDAO with access to the greenDAO Rating entity.
 *
 */
public class RatingGreenDAO implements RatingInterface {

    private final RatingDao mRatingDao;
    private Rating mRating;

    public RatingGreenDAO(DatabaseHelperInterface pDatabaseHelper, Context pContext) {

        mRatingDao = pDatabaseHelper.getConnectionGreenDao(pContext).getRatingDao();
    }

    @Override
    public long insert(double pValue, int pUserId, String pMagazineId) {

        // No key is passed here; insert returns the row id greenDAO reports.
        mRating = new Rating(pValue, pUserId, pMagazineId);

        final long insertedID = mRatingDao.insert(mRating);

        return insertedID;
    }

    @Override
    public List<Rating> select() {

        // No conditions, so every rating row is listed.
        final List<Rating> dataList = mRatingDao.queryBuilder().list();

        return dataList;
    }

    @Override
    public int update(String pTable, ContentValues pValues, String pWhereClause, String[] pWhereArgs) {
        //TODO: implement update using greenDao

        return 0;
    }

    /**
     * Clears the whole Rating table through deleteAll. The table, clause and arguments are not
     * read.
     */
    @Override
    public int delete(String pTable, String pWhereClause, String[] pWhereArgs) {
        //TODO: use parameters to delete only parts
        mRatingDao.deleteAll();

        // The result is 0 whatever number of rows was removed.
        return 0;
    }
}
