/*
 * Runs magazine downloads as a bound Android service, keyed everywhere by magazine id.
 * startDownload creates one MagazineDownload per magazine, starts the side downloads (thumbnails,
 * index, previous issues, search and text XML), stores the cover attributes and registers the
 * download as active. The ProgressUpdate callbacks implemented here update the shared progress
 * maps, the tracking events and one shared notification, then forward the event to every
 * registered listener. A connectivity receiver is registered in onCreate and unregistered in
 * onDestroy. When the internet comes back after a loss, it moves paused downloads from the
 * interrupted map back into the active map and resumes them.
 */
package com.zenratra.keosklib.magazine.download.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.cover.CoverManagerStartup;
import com.zenratra.keosklib.cover.CoverXmlDownloader;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.DownloadInterface;
import com.zenratra.keosklib.database.interfaces.TempInterface;
import com.zenratra.keosklib.download.BaseDataDownloadListener;
import com.zenratra.keosklib.download.DataDownloadListener;
import com.zenratra.keosklib.download.ZipFileDownloader;
import com.zenratra.keosklib.index.IndexItemList;
import com.zenratra.keosklib.index.IndexXmlDownloader;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.download.MagazineDownload;
import com.zenratra.keosklib.magazine.download.ProgressUpdate;
import com.zenratra.keosklib.magazine.search.MagazineTextXmlDownloader;
import com.zenratra.keosklib.magazine.search.TextXmlMap;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Paths;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Magazine download service
 */

public class MagazineDownloadService extends Service implements ProgressUpdate {
    // LOG TAG
    private static final String LOG_TAG = MagazineDownloadService.class.getSimpleName();

    // Download notification id
    private static final int NOTIFICATION_ID = 10;

    /**
     * Receives every callback after the service has done its own bookkeeping; created in onCreate
     * and set to null in onDestroy, which is why the callbacks check it for null before
     * forwarding.
     */
    private List<ProgressUpdate> mProgressUpdateListenerList = null;

    /**
     * The same binder is handed to every client, and its getService gives them direct access to
     * this instance.
     */
    private final IBinder mBinder = new MagazineDownloadBinder();

    /**
     * A key here marks a download as active: startDownload refuses a second download for an id
     * already present, and updateProgress ignores ids that are absent.
     */
    private HashMap<String, MagazineDownload> mMagazineDownloadMap;	 // map containing all actual magazine downloads running
    /**
     * Filled by magazineDownloadInterupted and emptied by ConnectionMonitor once the connection is
     * confirmed again.
     */
    private HashMap<String, MagazineDownload> mMagazineDownloadInteruptedMap;  // map containing all magazine downloads that are paused because of a connectivty loss event

    /**
     * Per-magazine counts that are summed across all magazines for the single progress bar; for
     * example, A at 30 and B at 10 gives 40.
     */
    private HashMap<String, Integer> mDownloadProgress; 			// holds and monitors the current progress of each download
    /**
     * Summed the same way as the progress counts; for example, A with 100 files and B with 50
     * gives a bar maximum of 150.
     */
    private HashMap<String, Integer> mTotalDownload; 			// holds and monitors the total download number of files for each download

    /**
     * Stays null until createNotification first runs, so stopDownload checks it before cancelling.
     */
    private NotificationManager 	mNotifyManager; 			// notifications
    /**
     * One notification under NOTIFICATION_ID is shared by all downloads; it is rebuilt each time a
     * download starts and updated in place on progress.
     */
    private Notification 			mNotification; 				// notification
    /**
     * Set once in onCreate and wrapped in a new PendingIntent for each notification.
     */
    private Intent 					mIntent;

    /**
     * Maps each magazine id to the handle returned by startTimeTrackingEvent, so the stop,
     * interrupt, complete and cancel paths can end the matching event and drop the entry.
     */
    private HashMap<String, String> mTimeTrackEventsHolder;
    private DownloadInterface mDownloadDatabase;
    /**
     * Rows keyed by magazine id are deleted whenever a download stops, completes or is
     * interrupted, and are inserted again when ConnectionMonitor resumes it.
     */
    private TempInterface 			mTempInterface;

    private ConnectionMonitor mConnectionReceiver;
    /**
     * Becomes true on the first no-connectivity broadcast and false only after a confirmed
     * reconnection, so repeated broadcasts of the same state change nothing.
     */
    private boolean mConnectionLost;

    @SuppressLint("UseSparseArrays")
	@Override
    public void onCreate() {
        // Every collection is created before startMonitoringConnection runs, because the receiver
        // reads the interrupted map, the active map and the temp table as soon as a broadcast
        // arrives.
        Log.e(LOG_TAG, "service created");
        super.onCreate();

        mProgressUpdateListenerList = new ArrayList<>();
        mTimeTrackEventsHolder 		= new HashMap<>();
        mDownloadDatabase 		= DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(this);
        mTempInterface 			= DatabaseManager.getInstance().getDAOFactory().getTempDAO(this);

        mMagazineDownloadMap = new HashMap<>();
        mMagazineDownloadInteruptedMap = new HashMap<>();
        mDownloadProgress 	= new HashMap<>();
        mTotalDownload 		= new HashMap<>();

        mIntent = CoverManagerStartup.getCoverManagerIntent(this);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 	// used for opening the magazine app on notification click

        mConnectionReceiver = new ConnectionMonitor();
        mConnectionLost 	= false;

        startMonitoringConnection();
    }

    @Override
    public void onDestroy() {
        Log.e(LOG_TAG, "service destroyed");

        // Downloads and tracking events are stopped before the receiver is unregistered; the
        // listener list is then nulled, so any later callback skips forwarding.
        if(mMagazineDownloadMap != null && mMagazineDownloadMap.size() != 0) cancelAllMagazineDownloads();
        stopMonitoringConnection();

        mProgressUpdateListenerList.clear();
        mProgressUpdateListenerList = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(LOG_TAG, "service bound");
        return mBinder;
    }

    /**
     * Start download
     * @param coverItem
     * @param dataObj
     */
    @SuppressLint("NewApi")
	public void startDownload(CoverItem coverItem, MagazineContent dataObj) {
        // Returns silently for a null cover, before onCreate has built the map, or when this id is
        // already active; an id that sits only in the interrupted map is not active and passes
        // this check.
        if(coverItem == null) return;

        if(mMagazineDownloadMap == null) return;
        if(mMagazineDownloadMap.get(coverItem.getMagId()) != null) return; // download already running

        MagazineDownload magazineDownload;

        try {
            // If storage is not mounted, the method gives up before any tracking, side download or
            // database write happens.
            magazineDownload = new MagazineDownload(this, coverItem.getTitle(), coverItem.getMagId(), coverItem.getOwnerId(), this, coverItem.getDownloadSize(), coverItem.getMagazineExternalId());
        } catch (Paths.MediaNotMountedException e) {
            e.printStackTrace();
            return;
        }

        // The tracking handle is stored under the magazine id so that whichever path ends the
        // download can stop the matching event.
        mTimeTrackEventsHolder.put(coverItem.getMagId(), TrackingManager.getInstance().startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.DOWNLOAD_MAGAZINE, coverItem.getTitle()));

        // Thumbnails are requested first, and only when this magazine's thumbnail folder is empty
        // (see downloadThumbnails).
        downloadThumbnails(coverItem.getMagId(), coverItem.getOwnerId());

        // download magazine index content
        if(coverItem.hasIndex()) {
            // The index XML and the index zip are both fetched only for covers that report an
            // index.
            downloadIndexXml(coverItem);
            downloadIndex(coverItem.getMagId(), coverItem.getOwnerId());
        }

        //  check if magazine has back issues, if YES download the previous issues xml
        if(coverItem.hasEarlierIssues())
            downloadPreviousIssuesXml(coverItem);

        // download manzine XML's
        downloadMagazineSearchXml(coverItem);
        downloadMagazineTextOnlyXml(coverItem);

        // keep the cover, the downloaded magazines are listed from it (DatabaseFacade.getDownloadedCoverItems)
        DatabaseManager.getInstance().getDAOFactory().getMagazineCoverAttributesDAO(this).insert(coverItem.getAudio(), coverItem.getDownloadSize(),
                coverItem.getDescription(), coverItem.getDownload(), coverItem.getGallery(), coverItem.getGroupId(), coverItem.hasEarlierIssues(),
                coverItem.hasIndex(), coverItem.isForSale(), coverItem.getLink(), coverItem.getMagId(), coverItem.getOwnerId(), coverItem.getNumPages(),
                coverItem.getPublishTimestamp(), coverItem.getTitle(), coverItem.getVideo(), coverItem.getXSmallCoverUrl(), coverItem.getSmallCoverUrl(),
                coverItem.getMediumCoverUrl(), coverItem.getLargeCoverUrl(), coverItem.getXLargeCoverUrl(), coverItem.getMagazineExternalId(),
                coverItem.getGroupExternalId(), coverItem.isArticlesEnabled());

        // The download is added to the active map only after downloadMagazine is called, and
        // createNotification then counts the map, so the new magazine is included in the shown
        // number.
        magazineDownload.downloadMagazine(coverItem, dataObj);
        mMagazineDownloadMap.put(coverItem.getMagId(), magazineDownload);
        createNotification();
    }

    /**
     * Duplicates and null are ignored, so each listener is called at most once per event.
     */
    public void addProgressUpdateListener(ProgressUpdate progres) {
        if(mProgressUpdateListenerList.contains(progres)) return;

        if(progres != null) mProgressUpdateListenerList.add(progres);
    }

    public void removeListener(ProgressUpdate listener) {
        if(listener == null) return;

        if(mProgressUpdateListenerList.contains(listener)) mProgressUpdateListenerList.remove(listener);
    }

    /**
     * Stop download
     * @param magId
     */
    public void stopDownload(String magId) {
        // Clears every trace of the magazine: its temp row, its active and interrupted entries and
        // its progress counts; the shared notification is cancelled for all downloads, not only
        // this one.
        mTempInterface.delete(magId);
        if(mMagazineDownloadMap.get(magId) != null) {
            mMagazineDownloadMap.get(magId).stopDownload(magId);
            mMagazineDownloadMap.remove(magId);
        }

        mMagazineDownloadInteruptedMap.remove(magId);
        mDownloadProgress.remove(magId);
        mTotalDownload.remove(magId);
        if(mNotifyManager != null)
            mNotifyManager.cancel(NOTIFICATION_ID);

        // The tracking event is stopped with true here, as on interruption, while completion
        // passes false.
        TrackingManager.getInstance().stopTimeTrakingEvent(mTimeTrackEventsHolder.get(magId), true);
        mTimeTrackEventsHolder.remove(magId);
    }

    /**
     * Create notification
     */
    private void createNotification() {
        // PendingIntent uses request code 0 and no flags; tapping it opens the screen from
        // mIntent.
        mNotifyManager 	= (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mIntent, 0);

        RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.download_notification_layout);

        mNotification = new Notification(R.mipmap.ic_launcher, null, System.currentTimeMillis());
        // FLAG_NO_CLEAR keeps the notification from being dismissed by clearing, and
        // FLAG_AUTO_CANCEL removes it when it is tapped.
        mNotification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_AUTO_CANCEL;

        remoteView.setTextViewText(R.id.download_notification_title, 			"Magazine Download");
        // Shows how many downloads are active; called after the new entry is put into the map, so
        // one running download shows "1".
        remoteView.setTextViewText(R.id.download_notification_magazine_number, 	String.valueOf(mMagazineDownloadMap.size()));

        mNotification.contentView = remoteView;
        mNotification.contentIntent = pendingIntent;
        mNotifyManager.notify(NOTIFICATION_ID, mNotification);
    }

    /**
     * Calcuate the progress for updating the notification bar
     * @return
     */
    private int calculateProgress() {
        // Adds up the current progress of every tracked magazine; with {A=30, B=10} the result is
        // 40, and an empty map gives 0.
        int calculatedProgress 	= 0;
        Set set 			 	= mDownloadProgress.entrySet();
        Iterator iterator 		= set.iterator();

        while(iterator.hasNext()) {
            Map.Entry<String,Integer> entry = (Map.Entry<String, Integer>) iterator.next();
            calculatedProgress += entry.getValue();
        }

        return calculatedProgress;
    }

    /**
     * Calculate the total number of files we are downloading. Used for updating the notification bar
     * @return
     */
    private int calculateTotalDownload() {
        // Adds up the file totals of every tracked magazine; with {A=100, B=50} the result is 150,
        // and an empty map gives 0.
        int nrOfFilesToDownload = 0;
        Set set 			 	= mTotalDownload.entrySet();
        Iterator iterator 		= set.iterator();

        while(iterator.hasNext()) {
            Map.Entry<String,Integer> entry = (Map.Entry<String, Integer>) iterator.next();
            nrOfFilesToDownload += entry.getValue();
        }

        return nrOfFilesToDownload;
    }

    private void updateNotificationProgress() {
        // Needs createNotification to have run first; with the sums above the bar is set to
        // maximum 150 and position 40, not indeterminate.
        mNotification.contentView.setProgressBar(R.id.download_notification_progress, calculateTotalDownload(), calculateProgress(), false);
        mNotification.contentView.setTextViewText(R.id.download_notification_magazine_number, 	String.valueOf(mMagazineDownloadMap.size()));
        mNotifyManager.notify(NOTIFICATION_ID, mNotification);
    }

    @Override
    public void updateProgress(String magId, int progress, int totalFilesTodDownload) {
        // Callbacks for magazines that are not active, such as stopped or interrupted ones, are
        // dropped and never reach the totals or the listeners.
        if(mMagazineDownloadMap.get(magId) == null) return;

        mDownloadProgress.put(magId, progress);
        mTotalDownload.put(magId, totalFilesTodDownload);
        updateNotificationProgress();

        if(mProgressUpdateListenerList != null) {
            for( ProgressUpdate listener : mProgressUpdateListenerList )
                listener.updateProgress(magId, progress, totalFilesTodDownload);
        }
    }

    @Override
    public void magazineDownloadInterupted(String magId) {
        // Both branches delete the temp row and cancel the notification. When this is the only
        // active download, all counts are cleared; otherwise only this id's counts are removed.
        if(mMagazineDownloadMap.size() == 1) {
            mDownloadProgress.clear();
            mTotalDownload.clear();
            mNotifyManager.cancel(NOTIFICATION_ID);

            mTempInterface.delete(magId);
        } else {
            mTempInterface.delete(magId);
            mDownloadProgress.remove(magId);
            mTotalDownload.remove(magId);
            mNotifyManager.cancel(NOTIFICATION_ID);
        }

        // Only an active download is moved to the interrupted map; it is then removed from the
        // active map, so updateProgress ignores it until ConnectionMonitor resumes it.
        if(mMagazineDownloadMap.get(magId) != null)
            mMagazineDownloadInteruptedMap.put(magId, mMagazineDownloadMap.get(magId));

        if(mTimeTrackEventsHolder.get(magId) != null) {
            TrackingManager.getInstance().stopTimeTrakingEvent(mTimeTrackEventsHolder.get(magId), true);
            mTimeTrackEventsHolder.remove(magId);
        }

        mMagazineDownloadMap.remove(magId);

        if(mProgressUpdateListenerList != null) {
            for( ProgressUpdate listener : mProgressUpdateListenerList )
                listener.magazineDownloadInterupted(magId);
        }
    }

    @Override
    public void magazineDownloadComplete(String magId, int magSize) {
        // Records the finished magazine and its size for the active user before any in-memory
        // state is cleared.
        mDownloadDatabase.insert(DatabaseFacade.getActiveUserID(this), magId, magSize);

        mTempInterface.delete(magId);

        // The counts are reset and the notification is cancelled only when this is the only active
        // download.
        if(mMagazineDownloadMap.size() == 1) {
            mDownloadProgress.clear();
            mTotalDownload.clear();
            mNotifyManager.cancel(NOTIFICATION_ID);
        }

        if(mTimeTrackEventsHolder.get(magId) != null) {
            // Passes false, unlike the stop, interrupt and cancel paths, which pass true.
            TrackingManager.getInstance().stopTimeTrakingEvent(mTimeTrackEventsHolder.get(magId), false);
            mTimeTrackEventsHolder.remove(magId);
        }

        mMagazineDownloadMap.remove(magId);

        if(mProgressUpdateListenerList != null) {
            for( ProgressUpdate listener : mProgressUpdateListenerList )
                listener.magazineDownloadComplete(magId, magSize);
        }
    }


    @Override
    public void magazineDownloadRestarted(String magId) {
        // Restart and stop events are only forwarded; no map, notification or tracking state
        // changes here.
        if(mProgressUpdateListenerList != null) {
            for( ProgressUpdate listener : mProgressUpdateListenerList )
                listener.magazineDownloadRestarted(magId);
        }
    }

    @Override
    public void magazineDownloadStopped(String magId) {
        if(mProgressUpdateListenerList != null) {
            for( ProgressUpdate listener : mProgressUpdateListenerList )
                listener.magazineDownloadStopped(magId);
        }
    }

    /**
     * Service holder
     */
    public class MagazineDownloadBinder extends Binder {
        public MagazineDownloadService getService() {
            // Returns the enclosing service instance, not a copy.
            return MagazineDownloadService.this;
        }
    }

    /**
     * Download magazine previous issues xml
     * @param coverItem
     */
    private void downloadPreviousIssuesXml(CoverItem coverItem) {
        // The cover list is fetched into the cache directory from a URL built from the group
        // external id; success and failure are only logged.
        if(coverItem == null) return;

        String xmlLink 				 = Util.getPreviousIssuesUrl(coverItem.getGroupExternalId());
        CoverXmlDownloader downloader = new CoverXmlDownloader(getCacheDir(), this);
        downloader.downloadXml(xmlLink,  new BaseDataDownloadListener<CoverItemList>() {
            @Override
            public void onDownloadComplete(CoverItemList coverItems, boolean dataFromCache) {
                Log.w(LOG_TAG, "Past issues download completed succesfuly");
            }

            @Override
            public void onDownloadAbort(boolean cancelled, String message) {
                Log.w(LOG_TAG, "Failed to download past issues xml");
            }
        });
    }


    /**
     * Download magazine index xml
     * @param coverItem
     */
    private void downloadIndexXml(CoverItem coverItem) {
        if(coverItem == null) return;

        // Only completion is overridden, and it only logs; the parsed index list is not kept here.
        IndexXmlDownloader downloader = new IndexXmlDownloader(getCacheDir(), this, coverItem.getMagazineExternalId());
        downloader.downloadXml(Util.getMagazineContentXmlUrl(), new BaseDataDownloadListener<IndexItemList>() {
            @Override
            public void onDownloadComplete(IndexItemList magDummy, boolean dataFromCache) {
                Log.w(LOG_TAG, "Index xml download completed succesfuly");
            }
        });
    }

    /**
     * Download magazien search xml
     * @param coverItem
     */
    private void downloadMagazineSearchXml(CoverItem coverItem) {
        if(coverItem == null) return;

        // Search and text-only XML use the same downloader type with different paths built from
        // the magazine id; results only land in the cache directory.
        MagazineTextXmlDownloader searchXmlDownloader = new MagazineTextXmlDownloader(getCacheDir(), getApplicationContext());
        searchXmlDownloader.downloadXml(Util.getMagazineSearchPath(coverItem.getMagId()), new BaseDataDownloadListener<TextXmlMap>() {

            @Override
            public void onDownloadComplete(TextXmlMap data, boolean dataFromCache) {
                Log.w(LOG_TAG, "Search xml download completed succesfuly");
            }
        });
    }

    /**
     * Download magazine text only xml
     * @param coverItem
     */
    private void downloadMagazineTextOnlyXml(CoverItem coverItem) {
        if(coverItem == null) return;

        MagazineTextXmlDownloader textXmlDownloader = new MagazineTextXmlDownloader(getCacheDir(), getApplicationContext());
        textXmlDownloader.downloadXml(Util.getMagazineTextViewPath(coverItem.getMagId()), new BaseDataDownloadListener<TextXmlMap>() {

            @Override
            public void onDownloadComplete(TextXmlMap data, boolean dataFromCache) {
                Log.w(LOG_TAG, "Text only xml download completed succesfuly");
            }
        });
    }

    private void downloadThumbnails(String magId, int ownerId) {
        try {
            // The folder path ends with a separator; the zip is fetched only when the folder holds
            // no entries, so content already present is never downloaded again.
            File thumbnailsDir  = Paths.createFolder(Paths.getPath(this, Paths.PathType.MAG_THUMBNAILS, String.valueOf(magId)) + File.separator);

            if(Paths.getFolderContentCount(thumbnailsDir) == 0) {
                String thumbnailsUrl = Util.getThumbnailsZipFileUrl(ownerId, magId);
                downloadAndExtractZip(thumbnailsUrl, thumbnailsDir);
            }

        } catch (Paths.MediaNotMountedException e) {
            // When storage is not mounted, the thumbnails are skipped and startDownload carries
            // on.
            e.printStackTrace();
        }
    }

    private void downloadIndex(String magId, int ownerId) {
        try {
            // Same check as for thumbnails: INDEX.zip is downloaded only when the index folder is
            // empty.
            File indexDir = Paths.createFolder(Paths.getPath(this, Paths.PathType.MAG_INDEX, String.valueOf(magId)));

            if(Paths.getFolderContentCount(indexDir) == 0) {
                String indexUrl = Util.getIndexZipFileUrl(ownerId, magId, "INDEX.zip");
                downloadAndExtractZip(indexUrl, indexDir);
            }

        } catch (Paths.MediaNotMountedException e) {
            e.printStackTrace();
        }
    }

    private void downloadAndExtractZip(String url, File destinationDirectory) {
        // The listener only logs completion and ignores progress and abort, so zip results never
        // reach the notification or the registered listeners.
        DataDownloadListener<Void> zipFileDownloadListener = new BaseDataDownloadListener<Void>() {

            @Override
            public void onDownloadComplete(Void data, boolean dataFromCache) {
                Log.d(LOG_TAG, "files download complete");
            }

            @Override
            public void onBytesReceived(int bytesReceivedTotal, int bytesTotal) {
                // no action required
            }

            @Override
            public void onDownloadAbort(boolean canceledByApp,String errorExplanation) {
                // no action required
            }
        };

        // A new downloader is created for each call, so the thumbnail and index zips run
        // independently.
        ZipFileDownloader mZipFileDownloader 	= new ZipFileDownloader();
        mZipFileDownloader.downloadAndExtract(url, zipFileDownloadListener, destinationDirectory);
    }

    /**
     * Cancel all magazine downloads
     */
    private void cancelAllMagazineDownloads() {
        // Each active download is stopped, but its map entry is left in place; the interrupted map
        // is not touched.
        Set<String> magIDs = mMagazineDownloadMap.keySet();

        for(String magID : magIDs) {
            MagazineDownload magazineDownload = mMagazineDownloadMap.get(magID);
            magazineDownload.stopDownload(magID);
        }

        // Entries are removed through the iterator while looping, which avoids a
        // ConcurrentModificationException; every remaining tracking event is stopped with true.
        Iterator<Map.Entry<String, String>> it = mTimeTrackEventsHolder.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            TrackingManager.getInstance().stopTimeTrakingEvent(entry.getValue(), true);
            it.remove();
        }

        mNotifyManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Declared as an inner class so it can read and change the service's maps, flag and temp table
     * directly.
     */
    private class ConnectionMonitor extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
                boolean noConnectivity = false;
                // On SDK 19 and above, every network is checked and connectivity counts as present
                // if any one is CONNECTED (for example, Wi-Fi down but mobile connected gives
                // false). Older versions read EXTRA_NO_CONNECTIVITY, which defaults to false.
                if(Build.VERSION.SDK_INT >= 19) {
                    ConnectivityManager cm 		= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo[] netInfo 		= cm.getAllNetworkInfo();

                    // no connectivity unless at least one network is connected
                    noConnectivity = true;
                    for (int i = 0; i < netInfo.length; i++) {
                        NetworkInfo ni = netInfo[i];
                        if(ni.getState() == NetworkInfo.State.CONNECTED) {
                            noConnectivity = false;
                            break;
                        }
                    }
                } else {
                    noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                }

                // A loss is only recorded and logged; moving downloads out of the active map is
                // left to magazineDownloadInterupted.
                if(noConnectivity) {
                    if(!mConnectionLost) {
                        mConnectionLost = true;
                        Log.i(LOG_TAG, "connection lost");
                    }
                } else {
                    // Resumes only after a recorded loss and a passing internet check, so a
                    // connect broadcast without an earlier loss does nothing.
                    if(Util.checkForInternetConnection() && mConnectionLost) { // double-check the internet connection before resuming
                        mConnectionLost = false;
                        Log.i(LOG_TAG, "connection reestablished");

                        if(!mMagazineDownloadInteruptedMap.isEmpty()) {
                            for(Map.Entry<String, MagazineDownload> mapEntry : mMagazineDownloadInteruptedMap.entrySet()) {
                                String magId 				= mapEntry.getKey();
                                MagazineDownload magDownload 	= mapEntry.getValue();

                                // Only paused entries get their temp row back and return to the
                                // active map before resumeDownload, so their progress callbacks
                                // are accepted again; other entries are dropped when the map is
                                // cleared.
                                if(magDownload.isDownloadPaused()) {
                                    mTempInterface.insert(magId, magDownload.getOwnerId(), magDownload.getMagazineSize());
                                    mMagazineDownloadMap.put(mapEntry.getKey(), mapEntry.getValue());
                                    magDownload.resumeDownload(magId);
                                }
                            }

                            // The map is cleared after the loop instead of during it, so the entry
                            // set is never changed while it is being iterated.
                            mMagazineDownloadInteruptedMap.clear();
                        }
                    }
                }

            }
        }

    }

    /**
     * Called once from onCreate and paired with stopMonitoringConnection in onDestroy; the
     * receiver listens only for CONNECTIVITY_ACTION.
     */
    private synchronized void startMonitoringConnection() {
        Log.i(LOG_TAG, "start monitoring connection");
        IntentFilter aFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mConnectionReceiver, aFilter);
    }

    private synchronized void stopMonitoringConnection() {
        Log.i(LOG_TAG, "stop monitoring connection");
        unregisterReceiver(mConnectionReceiver);
    }

}
