package com.zenratra.keosklib.archives;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewDatasource;

/**
 * Handle download button click of the (last few editions) archive button
 */
public class ArchivesDownloadButtonListener implements View.OnClickListener {
    private final CoverItem mCoverItem;

    private final Context mContext;
    private final MagazineOverviewDatasource mMagazineOverviewDatasource;
    private final ProgressBar mProgressBar;

    public ArchivesDownloadButtonListener(Context context, MagazineOverviewDatasource magazineOverviewDatasource, CoverItem coverItem, ProgressBar progressBar) {

        mCoverItem = coverItem;
        mContext = context;
        mMagazineOverviewDatasource = magazineOverviewDatasource;
        mProgressBar = progressBar;
    }

    @Override
    public void onClick(View view) {
        // The displayed label is the only record of this button's state, so any label other than
        // the download or stop string falls through to the unload branch.
        String text = (String) ((Button) view).getText();
        // Set the function of the button depending on the current (displayed) label
        if(text.equals(mContext.getString(R.string.download_btn))) {
            // Download button pressed
            // Display "Stop" on the button (=next press will stop download)
            ((Button) view).setText(mContext.getString(R.string.stop_btn));
            // Show progress bar for this magazine
            // Supply the progress bar with the magazine's id as a tag, so the download progress can later be attributed
            mProgressBar.setTag(mCoverItem.getMagId());
            mProgressBar.setVisibility(View.VISIBLE);
            // The bar is mapped to this magazine id before the download is started, so it is
            // already registered when the download begins.
            mMagazineOverviewDatasource.setArchiveProgressBarMap(mCoverItem.getMagId(), mProgressBar);
            mMagazineOverviewDatasource.onDownloadButtonPressed(mCoverItem);
        }else if(text.equals(mContext.getString(R.string.stop_btn))){
            // Stop button pressed
            mMagazineOverviewDatasource.onStopButtonPressed(mCoverItem);
            // Hide progress bar
            mProgressBar.setVisibility(View.GONE);
            // Display "Download" on the button (=next press will restart the download)
            ((Button) view).setText(mContext.getString(R.string.download_btn));
        }else{
            // Unload button pressed
            mMagazineOverviewDatasource.onUnloadButtonPressed(mCoverItem);
            // Display "Download" on the button (=next press will download this edition)
            ((Button) view).setText(mContext.getString(R.string.download_btn));
        }
    }
}
