/*
 * Full-screen pager opened from the grid at the tapped position. onCreateView builds a
 * GalleryPagerAdapter over the activity's file list, jumps to the requested page, and registers
 * for the activity's download callbacks. onRefreshRequested forwards the refresh to every page
 * fragment the adapter currently holds so pages whose files just arrived can load their image.
 */
package com.zenratra.keosklib.viewer.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.magazine.MagazineGalleryObject;
import com.zenratra.keosklib.viewer.gallery.interfaces.GalleryRefreshInterface;

import java.util.List;

/**
 * Pager to navigate the gallery
 */

public class GalleryPagerFragment extends Fragment implements GalleryRefreshInterface{

    private GalleryPagerAdapter mAdapter;
    private ViewPager mGalleryPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.gallery_pager, container, false);
        mGalleryPager = (ViewPager) v.findViewById(R.id.gallery_view_pager);
        //Position of the item to show first
        Bundle data;
        data = getArguments();
        // Without arguments no adapter is set, and a later refresh then does nothing.
        if (data != null) {
            // getInt returns 0 if the key is missing, so the pager starts at the first page.
            int position = data.getInt("position");
            initialize(position, ((MagazineGalleryActivity)getActivity()).getFilenameContainerList());
        }
        ((MagazineGalleryActivity) getActivity()).setFileDownloadCompleted(this);
        return v;
    }

    private void initialize(int position, List<MagazineGalleryObject> contentList) {
        //Setup pager
        mAdapter = new GalleryPagerAdapter(getFragmentManager(), contentList, getActivity());
        mGalleryPager.setAdapter(mAdapter);
        // False jumps straight to the page without a scroll animation.
        mGalleryPager.setCurrentItem (position, false);
    }

    @Override
    public void onFileDownloadFinished() {}

    @Override
    public void onRefreshRequested(){
        if (mGalleryPager != null && mGalleryPager.getAdapter() != null){
            //Get all fragments that are currently in memory - fragments out of
            //the visible range are removed from RAM anyway
            GalleryPagerAdapter adapter = (GalleryPagerAdapter) mGalleryPager.getAdapter();
            // Null entries are skipped; each remaining fragment is cast to GalleryImageFragment,
            // the only type the adapter creates.
            for (Fragment fragment : adapter.getFragments())
                if (fragment != null)
                    //Refresh image
                    ((GalleryImageFragment)fragment).onRefreshRequested();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

}
