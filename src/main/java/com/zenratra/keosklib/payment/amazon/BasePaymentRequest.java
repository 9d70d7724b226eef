/*
 * Base for queued Amazon payment requests; subclasses set mRequestType, which runNextRequest
 * switches on, and this constructor leaves it null.
 */
package com.zenratra.keosklib.payment.amazon;

public class BasePaymentRequest {

    public enum PaymentRequestType {
        GET_USER_ID,
        GET_PRODUCT_INFO,
        START_PURCHASE,
        RESTORE_PURCHASES
    }
	
	protected PaymentRequestType mRequestType;
	
	public BasePaymentRequest( ) {
		
	}
	
	public PaymentRequestType getRequestType() {
		return mRequestType;
	}
}
