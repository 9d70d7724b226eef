/*
 * Stores records of imported magazines in a greenDAO table, each with a file name, tag, PDF file
 * size and magazine ID. Rows are only added, listed all at once, or cleared together, and update
 * does nothing.
 */
package com.zenratra.keosklib.database.dao;

import android.content.ContentValues;
import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.ImportInterface;

import database.Import;
import database.ImportDao;

import java.util.List;

/**
 * Stores any information about imported magazines
 */
public class ImportGreenDAO implements ImportInterface {

    private final ImportDao mImportDao;
    private Import mImport;

    public ImportGreenDAO(final DatabaseHelperInterface databaseHelper, final Context context) {
        mImportDao = databaseHelper.getConnectionGreenDao(context).getImportDao();
    }

    @Override
    public long insert(final String fileName, final String magTag, final double pdfFileSize, final String magazineId) {
        // There is no check for an earlier import of the same file or magazine, so repeated
        // imports add new rows.
        mImport = new Import(fileName, magTag, pdfFileSize, magazineId);
        long result = mImportDao.insert(mImport);
        return result;
    }

    @Override
    public List<Import> select() {
        return mImportDao.queryBuilder().list();
    }

    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        //Will not be used by the GreenDAO
        return 0;
    }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        // The arguments are ignored: every import record is removed and 0 is returned.
        mImportDao.deleteAll();
        return 0;
    }
}
