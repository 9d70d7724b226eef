/*
 * Stand-in for the Play Store side of Google Play In-app Billing v3, which cannot be had here: the
 * billing service that the intent com.android.vending.billing.InAppBillingService.BIND reaches
 * (Robolectric binds nothing by itself: a test binds it with
 * ShadowApplication.setComponentNameAndServiceForBindServiceForIntent) and the purchase screen
 * that the buy intent opens. It sells the products of StoreCatalog and answers unpaid: the
 * purchase screen closes without payment and nothing is owned. Only a test may make it answer
 * paid (setAnswersPaid).
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import standin.StoreCatalog;

public class PlayBillingStandIn extends IInAppBillingService.Stub
{
	private static final int RESPONSE_OK = 0;
	private static final int RESPONSE_USER_CANCELED = 1;
	private static final int RESPONSE_BILLING_UNAVAILABLE = 3;
	private static final int RESPONSE_ITEM_UNAVAILABLE = 4;
	private static final int RESPONSE_ITEM_ALREADY_OWNED = 7;

	private static boolean sAnswersPaid;
	private static int sPurchases;
	/** "type sku" -> purchase data of what was bought. */
	private static final Map<String, String> sOwned = new LinkedHashMap<String, String>();

	private final Context mContext;

	public PlayBillingStandIn(final Context context)
	{
		mContext = context.getApplicationContext();
	}

	/** For tests only: whether the purchase screen is paid; false also forgets what was bought. */
	public static synchronized void setAnswersPaid(final boolean paid)
	{
		sAnswersPaid = paid;
		if (!paid)
		{
			sOwned.clear();
		}
	}

	@Override
	public int isBillingSupported(final int apiVersion, final String packageName, final String type)
	{
		return apiVersion == 3 ? RESPONSE_OK : RESPONSE_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(final int apiVersion, final String packageName, final String type, final Bundle skusBundle)
	{
		final ArrayList<String> details = new ArrayList<String>();
		for (final String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			if (StoreCatalog.price(sku) != null)
			{
				details.add(json("productId", sku, "type", type, "price", StoreCatalog.price(sku)));
			}
		}
		final Bundle answer = answer(RESPONSE_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(final int apiVersion, final String packageName, final String sku, final String type, final String developerPayload)
	{
		if (StoreCatalog.price(sku) == null)
		{
			return answer(RESPONSE_ITEM_UNAVAILABLE);
		}
		if (sOwned.containsKey(type + " " + sku))
		{
			return answer(RESPONSE_ITEM_ALREADY_OWNED);
		}
		final Intent screen = new Intent(mContext, PurchaseScreen.class);
		screen.putExtra("packageName", packageName).putExtra("sku", sku).putExtra("type", type).putExtra("developerPayload", developerPayload);
		final Bundle answer = answer(RESPONSE_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, ++sPurchases, screen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(final int apiVersion, final String packageName, final String type, final String continuationToken)
	{
		final ArrayList<String> items = new ArrayList<String>();
		final ArrayList<String> data = new ArrayList<String>();
		final ArrayList<String> signatures = new ArrayList<String>();
		for (final Map.Entry<String, String> owned : sOwned.entrySet())
		{
			if (owned.getKey().startsWith(type + " "))
			{
				items.add(owned.getKey().substring(type.length() + 1));
				data.add(owned.getValue());
				signatures.add("");
			}
		}
		final Bundle answer = answer(RESPONSE_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	private static Bundle answer(final int responseCode)
	{
		final Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", responseCode);
		return answer;
	}

	private static String json(final Object... namesAndValues)
	{
		final JSONObject json = new JSONObject();
		try
		{
			for (int i = 0; i < namesAndValues.length; i += 2)
			{
				json.put((String) namesAndValues[i], namesAndValues[i + 1]);
			}
		}
		catch (final JSONException e)
		{
			throw new IllegalArgumentException(e);
		}
		return json.toString();
	}

	/** The store's purchase screen: it answers at once, unpaid unless a test made the store answer paid. */
	public static class PurchaseScreen extends Activity
	{
		@Override
		protected void onCreate(final Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			final Intent request = getIntent();
			final Intent result = new Intent();
			synchronized (PlayBillingStandIn.class)
			{
				if (sAnswersPaid)
				{
					final String data = json("orderId", "GPA." + UUID.randomUUID(), "packageName", request.getStringExtra("packageName"),
							"productId", request.getStringExtra("sku"), "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
							"developerPayload", request.getStringExtra("developerPayload"), "purchaseToken", UUID.randomUUID().toString());
					sOwned.put(request.getStringExtra("type") + " " + request.getStringExtra("sku"), data);
					result.putExtra("RESPONSE_CODE", RESPONSE_OK).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "");
					setResult(RESULT_OK, result);
				}
				else
				{
					result.putExtra("RESPONSE_CODE", RESPONSE_USER_CANCELED);
					setResult(RESULT_CANCELED, result);
				}
			}
			finish();
		}
	}
}
