/*
 * Shows a restore button and a footer naming the account type of the configured payment provider.
 * With no internet connection the button only shows a toast. Otherwise it records a tracking
 * event, asks PaymentDispatcher to restore purchases for the current activity and then finishes
 * that activity.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.payment.PaymentDispatcher;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.AppConfig;

import java.util.Locale;

/********************************************
 * Displays the screen with button to restore
 ********************************************/
public class ContentRestorePurchases extends ContentFragment {
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_section_restore_purchases, null);
        Button restorePurchasesButton = (Button) view.findViewById(R.id.button_restorePurchases);
        
        restorePurchasesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Util.checkForInternetConnection()) {
                    Toast.makeText(getActivity(), getString(R.string.internet_off), Toast.LENGTH_SHORT).show();
                } else {
                    TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_RESTORE_RESTORE_PURCHASES, null, 0);
                    PaymentDispatcher.restorePurchases(getActivity());
                    // The activity is closed as soon as the restore has been requested.
                    getActivity().finish();
                }
            }
        });
        // Inserting account type into the footer
        String accountType = "";
        // A provider without a case here leaves accountType empty, so the footer gets an empty
        // string in its placeholder.
        switch (AppConfig.getInstance().getPaymentProvider()) {
            case AMAZON: accountType = getActivity().getString(R.string.restore_amazon_id); break;
            case GOOGLE: accountType = getActivity().getString(R.string.restore_google_id); break;
            case SAMSUNG: accountType = getActivity().getString(R.string.restore_samsung_id); break;
        }        
        // Locale.US makes the formatting independent of the device locale; the footer resource
        // takes the account type as its only format argument.
        String footerText = String.format(Locale.US, getActivity().getString(R.string.restore_purchases_footer), accountType);
        TextView restorePurchasesFooter = (TextView) view.findViewById(R.id.textView_restorePurchasesFooter);
        restorePurchasesFooter.setText(footerText);
        
        return view;
    }
    
}
