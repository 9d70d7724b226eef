/*
 * Contract the cover overview views call into: list rows forward read, index, download, stop,
 * unload, buy and past-issue presses, the list adapter pushes its window of visible magazine ids,
 * and rows read and register their progress bars per magazine id.
 */
package com.zenratra.keosklib.cover.interfaces;

import android.widget.ProgressBar;

import com.zenratra.keosklib.cover.CoverItem;

import java.util.HashMap;
import java.util.List;

public interface MagazineOverviewDatasource {

    void runPendingDownloads();
	
	void onReadMagazineRequest(CoverItem coverItem);
	
    void onIndexButtonPressed(CoverItem coverItem);
	
	void onStopButtonPressed(CoverItem coverItem);
	
	void onUnloadButtonPressed(CoverItem coverItem);
	
	void onDownloadButtonPressed(CoverItem coverItem);
	
	void onBuyButtonPressed(CoverItem coverItem);
	
	void onShowPastIssuesPressed(CoverItem coverItem);
	
	void downloadCoversPart(boolean nextPage);
	
	/**
	 * MagazineListViewItem calls this when download is pressed and whenever it binds a magazine
	 * that already has a map entry or a temporary download record.
	 */
	void setMagazineProgressBarMap(String magId, ProgressBar progressBar);
	
	HashMap<String, ProgressBar> getMagazineProgressBarMap();
	
	void setArchiveProgressBarMap(String magId, ProgressBar progressBar);
	
	HashMap<String, ProgressBar> getArchiveProgressBarMap();
	
	List<String> getVisibleMagazines();
	
	void setVisibleMagazines(List<String> visibleMagazines);
	
	List<String> getVisibleMagazineArchive();
	
	void setVisibleMagazineArchive(List<String> visibleMagazineArchive);
	
	int getMagazineCoverOffset();
	
	int getMagazineNumberInCategory();

    boolean isInSearchResults();

    void onItemSelectionChanged(int selectedItem);

    boolean isInDownloadCategory();

}
