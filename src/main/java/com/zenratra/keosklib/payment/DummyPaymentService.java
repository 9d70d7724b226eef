package com.zenratra.keosklib.payment;

import android.content.Intent;

import java.util.ArrayList;

/**
 * Implementation of PaymentService without any functionality.
 *
 */
public class DummyPaymentService extends AbstractPaymentService {

	@Override
	protected void onCreateHook() {
		// Nothing to do.
	}

	@Override
	protected void onDestroyHook() {
		// Nothing to do.
	}

	/**
	 * Purchase, product info and restore calls send no response here. Receivers waiting for
	 * PURCHASE_FINISHED or RESTORE_FINISHED never hear back.
	 */
	@Override
	protected void getProductInformation(
			ArrayList<ProductInfoQuery> productInfoQueries) {
		// Nothing to do.
	}

	@Override
	protected void startPurchase(String productID, Constants.PurchaseType purchaseType) {
		// Nothing to do.
	}

	@Override
	protected void handlePurchasIntentResult(int requestCode, int resultCode,
			Intent data) {
		// Nothing to do.
	}

	@Override
	protected void restorePurchases() {
		// Nothing to do.
	}

	/**
	 * Billing always counts as supported with SUCCESS. The answer is posted to the service thread,
	 * not given inside this call.
	 */
	@Override
	protected void checkBillingSupported() {
		getServiceThreadHandler().post(new Runnable() {
			
			@Override
			public void run() {
				onBillingSupportedFinished(true, ResponseStatus.SUCCESS, null);				
			}
		});		
	}

	/**
	 * This always fails with a null user id, so receivers only ever see
	 * onPaymentSystemUserIDRetrievalFailed.
	 */
	@Override
	protected void getPaymentUserID() {
		getServiceThreadHandler().post(new Runnable() {
			
			@Override
			public void run() {
				onPaymentSystemUserIDReceived(null, ResponseStatus.FAILED, "Google user id cannot be read."); 				
			}
		});
	}

}
