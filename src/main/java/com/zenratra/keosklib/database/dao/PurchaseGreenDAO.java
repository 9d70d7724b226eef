/*
 * Persists purchase records through greenDAO and finds them by user, by user and magazine, or by
 * registration flag. All queries use the Purchase DAO taken once from the helper's session. Update
 * writes back an entity the caller already holds, and deletion by flag reuses selectAll, so it
 * only touches one user's rows.
 */
package com.zenratra.keosklib.database.dao;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.PurchaseInterface;

import database.Purchase;
import database.PurchaseDao;

import java.util.List;

/**
 * PurchaseGreenDAO with access to the greenDAO Purchase entity.
 */
public class PurchaseGreenDAO implements PurchaseInterface {

    private final PurchaseDao mPurchaseDao;
    private Purchase mPurchase;

    public PurchaseGreenDAO(DatabaseHelperInterface pDatabaseHelper, Context pContext) {

        mPurchaseDao = pDatabaseHelper.getConnectionGreenDao(pContext).getPurchaseDao();
    }

    @Override
    public long insert(String pLocalizedPrice, double pValue, int pPriceID, boolean pRegistered, String pTransactionID, String pReceipt, long pUserID, String pMagID) {

        // A null id lets SQLite assign the key, which insert returns.
        mPurchase = new Purchase(null, pLocalizedPrice, pValue, pPriceID, pRegistered, pTransactionID, pReceipt, pUserID, pMagID);

        final long insertedPurchaseID = mPurchaseDao.insert(mPurchase);

        return insertedPurchaseID;
    }

    @Override
    public Purchase select(long pUserID, String pMagID) {

        // The two conditions are joined with AND, so only this user's purchases for this magazine
        // match.
        final List<Purchase> mPurchases = mPurchaseDao.queryBuilder().where(PurchaseDao.Properties.UserID.eq(pUserID), PurchaseDao.Properties.MagID.eq(pMagID)).list();

        Purchase result = null;

        // With several matches only the first listed is returned; with none the result is null.
        if (mPurchases != null && !mPurchases.isEmpty()) {

            result = mPurchases.get(0);
        }

        return result;
    }

    @Override
    public List<Purchase> selectAll(long pUserID) {

        final List<Purchase> mPurchases = mPurchaseDao.queryBuilder().where(PurchaseDao.Properties.UserID.eq(pUserID)).list();

        return mPurchases;
    }

    @Override
    public void update(Purchase pPurchase) {

        mPurchaseDao.update(pPurchase);
    }

    @Override
    public void delete(long pUserID, boolean pRegistered) {

        // Rows are deleted one by one. For example, a user with three purchases, two of them
        // unregistered, called with false loses those two and keeps the registered one.
        final List<Purchase> purchasesForUser = selectAll(pUserID);
        for (final Purchase purchase : purchasesForUser) {

            if (purchase.getRegistered() == pRegistered) {

                mPurchaseDao.delete(purchase);
            }
        }
    }

    @Override
    public List<Purchase> selectUnregisteredPurchases() {

        // Covers purchases of every user, not only one.
        final List<Purchase> unregisteredPurchases = mPurchaseDao.queryBuilder().where(PurchaseDao.Properties.Registered.eq(false)).list();

        return unregisteredPurchases;
    }
}
