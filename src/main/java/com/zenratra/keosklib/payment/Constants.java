package com.zenratra.keosklib.payment;

/**
 * Shared vocabulary between PaymentDispatcher, the payment services and PaymentBroadcastReceiver.
 * Each action and extra is matched only by its string value, so a changed value breaks delivery
 * silently, with no compile error.
 */
public class Constants {

	/**
	 * Request code value 3001. Keep it distinct from any other request code used by the same
	 * activity, so the purchase result can be told apart from other activity results.
	 */
	public static final int PURCHASE_INTENT_REQUEST_CODE = 3001;

	public static final String MAGAZINE_ID_NOT_FOUND = "MAGAZINE_ID_NOT_FOUND";

	/** Available payment providers. */
	public static enum PaymentProvider
	{
		/** Dummy implementation of AbstractPaymentService without functionality.*/
		NONE,
		/** For applications that are completely free and therefore never want to handle payment processing. */
		ALL_FREE,
		/** GooglePlay payment provider. */
		GOOGLE,
		/** Amazon payment provider. */
		AMAZON,
		/** Samsung payment provider. */
		SAMSUNG
	}

	/** Defines whether the purchase is for a single issue of a magazine or a subscription. */
	public static enum PurchaseType {
		/**
		 * PaymentDispatcher.startPurchase puts this enum into the intent as a Serializable extra,
		 * so the service side must read it back with getSerializableExtra.
		 */
		SINGLE_ISSUE,
		SUBSCRIPTION
	}

	/** Intent actions for calls to the payment service. */
	public static enum PaymentServiceActions
	{
		/** Action to start the retrieval of the user id in the payment system of the current user. */
		GET_PAYMENT_SYSTEM_USER_ID ("com.zenratra.payment.action.GET_PAYMENT_SYSTEM_USER_ID"),

		/** Action to retrieve information about all past payments of the current user in the payment system and save them in the local database. */
		SYNCHRONIZE_PURCHASES ("com.zenratra.payment.action.SYNCHRONIZE_PURCHASES"),
		/** Action to start the retrieval of information about a number of products. */
		GET_PRODUCT_INFO ("com.zenratra.payment.action.GET_PRODUCT_INFO"),
		/** Action to start a purchase of a product. */
		START_PURCHASE ("com.zenratra.payment.action.START_PURCHASE"),
		/** Action to handle the response of the payment system to a purchase intent. */
		HANDLE_PURCHASE_INTENT_RESULT ("com.zenratra.payment.action.HANDLE_PURCHASE_INTENT_RESULT"),
		/** Action to start restoring of all products purchased in the past. */
		START_RESTORE ("com.zenratra.payment.action.START_RESTORE"),
		/** Action to check whether billing is supported in the current environment. */
		CHECK_BILLING_SUPPORTED ("com.zenratra.payment.action.CHECK_BILLING_SUPPORTED");

		/**
		 * Exact string registered in intent filters and compared with intent actions. Two
		 * constants must never share a value, or one action would be taken for the other.
		 */
		private final String mAction;

		PaymentServiceActions(String action)
		{
			this.mAction = action;
		}

		public String getActionString()
		{
			return mAction;
		}
	}

	/** Extras passed along with payment service calls. */
	public static enum PaymentServiceExtras
	{
		/** The extra for the product intent. this extra is of String type and contains the product ID in the payment system. */
		PRODUCT_ID ("PRODUCT_ID"),

		/** The purchase type. This extra is of type PurchaseType. */
		PURCHASE_TYPE ("PURCHASE_TYPE"),

		/** The reference to the appropriate magazine in the local database. */
		MAGAZINE_ID ("MAGAZINE_ID"),

		/** The external id of the magazine. */
		EXTERNAL_MAGAZINE_ID ( "EXTERNAL_MAGAZINE_ID"),

		/** The title of the magazine. */
		MAGAZINE_TITLE ( "MAGAZINE_TITLE"),

		/** The owner id. */
		OWNER_ID ( "OWNER_ID"),

		/** The subscription id. */
		SUBSCRIPTION_ID ("SUBSCRIPTION_ID"),

		/** The extra for product info retrieval.
		 * This extra is of type ArrayList<AbstractPaymentService.ProductInfoQuery>.*/
		PRODUCT_INFO_QUERIES_ARRAYLIST ("PRODUCT_INFO_QUERIES_ARRAYLIST"),

		/** The request code as it was passed in the original request for the purchase intent. This extra is of type int. */
		PURCHASE_INTENT_RESULT_REQUEST_CODE ("PURCHASE_INTENT_RESULT_REQUEST_CODE"),

		/** The code that was returned by the activity, started with the purchase intent. This extra is of type int. */
		PURCHASE_INTENT_RESULT_CODE ("PURCHASE_INTENT_RESULT_CODE"),

		/** The data object that was returned by the activity, started with the purchase intent. This extra is of type Intent. */
		PURCHASE_INTENT_RESULT_DATA ("PURCHASE_INTENT_RESULT_DATA");

		/**
		 * Keys used in service-bound intents. PRODUCT_ID and MAGAZINE_ID have the same strings as
		 * the PurchaseFinishedExtras keys; that does no harm because they travel on different
		 * intents.
		 */
		private final String mExtra;

		PaymentServiceExtras(String extra)
		{
			this.mExtra = extra;
		}

		public String getExtraString()
		{
			return mExtra;
		}
	}

	/** Intent actions sent back as responses to payment service calls.*/
	public static enum PaymentResponseActions
	{
		/** Action sent as a response to Constants.PaymentServiceActions.SYNCHRONIZE_PURCHASES to signify that the work has started.
		 * Currently, no extras are sent along with this action. */
		SYNCHRONIZE_PURCHASES_STARTED ("com.zenratra.payment.response.SYNCHRONIZATION_STARTED"),
		/** Action sent as a response to Constants.PaymentServiceActions.SYNCHRONIZE_PURCHASES to signify that the work has finished.
		 * The result extra Constants.SynchronizePurchasesExtras.FAILED_WITH_ERROR_MESSAGE, if given, signifies that the synchronization has failed. */
		SYNCHRONIZE_PURCHASES_FINISHED ("com.zenratra.payment.response.SYNCHRONIZATION_FINISHED"),
		/** Action sent as a response to Constants.PaymentServiceActions.GET_PRODUCT_INFO to inform about product information that has been retrieved from the server of the payment system. */
		PRODUCT_INFOS_RETRIEVED ("com.zenratra.payment.response.PRODUCT_INFO"),

		/** Action sent as a response to Constants.PaymentServiceActions.START_PURCHASE to inform about a purchase intent that has been received from the server of the payment system.*/
		PURCHASE_INTENT_RECEIVED ("com.zenratra.payment.response.PURCHASE_INTENT_RECEIVED"),
		/** Action sent as a response to completion of a purchase, either successful, or cancelled by the user, or failed.*/
		PURCHASE_FINISHED ("com.zenratra.payment.response.PURCHASE_FINISHED"),

		/** Action sent as a response to Constants.PaymentServiceActions.START_RESTORE to signify that the process has started.
		 * Currently, no extras are sent along with this action. */
		RESTORE_STARTED ("com.zenratra.payment.response.RESTORE_STARTED"),
		/** Action sent as a response to Constants.PaymentServiceActions.START_RESTORE to signify that the process has finished.
		 * If this action was received with the extra Constants.RestoreFinishedExtras.FAILED_WITH_ERROR_MESSAGE, then the process has failed. */
		RESTORE_FINISHED ("com.zenratra.payment.response.RESTORE_FINISHED"),

		/** Action sent as a response to Constants.PaymentServiceActions.CHECK_BILLING_SUPPORTED.
		 * If this action was received with the extra Constants.BillingSupportedExtras.FAILED_WITH_ERROR_MESSAGE, then the process has failed. Otherwise it has succeeded. */
		BILLING_SUPPORTED_FINISHED ("com.zenratra.payment.response.BILLING_SUPPORTED_FINISHED"),

		/** Action sent as a response to Constants.PaymentServiceActions.GET_PAYMENT_SYSTEM_USER_ID.
		 * If this action is received with the extra Constants.PaymentSystemUserIDExtras.FAILED_WITH_ERROR_MESSAGE,
		 * then the retrieval of the user id in the payment system has failed. Otherwise it is considered successful. */
		PAYMENT_SYSTEM_USER_ID_RECEIVED ("com.zenratra.payment.response.PAYMENT_SYSTEM_USER_ID_RECEIVED");

		/**
		 * Matched only through getActionString, never by constant name.
		 * SYNCHRONIZE_PURCHASES_STARTED and SYNCHRONIZE_PURCHASES_FINISHED carry
		 * "SYNCHRONIZATION_" in their strings, so do not build these strings from the names.
		 */
		private final String mAction;

		PaymentResponseActions(String action)
		{
			this.mAction = action;
		}

		public String getActionString()
		{
			return mAction;
		}
	}

	/** Extras for PaymentResponseActions.PURCHASE_INTENT_RECEIVED. */
	public static enum PurchaseIntentReceivedExtras
	{
		/** The purchase intent. This extra is of type PendingIntent.*/
		PURCHASE_INTENT ("PURCHASE_INTENT"),
		/** The request code that must be used for the launching activity. This extra is of type int.*/
		REQUEST_CODE ("REQUEST_CODE");

		/**
		 * Missing extras come back from Bundle as defaults. An absent REQUEST_CODE reads as 0, and
		 * an absent PURCHASE_INTENT reads as null.
		 */
		private final String mExtra;

		PurchaseIntentReceivedExtras(String extra)
		{
			this.mExtra = extra;
		}

		public String getExtraString()
		{
			return mExtra;
		}
	}

	/** Extras for PaymentResponseActions.PRODUCT_INFOS_RETRIEVED. */
	public static enum ProductInfoExtras
	{
		/** Extra sent along with PaymentResponseActions.PRODUCT_INFOS_RETRIEVED and contains the result of the query.
		 * The extra is of type ArrayList<AbstractPaymentService.ProductInfoResult>. */
		PRODUCT_INFO_RESULTS_ARRAYLIST ("PRODUCT_INFO_RESULTS_ARRAYLIST"),

		/** HashSet<String> containing the products that could not be queried at the server. */
		INVALID_PRODUCTS_SET ("INVALID_PRODUCTS_SET"),
		/** String represents the error message if product information fetching fails */
		FAILED_WITH_ERROR_MESSAGE ("FAILED_WITH_ERROR_MESSAGE");

		/**
		 * Several enums use the same FAILED_WITH_ERROR_MESSAGE string. The receiver reads each one
		 * only on its own action, so the overlap is harmless.
		 */
		private final String mExtra;

		ProductInfoExtras(String extra)
		{
			this.mExtra = extra;
		}

		public String getExtraString()
		{
			return mExtra;
		}
	}

	/** Extras for PaymentResponseActions.PURCHASE_FINISHED. */
	public static enum PurchaseFinishedExtras
	{
		/** String of the product id of the product for which purchase was issued. This extra is only available if the purchase was successful. */
		PRODUCT_ID ("PRODUCT_ID"),

		/** String of the magazine id of the product for which purchase was issued. This extra is only available if the purchase was successful. */
		MAGAZINE_ID ("MAGAZINE_ID"),

		/** String represents the error message if a purchase fails. If absent, then the purchase was successful, or cancelled. */
		FAILED_WITH_ERROR_MESSAGE ("FAILED_WITH_ERROR_MESSAGE"),
		/** Boolean flag that signifies whether the purchase failed due to the user hitting a cancel button during the purchase process. */
		PURCHASE_CANCELLED ("PURCHASE_CANCELLED"),

		/** Boolean flag that signifies, that the product has been already bought by the user. */
		ALREADY_BOUGHT ("ALREADY_BOUGHT");

		/**
		 * PaymentBroadcastReceiver checks these in a fixed order: ALREADY_BOUGHT, then
		 * FAILED_WITH_ERROR_MESSAGE, then PURCHASE_CANCELLED. PRODUCT_ID and MAGAZINE_ID are read
		 * only when none of them is set.
		 */
		private final String mExtra;

		PurchaseFinishedExtras(String extra)
		{
			this.mExtra = extra;
		}

		public String getExtraString()
		{
			return mExtra;
		}
	}

	/** Extras for PaymentResponseActions.RESTORE_FINISHED. */
	public static enum RestoreFinishedExtras
	{
		/** String represents the error message if restore fails. If this extra is null the restoring took place successfully. */
		FAILED_WITH_ERROR_MESSAGE ("FAILED_WITH_ERROR_MESSAGE"),
		/** Boolean extra indicating whether at least one item was restored. */
		HAS_PURCHASES ("HAS_PURCHASES");

		/**
		 * HAS_PURCHASES is read with a default of false. A restore that sends no flag, or no
		 * bundle at all, counts as success with nothing restored.
		 */
		private final String mExtra;

		RestoreFinishedExtras(String extra)
		{
			this.mExtra = extra;
		}

		public String getExtraString()
		{
			return mExtra;
		}
	}

	/** Extras for PaymentResponseActions.BILLING_SUPPORTED_FINISHED. */
	public static enum BillingSupportedExtras
	{
		/** Boolean whether billing is supported or not. Valid only if FAILED_WITH_ERROR_MESSAGE is null. */
		SUPPORTED_BOOLEAN ("SUPPORTED_BOOLEAN"),

		/** String represents the error message if billing fetching fails. Only present if the retrieval has failed. */
		FAILED_WITH_ERROR_MESSAGE ("FAILED_WITH_ERROR_MESSAGE");

		/**
		 * SUPPORTED_BOOLEAN is read with a default of false. A success response without the flag
		 * is treated as billing not supported.
		 */
		private final String mExtra;

		BillingSupportedExtras(String extra)
		{
			this.mExtra = extra;
		}

		public String getExtraString()
		{
			return mExtra;
		}
	}

	/** Extras for PaymentResponseActions.SYNCHRONIZE_PURCHASES_FINISHED. */
	public static enum SynchronizePurchasesExtras
	{
		/** String represents the error message if the synchronization did not take place, or failed.
		 * Only present when not null. If this extra is null and the synchronization was started, then it completed successfully. */
		FAILED_WITH_ERROR_MESSAGE ("FAILED_WITH_ERROR_MESSAGE");

		/**
		 * The receiver accepts SYNCHRONIZE_PURCHASES_FINISHED with no bundle at all, and reports
		 * it as success.
		 */
		private final String mExtra;

		SynchronizePurchasesExtras(String extra)
		{
			this.mExtra = extra;
		}

		public String getExtraString()
		{
			return mExtra;
		}
	}

	/** Extras for PaymentResponseActions.PAYMENT_SYSTEM_USER_ID_RECEIVED. */
	public static enum PaymentSystemUserIDExtras
	{
		/** String extra representing the id of the user in the payment system. */
		PAYMENT_SYSTEM_USER_ID ("PAYMENT_SYSTEM_USER_ID"),

		/** String representing the error message if the user id could not be retrieved. */
		FAILED_WITH_ERROR_MESSAGE ("FAILED_WITH_ERROR_MESSAGE");

		/**
		 * PAYMENT_SYSTEM_USER_ID is read only when FAILED_WITH_ERROR_MESSAGE is absent. It may
		 * still be null on that success path.
		 */
		private final String mExtra;

		PaymentSystemUserIDExtras(String extra)
		{
			this.mExtra = extra;
		}

		public String getExtraString()
		{
			return mExtra;
		}
	}
}
