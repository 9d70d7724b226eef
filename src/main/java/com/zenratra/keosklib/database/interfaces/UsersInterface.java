package com.zenratra.keosklib.database.interfaces;

import database.User;

import java.util.List;

/**
 * User database interface
 * Public connection object to consume user table from the 3D Publishing Platform
 */
public interface UsersInterface
{
    /**
     * Select all
     * @return the users
     */
    List<User> selectAll();

    /**
     * Select
     * @param id
     * @param email
     * @param user
     * @param pass
     * @return User
     */
    User select(long id, String email, String user, String pass);

    /**
     * Insert or (logically) update if id exists
     * @param appUserId
     * @param email of the app user
     * @param username of the app user
     * @param password of the app user
     * @param language of app
     * @return appUserId
     */
    long insert(long appUserId, String email, String username, String password, String language);

    /**
     * Update
     * @param appUserId
     * @param email
     * @param username
     * @param password
     * @param language
     * @param device
     */
    void update(long appUserId, String email, String username, String password, String language, String device);

    /**
     * Update
     * @param user
     */
    void update(User user);

    /**
     * Delete
     */
    int delete(String table, String selection, String[] selectionArgs);

}
