package com.zenratra.keosklib.payment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zenratra.keosklib.payment.AbstractPaymentService.ProductInfoQuery;
import com.zenratra.keosklib.payment.Constants.PaymentServiceActions;
import com.zenratra.keosklib.payment.Constants.PaymentServiceExtras;
import com.zenratra.keosklib.payment.Constants.PurchaseType;
import com.zenratra.keosklib.payment.amazon.AmazonPaymentService;
import com.zenratra.keosklib.payment.google.GooglePaymentService;
import com.zenratra.keosklib.payment.samsung.SamsungPaymentService;
import com.zenratra.keosklib.util.AppConfig;

import java.util.ArrayList;

/**
 * Every command returns without effect when the provider is ALL_FREE. In that case no response
 * broadcast is ever sent, so callers must not wait for one.
 */
public class PaymentDispatcher {

	/** Returns whether payment-related functionality is available, i.e. the payment provider is not ALL_FREE. */
	public static final boolean hasPaymentProvider () {
		return AppConfig.getInstance().getPaymentProvider() != Constants.PaymentProvider.ALL_FREE;
	}

	// -------------------------- Receiver Handling --------------------------

	/** Registers the receiver for all payment response actions. */
	public static final void registerBroadcastReceiver (Context context, PaymentBroadcastReceiver paymentBroadcastReceiver) {
		// Registered through LocalBroadcastManager, so only broadcasts sent through the same
		// in-process manager arrive. This action list must stay in step with the branches in
		// PaymentBroadcastReceiver.onReceive.
		if (hasPaymentProvider()) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Constants.PaymentResponseActions.BILLING_SUPPORTED_FINISHED.getActionString());
			intentFilter.addAction(Constants.PaymentResponseActions.PRODUCT_INFOS_RETRIEVED.getActionString());
			intentFilter.addAction(Constants.PaymentResponseActions.PURCHASE_INTENT_RECEIVED.getActionString());
			intentFilter.addAction(Constants.PaymentResponseActions.PURCHASE_FINISHED.getActionString());
			intentFilter.addAction(Constants.PaymentResponseActions.RESTORE_STARTED.getActionString());
			intentFilter.addAction(Constants.PaymentResponseActions.RESTORE_FINISHED.getActionString());
			intentFilter.addAction(Constants.PaymentResponseActions.SYNCHRONIZE_PURCHASES_STARTED.getActionString());
			intentFilter.addAction(Constants.PaymentResponseActions.SYNCHRONIZE_PURCHASES_FINISHED.getActionString());
			intentFilter.addAction(Constants.PaymentResponseActions.PAYMENT_SYSTEM_USER_ID_RECEIVED.getActionString());
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
			localBroadcastManager.registerReceiver(paymentBroadcastReceiver, intentFilter);				
		}
	}

	/** Unregisters a receiver registered with registerBroadcastReceiver. */
	public static final void unregisterBroadcastReceiver (Context context, PaymentBroadcastReceiver paymentBroadcastReceiver) {
		// Same guard as registerBroadcastReceiver, so registration and unregistration stay paired.
		// Under ALL_FREE neither call touches LocalBroadcastManager.
		if (hasPaymentProvider()) {
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
			localBroadcastManager.unregisterReceiver(paymentBroadcastReceiver);			
		}
	}

	/** This method starts an Intent Service for retrieving the user ID for the current user in the payment system.
	 * Sends back a PaymentResponseActions.PAYMENT_SYSTEM_USER_ID_RECEIVED intent on completion or failure. */
	public static final void getPaymentSystemUserID(Context context) {
		if (hasPaymentProvider()) {
			Intent paymentSystemUserIDIntent = new Intent (PaymentServiceActions.GET_PAYMENT_SYSTEM_USER_ID.getActionString());
			// The explicit class sends the command to the configured provider's service.
			// getPaymentServiceClass must return a class for every provider other than ALL_FREE.
			paymentSystemUserIDIntent.setClass(context, getPaymentServiceClass());
			context.startService(paymentSystemUserIDIntent);
		}
	}

	/** This method starts an Intent Service for retrieving all past purchase information from the server of the payment system.
	 * Sends back a PaymentResponseActions.SYNCHRONIZE_PURCHASES_STARTED intent if the synchronization work has started
	 * and a PaymentResponseActions.SYNCHRONIZE_PURCHASES_FINISHED intent when it has successfully finished, or
	 * did not start due to errors (with SynchronizePurchasesExtras.FAILED_WITH_ERROR_MESSAGE). */
	public static final void synchronizePurchases(Context context) {
		if (hasPaymentProvider()) {
			Intent synchronizePurchasesIntent = new Intent (Constants.PaymentServiceActions.SYNCHRONIZE_PURCHASES.getActionString());
			synchronizePurchasesIntent.setClass(context, getPaymentServiceClass());
			context.startService(synchronizePurchasesIntent);
		}
	}

	/** Intent Service command for checking whether billing is supported in the current environment.
	 * Sends back a PaymentResponseActions.BILLING_SUPPORTED_FINISHED intent on completion or failure. */
	public static final void checkBillingSupported(Context context) {
		if (hasPaymentProvider()) {
			Intent billingSupportedIntent = new Intent (PaymentServiceActions.CHECK_BILLING_SUPPORTED.getActionString());
			billingSupportedIntent.setClass(context, getPaymentServiceClass());
			context.startService(billingSupportedIntent);
		}
	}

	/** Intent Service command for obtaining information on products. */
	public static final void getProductInformation(Context context, ArrayList<ProductInfoQuery> productInfoQueries) {
		if (hasPaymentProvider()) {
			Intent productInfoIntent = new Intent (PaymentServiceActions.GET_PRODUCT_INFO.getActionString());
			productInfoIntent.setClass(context, getPaymentServiceClass());
			// ArrayList resolves to the Serializable overload of putExtra, so every
			// ProductInfoQuery must be serializable for the intent to be delivered.
			productInfoIntent.putExtra (Constants.PaymentServiceExtras.PRODUCT_INFO_QUERIES_ARRAYLIST.getExtraString(), productInfoQueries);
			context.startService(productInfoIntent);
		}
	}

	/** Method for handling the result of the activity, which has been launched with the purchase intent. The result
	 * is forwarded to the intent service, which sends back a PaymentResponseActions.PURCHASE_FINISHED intent. */
	public static final void handlePurchaseIntentResult (Context context, int requestCode, int resultCode, Intent data) {
		if (hasPaymentProvider()) {
			Intent handlePurchaseIntentIntent = new Intent (PaymentServiceActions.HANDLE_PURCHASE_INTENT_RESULT.getActionString());
			handlePurchaseIntentIntent.setClass(context, getPaymentServiceClass());
			handlePurchaseIntentIntent.putExtra(PaymentServiceExtras.PURCHASE_INTENT_RESULT_REQUEST_CODE.getExtraString(), requestCode);
			handlePurchaseIntentIntent.putExtra(PaymentServiceExtras.PURCHASE_INTENT_RESULT_CODE.getExtraString(), resultCode);
			// data may be null when the purchase activity returns no result intent; it is
			// forwarded unchanged.
			handlePurchaseIntentIntent.putExtra(PaymentServiceExtras.PURCHASE_INTENT_RESULT_DATA.getExtraString(), data);
			context.startService(handlePurchaseIntentIntent);
		}
	}

	/** Intent Service command for starting a purchase. The intent service sends back the purchase intent with a
	 * PaymentResponseActions.PURCHASE_INTENT_RECEIVED intent. The activity must launch the purchase process with this intent and
	 * forward the result of the purchase activity to the intent service, via 'handlePurchaseIntentResult'. */
	public static final void startPurchase (Context context, String magazineID, String externalMagazineID, String productID, String magTitle, int subscriptionId, int ownerId, PurchaseType purchaseType) {
		if (hasPaymentProvider()) {
			Intent productPurchaseIntent = new Intent (PaymentServiceActions.START_PURCHASE.getActionString());
			productPurchaseIntent.setClass(context, getPaymentServiceClass());
			productPurchaseIntent.putExtra(PaymentServiceExtras.MAGAZINE_ID.getExtraString(), magazineID);
			productPurchaseIntent.putExtra(PaymentServiceExtras.EXTERNAL_MAGAZINE_ID.getExtraString(), externalMagazineID);
			productPurchaseIntent.putExtra(PaymentServiceExtras.PRODUCT_ID.getExtraString(), productID);
			productPurchaseIntent.putExtra(PaymentServiceExtras.MAGAZINE_TITLE.getExtraString(), magTitle);
			// The two ints are sent as strings, for example 42 becomes "42". The service must read
			// them with getStringExtra, not getIntExtra.
			productPurchaseIntent.putExtra(PaymentServiceExtras.SUBSCRIPTION_ID.getExtraString(), String.valueOf(subscriptionId));
			productPurchaseIntent.putExtra(PaymentServiceExtras.OWNER_ID.getExtraString(), String.valueOf(ownerId));
			productPurchaseIntent.putExtra(PaymentServiceExtras.PURCHASE_TYPE.getExtraString(), purchaseType);
			context.startService(productPurchaseIntent);
		}
	}

	/** Intent Service command for restoring user purchases.
	 * Sends back a PaymentResponseActions.RESTORE_FINISHED intent on completion or failure. */
	public static final void restorePurchases (Context context) {
		if (hasPaymentProvider()) {
			Intent restorePurchasesIntent = new Intent (PaymentServiceActions.START_RESTORE.getActionString());
			restorePurchasesIntent.setClass(context, getPaymentServiceClass());
			context.startService(restorePurchasesIntent);
		}
	}

	// -------------------------- Private --------------------------

	private static final Class<?> getPaymentServiceClass() {
		Class<?> clazz = null;
		// ALL_FREE has no case and yields null. Public callers check hasPaymentProvider before
		// getting here, but any newly added provider needs its own case, or setClass receives
		// null.
		switch (AppConfig.getInstance().getPaymentProvider()) {
			case AMAZON:
				clazz = AmazonPaymentService.class;
				break;
			case GOOGLE:
				clazz = GooglePaymentService.class;
				break;
			case SAMSUNG:
				clazz = SamsungPaymentService.class;
				break;
			case NONE:
				clazz = DummyPaymentService.class;
				break;
		}
		return clazz;
	}
}
