/*
 * Outcome callbacks for a promo code activation; each failure method receives the error text
 * parsed from the server response.
 */
package com.zenratra.keosklib.serverapi.promo;

import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;

public interface PromoCodeResponseListener extends AbstractGenericAPICall.GenericApiCallListener<Void> {
	/**
	 * Called if succesful
	 */
	public void onSuccess();
	
	public void onCodeInvalidForMagazine(String error);
	
	public void onTryAgainLater(String error);
	
	public void onMaxReadersReached(String error);
}
