/*
 * Row view for one index entry. setup() looks up the child views of the inflated layout once, and
 * showIndexItem() fills them from an IndexItem on each bind. Each icon is shown or removed by its
 * entry flag, and the entry image view is handed out so an image loader can fill it.
 */
package com.zenratra.keosklib.index;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenratra.keosklib.R;

public class IndexItemView extends RelativeLayout
{
    private TextView mSectionText;
    private TextView mPageNumbersText;
    private TextView mHeadlineText;
    private TextView mDescriptionText;

    private ImageView mItemImage;

    private ImageView mVideoIcon;
    private ImageView mAudioIcon;
    private ImageView mLinkIcon;
    private ImageView mDownloadIcon;
    private ImageView mGalleryIcon;

    public IndexItemView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    /**
     * Must run once after the layout is inflated and before showIndexItem(), because every field
     * here stays null until then.
     */
    public void setup()
    {
        this.mSectionText = (TextView) findViewById( R.id.section_text );
        this.mPageNumbersText = (TextView) findViewById( R.id.page_numbers_text );
        this.mHeadlineText = (TextView) findViewById( R.id.headline_text );
        this.mDescriptionText = (TextView) findViewById( R.id.description_text );

        this.mItemImage = (ImageView) findViewById( R.id.item_image );

        this.mVideoIcon = (ImageView) findViewById( R.id.video_icon );
        this.mAudioIcon = (ImageView) findViewById( R.id.audio_icon );
        this.mLinkIcon = (ImageView) findViewById( R.id.link_icon );
        this.mDownloadIcon = (ImageView) findViewById( R.id.download_icon );
        this.mGalleryIcon = (ImageView) findViewById( R.id.gallery_icon );
    }

    public void showIndexItem( IndexItem indexItem )
    {
        // A null item leaves the view untouched, so a recycled row keeps showing its previous
        // entry.
        if ( indexItem != null )
        {
            mSectionText.setText( indexItem.getSection() );
            // The page text is "from" alone when "to" is 0, else a range: from 12 and to 15 give
            // "12-15", while from 7 and to 0 give "7".
            mPageNumbersText.setText( indexItem.getFrom()
                    + ( indexItem.getTo() > 0 ? "-" + indexItem.getTo() : "" ) );

            mHeadlineText.setText( indexItem.getHeadline() );

            mDescriptionText.setText( indexItem.getDescription() );

            // The icons object is read without a null check, so every bound entry needs its icons
            // element.
            IndexItemIcons indexItemIcons = indexItem.getIndexItemIcons();

            setIconVisibility( mVideoIcon, indexItemIcons.hasVideo() );
            setIconVisibility( mAudioIcon, indexItemIcons.hasAudio() );
            setIconVisibility( mLinkIcon, indexItemIcons.hasLink() );
            setIconVisibility( mDownloadIcon, indexItemIcons.hasDownload() );
            setIconVisibility( mGalleryIcon, indexItemIcons.hasGallery() );
        }
    }

    public ImageView getItemImageView()
    {
        return mItemImage;
    }

    private static void setIconVisibility( View view, boolean visible )
    {
        // GONE rather than INVISIBLE, so a hidden icon takes no layout space.
        view.setVisibility( visible ? VISIBLE : GONE );
    }
}
