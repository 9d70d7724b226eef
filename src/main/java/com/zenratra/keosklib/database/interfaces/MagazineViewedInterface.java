package com.zenratra.keosklib.database.interfaces;

import database.MagazineViewed;

import java.util.Date;
import java.util.List;

/**
 * Magazine viewed database interface
 * Public connection object to consume magazine viewed table from the 3D Publishing Platform
 */
public interface MagazineViewedInterface
{
    /**
     * Insert or (logically) update if id exists
     * @param issueId
     * @param timestamp when the issue was read
     * @param appUserId
     * @return id
     */
    long insert(String issueId, Date timestamp, long appUserId);

    /**
     * Select all for issueId
     * @param issueId
     * @return the MagazineViewed records of the issue
     */
    List<MagazineViewed> select(String issueId);

    /**
     * Select all
     * @return all MagazineViewed records
     */
    List<MagazineViewed> selectAll();

    /**
     * delete all
     */
    void deleteAll();

    /**
     * Update
     * @param issueId
     */
    int update(String issueId);

    /**
     * Delete
     */
    int delete(String table, String selection, String[] selectionArgs);
}
