package com.zenratra.keosklib.settings.fragments.contents;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.payment.PaymentBroadcastReceiver;
import com.zenratra.keosklib.payment.PaymentDispatcher;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.appid.AttachAppIDApiCall;
import com.zenratra.keosklib.serverapi.appid.DetachAppIDApiCall;
import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.Log;

import database.AppID;
import database.User;

import java.util.List;
import java.util.Locale;

/*
This settings-section is used to view the active App.ID and to activate (or add) a new one.
 */

public class ContentAppID extends ContentFragment {

    private static final String LOG_TAG = ContentAppID.class.getSimpleName();

    private Button mActivateButton; // button to activate (or add) a new App.ID
    private Button mDeactivateButton; // button to deactivate the active App.ID
    private AlertDialog mAlertDialog;
    private Button mMailAppIDButton; // button to send support mail
    private ListView mListView;
    private List<AppID> mAppIDs;
    private int mActiveAppIDIndex = -1;
    private boolean mAlertOKClicked = false;
    private boolean mAlertCancelClicked = false;
    private PaymentBroadcastListener mPaymentBroadcastListener;
    private boolean mDeactivateAlertIsShown = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.settings_section_app_id, null);

        // set button to activate (or add) a new App.ID
        // if the user clicks the button, forward to new fragment
        mActivateButton = (Button) view.findViewById(R.id.button_activateAppID);
        mActivateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ContentFragment contentFragment;
                contentFragment = new ContentAppIDActivate();

                if (getContentFragmentCallback() != null) {
                    getContentFragmentCallback().onSwapContentFragment(contentFragment);
                }
            }
        });
        // set button to deactivate (release) the active App.ID
        mDeactivateButton = (Button) view.findViewById(R.id.button_deactivateAppID);
        mDeactivateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // if there is no connection to the internet, the operation cannot be executed
                if (Util.checkForInternetConnection() == false) {
                    Toast.makeText(getActivity(), ContentAppID.this.getString(R.string.internet_off), Toast.LENGTH_SHORT).show();
                } else {

                    // show an alert dialog to check if the user really want to deactivate the App.ID
                    if (mDeactivateAlertIsShown == false) {
                        mDeactivateAlertIsShown = true;
                        showDeactivateAppIDAlert(new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mAlertOKClicked = true;
                                // if the user wants to deactivate the active App.ID, request a new one and update local database, ui and active App.ID accordingly
                                Util.startLoadingAnimation(getActivity());

                                final Context context = getActivity();
                                DetachAppIDApiCall detachAppIDCall = new DetachAppIDApiCall(getActivity(), Authentificator.getUUID(getActivity()), getActiveUserAppID());
                                detachAppIDCall.setListener(new AbstractGenericAPICall.GenericApiCallListener<DetachAppIDApiCall.DetachAppIDResponse>() {

                                    @Override
                                    public void onCallFinished(String urlString, DetachAppIDApiCall.DetachAppIDResponse response, int statusCode) {
                                        // check if new App.ID delivered
                                        if (response.getKey() != null && "".equals(response.getKey()) == false) {
                                            String newAppID = response.getKey();
                                            Log.i(LOG_TAG, "New App.ID received: " + newAppID + "; urlString: " + urlString);
                                            // insert new App.ID into database and associate with active user
                                            DatabaseFacade.insertAppID(null, context, DatabaseFacade.getActiveUserID(context), newAppID);
                                            DatabaseFacade.setAppIDForActiveUser(null, context, newAppID);
                                            // refresh settings page (the new App.ID is now set active, and the old one marked as not active)
                                            if (isAdded()) {
                                                initAppIDs();
                                            }
                                            // resynchronize purchases for the new App.ID
                                            PaymentDispatcher.synchronizePurchases(context);

                                            Toast.makeText(context, String.format(Locale.US, context.getString(R.string.app_id_deactivate_success), convertAppIDForUser(newAppID)), Toast.LENGTH_SHORT).show();

                                            // send tracking event
                                            TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_APP_ID_DEACTIVATE, null, 0l);

                                            Util.stopLoadingAnimation();
                                        } else {
                                            // deliver error to user
                                            Log.i(LOG_TAG, "New App.ID receiving failed: message: " + response.getError() + "; urlString: " + urlString);
                                            Toast.makeText(context, String.format(Locale.US, context.getString(R.string.app_id_deactivate_failed), response.getError()), Toast.LENGTH_LONG).show();
                                            Util.stopLoadingAnimation();
                                        }
                                    }

                                    @Override
                                    public void onCallAborted(String urlString, boolean cancelled, int statusCode, String errorMessage) {
                                        // deliver error to user
                                        Log.i(LOG_TAG, "New App.ID receiving failed: message: " + errorMessage + "; cancelled: " + cancelled + "; statusCode: " + statusCode + "; urlString: " + urlString);

                                        if (cancelled == false) {
                                            Toast.makeText(context, String.format(Locale.US, context.getString(R.string.app_id_deactivate_failed), errorMessage), Toast.LENGTH_LONG).show();
                                        }
                                        Util.stopLoadingAnimation();
                                    }

                                    @Override
                                    public void onCallNeedsToBeSentAgain(String urlString) {
                                        // deliver error to user
                                        Log.i(LOG_TAG, "New App.ID attach failed: message: call needs to be sent again; urlString: " + urlString);
                                        Toast.makeText(context, String.format(Locale.US, context.getString(R.string.app_id_deactivate_failed), "Access denied by the server"), Toast.LENGTH_LONG).show();
                                        Util.stopLoadingAnimation();
                                    }
                                });
                                detachAppIDCall.executeOnThreadPool();
                            }
                        }, null, new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                mDeactivateAlertIsShown = false;
                            }
                        });
                    }
                }
            }
        });
        // set button to send support mail
        mMailAppIDButton = (Button) view.findViewById(R.id.button_mailAppID);
        mMailAppIDButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // send tracking event
                TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_APP_ID_SUPPORT_EMAIL_SENT, null, 0l);
                // prepare mail for the user to send it to the support

                String activeAppID = convertAppIDForUser(getActiveUserAppID());

                String appName = getString(R.string.app_name);

                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");

                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(Locale.US, getString(R.string.app_id_mail_subject), appName));
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(String.format(Locale.US, getString(R.string.app_id_mail_content), appName, activeAppID, appName)));

                // show a message if no e-mail client can be found to send the e-mail
                try {
                    ContentAppID.this.startActivity(emailIntent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), ContentAppID.this.getString(R.string.no_email), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // set and configure listview with the user's current - and old - App.IDs
        mListView = (ListView) view.findViewById(R.id.listView_appIDs);
        mListView.setAdapter(new AppIDListAdapter());
        // if the user clicks an item act upon it
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                Log.d(LOG_TAG, "checked item:" + mListView.getCheckedItemPosition());

                // if the picked App.ID is different than the currently active one, check if the user wants to change the active App.ID and, if so, do so and provide user interface feedback
                if (mActiveAppIDIndex != position) {
                    // in case the server-call below succeeds, the app will set the App.ID to the clicked one, and update the view for the user to show this change
                    // in case the server-call does not succeed (e.g. due to a bad internet connection) the app does not change the active App.ID
                    showActivateAppIDAlert(new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mAlertOKClicked = true;
                            // as the server-call to change the active App.ID may take a moment, display loading animation
                            Util.startLoadingAnimation(getActivity());

                            // the App.ID chosen by the user
                            final String newAppID = mAppIDs.get(position).getAppID();

                            final Context context = getActivity();
                            AttachAppIDApiCall attachAppIDApiCall = new AttachAppIDApiCall(getActivity(), Authentificator.getUUID(getActivity()), newAppID);
                            attachAppIDApiCall.setListener(new AbstractGenericAPICall.GenericApiCallListener<AttachAppIDApiCall.AttachAppIDResponse>() {

                                @Override
                                public void onCallFinished(String urlString, AttachAppIDApiCall.AttachAppIDResponse response, int statusCode) {
                                    if (response.isSuccess()) {
                                        Log.i(LOG_TAG, "New App.ID attached: " + newAppID + "; urlString: " + urlString);
                                        // associate the attached App.ID with the active user
                                        DatabaseFacade.setAppIDForActiveUser(null, context, mAppIDs.get(position).getAppID());

                                        mActiveAppIDIndex = position;

                                        // the App.ID changed, so resynchronize payment information
                                        PaymentDispatcher.synchronizePurchases(context);

                                        // send tracking event
                                        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_APP_ID_APP_ID_CHANGED, null, 0l);

                                        Toast.makeText(context, context.getString(R.string.app_id_activate_success), Toast.LENGTH_SHORT).show();

                                        Util.stopLoadingAnimation();
                                    } else {
                                        Log.i(LOG_TAG, "New App.ID attach failed: appID: " + newAppID + "; message: " + response.getError() + "; urlString: " + urlString);

                                        mListView.setItemChecked(mActiveAppIDIndex, true); // re-check the previously active entry
                                        Util.stopLoadingAnimation();
                                        Toast.makeText(context, String.format(Locale.US, context.getString(R.string.app_id_activate_failed), response.getError()), Toast.LENGTH_SHORT).show();
                                        Util.stopLoadingAnimation();
                                    }

                                }

                                @Override
                                public void onCallAborted(String urlString, boolean cancelled, int statusCode, String errorMessage) {
                                    Log.i(LOG_TAG, "New App.ID attach failed: appID: " + newAppID + "; message: " + errorMessage + "; cancelled: " + cancelled + "; statusCode: " + statusCode + "; urlString: " + urlString);

                                    mListView.setItemChecked(mActiveAppIDIndex, true); // re-check the previously active entry
                                    Util.stopLoadingAnimation();

                                    if (cancelled == false) {
                                        Toast.makeText(context, String.format(Locale.US, context.getString(R.string.app_id_activate_failed), errorMessage), Toast.LENGTH_SHORT).show();
                                    }

                                }

                                @Override
                                public void onCallNeedsToBeSentAgain(String urlString) {
                                    Log.i(LOG_TAG, "New App.ID attach failed: appID: " + newAppID + "; message: call needs to be sent again; urlString: " + urlString);

                                    mListView.setItemChecked(mActiveAppIDIndex, true); // re-check the previously active entry
                                    Util.stopLoadingAnimation();
                                    Toast.makeText(context, String.format(Locale.US, context.getString(R.string.app_id_activate_failed), "Access denied by the server"), Toast.LENGTH_SHORT).show();
                                }
                            });
                            attachAppIDApiCall.executeOnThreadPool();
                        }
                    }, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mAlertCancelClicked = true;
                            mListView.setItemChecked(mActiveAppIDIndex, true); // re-check the previously active entry
                        }
                    }, new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // if the alert is not confirmed explicitly with ok or cancel (e.g. the user clicks next to the dialog) the checking should also be removed
                            if (mAlertCancelClicked == false && mAlertOKClicked == false) {
                                mListView.setItemChecked(mActiveAppIDIndex, true); // re-check the previously active entry
                            }
                        }
                    });
                }
            }
        });
        // show an alert to check if the user really wants to delete the App.ID
        // the App.ID must not be the active one
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (mActiveAppIDIndex != position) {
                    final AppID appID = mAppIDs.get(position);

                    showDeleteAppIDAlert(new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // delete App.ID and refresh
                            DatabaseFacade.deleteAppID(null, getActivity(), appID.getUserID(), appID.getAppID());
                            initAppIDs();
                        }
                    }, null, null, convertAppIDForUser(appID.getAppID()));
                }

                return true;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // register for broadcasts from the PaymentDispatcher
        mPaymentBroadcastListener = new PaymentBroadcastListener();
        PaymentDispatcher.registerBroadcastReceiver(getActivity(), mPaymentBroadcastListener);

        // (re-)initiate list of App.IDs
        initAppIDs();
    }

    @Override
    public void onPause() {
        super.onPause();
        // dismiss alert in case it is visible
        if (mAlertDialog != null && mAlertDialog.isShowing() == true) {
            mAlertDialog.dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // unregister broadcast receiver
        PaymentDispatcher.unregisterBroadcastReceiver(getActivity(), mPaymentBroadcastListener);
    }

    private class AppIDListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return ((mAppIDs != null) ? mAppIDs.size() : 0);
        }

        @Override
        public Object getItem(int index) {
            return null;
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        //return view for each item
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                int layoutResource = R.layout.settings_section_app_id_list_item;

                convertView = getActivity().getLayoutInflater().inflate(layoutResource, null);
            }

            CheckedTextView textView = ((CheckedTextView) convertView.findViewById(R.id.textView_appIDListItem));
            String text = convertAppIDForUser(mAppIDs.get(position).getAppID());
            textView.setText(text);

            return convertView;
        }
    }

    /**
     * Return the App.ID, converted to a format that is friendly to the user.
     *
     * @param toConvert the App.ID that shall be converted
     * @return the converted App.ID
     */
    public static String convertAppIDForUser(String toConvert) {
        // remove all spaces that may exist
        StringBuffer appID = new StringBuffer(toConvert.replace(" ", ""));

        int currentLength = appID.length();
        for (int i = 1; i <= 4; i++) {
            int iIndex = i * 3 - 1;
            if (iIndex < currentLength && appID.substring(iIndex, iIndex + 1).equals(" ") == false) {
                appID.insert(iIndex, " ");
                // update the length as the insert added a character
                currentLength = appID.length();
            }
        }

        return appID.toString().toUpperCase(Locale.US);
    }

    /**
     * Set up the contained listview with the App.IDs
     */
    private void initAppIDs() {
        // load the App.IDs of the active user
        getAppIDsForActiveUser();

        // stored active App.ID of the user, don't use the one stored for the device!
        String activeAppID = getActiveUserAppID();

        // get index of the checked list-entry and if the active App.ID is not in the list, insert it
        boolean activeAppIDFound = getActiveAppIDIndex(activeAppID);
        if (activeAppIDFound == false) {
            DatabaseFacade.insertAppID(null, getActivity(), DatabaseFacade.getActiveUserID(getActivity()), activeAppID);

            // refresh List with the new entry
            getAppIDsForActiveUser();

            // get index of the checked list-entry
            getActiveAppIDIndex(activeAppID);
        }
        // if a new item is added, it is not checked initially, so this is done here
        mListView.setItemChecked(mActiveAppIDIndex, true);
        ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * @return Return the App.ID of the active user
     */
    private String getActiveUserAppID() {
        String activeAppID = "";
        User activeUser = DatabaseFacade.getActiveUser(null, getActivity());
        if (activeUser != null) {
            activeAppID = activeUser.getAppID();
        }

        return activeAppID;
    }

    /**
     * Load all App.IDs that the active user has bound to his account
     */
    private void getAppIDsForActiveUser() {
        // get App.IDs of the user
        long userID = DatabaseFacade.getActiveUserID(getActivity());
        mAppIDs = DatabaseFacade.selectAppIDs(null, getActivity(), userID, null);
    }

    /**
     * Get the index in the list of App.IDs in which the given (chosen) App.ID is listed
     *
     * @param activeAppID the App.ID to search for
     * @return true if the given App.ID was found and the active App.ID-index could be set, or false otherwise
     */
    private boolean getActiveAppIDIndex(String activeAppID) {
        boolean activeAppIDIndexFound = false;
        int tempActiveAppIDIndex = 0;

        for (AppID currentAppID : mAppIDs) {
            if (currentAppID.getAppID().equals(activeAppID)) {
                mActiveAppIDIndex = tempActiveAppIDIndex;
                activeAppIDIndexFound = true;
                break;
            }

            tempActiveAppIDIndex++;
        }

        return activeAppIDIndexFound;
    }

    /**
     * Display an alert asking the user to confirm the change of the active App.ID
     *
     * @param onOKClickListener
     * @param onCancelClickListener
     * @param onDismissListener
     */
    private void showActivateAppIDAlert(DialogInterface.OnClickListener onOKClickListener, DialogInterface.OnClickListener onCancelClickListener, DialogInterface.OnDismissListener onDismissListener) {
        showAlert(R.string.warning, getString(R.string.app_id_activate_alert_dialog_text), R.string.yes, R.string.no, onOKClickListener, onCancelClickListener, onDismissListener);
    }

    private void showDeactivateAppIDAlert(DialogInterface.OnClickListener onOKClickListener, DialogInterface.OnClickListener onCancelClickListener, DialogInterface.OnDismissListener onDismissListener) {
        String appID = convertAppIDForUser(getActiveUserAppID());
        String dialogText = String.format(Locale.US, getString(R.string.app_id_deactivate_alert_dialog_text), appID);

        showAlert(R.string.warning, dialogText, R.string.app_id_deactivate, R.string.cancel_button, onOKClickListener, onCancelClickListener, onDismissListener);
    }

    /**
     * Display an alert to the user, asking him if he really wants to delete an App.ID
     *
     * @param onOKClickListener
     * @param onCancelClickListener
     * @param onDismissListener
     */
    private void showDeleteAppIDAlert(DialogInterface.OnClickListener onOKClickListener, DialogInterface.OnClickListener onCancelClickListener, DialogInterface.OnDismissListener onDismissListener, String appID) {
        showAlert(R.string.warning, String.format(Locale.US, getString(R.string.app_id_delete_alert_dialog_text), appID), R.string.yes, R.string.no, onOKClickListener, onCancelClickListener, onDismissListener);
    }

    private void showAlert(int titleTextResource, String message, int positiveButtonTextResource, int negativeButtonTextResource, DialogInterface.OnClickListener onOKClickListener, DialogInterface.OnClickListener onCancelClickListener, DialogInterface.OnDismissListener onDismissListener) {
        mAlertOKClicked = false;
        mAlertCancelClicked = false;

        mAlertDialog = new AlertDialog.Builder(getActivity()).create();
        mAlertDialog.setTitle(titleTextResource);
        mAlertDialog.setMessage(message);
        mAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(positiveButtonTextResource), onOKClickListener);
        mAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(negativeButtonTextResource), onCancelClickListener);
        mAlertDialog.setOnDismissListener(onDismissListener);
        mAlertDialog.show();
    }

    /**
     * This receiver listens for purchase synchronization broadcasts sent by the PaymentDispatcher.
     */
    private class PaymentBroadcastListener extends PaymentBroadcastReceiver {

        @Override
        protected void onPurchaseSynchronizationFinished() {
            Util.stopLoadingAnimation();
        }

        @Override
        protected void onPurchaseSynchronizationFailed(String error) {
            Util.stopLoadingAnimation();
        }
    }

}
