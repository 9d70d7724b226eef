/*
 * Fragment that shows magazine covers as a plain ListView and forwards row clicks to the data
 * source as read requests. The controller must call setDataSource before the view is created,
 * because onCreateView calls runPendingDownloads on it, and onUndevidedCoverflowDownload must
 * follow onCreateView because it sets the adapter on the ListView. Download, unload and refresh
 * callbacks only redraw the rows through notifyDataSetChanged, and the rows read their own state
 * while rebinding. Paged downloads only replace the stored list and do not rebuild the adapter.
 */
package com.zenratra.keosklib.cover.list;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewDatasource;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewInterface;
import com.zenratra.keosklib.tracking.TrackingManager;

import java.util.ArrayList;

public class MagazineListView extends Fragment implements MagazineOverviewInterface{
	
	private ListView mListView;
	/**
	 * Latest list from either download callback; the adapter and click handler keep the list
	 * passed to onUndevidedCoverflowDownload.
	 */
	private CoverItemList mCoverItemList;
	private MagazineOverviewDatasource mMagazineOverviewDatasource;
    private boolean mIsBrandedApp;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        View view = inflater.inflate(R.layout.magazine_list_view, container, false);
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.APPLICATION_LAUNCHED, TrackingManager.TrackingActionLaunch.LIST.getTrackingActionString(), 0);
		mListView = (ListView)view.findViewById(R.id.magazine_list_view);
		// Needs setDataSource first, or this throws a NullPointerException.
		mMagazineOverviewDatasource.runPendingDownloads();
        return view;
    }

	@Override
	public void setDataSource(MagazineOverviewDatasource coverflowDatasource) {

		mMagazineOverviewDatasource = coverflowDatasource;
		
	}

	@Override
	public CoverItemList requestCoverItems() {

		return mCoverItemList;
	}

	@Override
	public void onCoverflowDownload(CoverItemList newCoverItemList,	int selection, boolean paging) {
		
		// A null list is ignored and the previous one kept.
		if (newCoverItemList != null) {
			mCoverItemList = newCoverItemList;
		}
	}

	@Override
	public void downloadInProgressList(ArrayList<String> magIds) {

		//nothing to do here
	}

	@Override
	public void downloadFailedNoInternetConnection(String magId) {

		// The adapter exists only after onUndevidedCoverflowDownload, so events arriving earlier
		// skip the redraw; rows rebuild their labels and bars from the database and data source in
		// getView.
		if (mListView.getAdapter() != null) {
			((MagazineListViewAdapter) mListView.getAdapter()).notifyDataSetChanged();
	    }		
		
	}
	
	@Override
	public void downloadFailedXmlCorrupt(String magId) {

		if (mListView.getAdapter() != null) {
			((MagazineListViewAdapter) mListView.getAdapter()).notifyDataSetChanged();
	    }		
		
	}

	@Override
	public void downloadFinished(String magId) {

		if (mListView.getAdapter() != null) {
			((MagazineListViewAdapter) mListView.getAdapter()).notifyDataSetChanged();
	    }		
		
	}

	@Override
	public void downloadStopped(String magId) {

		if (mListView.getAdapter() != null) {
			((MagazineListViewAdapter) mListView.getAdapter()).notifyDataSetChanged();
	    }		
	}

	@Override
	public void onUnloadFinished(String magId) {

		((MagazineListViewAdapter) mListView.getAdapter()).notifyDataSetChanged();
		
	}

	@Override
	public void onRequestRefresh() {
		
		if (mListView.getAdapter() != null) {
			((MagazineListViewAdapter) mListView.getAdapter()).notifyDataSetChanged();
	    }
		
	}

	@Override
	public void onUpdateProgress(String magId, int progress, int elementsToDownload) {
		
		//nothing to do here
	}

	@Override
	public void onUndevidedCoverflowDownload(final CoverItemList coverItemList) {
		
		mCoverItemList = coverItemList;

		// Set isBrandedApp before this call: the adapter copies the flag when constructed, so
		// later changes reach rows only after the next full list.
		mListView.setAdapter(new MagazineListViewAdapter(getActivity(), mMagazineOverviewDatasource, coverItemList, mIsBrandedApp, "magazineListAdapter"));
	
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position,
					long id) {
			    TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_GRID_COVER, null, 0);
				// Indexes the captured list, not mCoverItemList, so after a paged
				// onCoverflowDownload clicks still match the rows the adapter shows.
				mMagazineOverviewDatasource.onReadMagazineRequest(coverItemList.getCoverItems().get(position));
			}
		});
	}

    @Override
    public int getSelectedPosition() {
        return -1;
    }

    @Override
    public void isBrandedApp(boolean isBrandedApp) {

        mIsBrandedApp = isBrandedApp;
    }

}
