/*
 * Stand-in for the Google Analytics Android SDK v2 e-commerce Transaction.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Transaction
{
	private final String mTransactionId;
	private final long mTotalCostInMicros;
	private String mAffiliation;
	private long mTotalTaxInMicros;
	private long mShippingCostInMicros;
	private final List<Item> mItems = new ArrayList<Item>();

	private Transaction(final Builder builder)
	{
		mTransactionId = builder.mTransactionId;
		mTotalCostInMicros = builder.mTotalCostInMicros;
		mAffiliation = builder.mAffiliation;
		mTotalTaxInMicros = builder.mTotalTaxInMicros;
		mShippingCostInMicros = builder.mShippingCostInMicros;
	}

	public void addItem(final Item item)
	{
		mItems.add(item);
	}

	@Override
	public String toString()
	{
		return mTransactionId + "/" + mTotalCostInMicros + "/" + mAffiliation + "/" + mTotalTaxInMicros + "/" + mShippingCostInMicros + mItems;
	}

	public static class Builder
	{
		private final String mTransactionId;
		private final long mTotalCostInMicros;
		private String mAffiliation;
		private long mTotalTaxInMicros;
		private long mShippingCostInMicros;

		public Builder(final String transactionId, final long totalCostInMicros)
		{
			mTransactionId = transactionId;
			mTotalCostInMicros = totalCostInMicros;
		}

		public Builder setAffiliation(final String affiliation)
		{
			mAffiliation = affiliation;
			return this;
		}

		public Builder setTotalTaxInMicros(final long totalTaxInMicros)
		{
			mTotalTaxInMicros = totalTaxInMicros;
			return this;
		}

		public Builder setShippingCostInMicros(final long shippingCostInMicros)
		{
			mShippingCostInMicros = shippingCostInMicros;
			return this;
		}

		public Transaction build()
		{
			return new Transaction(this);
		}
	}
}
