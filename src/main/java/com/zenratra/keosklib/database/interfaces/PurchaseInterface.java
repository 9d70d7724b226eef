package com.zenratra.keosklib.database.interfaces;

import database.Purchase;

import java.util.List;

/**
 * Purchase database interface
 * Public connection object to consume purchase table from the 3D Publishing Platform
 */
public interface PurchaseInterface
{
    /**
     * Select the purchases that have not been registered yet
     * @return the purchases
     */
    List<Purchase> selectUnregisteredPurchases();

    /**
     * Select all
     * @return
     */
    List<Purchase> selectAll(long userId);

    /**
     * Select
     * @param userId
     * @param productId
     * @return
     */
    Purchase select(long userId, String productId);

    /**
     * Update
     * @param purchase
     */
    void update(Purchase purchase);

    /**
     * Insert
     * @param productId
     * @param price
     * @param quantity
     * @param hasPurchaseBeenSynced
     * @param currency
     * @param orderId
     * @param timestamp
     * @param token
     * @return
     */
    long insert(String productId, double price, int quantity, boolean hasPurchaseBeenSynced, String currency,
                String orderId, long timestamp, String token);

    /**
     * Delete
     * @param purchaseId
     * @param deleteAll
     */
    void delete(long purchaseId, boolean deleteAll);

}
