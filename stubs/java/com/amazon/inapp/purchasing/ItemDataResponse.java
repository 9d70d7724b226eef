/*
 * Stand-in for Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing), which no reachable
 * registry serves: the answer to an item data request.
 */
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

public final class ItemDataResponse
{
	public enum ItemDataRequestStatus
	{
		SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED
	}

	private final ItemDataRequestStatus mStatus;
	private final Map<String, Item> mItemData;
	private final Set<String> mUnavailableSkus;

	ItemDataResponse(final ItemDataRequestStatus status, final Map<String, Item> itemData, final Set<String> unavailableSkus)
	{
		mStatus = status;
		mItemData = itemData;
		mUnavailableSkus = unavailableSkus;
	}

	public ItemDataRequestStatus getItemDataRequestStatus()
	{
		return mStatus;
	}

	public Map<String, Item> getItemData()
	{
		return mItemData;
	}

	public Set<String> getUnavailableSkus()
	{
		return mUnavailableSkus;
	}
}
