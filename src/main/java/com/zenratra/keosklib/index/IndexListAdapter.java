/*
 * Binds each IndexItem of an IndexItemList to an IndexItemView row, in list order. Texts and icons
 * are set directly, while each row image is requested from one shared ImageDownloader built on the
 * magazine's index folder. stopDownloads() lets the owning list cancel those requests before it
 * swaps or drops this adapter.
 */
package com.zenratra.keosklib.index;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.util.Paths;

import java.io.File;

/**
 * An adapter for the index list, showing one IndexItemView per index item.
 */
public class IndexListAdapter extends BaseAdapter
{
    private static final int LIST_ITEM_EVEN_BACKGROUND = Color.BLACK;
    private static final int LIST_ITEM_ODD_BACKGROUND = Color.rgb( 0x2e, 0x2e, 0x2e );

    private final LayoutInflater mInflater;
    private final IndexItemList mIndexItemList;
    private final ImageDownloader mImageDownloader;

    /**
     * Image shown until the item image has loaded.
     */
    private final Drawable mIndexLoadingImage;

    public IndexListAdapter( Context context, IndexItemList indexItemList )
    {
        mInflater = LayoutInflater.from( context );
        mIndexItemList = indexItemList;

        // The magazine id is taken from the first entry, so the list must not be empty or get(0)
        // throws.
        int magId = indexItemList.getIndexItemList().get( 0 ).getMagId();

        File preloadFolder = null;
        try
        {
            // If the media is not mounted, the folder stays null and the downloader is built
            // without one.
            preloadFolder = Paths.createFolder( Paths.getPath( context, Paths.PathType.MAG_INDEX, String.valueOf( magId ) ) );

        }
        catch (Paths.MediaNotMountedException e)
        {
            e.printStackTrace();
        }

        mImageDownloader = new ImageDownloader( true, preloadFolder, 30, 30, -1, null );

        // Plain black drawable shown on each row until its image arrives.
        mIndexLoadingImage = context.getResources().getDrawable( android.R.color.black );
    }

    @Override
    public int getCount()
    {
        return mIndexItemList.getIndexItemList().size();
    }

    @Override
    public Object getItem( int i )
    {
        // Not used
        return null;
    }

    @Override
    public long getItemId( int i )
    {
        // The position doubles as the row id.
        return i;
    }

    @Override
    public View getView( int position, View recycledView, ViewGroup parent )
    {
        IndexItem indexItem = mIndexItemList.getIndexItemList().get( position );
        IndexItemView indexItemView;

        if ( recycledView != null )
        {
            // Recycled rows were inflated and set up by this method earlier, so the cast holds and
            // setup() is not repeated.
            indexItemView = (IndexItemView) recycledView;
        }
        else
        {
            indexItemView = (IndexItemView) mInflater.inflate( R.layout.index_item_layout, null );
            indexItemView.setup();
        }

        // The tag records which entry the row shows now, since a recycled view moves between
        // entries.
        indexItemView.setTag( indexItem );

        // Alternate the background color of even and odd rows
        if ( position % 2 == 0 )
        {
            // Even positions get black and odd ones dark gray: row 0 black, row 1 gray, row 2
            // black.
            indexItemView.setBackgroundColor( LIST_ITEM_EVEN_BACKGROUND );
        }
        else
        {
            indexItemView.setBackgroundColor( LIST_ITEM_ODD_BACKGROUND );
        }

        // Show the texts first, then load the item image from the extracted file
        indexItemView.showIndexItem( indexItem );

        // The image file name is given a file: prefix, e.g. "p12.jpg" becomes "file:p12.jpg".
        String fixedPath = "file:" + indexItem.getImageFileName();
        mImageDownloader.downloadImage( fixedPath, indexItemView.getItemImageView(), mIndexLoadingImage, null, null, 0 );

        return indexItemView;
    }

    public void stopDownloads()
    {
        // Cancels the row image requests of this adapter; IndexListView calls it before replacing
        // or clearing the adapter.
        mImageDownloader.cancelDownloads( false );
    }
}
