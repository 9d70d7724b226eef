/*
 * Queued restore request; it carries only its RESTORE_PURCHASES type.
 */
package com.zenratra.keosklib.payment.amazon;

public class RestorePaymentRequest extends BasePaymentRequest {
	
	public RestorePaymentRequest() {
		mRequestType = PaymentRequestType.RESTORE_PURCHASES;
	}

}
