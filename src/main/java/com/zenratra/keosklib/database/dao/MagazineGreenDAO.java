/*
 * Stores magazine records keyed by magazine ID in a greenDAO table, each with a checksum, group
 * ID, owner ID, page count, XML bytes and an article overview ID. select returns the first match
 * or null. insert, update and updateArticleOverviewID all build on select, so insert updates an
 * existing record in place and adds no second one. The article overview ID is set only at the
 * first insert or by updateArticleOverviewID.
 */
package com.zenratra.keosklib.database.dao;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.MagazineInterface;

import database.Magazine;
import database.MagazineDao;

import de.greenrobot.dao.query.DeleteQuery;

import java.util.List;

/**
 * Access to the magazine table entity through the Green DAO
 */
public class MagazineGreenDAO implements MagazineInterface {

    private final MagazineDao mMagazineDao;
    private Magazine mMagazine;

    public MagazineGreenDAO(DatabaseHelperInterface databaseHelper, final Context context) {
        mMagazineDao = databaseHelper.getConnectionGreenDao(context).getMagazineDao();
    }

    @Override
    public long insert(final long checksum, final int groupId, final String magId, final byte[] magXML, final int ownerId, final int pages, long articleOverviewId) {
        // Stays 0 when an existing record is updated, so only a new insert returns a greenDAO row
        // ID.
        long result = 0;
        if (select(magId) != null) {
            // This path leaves the stored article overview ID unchanged; articleOverviewId is used
            // only when a new row is created.
            update(checksum, groupId, magId, magXML, ownerId, pages);
        } else {

            mMagazine = new Magazine(checksum, groupId, magId, magXML, ownerId, pages, articleOverviewId);

            result = mMagazineDao.insert(mMagazine);
        }

        return result;
    }

    @Override
    public Magazine select(final String magId) {
        List<Magazine> listWithData = mMagazineDao.queryBuilder().where(MagazineDao.Properties.MagID.eq(magId)).list();

        Magazine magazine = null;

        // Returns the first match, or null when no record exists.
        if (listWithData != null && !listWithData.isEmpty()) {
            magazine = listWithData.get(0);
        }

        return magazine;
    }

    @Override
    public List<Magazine> selectAll() {
        List<Magazine> magazines = mMagazineDao.queryBuilder().list();
        return magazines;
    }

    @Override
    public void update(final long checksum, final int groupId, final String magId, final byte[] magXML, final int ownerId, final int pages) {
        final Magazine magazine = select(magId);
        // If no record exists for magId, nothing is written.
        if (magazine != null) {
            magazine.setChecksum(checksum);
            magazine.setGroupID(groupId);
            magazine.setMagXML(magXML);
            magazine.setOwnerID(ownerId);
            magazine.setPages(pages);
            mMagazineDao.update(magazine);
        }
    }


    @Override
    public int updateArticleOverviewID(String magazineID, long articleOverviewId) {
        Magazine magazine = select(magazineID);
        if (magazine != null) {
            magazine.setArticleOverviewID(articleOverviewId);
            mMagazineDao.update(magazine);
        }
        // Returns 0 whether or not a record was found.
        return 0;
    }


    @Override
    public int delete(final String magId) {
        DeleteQuery<Magazine> delete = mMagazineDao.queryBuilder().where(MagazineDao.Properties.MagID.eq(magId)).buildDelete();
        // Removes every record with this magazine ID and returns 0.
        delete.executeDeleteWithoutDetachingEntities();

        return 0;
    }
}
