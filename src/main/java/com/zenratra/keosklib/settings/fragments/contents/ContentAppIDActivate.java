/*
 * A settings screen where the user types an app ID, sees it reformatted as they type, and submits
 * it to the server. onCreateView attaches a text watcher that rewrites the field through
 * ContentAppID.convertAppIDForUser and caps it at 14 characters. It also routes both the keyboard
 * send action and the add button into activateAppID. activateAppID normalizes the text for the
 * server and runs AttachAppIDApiCall. On success it stores the ID for the active user, starts a
 * purchase sync and leaves the screen. A payment broadcast listener is registered in onResume and
 * unregistered in onStop, and it stops the loading animation when that sync ends or fails.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.payment.PaymentBroadcastReceiver;
import com.zenratra.keosklib.payment.PaymentDispatcher;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.appid.AttachAppIDApiCall;
import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.Log;

import java.util.Locale;

public class ContentAppIDActivate extends ContentFragment {

    private static final String LOG_TAG = ContentAppIDActivate.class.getSimpleName();

    private EditText mAppIDEditText;
    private Button mAddButton;
    private PaymentBroadcastListener mPaymentBroadcastListener;
    /**
     * Set just before the watcher writes its own formatted text, so the nested afterTextChanged
     * call caused by that write takes the first branch and only clears the flag, instead of
     * reformatting again.
     */
    private boolean mAppIDTextProgramaticallyModified = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.settings_section_app_id_activate, null);

        mAppIDEditText = (EditText) view.findViewById(R.id.editText_addAppID);

        mAppIDEditText.addTextChangedListener(new TextWatcher() {

            // Length of the field after the last handled edit; comparing it with the new length
            // tells an insertion from a deletion.
            private int mPreviousTextLength = 0;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (mAppIDTextProgramaticallyModified) {
                    mAppIDTextProgramaticallyModified = false;
                } else {

                    int length = s.length();
                    int selectionStart = mAppIDEditText.getSelectionStart();

                    // The caret moves one step forward only when nothing is selected, the caret is
                    // neither at the end nor at position 1, and the text grew. Example: the
                    // previous length was 5, the new length is 6 and the caret is at 3, so the
                    // caret moves to 4. A deletion or typing at the end leaves the caret alone.
                    if (selectionStart == mAppIDEditText.getSelectionEnd()
                            && selectionStart != length
                            && selectionStart != 1
                            && mPreviousTextLength < length) {
                        mAppIDEditText.setSelection(selectionStart + 1);
                    }

                    String modifiedText = ContentAppID
                            .convertAppIDForUser(s.toString());

                    // The limit applies to the formatted text, so any characters added by
                    // formatting count toward the 14.
                    if (modifiedText.length() > 14) {
                        modifiedText = modifiedText.substring(0, 14);
                    }

                    // An empty result leaves the editable untouched and the flag unset, so
                    // clearing the field needs no rewrite.
                    if (modifiedText.length() != 0) {
                        mAppIDTextProgramaticallyModified = true;
                        s.replace(0, s.length(), modifiedText);
                    }

                    // Taken after the rewrite, so the next edit is compared against the formatted
                    // length rather than the raw typed length.
                    mPreviousTextLength = s.length();
                }
            }
        });

        mAppIDEditText
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {

                        boolean handled = false;

                        // Only the send action submits; any other action returns false so the
                        // system's default handling still runs.
                        if (actionId == EditorInfo.IME_ACTION_SEND) {
                            handled = true;
                            activateAppID();
                        }

                        return handled;
                    }
                });

        mAddButton = (Button) view.findViewById(R.id.button_addAppID);

        mAddButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activateAppID();
            }
        });

        return view;
    }


    @Override
    public void onResume() {

        super.onResume();

        // Focus and an implicit soft-keyboard request let the user start typing as soon as the
        // screen resumes.
        mAppIDEditText.requestFocus();

        InputMethodManager mgr = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(mAppIDEditText, InputMethodManager.SHOW_IMPLICIT);

        // A fresh listener is created on each resume, and onStop unregisters that same instance.
        mPaymentBroadcastListener = new PaymentBroadcastListener();
        PaymentDispatcher.registerBroadcastReceiver(getActivity(),
                mPaymentBroadcastListener);

    }


    @Override
    public void onStop() {

        super.onStop();

        PaymentDispatcher.unregisterBroadcastReceiver(getActivity(),
                mPaymentBroadcastListener);
    }


    /**
     * Reacts only to the end of purchase synchronization, which the success path of activateAppID
     * starts; both outcomes just stop the loading animation.
     */
    private class PaymentBroadcastListener extends PaymentBroadcastReceiver {

        @Override
        protected void onPurchaseSynchronizationFinished() {
            Util.stopLoadingAnimation();

        }


        @Override
        protected void onPurchaseSynchronizationFailed(String errorMessage) {
            Util.stopLoadingAnimation();
        }
    }


    /**
     * Process a fully typed in appID by the user.
     */
    private void activateAppID() {

        // Every exit below stops this animation: the no-connection return and each of the three
        // API callbacks.
        Util.startLoadingAnimation(getActivity());

        // Returning here happens before the time-tracking event is started, so no tracking event
        // is left open when offline.
        if (!Util.checkForInternetConnection()) {
            Toast.makeText(getActivity(), getString(R.string.internet_off),
                    Toast.LENGTH_SHORT).show();
            Util.stopLoadingAnimation();
            return;
        }

        // The returned ID is captured by the callbacks, which end this event: false on the success
        // path and true on every failure path.
        final String trackId = TrackingManager.getInstance()
                .startTimeTrackingEvent(
                        TrackingManager.TrackingEventResponseTime.BUTTON_APP_ID,
                        null);

        // The raw field text is normalized here, for example "ab12 cd34" becomes "AB12CD34" before
        // it is sent and stored.
        final String newAppID = convertAppIDForServer(mAppIDEditText.getText()
                .toString());

        // Captured once so the callbacks use this activity for toasts and database calls; only the
        // back-stack pop checks whether the fragment is still attached.
        final Context context = getActivity();
        AttachAppIDApiCall attachAppIDApiCall = new AttachAppIDApiCall(
                getActivity(), Authentificator.getUUID(getActivity()),
                newAppID);

        attachAppIDApiCall
                .setListener(new AbstractGenericAPICall.GenericApiCallListener<AttachAppIDApiCall.AttachAppIDResponse>() {
                    @Override
                    public void onCallFinished(String urlString,
                                               AttachAppIDApiCall.AttachAppIDResponse response, int statusCode) {

                        // On success the ID is saved, made the active user's ID and then used for
                        // the purchase sync, in that order. The animation stopped here may be
                        // stopped again by the broadcast listener when the sync finishes.
                        if (response.isSuccess()) {

                            Log.i(LOG_TAG, "New App.ID attached: " + newAppID
                                    + "; urlString: " + urlString);

                            // Save App.ID
                            DatabaseFacade.insertAppID(
                                    null,
                                    context,
                                    DatabaseFacade
                                            .getActiveUserID(context),
                                    newAppID);

                            // Set App.ID for this user in order to sync
                            // purchases based on this App.ID
                            DatabaseFacade.setAppIDForActiveUser(null,
                                    context, newAppID);

                            // Sync purchases based on this App.ID
                            PaymentDispatcher
                                    .synchronizePurchases(context);

                            // Show toast for feedback
                            Toast.makeText(
                                    context,
                                    context.getString(R.string.app_id_activate_success),
                                    Toast.LENGTH_SHORT).show();

                            // Stop loading animation
                            Util.stopLoadingAnimation();

                            // Tracking
                            TrackingManager
                                    .getInstance()
                                    .trackEvent(
                                            TrackingManager.TrackingEventType.PAGE_APP_ID_APP_ID_SENT,
                                            null, 0);
                            TrackingManager.getInstance().stopTimeTrakingEvent(
                                    trackId, false);

                            // Go back
                            if (isAdded()) {
                                getActivity().getSupportFragmentManager()
                                        .popBackStack();
                            }

                        } else {

                            // A response that arrives but reports failure shows the invalid-ID
                            // toast, the same toast used by the other failure paths.
                            Log.i(LOG_TAG, "New App.ID attach failed: appID: "
                                    + newAppID + "; message: "
                                    + response.getError() + "; urlString: "
                                    + urlString);

                            Toast.makeText(context,
                                    context.getString(R.string.app_id_invalid),
                                    Toast.LENGTH_SHORT).show();

                            TrackingManager.getInstance().stopTimeTrakingEvent(
                                    trackId, true);
                            Util.stopLoadingAnimation();
                        }

                    }


                    @Override
                    public void onCallAborted(String urlString,
                                              boolean cancelled, int statusCode, String errorMessage) {

                        Log.i(LOG_TAG, "New App.ID attach failed: appID: "
                                + newAppID + "; message: " + errorMessage
                                + "; cancelled: " + cancelled + "; statusCode: "
                                + statusCode + "; urlString: " + urlString);

                        // A cancelled call shows no toast, but it still closes the tracking event
                        // as failed and stops the animation, so the UI never stays in loading.
                        if (!cancelled) {
                            Toast.makeText(context,
                                    context.getString(R.string.app_id_invalid),
                                    Toast.LENGTH_SHORT).show();
                        }

                        TrackingManager.getInstance().stopTimeTrakingEvent(
                                trackId, true);
                        Util.stopLoadingAnimation();
                    }


                    // No resend is attempted here; this outcome is reported to the user exactly
                    // like an invalid ID.
                    @Override
                    public void onCallNeedsToBeSentAgain(String urlString) {

                        Log.i(LOG_TAG, "New App.ID attach failed: appID: "
                                + newAppID
                                + "; message: call needs to be sent again"
                                + "; urlString: " + urlString);

                        Toast.makeText(context,
                                context.getString(R.string.app_id_invalid),
                                Toast.LENGTH_SHORT).show();

                        TrackingManager.getInstance().stopTimeTrakingEvent(
                                trackId, true);
                        Util.stopLoadingAnimation();
                    }
                });

        // The call runs off the UI thread; the listener above receives exactly one of the three
        // outcomes handled there.
        attachAppIDApiCall.executeOnThreadPool();
    }


    /**
     * Uppercasing with Locale.US keeps the result independent of the device language, since
     * locale-specific rules, such as the Turkish dotted and dotless i, would otherwise change
     * letters. All spaces are then removed, so "ab 12" becomes "AB12".
     */
    private String convertAppIDForServer(String appID) {

        String result = "";
        result = appID.toUpperCase(Locale.US);
        result = result.replace(" ", "");

        return result;
    }
}
