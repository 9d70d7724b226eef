/*
 * A reusable list row that shows one magazine cover item: its title in a coloured HTML font tag,
 * its description, non-zero counts of videos, audio, links, galleries and downloads, and index and
 * previous-issues buttons. After inflation, setup must bind the child views before
 * showMagazineListView fills them. A single action button carries the row's state in its label:
 * download, stop, buy or unload. Its clicks go to the datasource. The datasource also owns a map
 * from magazine id to progress bar that all rows share.
 */
package com.zenratra.keosklib.cover.list;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewDatasource;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.DownloadInterface;
import com.zenratra.keosklib.database.interfaces.TempInterface;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.tracking.TrackingManager;

import java.util.Map;

public class MagazineListViewItem extends RelativeLayout {
	
	/**
	 * Kept so click handlers can compare the button label against string resources.
	 */
	private final Context mContext;
	/**
	 * Both DAOs stay null in the layout editor preview and are only read in showMagazineListView.
	 */
	private DownloadInterface mDownload = null;
	private TempInterface mTemporaryDownload = null;
	private MagazineOverviewDatasource mMagazineOverviewDatasource;
	private ImageView mImageCoverView;
	private TextView mTitle;
	private TextView mDetailes;
    private Button mDownloadButton;
    private Button mIndexButton;
    private Button mPreviousIssuesButton;
	private ProgressBar mProgressBar;
	private ImageView mVideoImageView, mAudioImageView, mWebLinksImageView, mGalleriesImageView, mDownloadImageView;
	private TextView mVideoTextView, mAudioTextView, mWebLinksTextView, mGalleriesTextView, mDownloadTextView;
	private LinearLayout mContentLayout;
    /**
     * Chooses which tracking event a buy click records; while null, no event is tracked.
     */
    private String mAdapterType;

	public MagazineListViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor there is no database, so the DAOs are not fetched.
		if (!isInEditMode()) {
        	mDownload = DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(context);
        	mTemporaryDownload = DatabaseManager.getInstance().getDAOFactory().getTempDAO(context);
        }
		mContext = context;
	}


	/**
	 * Uses findViewById on this layout, so it must run after the row's children are inflated and
	 * before showMagazineListView, whose code reads these fields.
	 */
	public void setup(MagazineOverviewDatasource magazineOverviewDatasource) {
		
		mMagazineOverviewDatasource = magazineOverviewDatasource;
		mImageCoverView = (ImageView)	findViewById(R.id.list_cover_image_view);
		mTitle = (TextView) 			findViewById(R.id.list_magazine_title);
		mDetailes = (TextView) 			findViewById(R.id.list_magazine_detailes);
		mDownloadButton = (Button)	 	findViewById(R.id.list_download_button);
		mIndexButton = (Button)  		findViewById(R.id.list_index_button);
		mPreviousIssuesButton = (Button)findViewById(R.id.list_previous_issues_button);
		mContentLayout = (LinearLayout) findViewById(R.id.list_content_layout);
		mVideoImageView = (ImageView) 	findViewById(R.id.list_video_icon);
		mAudioImageView = (ImageView) 	findViewById(R.id.list_audio_icon);
		mWebLinksImageView = (ImageView)findViewById(R.id.list_link_icon);
		mGalleriesImageView = (ImageView)findViewById(R.id.list_gallery_icon);
		mDownloadImageView = (ImageView)findViewById(R.id.list_download_icon);
		mVideoTextView = (TextView) 	findViewById(R.id.list_video_text);
		mAudioTextView = (TextView) 	findViewById(R.id.list_audio_text);
		mWebLinksTextView = (TextView) 	findViewById(R.id.list_link_text);
		mGalleriesTextView = (TextView)	findViewById(R.id.list_gallery_text);
		mDownloadTextView = (TextView)	findViewById(R.id.list_download_text);
		mProgressBar = (ProgressBar) 	findViewById(R.id.list_download_progress_bar);
		Util.setProgressBarBackground(mProgressBar);
	}
	
	/**
	 * Each non-zero count calls this, so the content strip appears once at least one count is
	 * non-zero.
	 */
	private void contentLayoutVisible() {
		
		if (mContentLayout.getVisibility() != View.VISIBLE) {
			mContentLayout.setVisibility(View.VISIBLE);
		}
	}

    public void setAdapterType(String adapterType) {

        mAdapterType = adapterType;
    }

	/**
	 * Rows are reused by the list, so every view's visibility is set in both branches; otherwise
	 * the previous item's icons or buttons would linger.
	 */
	public void showMagazineListView(final CoverItem listViewCoverItem, boolean isBrandedApp) {

	    if (listViewCoverItem != null){
			mTitle.setText(Html.fromHtml(colorText(listViewCoverItem.getTitle())));
			mDetailes.setText(listViewCoverItem.getDescription());
			// Hidden first and revealed only by a non-zero count. For example, 3 videos and all
			// other counts 0 show just the video icon with "3".
			mContentLayout.setVisibility(View.GONE);
			if (listViewCoverItem.getVideo() != 0) {
				contentLayoutVisible();
				mVideoTextView.setText(listViewCoverItem.getVideo() + "");
				mVideoTextView.setVisibility(View.VISIBLE);
				mVideoImageView.setVisibility(View.VISIBLE);
			}
			else {
				mVideoTextView.setVisibility(View.GONE);
				mVideoImageView.setVisibility(View.GONE);
			}
			if (listViewCoverItem.getAudio() != 0) {
				contentLayoutVisible();
				mAudioTextView.setText(listViewCoverItem.getAudio() + "");
				mAudioTextView.setVisibility(View.VISIBLE);
				mAudioImageView.setVisibility(View.VISIBLE);
			}
			else {
				mAudioTextView.setVisibility(View.GONE);
				mAudioImageView.setVisibility(View.GONE);
			}
			if (listViewCoverItem.getLink() != 0) {
				contentLayoutVisible();
				mWebLinksTextView.setText(listViewCoverItem.getLink() + "");
				mWebLinksTextView.setVisibility(View.VISIBLE);
				mWebLinksImageView.setVisibility(View.VISIBLE);
			}
			else {
				mWebLinksTextView.setVisibility(View.GONE);
				mWebLinksImageView.setVisibility(View.GONE);
			}
			if (listViewCoverItem.getGallery() != 0) {
				contentLayoutVisible();
				mGalleriesTextView.setText(listViewCoverItem.getGallery() + "");
				mGalleriesTextView.setVisibility(View.VISIBLE);
				mGalleriesImageView.setVisibility(View.VISIBLE);
			}
			else {
				mGalleriesTextView.setVisibility(View.GONE);
				mGalleriesImageView.setVisibility(View.GONE);
			}
			if (listViewCoverItem.getDownload() != 0) {
				contentLayoutVisible();
				mDownloadTextView.setText(listViewCoverItem.getDownload() + "");
				mDownloadTextView.setVisibility(View.VISIBLE);
				mDownloadImageView.setVisibility(View.VISIBLE);
			}
			else {
				mDownloadTextView.setVisibility(View.GONE);
				mDownloadImageView.setVisibility(View.GONE);
			}
			if (listViewCoverItem.hasIndex()) {
				mIndexButton.setVisibility(View.VISIBLE);
			}
			else {
				mIndexButton.setVisibility(View.GONE);
			}
			// A branded app never shows the previous-issues button, even when earlier issues
			// exist.
			if (listViewCoverItem.hasEarlierIssues() && !isBrandedApp) {
				mPreviousIssuesButton.setVisibility(View.VISIBLE);
			}
			else {
				mPreviousIssuesButton.setVisibility(View.GONE);
			}
			
		}
		
		// Listeners are set again on every bind so they capture the current item. The button's
		// label text is the only state the click handler checks.
		mDownloadButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// This row's bar is registered under the magazine id before the datasource starts
				// the download, so progress updates can reach it.
				if (mDownloadButton.getText().equals(mContext.getString(R.string.download_btn))){
					mDownloadButton.setText( mContext.getString(R.string.stop_btn) );
					mProgressBar.setVisibility(View.VISIBLE);
					mMagazineOverviewDatasource.setMagazineProgressBarMap(listViewCoverItem.getMagId(), mProgressBar);
					mMagazineOverviewDatasource.onDownloadButtonPressed(listViewCoverItem);
				}
				else if (mDownloadButton.getText().equals(mContext.getString(R.string.stop_btn))){
					mMagazineOverviewDatasource.onStopButtonPressed(listViewCoverItem);
					mProgressBar.setVisibility(View.GONE);
					mDownloadButton.setText(mContext.getString(R.string.download_btn));
				}
				else if (mDownloadButton.getText().equals(mContext.getString(R.string.buy_btn))){
                    // An archive row records the archive price event; any other non-null adapter
                    // type records the magazine price event. The label is left as buy.
                    if (mAdapterType != null) {
                        if (mAdapterType == MagazineListViewAdapter.MAGAZINE_ARCHIVE_TAG) {
                            TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_ARCHIVE_PRICE, null, 0);
                        }
                        else {
                    	   TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_MAG_PRICE, null, 0);
                       }
                    }
					mMagazineOverviewDatasource.onBuyButtonPressed(listViewCoverItem);
				}
				else if (mDownloadButton.getText().equals(mContext.getString(R.string.unload_btn))){
					mMagazineOverviewDatasource.onUnloadButtonPressed(listViewCoverItem);
					mDownloadButton.setText(mContext.getString(R.string.download_btn));
				}
			}
		});
		mIndexButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				mMagazineOverviewDatasource.onIndexButtonPressed(listViewCoverItem);
			}
		});
		mPreviousIssuesButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				mMagazineOverviewDatasource.onShowPastIssuesPressed(listViewCoverItem);
			}
		});
		// Order of precedence: a stored download for the active user and magazine gives unload,
		// else an item for sale gives buy, else download.
		if (mDownload.select(DatabaseFacade.getActiveUserID(mContext), listViewCoverItem.getMagId()).size() != 0) {
			mDownloadButton.setText(mContext.getString(R.string.unload_btn));
		}
		else if(listViewCoverItem.isForSale()){ 
			mDownloadButton.setText(R.string.buy_btn);	
		}
		else {
			mDownloadButton.setText(R.string.download_btn);		
		}
		// a reused row no longer shows the progress of the magazine that it showed before; that download stays listed
		for (Map.Entry<String, ProgressBar> entry : mMagazineOverviewDatasource.getMagazineProgressBarMap().entrySet()) {
			if (entry.getValue() == mProgressBar) {
				entry.setValue(null);
			}
		}
		// A key whose value was just set to null by the loop above still counts, so the item's
		// running download is reattached to this row.
		boolean inMagazineProgressMap = false;
		if (mMagazineOverviewDatasource.getMagazineProgressBarMap().containsKey(listViewCoverItem.getMagId())) {
			inMagazineProgressMap = true;
		}
		// A temp-table entry with no map key means a download is in progress that no row tracks
		// yet, so this row takes it over.
		if (mTemporaryDownload.select(listViewCoverItem.getMagId()).size() != 0 && !inMagazineProgressMap) {
			mMagazineOverviewDatasource.setMagazineProgressBarMap(listViewCoverItem.getMagId(), mProgressBar);
			inMagazineProgressMap = true;
		}
		if(mMagazineOverviewDatasource.getMagazineProgressBarMap() != null){
			if (!inMagazineProgressMap) {
				mProgressBar.setVisibility(View.GONE);
			}
			else 
			{
				// Re-registering points progress updates at this row's bar. Only a download label
				// becomes stop, so an unload or buy label set above stays unchanged.
				mMagazineOverviewDatasource.setMagazineProgressBarMap(listViewCoverItem.getMagId(), mProgressBar);
				if(mDownloadButton.getText().equals(mContext.getString(R.string.download_btn))) {
					mDownloadButton.setText(mContext.getString(R.string.stop_btn));
					mProgressBar.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * The text is inserted unchanged, so any markup already in the title is also interpreted by
	 * Html.fromHtml.
	 */
	private String colorText(String textToBeColored) {
		
		return "<font color='#0197cf'>" + textToBeColored + "</font>" ;
	}
	
	/**
	 * Lets the adapter load the cover bitmap into this row. It returns null until setup has run.
	 */
	public ImageView getImageView () {
		
		return mImageCoverView;
	}

}
