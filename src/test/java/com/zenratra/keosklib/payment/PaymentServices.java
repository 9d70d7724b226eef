package com.zenratra.keosklib.payment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.zenratra.keosklib.TestSupport;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * For the payment tests, Android's part: Robolectric only records the services that the app
 * starts; this starts them, one instance per service as Android keeps it, and lets the Play
 * Store's billing service answer the app's bind. The stores answer unpaid.
 */
public final class PaymentServices {
    private final Application mApplication;
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<String, ServiceController<? extends Service>>();
    private int mStartId;

    public PaymentServices(Application application) {
        mApplication = application;
        PurchasingManager.setAnswersPaid(false);
        TestSupport.bindPlayBilling();
    }

    /** Runs the payment services that were started since. */
    @SuppressWarnings("unchecked")
    public void run() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(mApplication).getNextStartedService()) != null) {
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (!name.startsWith(PaymentServices.class.getPackage().getName())) {
                continue;
            }
            if (!mServices.containsKey(name)) {
                mServices.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
            }
            mServices.get(name).withIntent(intent).startCommand(0, ++mStartId);
        }
    }

    /** Runs the services and the main looper for a second. */
    public void settle() throws Exception {
        TestSupport.letTimePass(this::run);
    }

    /** Runs the services and the main looper, its clock advancing, until the condition holds (20 s at most). */
    public void await(BooleanSupplier condition) throws Exception {
        TestSupport.awaitAsTimePasses(condition, this::run);
    }
}
