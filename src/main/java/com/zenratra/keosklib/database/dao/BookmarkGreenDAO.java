/*
 * Stores page bookmarks for magazines in a greenDAO table, each with a name, image and page
 * number. Bookmarks are found by magazine ID and page. update and delete both use that pair, and
 * insert adds a row without checking for one already at that page.
 */
package com.zenratra.keosklib.database.dao;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.BookmarkInterface;
import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;

import database.Bookmark;
import database.BookmarkDao;

import de.greenrobot.dao.query.DeleteQuery;

import java.util.List;

/**
 * Offers all the functions to handle the database
 */
public class BookmarkGreenDAO implements BookmarkInterface {

    private final BookmarkDao mBookmarkDAO;
    private Bookmark mBookmark;

    public BookmarkGreenDAO(DatabaseHelperInterface databaseHelper, final Context context) {
        mBookmarkDAO = databaseHelper.getConnectionGreenDao(context).getBookmarkDao();
    }

    @Override
    public long insert(final String mMagazineId, final String mName, final String mImage, final int mPage) {
        // The null ID lets greenDAO assign the row key, which is returned below.
        mBookmark = new Bookmark(null, mImage, mName, mPage, mMagazineId);

        long result = mBookmarkDAO.insert(mBookmark);

        return result;
    }

    @Override
    public List<Bookmark> select(final String magId, final int pageNo) {
        List<Bookmark> listWithData = mBookmarkDAO.queryBuilder().where(BookmarkDao.Properties.MagID.eq(magId), BookmarkDao.Properties.Page.eq(pageNo)).list();

        return listWithData;
    }

    @Override
    public List<Bookmark> selectAll(final String magId) {
        // Sorted by page number ascending, so bookmarks on pages 10, 3 and 12 come back as 3, 10,
        // 12.
        List<Bookmark> listWithData = mBookmarkDAO.queryBuilder().where(BookmarkDao.Properties.MagID.eq(magId)).orderAsc(BookmarkDao.Properties.Page).list();

        return listWithData;
    }

    @Override
    public int update(final String magId, final int pageNo, final String name) {
        List<Bookmark> bookmarks = select(magId, pageNo);


        // Requires at least one bookmark at this page, since get(0) throws on an empty list. Only
        // the first match is reloaded by its key and renamed.
        Bookmark bookmark = mBookmarkDAO.load(bookmarks.get(0).getId());

        bookmark.setName(name);

        mBookmarkDAO.update(bookmark);

        // Returns 0 whatever the outcome.
        return 0;
    }

    @Override
    public int delete(final String magId, final int pageNo) {
        DeleteQuery<Bookmark> delete = mBookmarkDAO.queryBuilder().where(BookmarkDao.Properties.MagID.eq(magId), BookmarkDao.Properties.Page.eq(pageNo)).buildDelete();
        // Removes every bookmark at that page and always returns 0.
        delete.executeDeleteWithoutDetachingEntities();

        return 0;
    }
}
