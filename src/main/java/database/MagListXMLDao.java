/*
 * Maps MagListXML objects to rows of the keyless MAG_LIST_XML table through greenDAO's
 * AbstractDao. All four columns are nullable, so bindValues binds only non-null fields, and the
 * readEntity methods test each column with isNull before reading it. The Date field is converted
 * to and from a long millisecond value. Unlike the other DAOs in this package, it has no relation
 * queries: it only manages the table, binds and reads rows, and returns null from the key hooks.
 */
package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class MagListXMLDao extends AbstractDao<MagListXML, Void> {

    public static final String TABLENAME = "MAG_LIST_XML";

    /**
     * Properties of entity MagListXML.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property UrlString = new Property(0, String.class, "urlString", false, "URL_STRING");
        /**
         * byte[] is stored as a BLOB column; the ordinal order here must match createTable and the
         * bind and cursor indices.
         */
        public final static Property Xml = new Property(1, byte[].class, "xml", false, "XML");
        public final static Property Checksum = new Property(2, Long.class, "checksum", false, "CHECKSUM");
        public final static Property DownloadDate = new Property(3, java.util.Date.class, "downloadDate", false, "DOWNLOAD_DATE");
    }


    public MagListXMLDao(DaoConfig config) {
        super(config);
    }

    public MagListXMLDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // None of the columns carries NOT NULL, so a row may be entirely NULL.
        db.execSQL("CREATE TABLE " + constraint + "'MAG_LIST_XML' (" +
                "'URL_STRING' TEXT," + // 0: urlString
                "'XML' BLOB," + // 1: xml
                "'CHECKSUM' INTEGER," + // 2: checksum
                "'DOWNLOAD_DATE' INTEGER);"); // 3: downloadDate
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MAG_LIST_XML'";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, MagListXML entity) {
        // Needed because every bind below is conditional; without it, a null field would inherit
        // the last entity's value.
        stmt.clearBindings();
 
        String urlString = entity.getUrlString();
        if (urlString != null) {
            stmt.bindString(1, urlString);
        }
 
        byte[] xml = entity.getXml();
        if (xml != null) {
            stmt.bindBlob(2, xml);
        }
 
        Long checksum = entity.getChecksum();
        if (checksum != null) {
            stmt.bindLong(3, checksum);
        }
 
        java.util.Date downloadDate = entity.getDownloadDate();
        if (downloadDate != null) {
            // A Date is stored as its getTime() value, so a Date 1500 ms after the epoch is
            // written as 1500.
            stmt.bindLong(4, downloadDate.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        return null;
    }    

    /** @inheritdoc */
    @Override
    public MagListXML readEntity(Cursor cursor, int offset) {
        // Rebuilds the Date from the stored long, so the 1500 written by bindValues reads back as
        // a Date 1500 ms after the epoch; other columns become null where the cursor holds NULL.
        MagListXML entity = new MagListXML( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // urlString
            cursor.isNull(offset + 1) ? null : cursor.getBlob(offset + 1), // xml
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // checksum
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)) // downloadDate
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MagListXML entity, int offset) {
        entity.setUrlString(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setXml(cursor.isNull(offset + 1) ? null : cursor.getBlob(offset + 1));
        entity.setChecksum(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setDownloadDate(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
     }
    
    /** @inheritdoc */
    @Override
    protected Void updateKeyAfterInsert(MagListXML entity, long rowId) {
        // The table has no key, so the row id from the insert is discarded.
        return null;
    }
    
    /** @inheritdoc */
    @Override
    public Void getKey(MagListXML entity) {
        return null;
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
