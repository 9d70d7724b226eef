/*
 * Sends a PUT that activates a promo code for one magazine and maps the reply status to a
 * PromoCodeResponseListener callback. The superclass handles 403 replies through reauthentication,
 * so they never reach that mapping.
 */
package com.zenratra.keosklib.serverapi.promo;

import android.content.Context;

import com.zenratra.keosklib.misc.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PromoCodeActivationApiCall extends AbstractGenericPromoCodeApiCall<Void> {

	public static final int SUCCES = 204;

	/**
	 * Nonstandard statuses, each with its own callback; 462 shares its callback with every
	 * unlisted status.
	 */
	private static final int TRY_AGAIN_LATER = 462;

	private static final int CODE_INVALID_FOR_MAGAZINE = 463;

	private static final int MAX_ACTIVATIONS_REACHED = 464;
	
	private PromoCodeResponseListener mPromoCodeResponseListener;

	public PromoCodeActivationApiCall(Context pContext, String externalMagId, String promoCode, String optionalPromoCodeParameter) {
		super(pContext);
		String encPromoCode=null;
		try {
			// Encoding keeps the code a single path segment: "A B/1" becomes "A+B%2F1".
			encPromoCode = URLEncoder.encode(promoCode, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		setUrlString(Util.getServerUrlBase()+"/clientapi/v1/promotion/codes/"+encPromoCode+"/magazines/"+externalMagId	);
		setRequestMethod("PUT");
		
		if(optionalPromoCodeParameter!=null){
			// code_param is only added when the caller supplies one.
			getPutParameters().put("code_param", optionalPromoCodeParameter);
		}

		
	}
	
	
	@Override
	protected boolean shouldDownloadData() {

		return true;
	}
	
	public void setPromoCodeResponseListener(PromoCodeResponseListener promoCodeResponseListener){
		this.mPromoCodeResponseListener=promoCodeResponseListener;
	}

	@Override
	protected void onPromoCodeApiCallResponseReceived(String response, int statusCode) {
		// The error text is parsed before branching so each failure callback gets the server's
		// message; an unlisted status such as 500 is treated like 462.
		String error = Util.parseErrorJson(response);
		if(statusCode==SUCCES){
			mPromoCodeResponseListener.onSuccess();
		}else if(statusCode==CODE_INVALID_FOR_MAGAZINE){
			mPromoCodeResponseListener.onCodeInvalidForMagazine(error);
		}else if(statusCode==MAX_ACTIVATIONS_REACHED){
			mPromoCodeResponseListener.onMaxReadersReached(error);
		}else if(statusCode==TRY_AGAIN_LATER){
			//retry later
			mPromoCodeResponseListener.onTryAgainLater(error);
		}else{
			//retry later
			mPromoCodeResponseListener.onTryAgainLater(error);
			
			
		}
		
		
	}

}
