/*
 * Queued form of a product-information query; it keeps the caller's query list object itself, not
 * a copy, so runNextRequest can pass it back to getProductInformation.
 */
package com.zenratra.keosklib.payment.amazon;

import com.zenratra.keosklib.payment.AbstractPaymentService;

import java.util.ArrayList;

public class ProductInfoPaymentRequest extends BasePaymentRequest {
	
	private ArrayList<AbstractPaymentService.ProductInfoQuery> mProductInfos;
	
	public ProductInfoPaymentRequest(ArrayList<AbstractPaymentService.ProductInfoQuery> productInfos) {
		mRequestType = PaymentRequestType.GET_PRODUCT_INFO;
		mProductInfos = productInfos;
	}
	
	public ArrayList<AbstractPaymentService.ProductInfoQuery> getProductInfos() {
		return mProductInfos;
	}

}
