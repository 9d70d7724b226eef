/*
 * Stand-in for Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing), which no reachable
 * registry serves: the answer to a purchase updates request.
 */
package com.amazon.inapp.purchasing;

import java.util.Set;

public final class PurchaseUpdatesResponse
{
	public enum PurchaseUpdatesRequestStatus
	{
		SUCCESSFUL, FAILED
	}

	private final PurchaseUpdatesRequestStatus mStatus;
	private final Set<Receipt> mReceipts;
	private final Offset mOffset;

	PurchaseUpdatesResponse(final PurchaseUpdatesRequestStatus status, final Set<Receipt> receipts, final Offset offset)
	{
		mStatus = status;
		mReceipts = receipts;
		mOffset = offset;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus()
	{
		return mStatus;
	}

	public Set<Receipt> getReceipts()
	{
		return mReceipts;
	}

	public boolean isMore()
	{
		return false;
	}

	public Offset getOffset()
	{
		return mOffset;
	}
}
