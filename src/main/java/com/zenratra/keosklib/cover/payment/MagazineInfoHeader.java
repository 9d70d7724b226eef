package com.zenratra.keosklib.cover.payment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewDatasource;

/**
 * Header of the prices popup: cover, title and description of the magazine.
 */
public class MagazineInfoHeader extends RelativeLayout {

    private ImageView mImageCoverView;
    private TextView mTitle;
    private TextView mDetailes;

    public MagazineInfoHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(MagazineOverviewDatasource magazineOverviewDatasource) {
        mImageCoverView = (ImageView) findViewById(R.id.list_cover_image_view);
        mTitle = (TextView) findViewById(R.id.list_magazine_title);
        mDetailes = (TextView) findViewById(R.id.list_magazine_detailes);
    }

    public void showMagazineListView(CoverItem coverItem, boolean isBrandedApp) {
        if (coverItem != null) {
            mTitle.setText(coverItem.getTitle());
            mDetailes.setText(coverItem.getDescription());
        }
    }

    public ImageView getImageView() {
        return mImageCoverView;
    }
}
