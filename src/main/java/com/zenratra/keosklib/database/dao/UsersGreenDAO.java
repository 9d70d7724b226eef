package com.zenratra.keosklib.database.dao;

import android.content.Context;
import android.text.TextUtils;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.UsersInterface;

import database.User;
import database.UserDao;

import java.util.List;

/**
 * DAO over the greenDAO User entity. An id of 0 means "no id" in insert, select and update.
 */
public class UsersGreenDAO implements UsersInterface {

    private final UserDao mUserDAO;

    public UsersGreenDAO(DatabaseHelperInterface pDatabaseHelper, Context pContext) {

        mUserDAO = pDatabaseHelper.getConnectionGreenDao(pContext).getUserDao();
    }

    @Override
    public long insert(long pId, String pEmail, String pPassword, String pAppID, String pPaymentUserID) {

        // create a new entry for a new user
        User newUser;
        // 0 is treated as "no id", so the database assigns the key. Any other value is stored as
        // the key, and the database rejects one that is already in use.
        if (pId == 0) {

            newUser = new User(null, pEmail, pPassword, pAppID, pPaymentUserID);
        }
        // create a new user with id
        else {

            newUser = new User(pId, pEmail, pPassword, pAppID, pPaymentUserID);
        }

        final long insertedID = mUserDAO.insert(newUser);

        return insertedID;
    }

    @Override
    public User select(long pId, String pEmail, String pAppID, String pPaymentUserID) {

        final List<User> users;
        User currentUser = null;

        // search for user. Only one parameter will be used for search. If there are
        // more than one parameter, the first parameter in the search order is used.
        // search order:
        // 1. id
        // 2. email
        // 3. AppId
        // 4. PaymentUserID

        if (pId != 0) {

            users = mUserDAO.queryBuilder().where(UserDao.Properties.Id.eq(pId)).list();
        } else if (pEmail != null) {

            users = mUserDAO.queryBuilder().where(UserDao.Properties.Email.eq(pEmail)).list();
        } else if (pAppID != null) {

            users = mUserDAO.queryBuilder().where(UserDao.Properties.AppID.eq(pAppID)).list();
        } else if (pPaymentUserID != null) {

            users = mUserDAO.queryBuilder().where(UserDao.Properties.PaymentUserID.eq(pPaymentUserID)).list();
        } else {

            // No search criterion was given, so no query runs.
            return null;
        }

        // get first result, as there should be only 1.
        if (users != null && !users.isEmpty()) {

            // If several users share the searched value, the first row the query yields wins. No
            // ordering is set, so which one wins is not fixed.
            currentUser = users.get(0);
        }

        return currentUser;
    }

    @Override
    public List<User> selectAll() {

        return mUserDAO.loadAll();
    }

    /**
     * The user is found by pId, or by pOldEmail when pId is 0. A null new value leaves that field
     * unchanged, so no field can be cleared here. If no user matches, nothing is written.
     */
    @Override
    public void update(long pId, String pOldEmail, String pNewEmail, String pNewPassword, String pNewAppID,
                       String pNewPaymentUserID) {

        // there must be a parameter for identifying the user. Use email like in select().
        final User user = select(pId, pOldEmail, null, null);

        // only update if there is a parameter with new data
        if (user != null) {

            if (pNewEmail != null) {

                user.setEmail(pNewEmail);
            }

            if (pNewPassword != null) {

                user.setPassword(pNewPassword);
            }

            if (pNewAppID != null) {

                user.setAppID(pNewAppID);
            }

            if (pNewPaymentUserID != null) {

                user.setPaymentUserID(pNewPaymentUserID);
            }

            // Writes the row even when every new value was null.
            mUserDAO.update(user);
        }
    }

    @Override
    public void update(User pUser) {

        mUserDAO.update(pUser);
    }

    /**
     * A null or empty clause deletes every user. Otherwise the clause is appended after WHERE,
     * with pWhereArgs bound to its placeholders. All matches are removed in one transaction, and
     * the count of deleted users is returned.
     */
    @Override
    public int delete(String pTable, String pWhereClause, String[] pWhereArgs) {
        // use parameters to delete only matching users; no clause deletes all
        final List<User> users = TextUtils.isEmpty(pWhereClause) ? mUserDAO.loadAll()
                : mUserDAO.queryRaw("WHERE " + pWhereClause, pWhereArgs);
        mUserDAO.deleteInTx(users);

        return users.size();
    }
}
