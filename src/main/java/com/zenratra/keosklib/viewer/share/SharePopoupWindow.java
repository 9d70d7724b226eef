package com.zenratra.keosklib.viewer.share;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.viewer.MagazineContainerInterface;

public class SharePopoupWindow extends PopupWindow {

    private final Activity mActivity;

    public SharePopoupWindow(final Activity activity, int width, int height) {
        super(activity);

        if (!(activity instanceof MagazineContainerInterface)) {
            throw new RuntimeException("Activity must implement the MagazineContainerInterface.");
        }
        mActivity = activity;

        ((MagazineContainerInterface) mActivity).getMagazineContent().getMagId();
        ((MagazineContainerInterface) mActivity).getMagazineContent().getOwnerId();

        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View view = inflater.inflate(R.layout.settings_section_recommend_app, null);
        setContentView(view);
        setWidth(width);
        setHeight(height);
        setOutsideTouchable(true);
        setFocusable(true);

        // set the background drawable
        setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.popup_full_dark));
    }
}
