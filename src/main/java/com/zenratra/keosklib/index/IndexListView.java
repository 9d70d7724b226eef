/*
 * Custom ListView that shows a magazine's index. loadIndexList() drops the current adapter and
 * fetches the content XML; a successful result, or on failure a cached offline copy, goes to
 * checkFile(). That method fills the per-magazine index folder from INDEX.zip when the folder is
 * empty, then installs an IndexListAdapter. The ids stored by loadIndexList() are read later by
 * the listener and checkFile(), so it must run first.
 */
package com.zenratra.keosklib.index;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.download.BaseDataDownloadListener;
import com.zenratra.keosklib.download.DataDownloadListener;
import com.zenratra.keosklib.download.ZipFileDownloader;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.offline.IndexOfflineCheck;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.Paths;

import java.io.File;

/**
 * A class representing the custom magazine index view.
 */
public class IndexListView extends ListView
{
    private String mMagId;
    private String mMagExtId;
    private String mTrackingId;
    private IndexXmlDownloader mIndexXmlDownloader;

    public IndexListView( Context context )
    {
        super( context );
    }

    public IndexListView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    /**
     * Loads and displays the index xml of the magazine.
     * @param magId the magazine id
     * @param trackId the id to be used for tracking
     * @param magExtId the external id of the magazine
     */
    public void loadIndexList( String magId, String trackId, String magExtId )
    {
        mIndexXmlDownloader = new IndexXmlDownloader( getContext().getCacheDir(), getContext(), magExtId );

        // Stored before the download starts because the listener and checkFile() read these ids
        // when it finishes.
        this.mMagId = magId;
        this.mMagExtId = magExtId;
        this.mTrackingId = trackId;

        // Stopping the old adapter's image requests and clearing it keeps the previous magazine's
        // rows off screen while the new XML loads.
        IndexListAdapter adapter = (IndexListAdapter) getAdapter();
        if ( adapter != null )
        {
            adapter.stopDownloads();
        }
        setAdapter( null );

        mIndexXmlDownloader.cancelDownloads( false );
        mIndexXmlDownloader.downloadXml( Util.getMagazineContentXmlUrl(), mIndexXmlDownloadListener );
    }

    /**
     * Stops both the XML request and the row image requests; the XML downloader exists only after
     * loadIndexList() has run once.
     */
    public void cancelAllDownloads()
    {
        if ( mIndexXmlDownloader != null )
        {
            mIndexXmlDownloader.cancelDownloads( true );
        }

        IndexListAdapter adapter = (IndexListAdapter) getAdapter();
        if ( adapter != null )
        {
            adapter.stopDownloads();
        }
    }

    private final DataDownloadListener<IndexItemList> mIndexXmlDownloadListener = new BaseDataDownloadListener<IndexItemList>()
    {
        @Override
        public void onDownloadComplete( IndexItemList indexItemList, boolean memoryCacheHit )
        {
            // Any adapter still shown stops its image requests before checkFile() may replace it.
            IndexListAdapter adapter = (IndexListAdapter) getAdapter();
            if ( adapter != null )
            {
                adapter.stopDownloads();
            }

            // Only a non-empty list reaches checkFile(), whose adapter and zip URL both read the
            // first entry; an empty list just ends the loading animation without stopping the
            // tracking event.
            if ( indexItemList.getIndexItemList().size() > 0 )
            {
                checkFile( indexItemList );

                TrackingManager.getInstance().stopTimeTrakingEvent( mTrackingId, false );
            }
            else
            {
                Util.stopLoadingAnimation();
            }
        }

        @Override
        public void onDownloadAbort( boolean isFileAvailableCorrupted, String exceptionMessage )
        {
            // On failure the offline copy of the same content XML for this external id is tried
            // instead.
            IndexOfflineCheck offlineContentCheck = new IndexOfflineCheck( getContext(), Util.getMagazineContentXmlUrl(), mMagExtId );

            if ( offlineContentCheck.getIndexXml() != null )
            {
                IndexItemList indexItemList = offlineContentCheck.getIndexXml();
                IndexListAdapter adapter = (IndexListAdapter) getAdapter();
                if ( adapter != null )
                {
                    adapter.stopDownloads();
                }

                if ( indexItemList.getIndexItemList().size() > 0 )
                {
                    checkFile( indexItemList );
                    // The return skips the tracking stop below, so the event ends with true only
                    // when no usable offline list exists.
                    return;
                }
                else
                {
                    Util.stopLoadingAnimation();
                }
            }
            else
            {
                Toast.makeText( IndexListView.this.getContext(), R.string.download_failed, Toast.LENGTH_LONG ).show();
                Util.stopLoadingAnimation();
            }

            TrackingManager.getInstance().stopTimeTrakingEvent( mTrackingId, true );
        }
    };

    private void checkFile( final IndexItemList indexItemList )
    {
        File indexCacheFolder = null;
        try
        {
            // If the media is not mounted, the folder stays null.
            indexCacheFolder = Paths.createFolder( Paths.getPath( getContext(), Paths.PathType.MAG_INDEX, mMagId ) );
        }
        catch (Paths.MediaNotMountedException e)
        {
            e.printStackTrace();
        }

        // Any file already in the folder skips the download, e.g. a folder holding 3 extracted
        // images gets its adapter right away; only an empty folder triggers fetching and
        // extracting INDEX.zip into it.
        if( Paths.getFolderContentCount( indexCacheFolder ) == 0 )
        {
            DataDownloadListener<Void> indexDownloadListener = new BaseDataDownloadListener<Void>()
            {
                @Override
                public void onDownloadComplete( Void data, boolean memoryCacheHit )
                {
                    // ZipFileDownloader reports completion even when extraction fails, so this
                    // adapter may be shown with no images on disk.
                    Util.stopLoadingAnimation();
                    // shown also when the zip held no image (checking again would download it forever)
                    setAdapter( new IndexListAdapter( getContext(), indexItemList ) );
                }

                @Override
                public void onDownloadAbort( boolean isFileAvailableCorrupted, String exceptionMessage )
                {
                    Util.stopLoadingAnimation();
                    Toast.makeText( IndexListView.this.getContext(), R.string.download_failed, Toast.LENGTH_LONG ).show();
                }
            };

            IndexItem firstItem = indexItemList.getIndexItemList().get( 0 );

            ZipFileDownloader indexImagesDownloader = new ZipFileDownloader();

            // The owner id comes from the first entry, and the archive name is fixed rather than
            // taken from the list's zip attribute.
            String zipFileUrl = Util.getIndexZipFileUrl( firstItem.getOwnerId(), mMagId, "INDEX.zip" );
            indexImagesDownloader.downloadAndExtract( zipFileUrl, indexDownloadListener, indexCacheFolder );
        }
        else
        {
            // The images are already on disk here, so the adapter is set at once and the loading
            // animation ended.
            setAdapter( new IndexListAdapter( getContext(), indexItemList ) );
            Util.stopLoadingAnimation();
        }
    }
}
