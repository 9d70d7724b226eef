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
 * DAO for table "MAGAZINE_VIEWED".
*/
public class MagazineViewedDao extends AbstractDao<MagazineViewed, Long> {

    public static final String TABLENAME = "MAGAZINE_VIEWED";

    /**
     * Properties of entity MagazineViewed.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MagID = new Property(1, String.class, "magID", false, "MAG_ID");
        public final static Property Date = new Property(2, java.util.Date.class, "date", false, "DATE");
        public final static Property Duration = new Property(3, Long.class, "duration", false, "DURATION");
    };

    private Query<MagazineViewed> magazine_MagazineViewedListQuery;

    public MagazineViewedDao(DaoConfig config) {
        super(config);
    }
    
    public MagazineViewedDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'MAGAZINE_VIEWED' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'MAG_ID' TEXT," + // 1: magID
                "'DATE' INTEGER," + // 2: date
                "'DURATION' INTEGER);"); // 3: duration
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MAGAZINE_VIEWED'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, MagazineViewed entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String magID = entity.getMagID();
        if (magID != null) {
            stmt.bindString(2, magID);
        }
 
        java.util.Date date = entity.getDate();
        if (date != null) {
            stmt.bindLong(3, date.getTime());
        }
 
        Long duration = entity.getDuration();
        if (duration != null) {
            stmt.bindLong(4, duration);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public MagazineViewed readEntity(Cursor cursor, int offset) {
        MagazineViewed entity = new MagazineViewed( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // magID
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // date
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3) // duration
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, MagazineViewed entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMagID(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDate(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setDuration(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
     }
    
    @Override
    protected Long updateKeyAfterInsert(MagazineViewed entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(MagazineViewed entity) {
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
    
    /** Internal query to resolve the "magazineViewedList" to-many relationship of Magazine. */
    public List<MagazineViewed> _queryMagazine_MagazineViewedList(String magID) {
        synchronized (this) {
            if (magazine_MagazineViewedListQuery == null) {
                QueryBuilder<MagazineViewed> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.MagID.eq(null));
                magazine_MagazineViewedListQuery = queryBuilder.build();
            }
        }
        Query<MagazineViewed> query = magazine_MagazineViewedListQuery.forCurrentThread();
        query.setParameter(0, magID);
        return query.list();
    }

}
