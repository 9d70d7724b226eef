/*
 * Stores favorite magazine IDs per user in a greenDAO table. insert adds a row without a duplicate
 * check, select returns every row for every user, and delete clears the whole table.
 */
package com.zenratra.keosklib.database.dao;

import android.content.ContentValues;
import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.FavoritesInterface;

import database.Favorite;
import database.FavoriteDao;

import java.util.List;

/**
 * Stores the favorite magazines of the users
 */
public class FavoritesGreenDAO implements FavoritesInterface {

    private final FavoriteDao mFavoriteDAO;
    private Favorite mFavorite;

    public FavoritesGreenDAO(final DatabaseHelperInterface databaseHelper, final Context context) {
        mFavoriteDAO = databaseHelper.getConnectionGreenDao(context).getFavoriteDao();
    }

    @Override
    public long insert(final int userID, final String magazineID) {
        mFavorite = new Favorite(userID, magazineID);
        // Returns the row ID greenDAO assigns.
        long result = mFavoriteDAO.insert(mFavorite);
        return result;
    }

    @Override
    public List<Favorite> select() {
        return mFavoriteDAO.queryBuilder().list();
    }

    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        //Not used by the GreenDAO
        return 0;
    }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        // The table name, where clause and arguments are ignored: every favorite of every user is
        // removed and 0 is returned.
        mFavoriteDAO.deleteAll();
        return 0;
    }
}
