/*
 * Shows a toggle for analytics participation, where checked means opted in. Turning it on cancels
 * any pending opt-out and re-enables Google Analytics and the AppConfig flag at once. Turning it
 * off first tracks the opt-out event, then schedules the opt-out 10 seconds later through
 * mHandler. onStop cancels that pending task and applies the opt-out at once if the toggle is
 * still off.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.AppConfig;

public class ContentAppImprovement extends ContentFragment {

    private ToggleButton toggleButton;
    private Runnable mRunnable;
    /**
     * Created with the fragment, so it posts to the looper of the thread that constructs the
     * fragment.
     */
    private Handler mHandler = new Handler();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.settings_section_app_improvement,
                null);

        toggleButton = (ToggleButton) view
                .findViewById(R.id.toggle_appImprovement);

        final AppConfig appConfig = AppConfig.getInstance();

        if (appConfig.isGoogleAnalyticsOptOut()) {
            toggleButton.setChecked(false);
        } else {
            toggleButton.setChecked(true);
        }

        // Applies the opt-out in both places, Google Analytics and AppConfig, so they stay in
        // agreement.
        mRunnable = new Runnable() {
            @Override
            public void run() {

                GoogleAnalytics
                        .getInstance(getActivity().getApplicationContext())
                        .setAppOptOut(true);
                appConfig.setGoogleAnalyticsOptOut(true);
            }
        };

        toggleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                boolean on = toggleButton.isChecked();

                if (on) {
                    // Cancels a delayed opt-out from an earlier switch-off, so switching off and
                    // back on within 10 seconds never disables analytics.
                    mHandler.removeCallbacks(mRunnable);
                    GoogleAnalytics.getInstance(
                            getActivity().getApplicationContext())
                            .setAppOptOut(false);
                    appConfig.setGoogleAnalyticsOptOut(false);

                    // Tracking
                    TrackingManager
                            .getInstance()
                            .trackEvent(
                                    TrackingManager.TrackingEventType.PAGE_IMPROVEMENT_OPT_IN,
                                    null, 0);

                } else {

                    // Tracking
                    TrackingManager
                            .getInstance()
                            .trackEvent(
                                    TrackingManager.TrackingEventType.PAGE_IMPROVEMENT_OPT_OUT,
                                    null, 0);

                    // Removing before posting keeps at most one pending opt-out; 10000 ms is 10
                    // seconds, and the opt-out event above is sent while analytics is still
                    // enabled.
                    mHandler.removeCallbacks(mRunnable);
                    mHandler.postDelayed(mRunnable, 10000);

                }
            }
        });

        return view;
    }


    @Override
    public void onStop() {

        // The pending task is removed first, so the opt-out below is applied once and nothing runs
        // after the fragment has stopped.
        mHandler.removeCallbacks(mRunnable);

        if (!toggleButton.isChecked()) {
            // Deactivate directly if the user doesn't wait for the 10 second
            // delay and leaves the fragment before

            GoogleAnalytics.getInstance(getActivity().getApplicationContext())
                    .setAppOptOut(true);

            AppConfig.getInstance().setGoogleAnalyticsOptOut(true);
        }

        super.onStop();
    }

}
