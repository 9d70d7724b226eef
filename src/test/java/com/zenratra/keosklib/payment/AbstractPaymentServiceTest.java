package com.zenratra.keosklib.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.settings.Constants.SETTINGS_SECTION;
import com.zenratra.keosklib.settings.activity.SettingsActivity;
import com.zenratra.keosklib.settings.activity.SettingsScreen;
import com.zenratra.keosklib.util.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import database.Purchase;

import java.util.ArrayList;
import java.util.List;

import kiosk.KioskServer;

/**
 * The payment service's answers behind the app-token check: the payment system's user id, asked for at the start (its
 * broadcast lets CoverManagerStartup finish), and a restore whose purchases the server verifies before it
 * synchronizes its list of bought magazines into the database.
 */
@RunWith(RobolectricTestRunner.class)
public class AbstractPaymentServiceTest {
    private Application mApplication;
    private PaymentServices mPaymentServices;
    private final List<String> mAnswers = new ArrayList<String>();

    /** Registered as CoverManagerStartup registers its receiver. */
    private final PaymentBroadcastReceiver mReceiver = new PaymentBroadcastReceiver() {
        @Override
        protected void onPurchaseFailed(boolean cancelled, boolean alreadyBought, String errorMessage) {
            mAnswers.add("purchase failed " + errorMessage);
        }

        @Override
        protected void onRestoreFailed(String errorMessage) {
            mAnswers.add("restore failed " + errorMessage);
        }

        @Override
        protected void onPaymentSystemUserIDRetrievalFinished(String paymentSystemUserID) {
            mAnswers.add("user " + paymentSystemUserID);
        }

        @Override
        protected void onPaymentSystemUserIDRetrievalFailed(String errorMessage) {
            mAnswers.add("failed " + errorMessage);
        }

        @Override
        protected void onPurchaseSynchronizationFinished() {
            mAnswers.add("synchronized");
        }
    };

    @Before
    public void setUp() throws Exception {
        KioskServer.ensureRunning();
        mApplication = RuntimeEnvironment.getApplication();
        mPaymentServices = new PaymentServices(mApplication);
    }

    @After
    public void tearDown() {
        PaymentDispatcher.unregisterBroadcastReceiver(mApplication, mReceiver);
    }

    private void useProvider(Constants.PaymentProvider provider) {
        AppConfig.getInstance(mApplication).setPaymentProvider(provider);
        PaymentDispatcher.registerBroadcastReceiver(mApplication, mReceiver);
    }

    @Test
    public void googlePlayHasNoUserIDToGive() throws Exception {
        useProvider(Constants.PaymentProvider.GOOGLE);
        PaymentDispatcher.getPaymentSystemUserID(mApplication);
        mPaymentServices.await(() -> !mAnswers.isEmpty());
        assertEquals("[failed Google user id cannot be read.]", mAnswers.toString());
    }

    @Test
    public void amazonsUserIDGoesToTheActiveUserAndHisPurchasesAreSynchronized() throws Exception {
        // the user that the authentication made active
        DatabaseFacade.initUser(null, mApplication, "K7Q2M9");
        useProvider(Constants.PaymentProvider.AMAZON);
        PaymentDispatcher.getPaymentSystemUserID(mApplication);
        mPaymentServices.await(() -> mAnswers.size() == 2);
        String userID = DatabaseFacade.getActiveUser(null, mApplication).getPaymentUserID();
        assertTrue(userID.startsWith("amzn1.account."));
        assertEquals("[user " + userID + ", synchronized]", mAnswers.toString());
        assertEquals("K7Q2M9", DatabaseFacade.getActiveUser(null, mApplication).getAppID());
    }

    @Test
    public void amazonsRestoredPurchaseIsRefusedByTheServerWhoseListReplacesTheRegisteredPurchases() throws Exception {
        useProvider(Constants.PaymentProvider.AMAZON);
        // an earlier synchronization registered 2002; 1002 was bought from the prices popup, paid, and refused
        DatabaseFacade.addPurchase(null, mApplication, "", 0, true, "", "", "2002");
        PurchasingManager.setAnswersPaid(true);
        PaymentDispatcher.startPurchase(mApplication, "1002", "hw-2024-02", "harbour.weekly.2024.02", "Harbour Weekly February", 0, 7, Constants.PurchaseType.SINGLE_ISSUE);
        mPaymentServices.await(() -> mAnswers.size() == 2);
        mAnswers.clear();

        SettingsActivity settings = SettingsScreen.open(SETTINGS_SECTION.RESTORE_PURCHASES);
        SettingsScreen.content(settings).getView().findViewById(R.id.button_restorePurchases).performClick();
        mPaymentServices.await(() -> mAnswers.size() == 2);
        assertEquals("[restore failed There were unverified products, synchronized]", mAnswers.toString());
        assertFalse(purchase("1002").getRegistered());
        assertNull(purchase("2002"));
    }

    private Purchase purchase(String magId) {
        return DatabaseManager.getInstance().getDAOFactory().getPurchaseDAO(mApplication).select(DatabaseFacade.getActiveUserID(mApplication), magId);
    }
}
