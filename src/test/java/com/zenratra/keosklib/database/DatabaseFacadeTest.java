package com.zenratra.keosklib.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.database.factory.DAOFactory;
import com.zenratra.keosklib.database.interfaces.BookmarkInterface;
import com.zenratra.keosklib.database.interfaces.MagazineCoverAttributesInterface;
import com.zenratra.keosklib.misc.Util;

import database.Bookmark;
import database.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseFacadeTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final DAOFactory mFactory = DatabaseManager.getInstance().getDAOFactory();

    /** Each start-up makes the user of the authenticated App.ID active; the app's database file keeps one user per App.ID. */
    @Test
    public void theUserOfAnAppIdIsCreatedOnce() {
        DatabaseFacade.DatabaseResponse response = new DatabaseFacade.DatabaseResponse();
        DatabaseFacade.initUser(response, mContext, "APP-1");
        assertEquals(DatabaseFacade.Status.SUCCESS, response.status);
        long userID = DatabaseFacade.getActiveUserID(mContext);
        assertNotEquals(0, userID);
        assertTrue(mContext.getDatabasePath(Util.getDatabaseName()).exists());

        response = new DatabaseFacade.DatabaseResponse();
        DatabaseFacade.initUser(response, mContext, "APP-1");
        assertEquals(DatabaseFacade.Status.SUCCESS, response.status);

        assertEquals(userID, DatabaseFacade.getActiveUserID(mContext));
        assertEquals(1, mFactory.getUsersDAO(mContext).selectAll().size());
        assertEquals("APP-1", DatabaseFacade.getActiveUser(null, mContext).getAppID());
        assertEquals(1, DatabaseFacade.selectAppIDs(null, mContext, userID, null).size());
    }

    /** Another App.ID, the payment account's user and a re-attached App.ID each switch the active user. */
    @Test
    public void theActiveUserSwitches() {
        DatabaseFacade.initUser(null, mContext, "APP-1");
        long first = DatabaseFacade.getActiveUserID(mContext);
        DatabaseFacade.initUser(null, mContext, "APP-2");
        long second = DatabaseFacade.getActiveUserID(mContext);
        assertNotEquals(first, second);
        assertEquals("APP-2", DatabaseFacade.getActiveUser(null, mContext).getAppID());

        // the payment system's account is new: its user gets the App.ID handed out on detaching
        DatabaseFacade.insertDefaultUser(null, mContext, "APP-3", "payer", true);
        assertEquals("APP-3", DatabaseFacade.getActiveUser(null, mContext).getAppID());
        long payer = DatabaseFacade.selectUser(null, mContext, 0L, null, null, "payer").getId();
        assertEquals(payer, DatabaseFacade.getActiveUserID(mContext));

        DatabaseFacade.setActiveUserID(mContext, first);
        assertEquals("APP-1", DatabaseFacade.getActiveUser(null, mContext).getAppID());

        // the active user attaches another App.ID; the server then authenticates him with it
        DatabaseFacade.insertAppID(null, mContext, first, "APP-4");
        DatabaseFacade.setAppIDForActiveUser(null, mContext, "APP-4");
        DatabaseFacade.initUser(null, mContext, "APP-2");
        DatabaseFacade.initUser(null, mContext, "APP-4");
        assertEquals(first, DatabaseFacade.getActiveUserID(mContext));
        assertEquals(2, DatabaseFacade.selectAppIDs(null, mContext, first, null).size());
        assertEquals(3, mFactory.getUsersDAO(mContext).selectAll().size());
    }

    /** Purchases, their synchronisation and the downloaded magazines belong to the user who was active. */
    @Test
    public void purchasesAndDownloadsAreKeptPerUser() {
        DatabaseFacade.initUser(null, mContext, "APP-1");
        long first = DatabaseFacade.getActiveUserID(mContext);
        DatabaseFacade.DatabaseResponse response = new DatabaseFacade.DatabaseResponse();
        DatabaseFacade.addPurchase(response, mContext, "", 0, false, "", "", "1001");
        assertEquals(DatabaseFacade.Status.SUCCESS, response.status);
        DatabaseFacade.addPurchase(response, mContext, "", 0, true, "order", "receipt", "1001");
        mFactory.getDownloadDAO(mContext).insert(first, "1001", 12);
        saveCover("1001", "Harbour Weekly");

        DatabaseFacade.initUser(null, mContext, "APP-2");
        assertEquals(0, DatabaseFacade.getPurchases(response, mContext).size());
        assertEquals(0, DatabaseFacade.getDownloadedCoverItems(null, mContext).getCoverItems().size());
        DatabaseFacade.addPurchase(response, mContext, "", 0, true, "", "", "1002");
        DatabaseFacade.deleteRegisteredPurchasesForActiveUser(null, mContext);
        assertEquals(0, DatabaseFacade.getPurchases(response, mContext).size());

        DatabaseFacade.setActiveUserID(mContext, first);
        List<Purchase> purchases = DatabaseFacade.getPurchases(response, mContext);
        assertEquals(DatabaseFacade.Status.SUCCESS, response.status);
        assertEquals(1, purchases.size());
        assertEquals("1001 true receipt", purchases.get(0).getMagID() + " " + purchases.get(0).getRegistered() + " " + purchases.get(0).getTransReceipt());

        // the cover attributes are replaced and updated by magazine
        saveCover("1001", "Harbour Weekly January");
        mFactory.getMagazineCoverAttributesDAO(mContext).update(0, 12, "", 0, 0, 3, false, false, false, 0, "1001", 7, 2, 0L, "Harbour Weekly February",
                0, "", "", "", "", "", "ext-1001", false);
        List<String> downloaded = new ArrayList<String>();
        for (CoverItem cover : DatabaseFacade.getDownloadedCoverItems(null, mContext).getCoverItems()) {
            downloaded.add(cover.getMagId() + " " + cover.getTitle() + " " + cover.getOwnerId() + " " + cover.getMagazineExternalId());
        }
        assertEquals("[1001 Harbour Weekly February 7 ext-1001]", downloaded.toString());
    }

    /** The viewer's bookmarks: ordered by page, renamed and deleted within their magazine only. */
    @Test
    public void bookmarksBelongToTheirMagazine() {
        BookmarkInterface bookmarks = mFactory.getBookmarkDAO(mContext);
        bookmarks.insert("1001", "Harbour", "page_3", 3);
        bookmarks.insert("1001", "Cover", "page_1", 1);
        bookmarks.insert("1002", "Mountains", "page_3", 3);

        bookmarks.update("1001", 3, "Harbour news");
        assertEquals("[1 Cover page_1, 3 Harbour news page_3]", names(bookmarks.selectAll("1001")));
        assertEquals("[3 Mountains page_3]", names(bookmarks.selectAll("1002")));

        bookmarks.delete("1001", 3);
        assertEquals("[1 Cover page_1]", names(bookmarks.selectAll("1001")));
        assertEquals(1, bookmarks.select("1002", 3).size());
    }

    private void saveCover(String magID, String title) {
        MagazineCoverAttributesInterface covers = mFactory.getMagazineCoverAttributesDAO(mContext);
        covers.insert(0, 12, "", 0, 0, 3, false, false, false, 0, magID, 7, 2, 0L, title, 0, "", "", "", "", "", "ext-" + magID, "", false);
    }

    private static String names(List<Bookmark> bookmarks) {
        List<String> names = new ArrayList<String>();
        for (Bookmark bookmark : bookmarks) {
            names.add(bookmark.getPage() + " " + bookmark.getName() + " " + bookmark.getImage());
        }
        return names.toString();
    }
}
