/*
 * Stand-in for Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing), which no reachable
 * registry serves: the purchasing manager. It answers the registered observer on the main thread,
 * as the SDK does, and sells the products of StoreCatalog (a subscription's term under the SKU
 * <subscription>_period). It answers unpaid: a purchase fails and the user owns nothing. Only a
 * test may make it answer paid (setAnswersPaid). The user id is one of its own, kept in the app's
 * preferences.
 */
package com.amazon.inapp.purchasing;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import standin.StoreCatalog;

public final class PurchasingManager
{
	private static final String SUBSCRIPTION_TERM_SUFFIX = "_period";

	private static PurchasingObserver sObserver;
	private static boolean sAnswersPaid;
	private static final Set<Receipt> sOwned = new HashSet<Receipt>();

	private PurchasingManager()
	{
	}

	/** For tests only: whether purchases are paid; false also forgets what was bought. */
	public static synchronized void setAnswersPaid(final boolean paid)
	{
		sAnswersPaid = paid;
		if (!paid)
		{
			sOwned.clear();
		}
	}

	public static void registerObserver(final PurchasingObserver observer)
	{
		sObserver = observer;
		answer(() -> observer.onSdkAvailable(true));
	}

	public static String initiateGetUserIdRequest()
	{
		final SharedPreferences preferences = sObserver.mContext.getSharedPreferences("AmazonInAppPurchasingStandIn", 0);
		if (!preferences.contains("userId"))
		{
			preferences.edit().putString("userId", "amzn1.account." + UUID.randomUUID()).commit();
		}
		final GetUserIdResponse response = new GetUserIdResponse(GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, preferences.getString("userId", null));
		answer(() -> sObserver.onGetUserIdResponse(response));
		return UUID.randomUUID().toString();
	}

	public static String initiateItemDataRequest(final Set<String> skus)
	{
		final Map<String, Item> items = new HashMap<String, Item>();
		final HashSet<String> unavailable = new HashSet<String>();
		for (final String sku : skus)
		{
			final String subscription = sku.endsWith(SUBSCRIPTION_TERM_SUFFIX) ? sku.substring(0, sku.length() - SUBSCRIPTION_TERM_SUFFIX.length()) : null;
			if (subscription != null && StoreCatalog.isSubscription(subscription))
			{
				items.put(sku, new Item(sku, Item.ItemType.SUBSCRIPTION, StoreCatalog.price(subscription)));
			}
			else if (StoreCatalog.price(sku) != null && !StoreCatalog.isSubscription(sku))
			{
				items.put(sku, new Item(sku, Item.ItemType.ENTITLED, StoreCatalog.price(sku)));
			}
			else
			{
				unavailable.add(sku);
			}
		}
		final ItemDataResponse response = new ItemDataResponse(unavailable.isEmpty() ? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
				: ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS, items, unavailable);
		answer(() -> sObserver.onItemDataResponse(response));
		return UUID.randomUUID().toString();
	}

	public static synchronized String initiatePurchaseRequest(final String sku)
	{
		final String requestId = UUID.randomUUID().toString();
		final PurchaseResponse response;
		if (StoreCatalog.price(sku) == null)
		{
			response = new PurchaseResponse(requestId, PurchaseResponse.PurchaseRequestStatus.INVALID_SKU, null);
		}
		else if (sAnswersPaid)
		{
			final Receipt receipt = new Receipt(sku, UUID.randomUUID().toString());
			sOwned.add(receipt);
			response = new PurchaseResponse(requestId, PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, receipt);
		}
		else
		{
			response = new PurchaseResponse(requestId, PurchaseResponse.PurchaseRequestStatus.FAILED, null);
		}
		answer(() -> sObserver.onPurchaseResponse(response));
		return requestId;
	}

	public static synchronized String initiatePurchaseUpdatesRequest(final Offset offset)
	{
		final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
				new HashSet<Receipt>(sOwned), Offset.fromString(String.valueOf(sOwned.size())));
		answer(() -> sObserver.onPurchaseUpdatesResponse(response));
		return UUID.randomUUID().toString();
	}

	private static void answer(final Runnable callback)
	{
		new Handler(Looper.getMainLooper()).post(callback);
	}
}
