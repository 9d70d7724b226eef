/*
 * Shows the gallery as a thumbnail grid and opens a pager at the tapped item. onCreateView
 * requires a MagazineGalleryActivity host, registers for its download callbacks, and builds a
 * GalleryGridAdapter from the activity's storage directory and file list. A progress bar is shown
 * until onFileDownloadFinished hides it, and mMustShowProgressBar remembers that across view
 * recreation. onRefreshRequested redraws the grid so thumbnails for newly downloaded files appear.
 */
package com.zenratra.keosklib.viewer.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.viewer.gallery.interfaces.GalleryRefreshInterface;

/**
 * GridView to navigate the gallery items
 * They are displayed as thumbnails in a GridView
 */

public class GalleryGridFragment extends Fragment implements GalleryRefreshInterface{

    private GridView mGalleryGrid;
    /**
     * Starts true; cleared by onFileDownloadFinished or setMustShowProgressBar and read only when
     * the view is built.
     */
    private boolean mMustShowProgressBar = true;
    private ProgressBar mDownloadsProgressBar;
    /**
     * Used both as the pager fragment's tag and as its back stack name, so Back removes the pager
     * and returns to the grid.
     */
    private final static String FRAGMENT_TAG = "galleryPagerFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Retrieve the root layout for this fragment
        View v = inflater.inflate(R.layout.gallery_grid_layout, container, false);

        // Checked before any of the casts below; any other host makes view creation fail with this
        // exception.
        if (!(getActivity() instanceof MagazineGalleryActivity))
            throw new MagazineGalleryActivity.MagazineGalleryException("Activity is not instance of MagazineGalleryActivity");
        ((MagazineGalleryActivity) getActivity()).setFileDownloadCompleted(this);

            mGalleryGrid = (GridView) v.findViewById(R.id.gallery_grid_view);
            mGalleryGrid.setVerticalSpacing(10);

        //Handle clicks on items
            mGalleryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (view != null) {
                        Bundle data = new Bundle();
                        // Read by GalleryPagerFragment.onCreateView to pick the first page shown.
                        data.putInt("position", position);
                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        GalleryPagerFragment newFragment = new GalleryPagerFragment();
                        newFragment.setArguments(data);
                        // Adding instead of replacing leaves the grid fragment in the container
                        // beneath the pager.
                        ft.add(R.id.gallery_container, newFragment, FRAGMENT_TAG);
                        ft.addToBackStack(FRAGMENT_TAG);
                        ft.commit();
                    }
                }
            });
            //Perform setup
            mGalleryGrid.setAdapter(new GalleryGridAdapter(getActivity(),
                    ((MagazineGalleryActivity) getActivity()).getImageStorageDir(),
                    ((MagazineGalleryActivity) getActivity()).getFilenameContainerList()));

        //Retrieve downloads progress bar
        mDownloadsProgressBar = (ProgressBar) v.findViewById(R.id.gallery_grid_progress_bar);
        // Once downloads have finished, a recreated view skips showing the bar.
        if (mMustShowProgressBar) {
            mDownloadsProgressBar.setVisibility(View.VISIBLE);
        }
        //Make this fragment get notified, when the downloads in the main activity finish
        ((MagazineGalleryActivity) getActivity()).setFileDownloadCompleted(this);

        return v;
    }

    public void setMustShowProgressBar(boolean status){
        // Takes effect only if called before onCreateView; changing it later does not touch the
        // visible bar.
        mMustShowProgressBar = status;
    }

    @Override
    public void onRefreshRequested(){
        // Both checks cover a refresh that arrives before onCreateView has set up the grid and
        // adapter.
        if (mGalleryGrid != null && mGalleryGrid.getAdapter() != null){
            //Refresh the images displayed in the grid
            ((GalleryGridAdapter) mGalleryGrid.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onFileDownloadFinished(){
        mMustShowProgressBar = false;
        // The bar is assigned in onCreateView, so this callback relies on the view having been
        // created first.
        mDownloadsProgressBar.setVisibility(View.INVISIBLE);
    }

}
