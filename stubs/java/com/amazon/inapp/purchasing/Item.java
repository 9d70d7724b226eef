/*
 * Stand-in for Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing), which no reachable
 * registry serves: a product of the store.
 */
package com.amazon.inapp.purchasing;

public final class Item
{
	public enum ItemType
	{
		CONSUMABLE, ENTITLED, SUBSCRIPTION
	}

	private final String mSku;
	private final ItemType mItemType;
	private final String mPrice;

	Item(final String sku, final ItemType itemType, final String price)
	{
		mSku = sku;
		mItemType = itemType;
		mPrice = price;
	}

	public String getSku()
	{
		return mSku;
	}

	public ItemType getItemType()
	{
		return mItemType;
	}

	public String getPrice()
	{
		return mPrice;
	}
}
