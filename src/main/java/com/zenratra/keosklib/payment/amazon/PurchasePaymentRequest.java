/*
 * Queued purchase tagged START_PURCHASE, holding the product ID and purchase type that
 * runNextRequest later passes back to startPurchase.
 */
package com.zenratra.keosklib.payment.amazon;

import com.zenratra.keosklib.payment.Constants;

public class PurchasePaymentRequest extends BasePaymentRequest {
	
	private String mProductID;
	private Constants.PurchaseType mType; 

    public PurchasePaymentRequest(String productID, Constants.PurchaseType type) {
		mRequestType = PaymentRequestType.START_PURCHASE;
		mProductID = productID;
		mType = type;
	}

	public String getProductID() {
		return mProductID;
	}

    public Constants.PurchaseType getType() {
        return mType;
    }

}
