/*
 * Builds a popup that shows the recommend/share buttons for the current magazine. The constructor
 * inflates the recommend layout and picks a share URI from the app configuration: either the app's
 * store entry or a web URL built from the magazine's external id and title. It then hands the
 * view, the URI and the popup itself to the shared button setup.
 */
package com.zenratra.keosklib.viewer.share;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.settings.fragments.contents.ContentRecommendAppCenter;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.viewer.MagazineContainerInterface;
import com.zenratra.keosklib.viewer.elements.MagazineElementRecommend;

public class SharePopoupWindow extends PopupWindow {

    private final Activity mActivity;

    public SharePopoupWindow(final Activity activity, int width, int height) {
        super(activity);

        // The host activity must implement MagazineContainerInterface, because the magazine
        // content and external id are read from it; any other activity fails at once with a
        // RuntimeException.
        if (!(activity instanceof MagazineContainerInterface)) {
            throw new RuntimeException("Activity must implement the MagazineContainerInterface.");
        }
        mActivity = activity;

        ((MagazineContainerInterface) mActivity).getMagazineContent().getMagId();
        ((MagazineContainerInterface) mActivity).getMagazineContent().getOwnerId();

        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View view = inflater.inflate(R.layout.settings_section_recommend_app, null);
        setContentView(view);

        // the app in its store, or the open magazine in the web reader
        Uri uri;
        if (AppConfig.getInstance().getDefaultShareType() == AppConfig.ShareType.APPSTORE) {
            uri = ContentRecommendAppCenter.getStoreUri(mActivity);
        } else {
            MagazineContainerInterface magazineContainer = (MagazineContainerInterface) mActivity;
            uri = Uri.parse(MagazineElementRecommend.getMagazineUrl(magazineContainer.getMagazineExternalMagID(),
                    magazineContainer.getMagazineContent().getSettings().getTitle()));
        }
        // Button wiring is delegated to the recommend app center helper, which also receives this
        // popup.
        ContentRecommendAppCenter.setUpRecommendButtons(mActivity, view, uri, this);

        setWidth(width);
        setHeight(height);
        // Being outside-touchable and focusable lets the popup take key events and react to
        // touches outside its bounds.
        setOutsideTouchable(true);
        setFocusable(true);

        // set the background drawable
        setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.popup_full_dark));
    }
}
