package com.zenratra.keosklib.database;

import android.content.Context;

import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.database.factory.DAOFactory;
import com.zenratra.keosklib.database.interfaces.MagazineCoverAttributesInterface;
import com.zenratra.keosklib.database.interfaces.PurchaseInterface;
import com.zenratra.keosklib.database.interfaces.UsersInterface;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.Log;

import database.AppID;
import database.Download;
import database.MagazineCoverAttributes;
import database.Purchase;
import database.User;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's calls on the database that concern the active user: users, App.IDs, purchases and downloads.
 * The id of the active user is kept in the preferences, so it stays the same across launches.
 */
public final class DatabaseFacade {

    private static final String LOG_TAG = DatabaseFacade.class.getSimpleName();

    public enum Status {
        SUCCESS, FAILURE
    }

    public static class DatabaseResponse {
        public Status status;
        public String message;

        public DatabaseResponse() {
        }
    }

    private DatabaseFacade() {
    }

    private static DAOFactory getFactory() {
        return DatabaseManager.getInstance().getDAOFactory();
    }

    private static void respond(DatabaseResponse response, Status status, String message) {
        if (response != null) {
            response.status = status;
            response.message = message;
        }
        if (status != Status.SUCCESS) {
            Log.w(LOG_TAG, message);
        }
    }

    public static long getActiveUserID(Context context) {
        return context.getSharedPreferences(Util.MY_PRIVATE_DOCUMENT, Context.MODE_PRIVATE).getLong(Util.KEY_SESSION_CURRENT_USER, 0);
    }

    public static void setActiveUserID(Context context, long userID) {
        context.getSharedPreferences(Util.MY_PRIVATE_DOCUMENT, Context.MODE_PRIVATE).edit().putLong(Util.KEY_SESSION_CURRENT_USER, userID).commit();
    }

    public static User getActiveUser(DatabaseResponse response, Context context) {
        return selectUser(response, context, getActiveUserID(context), null, null, null);
    }

    public static User selectUser(DatabaseResponse response, Context context, long id, String email, String appID, String paymentUserID) {
        User user = getFactory().getUsersDAO(context).select(id, email, appID, paymentUserID);
        respond(response, user != null ? Status.SUCCESS : Status.FAILURE, user != null ? null : "no such user");
        return user;
    }

    public static void updateUser(DatabaseResponse response, Context context, long id, String oldEmail, String newEmail, String newPassword, String newAppID,
                                  String newPaymentUserID) {
        getFactory().getUsersDAO(context).update(id, oldEmail, newEmail, newPassword, newAppID, newPaymentUserID);
        respond(response, Status.SUCCESS, null);
    }

    /**
     * Creates a user with the given App.ID and payment system user id and records the App.ID for him
     */
    public static void insertDefaultUser(DatabaseResponse response, Context context, String appID, String paymentUserID, boolean makeActive) {
        long userID = getFactory().getUsersDAO(context).insert(0, null, null, appID, paymentUserID);
        getFactory().getAppIDDAO(context).insert(userID, appID);
        if (makeActive) {
            setActiveUserID(context, userID);
        }
        respond(response, Status.SUCCESS, null);
    }

    /**
     * Makes the user of the given (authenticated) App.ID the active one; he is created on the first call for this App.ID
     */
    public static void initUser(DatabaseResponse response, Context context, String appID) {
        try {
            UsersInterface users = getFactory().getUsersDAO(context);
            User user = users.select(0, null, appID, null);
            long userID = user != null ? user.getId() : users.insert(0, null, null, appID, null);
            getFactory().getAppIDDAO(context).insert(userID, appID);
            setActiveUserID(context, userID);
            respond(response, Status.SUCCESS, null);
        } catch (Exception e) {
            respond(response, Status.FAILURE, "user could not be initialised: " + e.getMessage());
        }
    }

    public static void insertAppID(DatabaseResponse response, Context context, long userID, String appID) {
        getFactory().getAppIDDAO(context).insert(userID, appID);
        respond(response, Status.SUCCESS, null);
    }

    public static void setAppIDForActiveUser(DatabaseResponse response, Context context, String appID) {
        updateUser(response, context, getActiveUserID(context), null, null, null, appID, null);
    }

    public static void deleteAppID(DatabaseResponse response, Context context, long userID, String appID) {
        getFactory().getAppIDDAO(context).delete(userID, appID);
        respond(response, Status.SUCCESS, null);
    }

    public static List<AppID> selectAppIDs(DatabaseResponse response, Context context, long userID, String appID) {
        List<AppID> appIDs = getFactory().getAppIDDAO(context).select(userID, appID);
        respond(response, Status.SUCCESS, null);
        // no user and no App.ID: nothing to list
        return appIDs != null ? appIDs : new ArrayList<AppID>();
    }

    /**
     * Stores the purchase of a magazine for the active user; a user has one purchase per magazine
     */
    public static void addPurchase(DatabaseResponse response, Context context, String localizedPrice, double price, boolean registered, String transactionID,
                                   String receipt, String magID) {
        try {
            PurchaseInterface purchases = getFactory().getPurchaseDAO(context);
            long userID = getActiveUserID(context);
            Purchase purchase = purchases.select(userID, magID);
            if (purchase == null) {
                purchases.insert(localizedPrice, price, 0, registered, transactionID, receipt, userID, magID);
            } else {
                purchase.setLocalizedPrice(localizedPrice);
                purchase.setPrice(price);
                purchase.setRegistered(registered);
                purchase.setTransID(transactionID);
                purchase.setTransReceipt(receipt);
                purchases.update(purchase);
            }
            respond(response, Status.SUCCESS, null);
        } catch (Exception e) {
            respond(response, Status.FAILURE, "purchase could not be saved: " + e.getMessage());
        }
    }

    public static void deleteRegisteredPurchasesForActiveUser(DatabaseResponse response, Context context) {
        getFactory().getPurchaseDAO(context).delete(getActiveUserID(context), true);
        respond(response, Status.SUCCESS, null);
    }

    public static List<Purchase> getPurchases(DatabaseResponse response, Context context) {
        List<Purchase> purchases = getFactory().getPurchaseDAO(context).selectAll(getActiveUserID(context));
        respond(response, Status.SUCCESS, null);
        return purchases;
    }

    /**
     * @return the cover items of the magazines that the active user has downloaded
     */
    public static CoverItemList getDownloadedCoverItems(DatabaseResponse response, Context context) {
        MagazineCoverAttributesInterface coverAttributes = getFactory().getMagazineCoverAttributesDAO(context);
        List<CoverItem> coverItems = new ArrayList<CoverItem>();
        for (Download download : getFactory().getDownloadDAO(context).selectAllForThisUserId(getActiveUserID(context))) {
            for (MagazineCoverAttributes attributes : coverAttributes.select(download.getMagID())) {
                coverItems.add(new CoverItem(attributes));
            }
        }
        respond(response, Status.SUCCESS, null);
        return new CoverItemList(coverItems);
    }
}
