/*
 * Shows either a showroom login form or a logout button, chosen by a stored "showroom" flag, and
 * forwards the user's choice to CoverTasksService. While the view is created, the fragment starts
 * and binds the service, and it registers a listener once the connection arrives. A login tap with
 * both fields filled starts a loading animation and asks the service for showroom covers; the
 * listener then closes the activity on success or shows an error toast on abort. A logout tap
 * clears the flag, requests root categories and closes the activity. The binding and listener are
 * released in onDestroy.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.category.CategoryItem;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.cover.CoverTasksService;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.util.Dimensions;

import java.util.List;

/**
 * ContentShowroom class that builds the Showroom fragment layout and handles user's actions in order to connect to the showroom
 *
 */
public class ContentShowroom extends ContentFragment {
    /**
     * Created in onServiceConnected and kept so that doUnbindService can remove the same instance
     * from the service.
     */
    private CoverTasksService.CoverTasksListener mCoverTaskListener;
    private ServiceConnection mCoverDownloadServiceConnection;
    /**
     * Null until onServiceConnected runs, so every use is guarded by mCoverDownloadServiceIsBound.
     */
    private CoverTasksService mCoverDownloadService;
    /**
     * True only between onServiceConnected and either a disconnect or doUnbindService; the click
     * handler ignores taps while it is false.
     */
    private boolean mCoverDownloadServiceIsBound = false;
    private Button mShowroomButton;
    private EditText mNameField;
    private EditText mPasswordField;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.settings_section_showroom, null);

        // Must exist before doBindService runs below, because bindService is handed this
        // connection object.
        mCoverDownloadServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only resets state that a previous connection set up; afterwards the click
                // handler ignores taps until the service connects again.
                if (mCoverDownloadServiceIsBound) {
                    mCoverDownloadService.addListener(null);
                    mCoverDownloadService = null;
                    mCoverDownloadServiceIsBound = false;
                }
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is the service's own CoverTasksBinder, which gives direct access to
                // the running service instance.
                mCoverDownloadService = ((CoverTasksService.CoverTasksBinder) service).getService();

                mCoverTaskListener = new CoverTasksService.CoverTasksListener() {
                    @Override
                    public void onShowroomDownloadFinished(CoverItemList list) {
                        // Stops the animation that the login tap started, before the activity is
                        // closed.
                        Util.stopLoadingAnimation();

                        // The callback can arrive after the fragment is detached, when getActivity
                        // returns null.
                        if (getActivity() != null)
                            getActivity().finish();
                    }

                    @Override
                    public void onShowroomDownloadAborted(boolean isException) {
                        Util.stopLoadingAnimation();

                        // The toast is also skipped while the activity is already finishing, so no
                        // message shows over a closing screen.
                        if (getActivity() != null && !getActivity().isFinishing())
                            Toast.makeText(getActivity(),
                                    getString(R.string.showroom_login_error),
                                    Toast.LENGTH_SHORT).show();
                    }

                    // The remaining callbacks belong to the listener interface, and this screen
                    // does not react to them.
                    @Override
                    public void onCategoryCoversDownloadFinished(int collectionId, CoverItemList list) {
                        // empty
                    }
                    @Override
                    public void onCategoryCoversDownloadAborted(boolean isException, int collectionId) {
                        // empty
                    }
                    @Override
                    public void onRootCategoryDownloadFinished(List<CategoryItem> list) {
                        // empty
                    }
                    @Override
                    public void onRootCategoryDownloadAborted(boolean isException) {
                        // empty
                    }
                    @Override
                    public void onMagazineProductsReceived(MagazineProductsApiCall.MagazineProductsResponse result) {
                        // empty
                    }
                    @Override
                    public void onMagazineProductsDownloadAborted(boolean isException) {
                        // empty
                    }
                    @Override
                    public void onPreviousIssuesDownloadFinished(CoverItemList list) {
                        // empty
                    }
                    @Override
                    public void onPreviousIssuesDownloadAborted(boolean isException) {
                        // empty
                    }
                    @Override
                    public void onCoverInfoDownloadFinished(CoverItem cover) {
                        // empty
                    }
                    @Override
                    public void onCoverInfoDownloadAborted(boolean isException) {
                        // empty
                    }
                    @Override
                    public void onSearchFinished(CoverItemList coverItems) {
                        // empty
                    }
                    @Override
                    public void onSearchAborted(boolean isException, String mode) {
                        // empty
                    }
                    @Override
                    public void onGroupCoversDownloadFinished(String tag, CoverItemList list) {
                        // empty
                    }
                    @Override
                    public void onGroupCoversDownloadAborted(String groupName, boolean isException) {
                        // empty
                    }

                    @Override
                    public void onBrandedCoversDownloadFinished(CoverItemList coverItems) {
                        // empty
                    }

                    @Override
                    public void onBrandedCoversDownloadAborted(boolean isException) {
                        // empty
                    }
                };

                // The listener is registered before the flag is set, so no tap reaches the service
                // before results can be delivered.
                mCoverDownloadService.addListener(mCoverTaskListener);
                mCoverDownloadServiceIsBound = true;
            }
        };
        // Binding starts as soon as the view is built; taps made before the connection arrives are
        // dropped by the guard in onClick.
        doBindService();

        mNameField = (EditText)layout.findViewById(R.id.settings_showroom_user_field);
        mPasswordField = (EditText)layout.findViewById(R.id.settings_showroom_password_field);

        LinearLayout fieldLayoutContainer = (LinearLayout)layout.findViewById(R.id.showroom_fields_container);
        mShowroomButton = (Button)layout.findViewById(R.id.settings_showroom_ok_button);

        // Mode 0 is Context.MODE_PRIVATE; the "showroom" flag is read as false when it was never
        // written.
        SharedPreferences preference = getActivity().getSharedPreferences("MyDataDocument", 0);
        boolean enabled = preference.getBoolean("showroom", false);

        // When logged in, the fields are hidden and the button label becomes the logout label,
        // which the click handler later compares against to pick its mode.
        if(enabled){
            fieldLayoutContainer.setVisibility(View.GONE);
            mShowroomButton.setText(getActivity().getString(R.string.logout_btn_label));
        }

        mShowroomButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Nothing is sent before the service is connected or after the fragment is
                // detached.
                if(!mCoverDownloadServiceIsBound || getActivity() == null)
                    return;

                // The mode is taken from the button text, not re-read from preferences, so the
                // label set above and this comparison must stay in step.
                if(mShowroomButton.getText().equals(getActivity().getString(R.string.logout_btn_label))){
                    // Root categories are requested before the flag is cleared and the activity
                    // closes.
                    mCoverDownloadService.downloadRootCategories();
                    SharedPreferences preference = getActivity().getSharedPreferences("MyDataDocument", 0);
                    SharedPreferences.Editor editor = preference.edit();
                    editor.putBoolean("showroom",false);
                    // commit writes synchronously, so the cleared flag is stored before finish
                    // runs.
                    editor.commit();

                    getActivity().finish();


                }else if(!mNameField.getText().toString().isEmpty() && !mPasswordField.getText().toString().isEmpty()){
                    // If either field is empty the tap does nothing; otherwise this animation runs
                    // until one of the two showroom callbacks stops it.
                    Util.startLoadingAnimation(getActivity());

                    // Tablets on Honeycomb or later request the showroom covers with a different option value
                    if (Dimensions.isTablet(getResources()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        mCoverDownloadService.downloadShowroomCovers(mNameField.getText().toString(),
                                mPasswordField.getText().toString(), 0, 15, null);
                    } else {
                        // Both branches send the same credentials and start value 0; only the
                        // fourth argument differs, 15 versus 0.
                        mCoverDownloadService.downloadShowroomCovers(mNameField.getText().toString(),
                                mPasswordField.getText().toString(), 0, 0, null);
                    }
                }
            }
        });

        return layout;
    }

    /**
     * Starting the service before binding keeps it running after this fragment unbinds, as Android
     * does for a started service.
     */
    private void doBindService(){
        Intent intent = new Intent(getActivity(), CoverTasksService.class);
        getActivity().startService(intent);
        getActivity().bindService(intent, mCoverDownloadServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The flag makes repeated calls harmless: the listener is removed and the service unbound only
     * once per connection.
     */
    private void doUnbindService(){
        if (mCoverDownloadServiceIsBound){
            mCoverDownloadService.removeListener(mCoverTaskListener);
            getActivity().unbindService(mCoverDownloadServiceConnection);
            mCoverDownloadServiceIsBound = false;
        }
    }

    @Override
    public void onDestroy(){
        // Unbinding happens before super.onDestroy, while getActivity still returns the host
        // activity.
        doUnbindService();
        super.onDestroy();
    }
}
