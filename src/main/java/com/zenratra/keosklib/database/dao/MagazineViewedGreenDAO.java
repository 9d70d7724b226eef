/*
 * Logs magazine viewing sessions in a greenDAO table, each with a magazine ID, a start date and a
 * duration. insert opens a session. update later sets the duration of the magazine's last listed
 * session, measured from its stored date to now, so update needs an earlier insert for the same
 * magazine ID.
 */
package com.zenratra.keosklib.database.dao;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.MagazineViewedInterface;

import database.MagazineViewed;
import database.MagazineViewedDao;

import java.util.Date;
import java.util.List;

/**
 * Stores the magazines with their viewing times
 */
public class MagazineViewedGreenDAO implements MagazineViewedInterface {

    private final MagazineViewedDao mMagazineViewedDao;
    private MagazineViewed mMagazineViewed;

    public MagazineViewedGreenDAO(DatabaseHelperInterface databaseHelper, final Context context) {
        mMagazineViewedDao = databaseHelper.getConnectionGreenDao(context).getMagazineViewedDao();
    }


    @Override
    public long insert(final String magId, final Date date, final long duration) {
        // The null ID lets greenDAO assign the key that is returned below.
        mMagazineViewed = new MagazineViewed(null, magId, date, duration);

        long result = mMagazineViewedDao.insert(mMagazineViewed);

        return result;
    }

    @Override
    public List<MagazineViewed> select(String magId) {
        List<MagazineViewed> listWithData = mMagazineViewedDao.queryBuilder().where(MagazineViewedDao.Properties.MagID.eq(magId)).list();

        return listWithData;
    }

    @Override
    public int update(final String magId) {
        List<MagazineViewed> magazineViewedArrayList = select(magId);

        // Needs at least one session for magId, since an empty list makes get(-1) throw. The last
        // element of the unsorted query result is reloaded by its key.
        MagazineViewed magViewed = mMagazineViewedDao.load(magazineViewedArrayList.get(magazineViewedArrayList.size() - 1).getId());

        Date currentDate = new Date(System.currentTimeMillis());

        // The duration is in milliseconds: a session stored at 10:00:00 and updated at 10:05:00
        // gets 300000.
        magViewed.setDuration(currentDate.getTime() - magViewed.getDate().getTime());

        mMagazineViewedDao.update(magViewed);

        return 0;
    }

    /**
     * Performs no delete; the arguments are ignored and 0 is returned.
     */
    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        //Not used by the GreenDAO
        return 0;
    }

    @Override
    public List<MagazineViewed> selectAll() {
        List<MagazineViewed> listWithData = mMagazineViewedDao.queryBuilder().list();

        return listWithData;
    }

    @Override
    public void deleteAll() {
        // Removes every session for every magazine.
        mMagazineViewedDao.deleteAll();
    }
}
