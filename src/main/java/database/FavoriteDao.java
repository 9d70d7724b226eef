/*
 * Maps Favorite objects to rows of the keyless two-column FAVORITE table through greenDAO's
 * AbstractDao. bindValues writes an entity's userID and magID as statement parameters 1 and 2, and
 * the readEntity methods read them back from cursor columns offset and offset+1. The key hooks all
 * return null because the key type is Void. Lookups by user or by mag id go through queries that
 * are built once under the DAO's lock and then reused.
 */
package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class FavoriteDao extends AbstractDao<Favorite, Void> {

    public static final String TABLENAME = "FAVORITE";

    /**
     * Properties of entity Favorite.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 and 1 follow the column order in createTable; each bind index below is the
         * ordinal plus one.
         */
        public final static Property UserID = new Property(0, long.class, "userID", false, "USER_ID");
        public final static Property MagID = new Property(1, String.class, "magID", false, "MAG_ID");
    }

    private Query<Favorite> user_FavoriteListQuery;
    private Query<Favorite> magazine_FavoriteListQuery;

    public FavoriteDao(DaoConfig config) {
        super(config);
    }

    public FavoriteDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Both columns are NOT NULL and there is no key or unique constraint, so the same user and
        // mag pair can be stored more than once.
        db.execSQL("CREATE TABLE " + constraint + "'FAVORITE' (" +
                "'USER_ID' INTEGER NOT NULL ," + // 0: userID
                "'MAG_ID' TEXT NOT NULL );"); // 1: magID
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'FAVORITE'";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, Favorite entity) {
        // Resets earlier bindings on the reused statement before both parameters are bound again.
        stmt.clearBindings();

        stmt.bindLong(1, entity.getUserID());
        // No null check here: magID must be set, because its column is NOT NULL.
        stmt.bindString(2, entity.getMagID());
    }

    /** @inheritdoc */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        return null;
    }    

    /** @inheritdoc */
    @Override
    public Favorite readEntity(Cursor cursor, int offset) {
        // With offset 0, userID comes from column 0 and magID from column 1; a nonzero offset
        // shifts both.
        Favorite entity = new Favorite( //
            cursor.getLong(offset + 0), // userID
            cursor.getString(offset + 1) // magID
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Favorite entity, int offset) {
        entity.setUserID(cursor.getLong(offset + 0));
        entity.setMagID(cursor.getString(offset + 1));
     }
    
    /** @inheritdoc */
    @Override
    protected Void updateKeyAfterInsert(Favorite entity, long rowId) {
        // No key column exists, so the row id from the insert is not stored anywhere.
        return null;
    }
    
    /** @inheritdoc */
    @Override
    public Void getKey(Favorite entity) {
        return null;
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "favoriteList" to-many relationship of User. */
    public List<Favorite> _queryUser_FavoriteList(long userID) {
        synchronized (this) {
            // Checked inside the lock so that two threads arriving together build and cache only
            // one query.
            if (user_FavoriteListQuery == null) {
                QueryBuilder<Favorite> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.UserID.eq(null));
                user_FavoriteListQuery = queryBuilder.build();
            }
        }
        Query<Favorite> query = user_FavoriteListQuery.forCurrentThread();
        // Parameter 0 is the placeholder created by eq(null) above; each call supplies the user to
        // match.
        query.setParameter(0, userID);
        return query.list();
    }

    /** Internal query to resolve the "favoriteList" to-many relationship of Magazine. */
    public List<Favorite> _queryMagazine_FavoriteList(String magID) {
        synchronized (this) {
            if (magazine_FavoriteListQuery == null) {
                QueryBuilder<Favorite> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.MagID.eq(null));
                magazine_FavoriteListQuery = queryBuilder.build();
            }
        }
        Query<Favorite> query = magazine_FavoriteListQuery.forCurrentThread();
        query.setParameter(0, magID);
        return query.list();
    }

}
