/*
 * Fixes schema version 3 for greenDAO and ties together the DAO classes of every table:
 * createAllTables and dropAllTables run each DAO's static DDL, and the constructor registers the
 * same classes so newSession can hand their configs to a DaoSession. OpenHelper has Android's
 * SQLiteOpenHelper build a new database with all tables, and DevOpenHelper moves an existing
 * database forward one version step at a time. A database is opened through a helper, wrapped in a
 * DaoMaster and then used through sessions.
 */
package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/** 
 * Master of DAO (schema version 3): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper and to the parent master. Raising it makes Android call onUpgrade
     * on databases stored with a lower version, so each raise needs a matching step in
     * DevOpenHelper.
     */
    public static final int SCHEMA_VERSION = 3;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, any table that already exists makes execSQL throw, so that form
        // fits only an empty database.
        UserDao.createTable(db, ifNotExists);
        AppIDDao.createTable(db, ifNotExists);
        ArticleOverviewDao.createTable(db, ifNotExists);
        ArticlesDao.createTable(db, ifNotExists);
        MagazineDao.createTable(db, ifNotExists);
        MagazineCoverAttributesDao.createTable(db, ifNotExists);
        PurchaseDao.createTable(db, ifNotExists);
        SubscriptionDao.createTable(db, ifNotExists);
        DownloadDao.createTable(db, ifNotExists);
        BookmarkDao.createTable(db, ifNotExists);
        CategoryXMLDao.createTable(db, ifNotExists);
        MagListXMLDao.createTable(db, ifNotExists);
        RatingDao.createTable(db, ifNotExists);
        ImportDao.createTable(db, ifNotExists);
        ViewedDao.createTable(db, ifNotExists);
        FavoriteDao.createTable(db, ifNotExists);
        TempDao.createTable(db, ifNotExists);
        MagazineViewedDao.createTable(db, ifNotExists);
        OfflineTrackingDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        // Tables are dropped in the same order as they are created.
        UserDao.dropTable(db, ifExists);
        AppIDDao.dropTable(db, ifExists);
        ArticleOverviewDao.dropTable(db, ifExists);
        ArticlesDao.dropTable(db, ifExists);
        MagazineDao.dropTable(db, ifExists);
        MagazineCoverAttributesDao.dropTable(db, ifExists);
        PurchaseDao.dropTable(db, ifExists);
        SubscriptionDao.dropTable(db, ifExists);
        DownloadDao.dropTable(db, ifExists);
        BookmarkDao.dropTable(db, ifExists);
        CategoryXMLDao.dropTable(db, ifExists);
        MagListXMLDao.dropTable(db, ifExists);
        RatingDao.dropTable(db, ifExists);
        ImportDao.dropTable(db, ifExists);
        ViewedDao.dropTable(db, ifExists);
        FavoriteDao.dropTable(db, ifExists);
        TempDao.dropTable(db, ifExists);
        MagazineViewedDao.dropTable(db, ifExists);
        OfflineTrackingDao.dropTable(db, ifExists);
    }
    
    /**
     * Upgrades older schema versions step by step to the current one.
     */
    public static class DevOpenHelper extends OpenHelper {

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");

            // Each step runs when the stored version is below its number and the target is at or
            // above it, so steps add up: going from 1 to 3 runs both blocks, going from 2 to 3
            // runs only the second.
            if (oldVersion < 2 && newVersion >= 2) {
                Log.i("greenDAO", "by adding a new table for AppIDs");
                // IF NOT EXISTS lets this step succeed even when APP_ID is already present.
                AppIDDao.createTable(db, true);
            }
            if ((oldVersion < 3) && newVersion >= 3) {
                Log.i("greenDAO", "by adding a new column for articles in the Magazine table");
                // In existing rows, each added column starts as NULL.
                db.execSQL("ALTER TABLE MAGAZINE ADD COLUMN ARTICLE_OVERVIEW_ID LONG");
                Log.i("greenDAO", "by adding a new column for magazine external ID in the MagazineCoverAttributes table");
                db.execSQL("ALTER TABLE MAGAZINE_COVER_ATTRIBUTES ADD COLUMN MAG_EXT_ID TEXT");
                Log.i("greenDAO", "by adding a new column for group external ID in the MagazineCoverAttributes table");
                db.execSQL("ALTER TABLE MAGAZINE_COVER_ATTRIBUTES ADD COLUMN GROUP_EXTERNAL_ID TEXT");
                Log.i("greenDAO", "by adding a new column for articles in the MagazineCoverAttributes table");
                db.execSQL("ALTER TABLE MAGAZINE_COVER_ATTRIBUTES ADD COLUMN HAS_ARTICLES BOOLEAN");

                Log.i("greenDAO", "by adding a new table for articles and article overviews");
                // These three tables are created without IF NOT EXISTS, so this step expects a
                // version-2 database not to contain them yet.
                ArticleOverviewDao.createTable(db, false);
                ArticlesDao.createTable(db, false);
                Log.i("greenDAO", "by deleting the old tracking related tables");
                db.execSQL("DROP TABLE IF EXISTS 'TRACKABLE_TYPE'");
                db.execSQL("DROP TABLE IF EXISTS 'TRACKED_PAGE'");
                db.execSQL("DROP TABLE IF EXISTS 'PAGE_VIEWED'");
                db.execSQL("DROP TABLE IF EXISTS 'TRACKED_MAGAZINE'");
                db.execSQL("DROP TABLE IF EXISTS 'TRACKABLE_TYPE_VIEWED'");
                Log.i("greenDAO", "by adding a new table for offline tracking");
                OfflineTrackingDao.createTable(db, false);
            }
        }
    }
    
    /**
     * Leaves onUpgrade to subclasses such as DevOpenHelper; Android calls onCreate only for a new
     * database whose stored version is 0.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // ifNotExists false is enough here because the database has no tables yet.
            createAllTables(db, false);
        }
    }
    
    /** Registers all DAO classes for the given database. */
    public DaoMaster(SQLiteDatabase db) {
        // registerDaoClass builds one DaoConfig per class in daoConfigMap, which both newSession
        // methods pass on, so a class left out here would be missing from every session.
        super(db, SCHEMA_VERSION);
        registerDaoClass(UserDao.class);
        registerDaoClass(AppIDDao.class);
        registerDaoClass(ArticleOverviewDao.class);
        registerDaoClass(ArticlesDao.class);
        registerDaoClass(MagazineDao.class);
        registerDaoClass(MagazineCoverAttributesDao.class);
        registerDaoClass(PurchaseDao.class);
        registerDaoClass(SubscriptionDao.class);
        registerDaoClass(DownloadDao.class);
        registerDaoClass(BookmarkDao.class);
        registerDaoClass(CategoryXMLDao.class);
        registerDaoClass(MagListXMLDao.class);
        registerDaoClass(RatingDao.class);
        registerDaoClass(ImportDao.class);
        registerDaoClass(ViewedDao.class);
        registerDaoClass(FavoriteDao.class);
        registerDaoClass(TempDao.class);
        registerDaoClass(MagazineViewedDao.class);
        registerDaoClass(OfflineTrackingDao.class);
    }
    
    public DaoSession newSession() {
        // Session scope keeps one entity instance per key within the session, so loading the same
        // row twice returns the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public DaoSession newSession(IdentityScopeType type) {
        // Lets the caller choose another scope type instead of the session default.
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
