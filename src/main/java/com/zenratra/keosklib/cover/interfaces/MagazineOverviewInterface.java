/*
 * View side of the cover overview, which the controller feeds with cover lists and download
 * events; MagazineListView implements it by storing the list and redrawing its rows.
 */
package com.zenratra.keosklib.cover.interfaces;

import android.content.res.Configuration;

import com.zenratra.keosklib.cover.CoverItemList;

import java.util.ArrayList;

public interface MagazineOverviewInterface {
	
	CoverItemList requestCoverItems();
	
	void setDataSource(MagazineOverviewDatasource coverflowDatasource);
	
	/**
	 * MagazineListView stores a non-null list here without rebuilding its adapter.
	 */
	void onCoverflowDownload(CoverItemList newCoverItemList, int selection, boolean paging);
	
	void onUndevidedCoverflowDownload(CoverItemList newCoverItemList);
	
	void downloadInProgressList(ArrayList<String> magIds);

    void downloadFinished(String magId);
    
    void downloadStopped(String magId);
    
    void downloadFailedNoInternetConnection(String magId);
    
    void onRequestRefresh();
    
    void onUnloadFinished(String magId);
    
    void onUpdateProgress(String magId, int progress, int elementsToDownload);

    void onConfigurationChanged(Configuration newConfig);

    void downloadFailedXmlCorrupt(String magId);

    /**
     * MagazineListView has no selection and always returns -1.
     */
    int getSelectedPosition();

    void isBrandedApp(boolean isBrandedApp);

}
