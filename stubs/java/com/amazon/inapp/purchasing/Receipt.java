/*
 * Stand-in for Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing), which no reachable
 * registry serves: the receipt of a purchase.
 */
package com.amazon.inapp.purchasing;

public final class Receipt
{
	private final String mSku;
	private final String mPurchaseToken;

	Receipt(final String sku, final String purchaseToken)
	{
		mSku = sku;
		mPurchaseToken = purchaseToken;
	}

	public String getSku()
	{
		return mSku;
	}

	public String getPurchaseToken()
	{
		return mPurchaseToken;
	}
}
