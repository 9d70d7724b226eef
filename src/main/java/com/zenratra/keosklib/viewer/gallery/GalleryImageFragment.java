/*
 * One page of the gallery pager: it reads an image file name and overlay text from its arguments,
 * builds a GalleryImageLayout for that file and places it in the inflated frame. The pager adapter
 * calls unload when the page is destroyed, and the pager fragment calls onRefreshRequested so the
 * page can load its image once the file exists.
 */
package com.zenratra.keosklib.viewer.gallery;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenratra.keosklib.R;

/**
 * Contains one item of the gallery
 * Represents one page of the pager
 */

public class GalleryImageFragment extends Fragment {

    private GalleryImageLayout mGalleryImageLayout;
    private FrameLayout mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be assigned before initialize, which searches this view for the overlay TextView.
        mView = (FrameLayout) inflater.inflate(R.layout.gallery_zoom_scrollview_container, container, false);
        Bundle data = getArguments();
        String imageFilename = null;
        String overlayText = null;
        // Without arguments both values stay null and the layout is built with a null file name.
        if (data != null) {
            imageFilename = data.getString("imageFilename");
            overlayText = data.getString("overlayText");
        }
        //Load item
        initialize(getActivity(), imageFilename, overlayText);
        // Puts the image view into the layout before the layout is attached to the frame.
        preload();
        //Scrollable view
        FrameLayout.LayoutParams longParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (mGalleryImageLayout != null) {
            mView.addView(mGalleryImageLayout, longParams);
        }
        return mView;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
    }

    public void initialize(Context context, String imageFilename, String overlayText){
        // Blank or whitespace-only text leaves the overlay TextView untouched.
        if (overlayText != null && overlayText.trim().length() > 0){
            TextView textView = (TextView) mView.findViewById(R.id.gallery_overlay_text);
            textView.setText(overlayText);
            textView.setVisibility(View.VISIBLE);
        }
        // The context must be a MagazineGalleryActivity, otherwise this cast throws.
        mGalleryImageLayout = new GalleryImageLayout(context, ((MagazineGalleryActivity) context).getImageStorageDir(), imageFilename);
    }

    //Add page to view
    public void preload() {
        if (mGalleryImageLayout != null)
            mGalleryImageLayout.preload();
    }

    public void unload() {
        if (mGalleryImageLayout != null)
            mGalleryImageLayout.unload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void onRefreshRequested(){
        // Relies on onCreateView having run, since that is where mGalleryImageLayout is created.
        mGalleryImageLayout.onRefreshRequested();
    }
}
