/*
 * Stand-in for the Google Analytics Android SDK v2 e-commerce Item.
 */
package com.google.analytics.tracking.android;

public class Item
{
	private final String mSku;
	private final String mName;
	private final long mPriceInMicros;
	private final long mQuantity;
	private final String mProductCategory;

	private Item(final Builder builder)
	{
		mSku = builder.mSku;
		mName = builder.mName;
		mPriceInMicros = builder.mPriceInMicros;
		mQuantity = builder.mQuantity;
		mProductCategory = builder.mProductCategory;
	}

	@Override
	public String toString()
	{
		return mSku + "/" + mName + "/" + mPriceInMicros + "/" + mQuantity + "/" + mProductCategory;
	}

	public static class Builder
	{
		private final String mSku;
		private final String mName;
		private final long mPriceInMicros;
		private final long mQuantity;
		private String mProductCategory;

		public Builder(final String sku, final String name, final long priceInMicros, final long quantity)
		{
			mSku = sku;
			mName = name;
			mPriceInMicros = priceInMicros;
			mQuantity = quantity;
		}

		public Builder setProductCategory(final String productCategory)
		{
			mProductCategory = productCategory;
			return this;
		}

		public Item build()
		{
			return new Item(this);
		}
	}
}
