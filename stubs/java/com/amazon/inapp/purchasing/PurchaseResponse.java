/*
 * Stand-in for Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing), which no reachable
 * registry serves: the answer to a purchase request.
 */
package com.amazon.inapp.purchasing;

public final class PurchaseResponse
{
	public enum PurchaseRequestStatus
	{
		SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED
	}

	private final String mRequestId;
	private final PurchaseRequestStatus mStatus;
	private final Receipt mReceipt;

	PurchaseResponse(final String requestId, final PurchaseRequestStatus status, final Receipt receipt)
	{
		mRequestId = requestId;
		mStatus = status;
		mReceipt = receipt;
	}

	public String getRequestId()
	{
		return mRequestId;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus()
	{
		return mStatus;
	}

	public Receipt getReceipt()
	{
		return mReceipt;
	}
}
