/*
 * Queued user-ID request; it carries only its GET_USER_ID type.
 */
package com.zenratra.keosklib.payment.amazon;

public class UserIDPaymentRequest extends BasePaymentRequest {

    public UserIDPaymentRequest() {
        mRequestType = PaymentRequestType.GET_USER_ID;
    }

}
