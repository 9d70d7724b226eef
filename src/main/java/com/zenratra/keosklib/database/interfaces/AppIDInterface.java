package com.zenratra.keosklib.database.interfaces;

import database.AppID;

import java.util.List;

/**
 * App id database interface
 * Public connection object to consume app id table from the 3D Publishing Platform
 */
public interface AppIDInterface
{

    /**
     * Insert in AppIDDAO table
     * @param userId
     * @param appId
     * @return
     */
    long insert(long userId, String appId);

    /**
     * Select one in AppIDDAO table
     * @param userId
     * @param appId
     * @return
     */
    List<AppID> select(long userId, String appId);

    /**
     * Delete in AppIDDAO table
     */
    void delete(long user_id, String app_id);

}
