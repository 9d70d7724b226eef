/*
 * Stand-in for Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing), which no reachable
 * registry serves: the answer to a user id request.
 */
package com.amazon.inapp.purchasing;

public final class GetUserIdResponse
{
	public enum GetUserIdRequestStatus
	{
		SUCCESSFUL, FAILED
	}

	private final GetUserIdRequestStatus mStatus;
	private final String mUserId;

	GetUserIdResponse(final GetUserIdRequestStatus status, final String userId)
	{
		mStatus = status;
		mUserId = userId;
	}

	public GetUserIdRequestStatus getUserIdRequestStatus()
	{
		return mStatus;
	}

	public String getUserId()
	{
		return mUserId;
	}
}
