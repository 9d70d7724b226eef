/*
 * Turns a tap on an archive cover into a read request. It first records a home-archive cover-click
 * tracking event. It then takes the cover item at the tapped position from the shared cover item
 * list and passes it to the data source.
 */
package com.zenratra.keosklib.archives;

import android.view.View;
import android.widget.AdapterView;

import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewDatasource;
import com.zenratra.keosklib.tracking.TrackingManager;

/**
 * Handles clicks on the magazine cover images
 */
public class ArchivesListListener implements AdapterView.OnItemClickListener {
    private final MagazineOverviewDatasource mDataSourceInterface;
    private final CoverItemList mCoverItemList;

    public ArchivesListListener(MagazineOverviewDatasource dataSourceInterface, CoverItemList coverItemList) {
        mDataSourceInterface = dataSourceInterface;
        mCoverItemList = coverItemList;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_ARCHIVE_COVER_CLICK, null, 0);
        // The adapter position is used directly as an index into the cover item list, so that list
        // must stay in the same order and length as the rows shown, or another edition opens or
        // the lookup throws.
        mDataSourceInterface.onReadMagazineRequest(mCoverItemList.getCoverItems().get(position));
    }
}
