/*
 * Stand-in for Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing), which no reachable
 * registry serves: the observer that the SDK answers. The real SDK's observer is an interface that apps reach through BasePurchasingObserver(Context); the app extends PurchasingObserver with super(context).
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class PurchasingObserver
{
	final Context mContext;

	public PurchasingObserver(final Context context)
	{
		mContext = context.getApplicationContext();
	}

	public abstract void onSdkAvailable(boolean isSandboxMode);

	public abstract void onGetUserIdResponse(GetUserIdResponse getUserIdResponse);

	public abstract void onItemDataResponse(ItemDataResponse itemDataResponse);

	public abstract void onPurchaseResponse(PurchaseResponse purchaseResponse);

	public abstract void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse);
}
