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
 * DAO for table "OFFLINE_TRACKING".
*/
public class OfflineTrackingDao extends AbstractDao<OfflineTracking, Long> {

    public static final String TABLENAME = "OFFLINE_TRACKING";

    /**
     * Properties of entity OfflineTracking.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property OwnerID = new Property(1, String.class, "ownerID", false, "OWNER_ID");
        public final static Property MagID = new Property(2, String.class, "magID", false, "MAG_ID");
        public final static Property EventType = new Property(3, String.class, "eventType", false, "EVENT_TYPE");
        public final static Property Date = new Property(4, java.util.Date.class, "date", false, "DATE");
        public final static Property Content = new Property(5, String.class, "content", false, "CONTENT");
    };

    private Query<OfflineTracking> magazine_OfflineTrackingListQuery;

    public OfflineTrackingDao(DaoConfig config) {
        super(config);
    }
    
    public OfflineTrackingDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'OFFLINE_TRACKING' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'OWNER_ID' TEXT," + // 1: ownerID
                "'MAG_ID' TEXT," + // 2: magID
                "'EVENT_TYPE' TEXT," + // 3: eventType
                "'DATE' INTEGER," + // 4: date
                "'CONTENT' TEXT);"); // 5: content
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'OFFLINE_TRACKING'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, OfflineTracking entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String ownerID = entity.getOwnerID();
        if (ownerID != null) {
            stmt.bindString(2, ownerID);
        }
 
        String magID = entity.getMagID();
        if (magID != null) {
            stmt.bindString(3, magID);
        }
 
        String eventType = entity.getEventType();
        if (eventType != null) {
            stmt.bindString(4, eventType);
        }
 
        java.util.Date date = entity.getDate();
        if (date != null) {
            stmt.bindLong(5, date.getTime());
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(6, content);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public OfflineTracking readEntity(Cursor cursor, int offset) {
        OfflineTracking entity = new OfflineTracking( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // ownerID
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // magID
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // eventType
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // date
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // content
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, OfflineTracking entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setOwnerID(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMagID(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setEventType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDate(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setContent(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    @Override
    protected Long updateKeyAfterInsert(OfflineTracking entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(OfflineTracking entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "offlineTrackingList" to-many relationship of Magazine. */
    public List<OfflineTracking> _queryMagazine_OfflineTrackingList(String magID) {
        synchronized (this) {
            if (magazine_OfflineTrackingListQuery == null) {
                QueryBuilder<OfflineTracking> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.MagID.eq(null));
                magazine_OfflineTrackingListQuery = queryBuilder.build();
            }
        }
        Query<OfflineTracking> query = magazine_OfflineTrackingListQuery.forCurrentThread();
        query.setParameter(0, magID);
        return query.list();
    }

}
