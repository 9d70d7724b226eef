/*
 * Maps Subscription objects to the SUBSCRIPTION table for greenDAO: it creates and drops the
 * table, binds an entity's fields to statement parameters and rebuilds entities from cursor rows.
 * The table has no primary key, so the key type is Void and the key methods return null. One
 * cached query lists the subscriptions of a given user.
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

/**
 * DAO for table "SUBSCRIPTION".
 */
public class SubscriptionDao extends AbstractDao<Subscription, Void> {

    public static final String TABLENAME = "SUBSCRIPTION";

    /**
     * Properties of entity Subscription.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 4 give the column order in createTable and the cursor offsets in
         * readEntity. The bind index in bindValues is each ordinal plus one.
         */
        public final static Property PriceID = new Property(0, Integer.class, "priceID", false, "PRICE_ID");
        public final static Property Quantity = new Property(1, Integer.class, "quantity", false, "QUANTITY");
        public final static Property SubscriptionID = new Property(2, Integer.class, "subscriptionID", false, "SUBSCRIPTION_ID");
        public final static Property Type = new Property(3, String.class, "type", false, "TYPE");
        public final static Property UserID = new Property(4, long.class, "userID", false, "USER_ID");
    }

    /**
     * Built lazily on the first call to _queryUser_SubscriptionList and shared afterwards. Access
     * is guarded by synchronizing on this DAO.
     */
    private Query<Subscription> user_SubscriptionListQuery;

    public SubscriptionDao(DaoConfig config) {
        super(config);
    }
    
    public SubscriptionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // USER_ID is the only NOT NULL column, and the other four accept NULL.
        db.execSQL("CREATE TABLE " + constraint + "'SUBSCRIPTION' (" + //
                "'PRICE_ID' INTEGER," + // 0: priceID
                "'QUANTITY' INTEGER," + // 1: quantity
                "'SUBSCRIPTION_ID' INTEGER," + // 2: subscriptionID
                "'TYPE' TEXT," + // 3: type
                "'USER_ID' INTEGER NOT NULL );"); // 4: userID
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SUBSCRIPTION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Subscription entity) {
        // Without this, a parameter bound for an earlier entity would remain when a nullable field
        // below is null and skipped.
        stmt.clearBindings();
 
        Integer priceID = entity.getPriceID();
        if (priceID != null) {
            // Integer values are widened to long for bindLong, so a priceID of 3 binds as 3L.
            stmt.bindLong(1, priceID);
        }
 
        Integer quantity = entity.getQuantity();
        if (quantity != null) {
            stmt.bindLong(2, quantity);
        }
 
        Integer subscriptionID = entity.getSubscriptionID();
        if (subscriptionID != null) {
            stmt.bindLong(3, subscriptionID);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(4, type);
        }
        // userID is a primitive, so it is always bound, as 0 if it was never set.
        stmt.bindLong(5, entity.getUserID());
    }

    /** @inheritdoc */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        return null;
    }    

    /** @inheritdoc */
    @Override
    public Subscription readEntity(Cursor cursor, int offset) {
        // Reads five columns starting at offset. The nullable INTEGER and TEXT columns are checked
        // with isNull because getInt and getLong cannot return null.
        Subscription entity = new Subscription( //
            cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0), // priceID
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // quantity
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // subscriptionID
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // type
            cursor.getLong(offset + 4) // userID
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Subscription entity, int offset) {
        entity.setPriceID(cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0));
        entity.setQuantity(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setSubscriptionID(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        // USER_ID is read without an isNull check because the column is NOT NULL.
        entity.setUserID(cursor.getLong(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Void updateKeyAfterInsert(Subscription entity, long rowId) {
        // The insert row id is dropped because Subscription has no field to store it.
        return null;
    }
    
    /** @inheritdoc */
    @Override
    public Void getKey(Subscription entity) {
        return null;
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "SubscriptionList" to-many relationship of User. */
    public List<Subscription> _queryUser_SubscriptionList(long userID) {
        synchronized (this) {
            // Built only once. eq(null) leaves the USER_ID placeholder that setParameter fills
            // below.
            if (user_SubscriptionListQuery == null) {
                QueryBuilder<Subscription> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.UserID.eq(null));
                user_SubscriptionListQuery = queryBuilder.build();
            }
        }
        // The per-thread copy keeps concurrent calls from sharing the parameter value set on the
        // next line.
        Query<Subscription> query = user_SubscriptionListQuery.forCurrentThread();
        query.setParameter(0, userID);
        return query.list();
    }

}
