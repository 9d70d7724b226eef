package com.zenratra.keosklib.archives;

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

import java.util.Map;

/**
 * 雜誌列表中單一雜誌項目視圖
 * des：包含封面圖片、下載按鈕及多媒體圖示
 * 
 */
public class ArchiveItemView extends RelativeLayout{
	
	 //上下文
	private final Context mContext;
	 //封面圖片視圖
	private ImageView mImageCoverView;
	 //雜誌標題文字顯示
	private TextView mTitle;
	//雜誌描述文字顯示
	private TextView mDetailes;
	//封面下載按鈕
	private Button mDownloadButton;
	//容器Layout(內容包含多媒體圖示及文字)
	private LinearLayout mContentLayout;
	//多媒體圖示
	private ImageView mVideoImageView;
	private ImageView mAudioImageView;
	private ImageView mWebLinksImageView;
	private ImageView mGalleriesImageView;
	private ImageView mDownloadImageView;
	//多媒體文字顯示
	private TextView mVideoTextView;
	private TextView mAudioTextView;
	private TextView mWebLinksTextView;
	private TextView mGalleriesTextView;
	private TextView mDownloadTextView;
	
	//雜誌下載佇列介面
	private DownloadInterface mDownload;
	//雜誌暫存資料介面
	private TempInterface mTemporaryDownload;
	//網站封面資料來源介面
	private MagazineOverviewDatasource mMagazineOverviewDatasource;
	//雜誌下載進度條
	private ProgressBar mProgressBar;
	

	
	
	/**
	 * 開發者欲產生單一雜誌項目視圖,協助設定上下文及下載佇列
	 * 
	 * @param context
	 * @param attrs
	 */
	public ArchiveItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		//非版面編輯模式下才取得DAO
		if (!isInEditMode()) {
			mDownload=DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(context);
			mTemporaryDownload=DatabaseManager.getInstance().getDAOFactory().getTempDAO(context);
		}
		mContext=context;
	}

	/**
	 * 設定網站封面資料來源並取得子視圖
	 * 
	 * @param magazineOverviewDatasource
	 */
	public void setup(MagazineOverviewDatasource magazineOverviewDatasource){
		
		mMagazineOverviewDatasource=magazineOverviewDatasource;
		
		mImageCoverView = (ImageView)findViewById(R.id.archive_cover_image_view);
		mTitle = (TextView) findViewById(R.id.archive_magazine_title);
		mDetailes = (TextView) findViewById(R.id.archive_magazine_detailes);
		mDownloadButton= (Button)findViewById(R.id.archive_download_button);
		mContentLayout = (LinearLayout) findViewById(R.id.content_layout);
		mVideoImageView=(ImageView)findViewById(R.id.archive_video_icon);
		mAudioImageView=(ImageView)findViewById(R.id.archive_audio_icon);
		mWebLinksImageView=(ImageView)findViewById(R.id.archive_link_icon);
		mGalleriesImageView=(ImageView)findViewById(R.id.archive_gallery_icon);
		mDownloadImageView=(ImageView)findViewById(R.id.archive_download_icon);
		mVideoTextView=(TextView) findViewById(R.id.archive_video_text);
		mAudioTextView=(TextView) findViewById(R.id.archive_audio_text);
		mWebLinksTextView=(TextView) findViewById(R.id.archive_link_text);
		mGalleriesTextView=(TextView) findViewById(R.id.archive_gallery_text);
		mDownloadTextView=(TextView) findViewById(R.id.archive_download_text);
		mProgressBar=(ProgressBar)findViewById(R.id.archive_download_progress_bar);
				
	}
	
	//讓內容層顯示
	private void contentLayoutVisible(){
		if(mContentLayout.getVisibility()!=View.VISIBLE){
			mContentLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/** 顯示封面物件
	 * 
	 * @param archiveCoverItem
	 */
	public void showArchiveItem(CoverItem archiveCoverItem) {
		if(archiveCoverItem != null){
			
			//檢視封面及描述
			mTitle.setText(Html.fromHtml(colorText(archiveCoverItem.getTitle())));
			mDetailes.setText(archiveCoverItem.getDescription());
			mContentLayout.setVisibility(View.GONE);
			mVideoTextView.setVisibility(View.GONE);
			mVideoImageView.setVisibility(View.GONE);
			mAudioTextView.setVisibility(View.GONE);
			mAudioImageView.setVisibility(View.GONE);
			mWebLinksTextView.setVisibility(View.GONE);
			mWebLinksImageView.setVisibility(View.GONE);
			mGalleriesTextView.setVisibility(View.GONE);
			mGalleriesImageView.setVisibility(View.GONE);
			mDownloadTextView.setVisibility(View.GONE);
			mDownloadImageView.setVisibility(View.GONE);
			
			//檢視影片,偵測有無內容有有顯示否則不顯示
			if(archiveCoverItem.getVideo()!=0){
				contentLayoutVisible();
				mVideoTextView.setText(""+archiveCoverItem.getVideo());
				mVideoTextView.setVisibility(View.VISIBLE);
				mVideoImageView.setVisibility(View.VISIBLE);
			}
			
			//檢視音檔,偵測有無內容有有顯示否則不顯示
			if(archiveCoverItem.getAudio()!=0){
				contentLayoutVisible();
				mAudioTextView.setText(""+archiveCoverItem.getAudio());
				mAudioTextView.setVisibility(View.VISIBLE);
				mAudioImageView.setVisibility(View.VISIBLE);
			}
			
			//檢視連結,偵測有無內容有有顯示否則不顯示
			if(archiveCoverItem.getLink()!=0){
				contentLayoutVisible();
				mWebLinksTextView.setText(""+archiveCoverItem.getLink());
				mWebLinksTextView.setVisibility(View.VISIBLE);
				mWebLinksImageView.setVisibility(View.VISIBLE);
			}
			
			//檢視相簿,偵測有無內容有有顯示否則不顯示
			if(archiveCoverItem.getGallery()!=0){
				contentLayoutVisible();
				mGalleriesTextView.setText(""+archiveCoverItem.getGallery());
				mGalleriesTextView.setVisibility(View.VISIBLE);
				mGalleriesImageView.setVisibility(View.VISIBLE);
			}
			
			//檢視下載,偵測有無內容有有顯示否則不顯示
			if(archiveCoverItem.getDownload()!=0){
				contentLayoutVisible();
				mDownloadTextView.setText(""+archiveCoverItem.getDownload());
				mDownloadTextView.setVisibility(View.VISIBLE);
				mDownloadImageView.setVisibility(View.VISIBLE);
			}		
		}
		
		
			//已下載則顯示移除按鈕,否則顯示下載按鈕
			if(mDownload.select(DatabaseFacade.getActiveUserID(mContext), archiveCoverItem.getMagId()).size() != 0 ){
				mDownloadButton.setText(mContext.getString(R.string.unload_btn));
				
			}else{
				mDownloadButton.setText(mContext.getString(R.string.download_btn));
			}		
		
		//檢視下載進度區域		
		// a reused row no longer shows the progress of the magazine that it showed before; that download stays listed
		for (Map.Entry<String, ProgressBar> entry : mMagazineOverviewDatasource.getArchiveProgressBarMap().entrySet()) {
			if (entry.getValue() == mProgressBar) {
				entry.setValue(null);
			}
		}
		boolean isInArchiveProgressMap;		
		if(!mMagazineOverviewDatasource.getArchiveProgressBarMap().containsKey(archiveCoverItem.getMagId()))
			isInArchiveProgressMap = false;
		else
			isInArchiveProgressMap = true;
		
		if((mTemporaryDownload.select(archiveCoverItem.getMagId()).size() != 0) && !isInArchiveProgressMap){
			mMagazineOverviewDatasource.setArchiveProgressBarMap(archiveCoverItem.getMagId(), mProgressBar);
			isInArchiveProgressMap = true;			
		}
		
		//設定下載按鈕監聽器
		mDownloadButton.setOnClickListener(new ArchivesDownloadButtonListener(mContext, mMagazineOverviewDatasource, archiveCoverItem, mProgressBar));
		
		
		//設定下載進度條
		if(mMagazineOverviewDatasource.getArchiveProgressBarMap()!=null){
			
			//下載進度表中沒有該雜誌辨識碼
			if(!isInArchiveProgressMap){
				mProgressBar.setVisibility(View.GONE);
			}else{
				mMagazineOverviewDatasource.setArchiveProgressBarMap(archiveCoverItem.getMagId(), mProgressBar);
				mDownloadButton.setText(mContext.getString(R.string.stop_btn));
				mProgressBar.setVisibility(View.VISIBLE);
			}
		}
	
			
	}
	
	//設定顯示文字顏色
	private String colorText(String textToBeColored){
		return "<font color='#0197cf'>" + textToBeColored + "</font>";
	}
	
	/** 回傳封面圖片視圖
	 * 
	 * @return mImageCoverView
	 */
	public ImageView getImageView(){
		return mImageCoverView;
	}
	
	
	
	
	
	
}
