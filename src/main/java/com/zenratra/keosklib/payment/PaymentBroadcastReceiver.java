package com.zenratra.keosklib.payment;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenratra.keosklib.payment.AbstractPaymentService.ProductInfoResult;
import com.zenratra.keosklib.payment.Constants.BillingSupportedExtras;
import com.zenratra.keosklib.payment.Constants.PaymentSystemUserIDExtras;
import com.zenratra.keosklib.payment.Constants.ProductInfoExtras;
import com.zenratra.keosklib.payment.Constants.PurchaseFinishedExtras;
import com.zenratra.keosklib.payment.Constants.PurchaseIntentReceivedExtras;
import com.zenratra.keosklib.payment.Constants.RestoreFinishedExtras;
import com.zenratra.keosklib.payment.Constants.SynchronizePurchasesExtras;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Turns response broadcasts into hook calls; subclasses override only the hooks they need. Each
 * action handled here must also be added to the filter in
 * PaymentDispatcher.registerBroadcastReceiver.
 */
public class PaymentBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing bundle counts as failure. When an error message is present it wins, and any
		// user id is ignored.
		if (Constants.PaymentResponseActions.PAYMENT_SYSTEM_USER_ID_RECEIVED.getActionString().equals(intent.getAction())) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String error = bundle.getString(PaymentSystemUserIDExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString());
				if (error != null) {
					onPaymentSystemUserIDRetrievalFailed(error);
				} else {
					String paymentSystemUserID = bundle.getString(PaymentSystemUserIDExtras.PAYMENT_SYSTEM_USER_ID.getExtraString());
					// This can be null if the service left out the id extra. It is still reported
					// as finished.
					onPaymentSystemUserIDRetrievalFinished(paymentSystemUserID);
				}				
			} else {
				onPaymentSystemUserIDRetrievalFailed("Intent extras bundle is missing.");
			}
		} else if (Constants.PaymentResponseActions.SYNCHRONIZE_PURCHASES_STARTED.getActionString().equals(intent.getAction())) {
			onPurchaseSynchronizationStarted();
		} else if (Constants.PaymentResponseActions.SYNCHRONIZE_PURCHASES_FINISHED.getActionString().equals(intent.getAction())) {
			// Unlike the other actions, a missing bundle here means success, because no error
			// message can be found.
			Bundle bundle = intent.getExtras();
			String error = null;
			if (bundle != null) {
				error = bundle.getString(SynchronizePurchasesExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString());
			}
			if (error != null) {
				onPurchaseSynchronizationFailed(error);
			} else {
				onPurchaseSynchronizationFinished();
			}			
		} else if (Constants.PaymentResponseActions.BILLING_SUPPORTED_FINISHED.getActionString().equals(intent.getAction())) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String error = bundle.getString(BillingSupportedExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString());
				if (error != null) {
					onBillingSupportedFailed(error);
				} else {
					boolean billingSupported = bundle.getBoolean(BillingSupportedExtras.SUPPORTED_BOOLEAN.getExtraString(), false);
					onBillingSupportedFinished(billingSupported);
				}
			} else {
				onBillingSupportedFailed("Intent extras bundle is missing.");
			}
		} else if (Constants.PaymentResponseActions.PRODUCT_INFOS_RETRIEVED.getActionString().equals(intent.getAction())) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String error = bundle.getString(ProductInfoExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString());
				if (error != null) {
					onProductInfosRetrievalFailed(error);
				} else {
					// These are unchecked casts of Serializable extras. Either value is null when
					// its extra is absent, so overriding hooks must handle null lists.
					ArrayList<ProductInfoResult> constProducts = (ArrayList<ProductInfoResult>) bundle.getSerializable(ProductInfoExtras.PRODUCT_INFO_RESULTS_ARRAYLIST.getExtraString());
					HashSet<String> invalidProducts = (HashSet<String>) bundle.getSerializable(ProductInfoExtras.INVALID_PRODUCTS_SET.getExtraString());
					onProductInfosRetrievalFinished(constProducts, invalidProducts);
				}
			} else {
				onProductInfosRetrievalFailed("Intent extras bundle is missing.");
			}
		} else if (Constants.PaymentResponseActions.PURCHASE_INTENT_RECEIVED.getActionString().equals(intent.getAction())) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// A missing bundle is dropped here without any callback. purchaseIntent may be
				// null, and requestCode falls back to 0.
				PendingIntent purchaseIntent = (PendingIntent) bundle.getParcelable(PurchaseIntentReceivedExtras.PURCHASE_INTENT.getExtraString());
				int requestCode = bundle.getInt(PurchaseIntentReceivedExtras.REQUEST_CODE.getExtraString());
				onPurchaseIntentReceived(purchaseIntent, requestCode);
			}
		} else if (Constants.PaymentResponseActions.PURCHASE_FINISHED.getActionString().equals(intent.getAction())) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String errorMessage = bundle.getString(PurchaseFinishedExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString());
				boolean cancelled = bundle.getBoolean(PurchaseFinishedExtras.PURCHASE_CANCELLED.getExtraString(), false);
				boolean alreadyBought = bundle.getBoolean(PurchaseFinishedExtras.ALREADY_BOUGHT.getExtraString(), false);

				// The order of these checks decides the outcome. A bundle with both ALREADY_BOUGHT
				// and an error message is reported as already bought, with a null message.
				if (alreadyBought) {
					onPurchaseFailed(false, true, null);
				} else if (errorMessage != null) {
					onPurchaseFailed(false, false, errorMessage);
				} else if (cancelled) {
					onPurchaseFailed(true, false, null);
				} else {
					// Either ID may be null, since success is assumed only because no failure flag
					// was found.
					String productID = bundle.getString(PurchaseFinishedExtras.PRODUCT_ID.getExtraString());
					String magazineID = bundle.getString(PurchaseFinishedExtras.MAGAZINE_ID.getExtraString());
					onPurchaseFinished(magazineID, productID);
				}
			} else {
				onPurchaseFailed(false, false, "Intent extras bundle is missing.");
			}
		} else if (Constants.PaymentResponseActions.RESTORE_STARTED.getActionString().equals(intent.getAction())) {
			onRestoreStarted();
		} else if (Constants.PaymentResponseActions.RESTORE_FINISHED.getActionString().equals(intent.getAction())) {
			Bundle bundle = intent.getExtras();
			String error = null;
			if (bundle != null) {
				error = bundle.getString(RestoreFinishedExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString());
			}
			if (error != null) {
				onRestoreFailed(error);
			} else {
				// The bundle may be null on this branch, because a null bundle also leaves error
				// null. The null check avoids a NullPointerException and reports no purchases.
				boolean hasPurchases = bundle != null && bundle.getBoolean(RestoreFinishedExtras.HAS_PURCHASES.getExtraString());
				onRestoreFinished(hasPurchases);
			}
		}
	}

	/** Called when PaymentServiceActions.CHECK_BILLING_SUPPORTED has finished successfully. */
	protected void onBillingSupportedFinished(boolean billingSupported) {
		// does nothing by default
	}

	/** Called when PaymentServiceActions.CHECK_BILLING_SUPPORTED has finished with errors. */
	protected void onBillingSupportedFailed(String errorMessage) {
		// does nothing by default
	}

	/** Called when product information has been retrieved successfully. */
	protected void onProductInfosRetrievalFinished(ArrayList<AbstractPaymentService.ProductInfoResult> constProducts,
										HashSet<String> invalidProducts) {
		// does nothing by default
	}

	/** Called when the retrieval of product information has failed. */
	protected void onProductInfosRetrievalFailed(String errorMessage) {
		// does nothing by default
	}

	/** Called when a purchase intent has been received. */
	protected void onPurchaseIntentReceived(PendingIntent purchaseIntent,
											int requestCode) {
		// does nothing by default
	}

	/** Called when a purchase has finished successfully. */
	protected void onPurchaseFinished(String magazineID, String productID) {
		// does nothing by default
	}

	/** Called when PaymentServiceActions.START_PURCHASE has failed. */
	protected void onPurchaseFailed(boolean cancelled, boolean alreadyBought, String errorMessage) {
		// does nothing by default
	}

	/** Called when PaymentServiceActions.START_RESTORE has started. */
	protected void onRestoreStarted() {
		// does nothing by default
	}

	/** Called when PaymentServiceActions.START_RESTORE has finished successfully. */
	protected void onRestoreFinished(boolean hasPurchases) {
		// does nothing by default
	}

	/** Called when PaymentServiceActions.START_RESTORE has failed. */
	protected void onRestoreFailed(String errorMessage) {
		// does nothing by default
	}

	/** Called when purchase synchronization has started. */
	protected void onPurchaseSynchronizationStarted() {
		//does nothing by default
	}

	/** Called when purchase synchronization has successfully finished. */
	protected void onPurchaseSynchronizationFinished() {
		//does nothing by default
	}

	/** Called when purchase synchronization has failed. */
	protected void onPurchaseSynchronizationFailed(String errorMessage) {
		//does nothing by default
	}

	/** Called when the user id in the payment system has been retrieved successfully.
	 * @param paymentSystemUserID is the id of the user in the payment system associated with this device. */
	protected void onPaymentSystemUserIDRetrievalFinished(String paymentSystemUserID) {
		//does nothing by default
	}

	/** Called when PaymentSystemUserIDExtras.FAILED_WITH_ERROR_MESSAGE is received.
	 * @param errorMessage is a message describing the event that has caused the error. */
	protected void onPaymentSystemUserIDRetrievalFailed(String errorMessage) {
		//does nothing by default
	}
}
