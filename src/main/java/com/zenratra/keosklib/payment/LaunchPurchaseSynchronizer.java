package com.zenratra.keosklib.payment;

import android.content.Context;
import android.content.SharedPreferences;

public class LaunchPurchaseSynchronizer {

	private static final String PURCHASE_SYNCHRONIZER_SHARED_PREFERENCES = "PurchaseSynchronizerSharedPreferences";

	/** Shared preferences key for recording the last synchronization time in milliseconds from epoch. */
	private static final String LAST_SYNCRHONIZATION_TIMESTAMP_KEY = "LastSynchTimeStampKey";

	/** Defines the interval after which the products will be synchronized. */
	private static final int SYNCH_INTERVAL = 1*20*60*1000;

	/**
	 * Throttles launch-time synchronization. A missing timestamp reads as 0, so the first call
	 * always synchronizes.
	 */
	public static void synchronizePurchases (Context context) {
		SharedPreferences sp = context.getSharedPreferences(PURCHASE_SYNCHRONIZER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		long lastSynch = sp.getLong(LAST_SYNCRHONIZATION_TIMESTAMP_KEY, 0);
		long now = System.currentTimeMillis();
		// SYNCH_INTERVAL is 1*20*60*1000 = 1,200,000 ms, which is 20 minutes. The timestamp is
		// stored when the request is sent, not when it succeeds, so a failed sync still waits out
		// the interval. If the clock is set back, the difference is negative and syncing stops
		// until the clock passes the stored time.
		if (now-lastSynch > SYNCH_INTERVAL) {
			PaymentDispatcher.synchronizePurchases(context);
			sp.edit().putLong(LAST_SYNCRHONIZATION_TIMESTAMP_KEY, now).commit();
		}
	}
}
