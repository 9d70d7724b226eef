package com.zenratra.keosklib.cover.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.PlayBillingStandIn;
import com.google.analytics.tracking.android.EasyTracker;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.cover.CoverManagerActionBar;
import com.zenratra.keosklib.cover.CoverManagerStartup;
import com.zenratra.keosklib.cover.CoverTasksService;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.magazine.download.service.MagazineDownloadService;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.payment.PaymentBroadcastReceiver;
import com.zenratra.keosklib.payment.PaymentDispatcher;
import com.zenratra.keosklib.payment.PaymentServices;
import com.zenratra.keosklib.tracking.TrackingManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import database.Purchase;

import java.util.ArrayList;
import java.util.List;

import kiosk.KioskServer;

/**
 * Buying from the cover manager: its Buy button opens the prices popup, whose rows start the store's purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class PricesPopupWindowTest {
    private Application mApplication;
    private PaymentServices mPaymentServices;
    private ActivityController<CoverManagerActionBar> mController;
    private CoverManagerActionBar mActivity;
    private final List<String> mPurchases = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        KioskServer.ensureRunning();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mApplication = RuntimeEnvironment.getApplication();
        mPaymentServices = new PaymentServices(mApplication);
        TestSupport.bindService(CoverTasksService.class);
        TestSupport.bindService(MagazineDownloadService.class);
    }

    /** Starts the cover manager as CoverManagerStartup does with this provider, and presses Buy on the first cover (Harbour Weekly February). */
    private PopupWindow buy(Constants.PaymentProvider provider) throws Exception {
        start(provider);
        return openPopup();
    }

    private ListView start(Constants.PaymentProvider provider) throws Exception {
        // what CoverManagerStartup takes from its meta-data, with this provider
        TestSupport.configureAsCoverManagerStartup().setPaymentProvider(provider);
        mController = Robolectric.buildActivity(CoverManagerActionBar.class, CoverManagerStartup.getCoverManagerIntent(mApplication)).setup();
        mActivity = mController.get();
        PaymentDispatcher.registerBroadcastReceiver(mApplication, mPurchaseReceiver);
        final ListView covers = mActivity.findViewById(R.id.magazine_list_view);
        mPaymentServices.await(() -> covers.getAdapter() != null && covers.getAdapter().getCount() > 0);
        shadowOf(covers).populateItems();
        return covers;
    }

    /** The LocalBroadcastManager outlives the test: the receivers of the test and of the cover manager go. */
    @After
    public void tearDown() {
        if (mController != null) {
            mController.pause().stop().destroy();
            PaymentDispatcher.unregisterBroadcastReceiver(mApplication, mPurchaseReceiver);
        }
    }

    /** What the purchases end in. */
    private final PaymentBroadcastReceiver mPurchaseReceiver = new PaymentBroadcastReceiver() {
        @Override
        protected void onPurchaseFinished(String magazineID, String productID) {
            mPurchases.add("bought " + magazineID + " " + productID);
        }

        @Override
        protected void onPurchaseFailed(boolean cancelled, boolean alreadyBought, String errorMessage) {
            mPurchases.add(cancelled ? "cancelled" : "failed " + errorMessage);
        }
    };

    private PopupWindow openPopup() throws Exception {
        ListView covers = mActivity.findViewById(R.id.magazine_list_view);
        PopupWindow before = shadowOf(mApplication).getLatestPopupWindow();
        shadowOf(covers).populateItems();
        covers.getChildAt(0).findViewById(R.id.list_download_button).performClick();
        mPaymentServices.await(() -> shadowOf(mApplication).getLatestPopupWindow() != before);
        return shadowOf(mApplication).getLatestPopupWindow();
    }

    private static ListView prices(PopupWindow popup) {
        ListView prices = popup.getContentView().findViewById(R.id.prices_list);
        shadowOf(prices).populateItems();
        return prices;
    }

    /** The rows of the popup: price texts, the print subscription's and the promo code's headline. */
    private static List<String> rows(PopupWindow popup) {
        ListView prices = prices(popup);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < prices.getChildCount(); i++) {
            View row = prices.getChildAt(i);
            TextView text = row.findViewById(R.id.price_details_text);
            if (text == null) {
                text = row.findViewById(R.id.print_abo_text) != null ? (TextView) row.findViewById(R.id.print_abo_text) : (TextView) row.findViewById(R.id.prices_promo_code_text);
            } else if (row.findViewById(R.id.price_item_container).getVisibility() != View.VISIBLE) {
                rows.add("(no price)");
                continue;
            }
            rows.add(text.getText().toString());
        }
        return rows;
    }

    @Test
    public void googlePlayPricesTheIssueAndTheSubscriptionAndThePurchasesEndAtTheStoreAndTheServer() throws Exception {
        // the tracking manager takes the tracker once, while analytics are on (an earlier test may have made it without)
        TestSupport.forgetSingleton(TrackingManager.class, "mTrackingManager");
        final PopupWindow popup = buy(Constants.PaymentProvider.GOOGLE);
        assertEquals("Harbour Weekly February", ((TextView) popup.getContentView().findViewById(R.id.list_magazine_title)).getText().toString());
        awaitPrices(popup);
        assertEquals("[This issue for 2.99 €, Harbour Weekly, 3 months: 3 months for 8.99 €, Print subscriber?, Have a code?]", rows(popup).toString());

        // the issue: the store's purchase screen is left unpaid
        purchase(popup, 0);
        finishPurchaseScreen();
        mPaymentServices.await(() -> mPurchases.size() == 1);
        assertEquals("cancelled", mPurchases.get(0));
        assertNull(purchase("1002"));

        // the subscription: a paid answer goes to the server's verification, which refuses it
        PlayBillingStandIn.setAnswersPaid(true);
        int hits = EasyTracker.getTracker().getHits().size();
        PopupWindow again = openPopup();
        awaitPrices(again);
        purchase(again, 1);
        finishPurchaseScreen();
        mPaymentServices.await(() -> mPurchases.size() == 2);
        assertEquals("failed Purchase was not verified", mPurchases.get(1));
        Purchase purchase = purchase("1002");
        assertFalse(purchase.getRegistered());
        assertEquals("harbour.weekly.quarter", new JSONObject(purchase.getTransReceipt()).getString("productId"));
        // the store took the price that it showed: the purchase goes to the analytics with it
        List<String> newHits = EasyTracker.getTracker().getHits().subList(hits, EasyTracker.getTracker().getHits().size());
        assertTrue(newHits.toString().contains("/8990000/1/Media and Magazines]"));
    }

    @Test
    public void amazonPricesTheSubscriptionByItsTermAndAPaidIssueIsRefusedByTheServer() throws Exception {
        PopupWindow popup = buy(Constants.PaymentProvider.AMAZON);
        awaitPrices(popup);
        assertEquals("[This issue for 2.99 €, Harbour Weekly, 3 months: 3 months for 8.99 €, Print subscriber?, Have a code?]", rows(popup).toString());

        purchase(popup, 0);
        mPaymentServices.await(() -> mPurchases.size() == 1);
        assertEquals("cancelled", mPurchases.get(0));

        PurchasingManager.setAnswersPaid(true);
        PopupWindow again = openPopup();
        awaitPrices(again);
        purchase(again, 0);
        mPaymentServices.await(() -> mPurchases.size() == 2);
        assertEquals("failed Purchase was not verified", mPurchases.get(1));
        assertEquals("harbour.weekly.2024.02", purchase("1002").getTransID());
        assertFalse(purchase("1002").getRegistered());
    }

    @Test
    public void samsungShowsThePrintSubscriptionAndThePromoCodeWithoutStorePrices() throws Exception {
        PopupWindow popup = buy(Constants.PaymentProvider.SAMSUNG);
        assertEquals("[Print subscriber?, Have a code?]", rows(popup).toString());
    }

    @Test
    public void withoutAPaymentSystemTheProductsStayWithoutPrices() throws Exception {
        PopupWindow popup = buy(Constants.PaymentProvider.NONE);
        mPaymentServices.settle();
        assertEquals("[(no price), (no price), Print subscriber?, Have a code?]", rows(popup).toString());
    }

    @Test
    public void anAllFreeAppHasNothingToBuy() throws Exception {
        ListView covers = start(Constants.PaymentProvider.ALL_FREE);
        assertEquals("Download", ((TextView) covers.getChildAt(0).findViewById(R.id.list_download_button)).getText().toString());
    }

    @Test
    public void thePromoCodeAndThePrintSubscriptionCodeAreRefusedByTheServer() throws Exception {
        PopupWindow popup = buy(Constants.PaymentProvider.GOOGLE);
        ListView prices = prices(popup);

        prices.getChildAt(3).findViewById(R.id.prices_promo_code_button).performClick();
        Dialog promo = ShadowDialog.getLatestDialog();
        assertEquals("Have a code?", ((TextView) promo.findViewById(R.id.promo_code_title)).getText().toString());
        ((EditText) promo.findViewById(R.id.promo_code_param_edit_text)).setText("SPRING24");
        ((EditText) promo.findViewById(R.id.promo_optional_edit_text)).setText("20457");
        promo.findViewById(R.id.promo_code_activate_button).performClick();
        mPaymentServices.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("The code is not valid for this magazine", ShadowToast.getTextOfLatestToast());
        // an empty code is refused as any other
        prices.getChildAt(3).findViewById(R.id.prices_promo_code_button).performClick();
        ShadowToast.reset();
        ShadowDialog.getLatestDialog().findViewById(R.id.promo_code_activate_button).performClick();
        mPaymentServices.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("The code is not valid for this magazine", ShadowToast.getTextOfLatestToast());

        prices.getChildAt(2).findViewById(R.id.print_abo_button).performClick();
        Dialog print = ShadowDialog.getLatestDialog();
        assertEquals("Print subscriber?", ((TextView) print.findViewById(R.id.pak_title)).getText().toString());
        // its web page first; the action button leads to the code form
        print.findViewById(R.id.pak_action_button).performClick();
        assertEquals("Subscriber number", ((TextView) print.findViewById(R.id.pak_code_text)).getText().toString());
        ((EditText) print.findViewById(R.id.pak_code_edit_text)).setText("HP-100234");
        ((EditText) print.findViewById(R.id.pak_param_edit_text)).setText("20457");
        ShadowToast.reset();
        print.findViewById(R.id.pak_action_button).performClick();
        mPaymentServices.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("The code is not valid for this magazine", ShadowToast.getTextOfLatestToast());
    }

    private void awaitPrices(final PopupWindow popup) throws Exception {
        mPaymentServices.await(() -> prices(popup).getChildAt(0).findViewById(R.id.price_item_container).getVisibility() == View.VISIBLE);
    }

    private static void purchase(PopupWindow popup, int row) {
        prices(popup).getChildAt(row).findViewById(R.id.purchase_button).performClick();
    }

    private Purchase purchase(String magId) {
        return DatabaseManager.getInstance().getDAOFactory().getPurchaseDAO(mApplication).select(DatabaseFacade.getActiveUserID(mApplication), magId);
    }

    /** The cover manager launches the purchase intent; the store's purchase screen that it opens answers the cover manager. */
    private void finishPurchaseScreen() throws Exception {
        mPaymentServices.await(() -> shadowOf(mApplication).peekNextStartedActivity() != null);
        Intent screen = shadowOf(mApplication).getNextStartedActivity();
        Activity purchaseScreen = Robolectric.buildActivity(PlayBillingStandIn.PurchaseScreen.class, screen).create().get();
        shadowOf(mActivity).callOnActivityResult(shadowOf(mActivity).getLastIntentSenderRequest().requestCode,
                shadowOf(purchaseScreen).getResultCode(), shadowOf(purchaseScreen).getResultIntent());
    }
}
